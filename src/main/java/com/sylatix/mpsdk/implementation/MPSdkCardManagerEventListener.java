package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.CardManagerEventListener;

/**
 * Stateless default listener. Every callback ignores all its arguments, including status,
 * fromComponent and exceptionObject, so null values are accepted. Every callback returns false,
 * which means success and failure give callers the same answer. Keep that in mind before changing
 * one method alone.
 */
public class MPSdkCardManagerEventListener implements CardManagerEventListener {
    @Override
    public boolean onTaskStatusCompleted(String taskId) {
        return false;
    }

    /**
     * Callback to indicate an error from TaskStatus API
     *
     * @param taskId          task id of failed task
     * @param errorDetail     error code
     * @param exceptionObject an exception object
     */
    @Override
    public boolean onTaskStatusFailed(String taskId, String errorDetail, Exception exceptionObject) {
        return false;
    }

    @Override
    public boolean onRequestSessionCompleted() {
        return false;
    }

    /**
     * This callback is invoked when request session fails
     *
     * @param errorDetail     error code
     * @param exceptionObject an exception object
     */
    @Override
    public boolean onRequestSessionFailed(String fromComponent,
                                          String errorDetail, Exception exceptionObject) {
        return false;
    }

    /**
     * A callback to indicate completion of a System Health request.
     */
    @Override
    public boolean onSystemHealthCompleted() {
        return false;
    }

    /**
     * This callback is invoked if the SDK encountered error on calling System Health API
     *
     * @param errorDetail     error code
     * @param exceptionObject an exception object
     */
    @Override
    public boolean onSystemHealthFailure(String fromComponent,
                                         String errorDetail, Exception exceptionObject) {
        return false;
    }

    @Override
    public boolean onCardProvisionCompleted(String digitizedCardId) {
        return false;
    }

    /**
     * This callback is invoked when the Card Provision API fails.
     *
     * @param digitizedCardId digitized card id which is used to identify card
     * @param errorDetail     error code
     * @param exceptionObject an exception object
     */
    @Override
    public boolean onCardProvisionFailure(String digitizedCardId,
                                          String errorDetail, Exception exceptionObject) {
        return false;
    }

    @Override
    public boolean onDeleteCardCompleted(String digitizedCardId) {
        return false;
    }

    /**
     * The failure parameters are ignored like the success ones; a failed delete is answered
     * exactly as a completed one.
     */
    @Override
    public boolean onDeleteCardFailed(String digitizedCardId,
                                      String fromComponent, String errorDetail, Exception exceptionObject) {
        return false;
    }

    /**
     * This callback is invoked when the replenish has been successfully executed.
     *
     * @param digitizedCardId digitized card id which is used to identify card
     * @param cardsAdded      number of new cards added.
     */
    @Override
    public boolean onReplenishCompleted(String digitizedCardId, int cardsAdded) {
        // cardsAdded is not read, so zero or negative counts need no handling.
        return false;
    }

    /**
     * This callback is invoked when the replenish API fails.
     *
     * @param digitizedCardId digitized card id which is used to identify card
     * @param fromComponent   which component invoked this
     * @param errorDetail     error code
     * @param exceptionObject an exception object
     */
    @Override
    public boolean onReplenishFailed(String digitizedCardId,
                                     String fromComponent, String errorDetail, Exception exceptionObject) {
        return false;
    }

    @Override
    public boolean onChangeCardMobilePinStarted(String digitizedCardId,
                                                String uiDetail) {
        return false;
    }

    @Override
    public boolean onCardPinChangeCompleted(String digitizedCardId) {
        return false;
    }

    @Override
    public boolean onCardPinChangeFailed(String digitizedCardId, int status,
                                         String fromComponent, String errorDetail, Exception exceptionObject) {
        return false;
    }

    @Override
    public boolean onCardPinSetCompleted(String digitizedCardId) {
        return false;
    }

    @Override
    public boolean onCardPinSetFailed(String digitizedCardId, int status,
                                      String fromComponent, String errorDetail, Exception exceptionObject) {
        return false;
    }

    @Override
    public boolean onSetWalletPinCompleted() {
        return false;
    }

    @Override
    public boolean onChangeWalletMobilePinStarted(String uiDetail) {
        return false;
    }

    @Override
    public boolean onWalletPinChangeCompleted() {

        return false;
    }

    /**
     * This callback is invoked when the change wallet PIN failed.
     *
     * @param errorDetail     error code
     * @param exceptionObject an exception object
     */
    @Override
    public boolean onWalletPinChangeFailed(int status, String fromComponent, String errorDetail,
                                           Exception exceptionObject) {
        return false;
    }

    @Override
    public boolean onCardMobilePinResetCompleted(String digitizedCardId) {
        return false;
    }

    @Override
    public boolean onWalletMobilePinResetCompleted() {
        return false;
    }

    @Override
    public boolean onSetWalletPinFailed(int status, String fromComponent, String errorDetail,
                                        Exception exceptionObject) {
        return false;
    }

}
