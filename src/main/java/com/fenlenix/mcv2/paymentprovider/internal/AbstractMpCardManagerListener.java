/*
 * Base listener for card manager events from the MpSdk singleton. Provision-completed and
 * replenish-completed events arrive with a card id, which is resolved to a Card through the
 * current CardManager and handed to an abstract hook; delete completion passes only the id to its
 * hook. Failure, PIN, health, session and task events are either logged or ignored, and every
 * handler returns false.
 */
package com.fenlenix.mcv2.paymentprovider.internal;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;

import org.slf4j.Logger;

public abstract class AbstractMpCardManagerListener implements CardManagerEventListener
{

    private static final Logger LOGGER = DELoggerFactory.getLogger(AbstractMpCardManagerListener.class);

    /*
        Card Manager events
     */
    @Override
    public boolean onCardProvisionCompleted(String cardId)
    {
        // The card is looked up at event time; if a rollover is in progress the lookup throws, the
        // error is logged and onCardProvisioned is not called for this event.
        LOGGER.debug("onCardProvisionCompleted cardId:{}", cardId);
        CardManager cm = MpSdk.getInstance().getMcbp().getCardManager();
        try
        {
            Card card = cm.getCardById(cardId);
            onCardProvisioned(card);

        } catch (RolloverInProgressException e)
        {
            LOGGER.error("onCardProvisionCompleted {}", e.getMessage(), e);
        }
        // false is returned whether or not the lookup succeeded.
        return false;
    }

    /**
     * Subclass hook, called only after the card id was resolved without a rollover error.
     */
    protected abstract void onCardProvisioned(Card card);

    @Override
    public boolean onCardProvisionFailure(String cardId, String requestedCardDigitalizationId, Exception ex)
    {
        // Provisioning failures are dropped without logging and without a hook.
        return false;
    }

    @Override
    public boolean onReplenishCompleted(String cardId, int numberOfTransactionCredentials)
    {
        LOGGER.debug("onReplenishCompleted cardId:{} ; numberOfTransactionCredentials:{}", cardId,
                     numberOfTransactionCredentials);
        // Same lookup and rollover handling as provisioning; the error is logged with the label
        // onCardProvisionCompleted, so search the logs for that label for both events.
        CardManager cm = MpSdk.getInstance().getMcbp().getCardManager();
        try
        {
            Card card = cm.getCardById(cardId);
            onCardReplenished(card, numberOfTransactionCredentials);
        } catch (RolloverInProgressException e)
        {
            LOGGER.error("onCardProvisionCompleted {}", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Receives the credential count exactly as the event reported it.
     */
    protected abstract void onCardReplenished(Card card, int numberOfTransactionCredentials);

    @Override
    public boolean onReplenishFailed(String cardId, String errorCode, String errorMessage, Exception exception)
    {
        // Replenish failures are only logged; no subclass hook is called.
        LOGGER.error("onReplenishFailed cardId:{} ; errorCode:{} ; errorMessage: {} ; exception: {}", cardId, errorCode,
                     errorMessage, exception);
        return false;
    }

    @Override
    public boolean onDeleteCardCompleted(String cardId)
    {
        LOGGER.debug("onDeleteCardCompleted cardId:{}", cardId);
        // No card lookup happens here, so the hook gets just the id and is called even while a
        // rollover is in progress.
        onCardDeleted(cardId);
        return false;
    }

    protected abstract void onCardDeleted(String cardId);

    @Override
    public boolean onDeleteCardFailed(String cardId, String errorCode, String errorMessage, Exception exception)
    {
        LOGGER.error("onDeleteCardFailed cardId:{} ; errorCode:{} ; errorMessage: {} ; exception: {}", cardId, errorCode,
                     errorMessage, exception);
        return false;
    }

    /**
     * Resolves the card manager through the MpSdk singleton on every call rather than caching it,
     * so subclasses get the instance current at call time.
     */
    protected CardManager getMpCardManager()
    {
        return MpSdk.getInstance().getMcbp().getCardManager();
    }

    /**
     * PIN change, PIN reset and task status events are acknowledged with false and otherwise
     * ignored; wallet PIN set, system health and session events only log.
     */
    @Override
    public boolean onChangeWalletMobilePinStarted(String requestId)
    {
        return false;
    }

    @Override
    public boolean onChangeCardMobilePinStarted(String requestId, String cardId)
    {
        return false;
    }

    @Override
    public boolean onCardPinSetCompleted(String cardId)
    {
        return false;
    }

    @Override
    public boolean onCardPinSetFailed(String cardId, int leftPinTries, String errorCode, String errorMessage,
                                      Exception exception)
    {
        return false;
    }

    @Override
    public boolean onCardPinChangeCompleted(String cardId)
    {
        return false;
    }

    @Override
    public boolean onCardPinChangeFailed(String cardId, int leftPinTries, String errorCode, String errorMessage,
                                         Exception exception)
    {
        return false;
    }

    @Override
    public boolean onCardMobilePinResetCompleted(String cardId)
    {
        return false;
    }

    @Override
    public boolean onSetWalletPinCompleted()
    {
        LOGGER.debug("onSetWalletPinCompleted");
        return false;
    }

    @Override
    public boolean onSetWalletPinFailed(int leftPinTries, String errorCode, String errorMessage, Exception exception)
    {
        // The remaining PIN tries are logged under the name mobilePinTriesRemaining.
        LOGGER.error("onSetWalletPinFailed mobilePinTriesRemaining:{}; errorCode:{}; errorMessage:{}; exception:{}",
                     leftPinTries, errorCode,
                     errorMessage, exception);
        return false;
    }

    @Override
    public boolean onWalletPinChangeCompleted()
    {
        return false;
    }

    @Override
    public boolean onWalletPinChangeFailed(int leftPinTries, String errorCode, String errorMessage, Exception
            exception)
    {
        return false;
    }

    @Override
    public boolean onWalletMobilePinResetCompleted()
    {
        return false;
    }

    @Override
    public boolean onSystemHealthCompleted()
    {
        LOGGER.debug("onSystemHealthCompleted");
        return false;
    }

    @Override
    public boolean onSystemHealthFailure(String errorCode, String errorMessage, Exception exception)
    {
        LOGGER.error("onSystemHealthFailure  errorCode:{}; errorMessage:{}; exception:{}", errorCode, errorMessage,
                     exception);
        return false;
    }

    @Override
    public boolean onRequestSessionCompleted()
    {
        LOGGER.debug("onRequestSessionCompleted");
        return false;
    }

    @Override
    public boolean onRequestSessionFailed(String errorCode, String errorMessage, Exception exception)
    {
        LOGGER.error("onRequestSessionFailed  errorCode:{}; errorMessage:{}; exception:{}", errorCode, errorMessage,
                     exception);
        return false;
    }

    @Override
    public boolean onTaskStatusCompleted(String taskId)
    {
        return false;
    }

    @Override
    public boolean onTaskStatusFailed(String taskId, String errorCode, Exception exception)
    {
        return false;
    }
}
