/*
 * Represents a wallet event as an Android Intent whose action is the category's name, and keeps
 * every payload value as an extra on that intent. Each typed getter and putExtra overload forwards
 * to the matching Intent method, so key lookup, defaults and null-on-missing behaviour are the
 * Intent's own. asIntent hands out the live intent, and fromIntent rebuilds an event from a
 * received intent by mapping its action back to a category and copying its extras.
 */
package com.fenlenix.mwalletsdk.events.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.fenlenix.mwalletsdk.events.MWalletEvent;
import com.fenlenix.mwalletsdk.events.MWalletEventCategory;

public class DefaultWalletEvent implements MWalletEvent {

    /**
     * Sole store for the event's payload; there is no separate map, so the extras and action held
     * here are the whole event state.
     */
    private Intent intent;
    private MWalletEventCategory category;

    public DefaultWalletEvent(MWalletEventCategory category){
        this.category = category;
        // The category name becomes the intent action, which fromIntent later reads back; a null
        // category fails here with a NullPointerException.
        intent = new Intent(category.getName());
    }

    @Override
    public MWalletEventCategory getEventCategory() {
        return category;
    }

    @Override
    public Bundle getData() {
        // Returns whatever Intent.getExtras gives, which is null when no extra has been put yet.
        return intent.getExtras();
    }

    @Override
    public boolean getBooleanExtra(String name, boolean defaultValue) {
        return intent.getBooleanExtra(name, defaultValue);
    }

    @Override
    public String getStringExtra(String name){
        return intent.getStringExtra(name);
    }

    @Override
    public int getIntExtra(String name, int defaultValue) {
        return intent.getIntExtra(name, defaultValue);
    }

    @Override
    public float getFloatExtra(String name, float defaultValue) {
       return intent.getFloatExtra(name, defaultValue);
    }

    @Override
    public double getDoubleExtra(String name, double defaultValue) {
       return intent.getDoubleExtra(name, defaultValue);
    }

    @Override
    public <T extends Parcelable> T getParcelableExtra(String name) {
        // The result type is inferred from the caller's target, so a stored value of another
        // Parcelable class fails with a ClassCastException only at the caller's assignment.
        return intent.getParcelableExtra(name);
    }

    @Override
    public boolean[] getBooleanArrayExtra(String name) {
        return intent.getBooleanArrayExtra(name);
    }

    @Override
    public String[] getStringArrayExtra(String name) {
        return intent.getStringArrayExtra(name);
    }

    @Override
    public int[] getIntArrayExtra(String name) {
        return intent.getIntArrayExtra(name);
    }

    @Override
    public float[] getFloatArrayExtra(String name) {
        return intent.getFloatArrayExtra(name);
    }

    @Override
    public double[] getDoubleArrayExtra(String name) {
        return intent.getDoubleArrayExtra(name);
    }

    @Override
    public Parcelable[] getParcelableArrayExtra(String name) {
        return intent.getParcelableArrayExtra(name);
    }

    @Override
    public void putExtra(String name, boolean value) {
        intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, String value) {
        intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, int value) {
        intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, float value) {
        intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, double value) {
        intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, Parcelable value) {
        intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, boolean[] value) {
        intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, String[] value) {
        intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, int[] value) {
         intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, float[] value) {
         intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, double[] value) {
         intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, Parcelable[] value) {
         intent.putExtra(name, value);
    }

    @Override
    public Intent asIntent(){
        // Returns the same intent object, not a copy, so later putExtra calls on this event also
        // change the intent already handed out.
        return intent;
    }

    public static MWalletEvent fromIntent(Intent intent){

        // A null intent yields a null event rather than an empty one.
        if(intent == null)
            return null;

        String act = intent.getAction();

        MWalletEventCategory category = MWalletEventCategory.fromString(act);
        DefaultWalletEvent event = new DefaultWalletEvent(category);
        // Copies the received intent's extras onto the new intent, whose action was already set
        // from the category, so a round trip through asIntent keeps the payload.
        event.intent.putExtras(intent);

        return event;

    }
}
