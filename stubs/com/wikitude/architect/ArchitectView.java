// Stand-in for the AR engine's (com.wikitude) view: no camera or AR; shows the page address and data it gets.
package com.wikitude.architect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens like the engine's view and shows, as plain text, the page address given to load() and
 * the JavaScript calls that hand the loaded page its data. A page's result (its sendJSONObject call)
 * reaches the host's listeners through {@link #sendJSONObject(JSONObject)}.
 */
public class ArchitectView extends FrameLayout {

    private final TextView text;
    private final List<String> calls = new ArrayList<>();
    private final List<ArchitectJavaScriptInterfaceListener> listeners = new ArrayList<>();
    private String url = "";

    public ArchitectView(Context context) {
        this(context, null);
    }

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        show();
    }

    private void show() {
        StringBuilder sb = new StringBuilder("AR view (stand-in, no camera)\nPage: ").append(url);
        for (String call : calls) sb.append('\n').append(call);
        text.setText(sb);
    }

    public void onCreate(ArchitectStartupConfiguration config) {
    }

    public void onPostCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        listeners.clear();
    }

    public void clearCache() {
    }

    public void load(String url) {
        this.url = url;
        show();
    }

    public void callJavascript(String js) {
        if (url.isEmpty()) {
            return; // no page loaded yet: nothing there takes the call
        }
        calls.add(js);
        show();
    }

    public void addArchitectJavaScriptInterfaceListener(ArchitectJavaScriptInterfaceListener listener) {
        listeners.add(listener);
    }

    public void removeArchitectJavaScriptInterfaceListener(ArchitectJavaScriptInterfaceListener listener) {
        listeners.remove(listener);
    }

    /** What the loaded page sends: handed to each listener on the calling thread. */
    public void sendJSONObject(JSONObject json) {
        for (ArchitectJavaScriptInterfaceListener l : new ArrayList<>(listeners)) {
            l.onJSONObjectReceived(json);
        }
    }
}
