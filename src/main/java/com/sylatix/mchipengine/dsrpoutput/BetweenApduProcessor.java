/*
 * Handles each incoming APDU for a contactless transaction while running an inactivity timer
 * between commands. processApdu stops the timer and hands the command to CommandRegistry together
 * with an ApduContext that wraps the shared contactless context and this processor. It then
 * restarts the timer before returning the response bytes. If the timer fires before the next APDU,
 * the listener on the context is notified. stopTimer cancels the timer and drops it, so later
 * APDUs run with no timer.
 */
package com.sylatix.mchipengine.dsrpoutput;

import com.sylatix.mchipengine.apduprocessing.ApduContext;
import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.apduprocessing.CommandRegistry;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.utils.AuthenticationTimer;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipLogger;

public final class BetweenApduProcessor extends TransactionEngine {
    /**
     * Both static values are handed to the timer built in each constructor, so changing them
     * affects only processors created afterwards.
     */
    private static int timeoutMillis = 2000;
    private static long intervalMillis = 1000;
    public SelectionState state = SelectionState.NOT_SELECTED;
    private ContactlessTransactionContext context;
    private MChipLogger logger;
    private AuthenticationTimer timer;

    public BetweenApduProcessor(TransactionContext context) {
        // The cast throws ClassCastException if any other TransactionContext subclass is passed
        // in.
        this.context = (ContactlessTransactionContext) context;
        this.logger = DebugLog.getLogger();
        // Notifies the listener when no APDU arrives in time
        this.timer = new AuthenticationTimer("BetweenApduTimer", timeoutMillis, intervalMillis, () -> this.context.listener.onNotReceivedApduWithinTimeLimit());
    }

    public void setState(SelectionState selectionState) {
        this.state = selectionState;
        selectionState.toString();
    }

    @Override public boolean isTimerSupported() {
        return true;
    }

    public byte[] processApdu(byte[] apdu)  throws MChipEngineException {
        AuthenticationTimer authenticationTimer = this.timer;
        if (authenticationTimer != null) {
            authenticationTimer.stop();
        }

        // The timer stays stopped while the command is dispatched, so only the gap between APDUs
        // is timed.
        ApduResponse2 response2 = CommandRegistry.dispatch(apdu, new ApduContext(context, this)).getResponse();
        AuthenticationTimer authenticationTimer2 = this.timer;
        if (authenticationTimer2 != null) {
            // The timer restarts only after a response has been built; if dispatch throws, it
            // remains stopped.
            authenticationTimer2.start();
        }

        return response2.data.getBytes();
    }

    @Override public TransactionContext getTransactionContext() {
        return context;
    }

    @Override public void stopTimer() {
        super.stopTimer();
        AuthenticationTimer authenticationTimer = this.timer;
        if (authenticationTimer != null) {
            authenticationTimer.stop();
            // Setting the field to null makes the null checks in processApdu skip the timer for
            // the rest of this processor's life.
            this.timer = null;
        }
    }

    public enum SelectionState {
        NOT_SELECTED,
        SELECTED,
        INITIATED,
    }
}
