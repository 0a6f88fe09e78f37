/*
 * Callback interface through which card management reports each operation's outcome to the wallet.
 * It covers sessions, provisioning, replenishment, deletion, card and wallet PINs, system health
 * and task status. Most operations have a completed and a failed method. Each failure passes a
 * detail string and the exception, and most also pass the component that reported it. Every
 * callback returns a boolean.
 */
package com.sylatix.mpsdk.interfaces;

/**
 * The outcomes of card management, for the wallet.
 */
public interface CardManagerEventListener {
    boolean onRequestSessionCompleted();

    boolean onRequestSessionFailed(String fromComponent, String errorDetail, Exception exceptionObject);

    boolean onCardProvisionCompleted(String digitizedCardId);

    /**
     * Unlike most failure callbacks, provisioning failure takes no fromComponent argument.
     */
    boolean onCardProvisionFailure(String digitizedCardId, String errorDetail, Exception exceptionObject);

    boolean onReplenishCompleted(String digitizedCardId, int cardsAdded);

    boolean onReplenishFailed(String digitizedCardId, String fromComponent, String errorDetail, Exception exceptionObject);

    boolean onDeleteCardCompleted(String digitizedCardId);

    boolean onDeleteCardFailed(String digitizedCardId, String fromComponent, String errorDetail, Exception exceptionObject);

    /**
     * Only the two mobile PIN changes have a started callback, and each passes a uiDetail string.
     */
    boolean onChangeCardMobilePinStarted(String digitizedCardId, String uiDetail);

    boolean onCardPinChangeCompleted(String digitizedCardId);

    /**
     * The PIN change and set failures also carry an int status with the error text.
     */
    boolean onCardPinChangeFailed(String digitizedCardId, int status, String fromComponent, String errorDetail,
            Exception exceptionObject);

    boolean onCardPinSetCompleted(String digitizedCardId);

    boolean onCardPinSetFailed(String digitizedCardId, int status, String fromComponent, String errorDetail,
            Exception exceptionObject);

    /**
     * Mobile PIN resets report only completion; no failed method is declared for them.
     */
    boolean onCardMobilePinResetCompleted(String digitizedCardId);

    boolean onChangeWalletMobilePinStarted(String uiDetail);

    boolean onWalletPinChangeCompleted();

    boolean onWalletPinChangeFailed(int status, String fromComponent, String errorDetail, Exception exceptionObject);

    boolean onSetWalletPinCompleted();

    boolean onSetWalletPinFailed(int status, String fromComponent, String errorDetail, Exception exceptionObject);

    boolean onWalletMobilePinResetCompleted();

    boolean onSystemHealthCompleted();

    boolean onSystemHealthFailure(String fromComponent, String errorDetail, Exception exceptionObject);

    boolean onTaskStatusCompleted(String taskId);

    boolean onTaskStatusFailed(String taskId, String errorDetail, Exception exceptionObject);
}
