package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommand;
import com.sylatix.mchipengine.apduprocessing.ApduContext;
import com.sylatix.mchipengine.apduprocessing.ApduHandler;
import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor.SelectionState;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Baseclass for Apdu Command Processors.
 *  Checks the APDU command against the allowed CLA, P1, P2, Lc and Le bytes, its length
 *  and the conditions of use before the subclass creates the response.
 * @param <T> Type of the command created by {@link #parseCommand(byte[])}
 */
public abstract class AbstractCommandProcessor<T extends ApduCommand> implements ApduHandler {

    protected T command;
    protected ApduContext context;
    protected MChipLogger logger;
    private List<Byte> allowedCla;
    private List<Byte> allowedLcValues;
    private List<Byte> allowedLeValues;
    List<Byte> allowedP1Values;
    List<Byte> allowedP2Values;
    List<SelectionState> conditionsOfUse;
    boolean validateLength = true;

    /**
     * Allows a specific Cla-byte in the command.
     * @param allowedCla the Cla-byte to allow
     */
    protected final void allowCla(byte allowedCla) {
        // Each call replaces the list, so only the value from the latest call is accepted. The
        // same holds for P1, P2, Le and the condition of use.
        this.allowedCla = new ArrayList<>();
        this.allowedCla.add(allowedCla);
    }

    /**
     * Allows a specific P1-byte in the command.
     * @param allowedP1 the P1-byte to allow
     */
    protected final void allowP1(byte allowedP1) {
        this.allowedP1Values = new ArrayList<>();
        this.allowedP1Values.add(allowedP1);
    }

    /**
     * Allows a specific P2-byte in the command.
     * @param allowedP2 the P2-byte to allow
     */
    protected final void allowP2(byte allowedP2) {
        this.allowedP2Values = new ArrayList<>();
        this.allowedP2Values.add(allowedP2);
    }

    /**
     * Allows a range of possible Lc-bytes in the command.
     * @param rangeStart the start of the range, inclusive
     * @param rangeEnd the end of the range, inclusive
     */
    protected final void allowLcRange(byte rangeStart, byte rangeEnd) {
        // Bounds are read unsigned, so (0x01, 0xFF) allows 1 to 255. If start is above end the
        // list stays empty and the Lc check is skipped.
        int start = rangeStart & 0xff;
        int end = rangeEnd & 0xff;
        this.allowedLcValues = new ArrayList<>();
        for(int i = start; i <= end; i++) {
            // Values above 0x7F are stored as negative bytes. The Lc check in getResponse casts
            // the same way, so 0xFF still matches.
            this.allowedLcValues.add((byte)i);
        }
    }

    /**
     * Allows a Le byte of 0x00 in the command
     */
    protected final void allowLeZero() {
        this.allowedLeValues = new ArrayList<>();
        this.allowedLeValues.add((byte)0x00);
    }

    /**
     * Adds a condition that has to be fulfilled before processing the command
     * @param selectionState the state that has to be fulfilled
     */
    protected final void addConditionOfUse(SelectionState selectionState) {
        // Replaces any earlier condition, so only the state from the latest call is accepted.
        this.conditionsOfUse = new ArrayList<>();
        this.conditionsOfUse.add(selectionState);
    }

    /**
     * Parses the command and keeps the context for creating the response
     * @param apduData the byte[] of the command
     * @param apduContext the context of the command
     * @throws ErrorCodeException
     */
    @Override
    public final void process(byte[] apduData, ApduContext apduContext) throws ErrorCodeException {
        // getResponse reads command and context, so it needs a successful call here first. If
        // parsing throws, both keep their earlier values.
        command = parseCommand(apduData);
        this.context = apduContext;
        logger = DebugLog.getInstance();
    }

    /**
     * Parses the command from apduData
     * @param apduData raw command to be parsed
     * @return T extends ApduCommand Will be returned
     * @throws ErrorCodeException
     */
    protected abstract T parseCommand(byte[] apduData) throws ErrorCodeException;

    /**
     * Checks the validity of the command and returns an ApduResponse
     * @return ApduResponse2
     * @throws MChipEngineException
     */
    @Override
    public final ApduResponse2 getResponse() throws MChipEngineException {
        // Checks run in a fixed order: CLA, P1, P2, Lc, Le, length, then selection state. The
        // first failure decides the error code. A list that is null or empty skips its check.
        boolean claCheck = true;
        if(allowedCla != null && !allowedCla.isEmpty()) {
            if(!allowedCla.contains(command.getCla())) {
                claCheck = false;
            }
        }
        if(!claCheck) {
            throw new SimpleErrorException(EngineErrorCode.CLASS_NOT_SUPPORTED);
        }

        boolean p1Check = true;
        if(allowedP1Values != null && !allowedP1Values.isEmpty()) {
            if(!allowedP1Values.contains(command.getP1())) {
                p1Check = false;
            }
        }
        if(!p1Check) {
            throw new SimpleErrorException(EngineErrorCode.WRONG_P1P2_PARAMETERS);
        }

        boolean p2Check = true;
        if(allowedP2Values != null && !allowedP2Values.isEmpty()) {
            if(!allowedP2Values.contains(command.getP2())){
                p2Check = false;
            }
        }
        if(!p2Check) {
            throw new SimpleErrorException(EngineErrorCode.WRONG_P1P2_PARAMETERS);
        }

        boolean lcCheck = true;
        if(allowedLcValues != null && !allowedLcValues.isEmpty()) {
            if(!allowedLcValues.contains((byte)(command.getLc() & 0xff))){
                lcCheck = false;
            }
        }
        if(!lcCheck) {
            throw new SimpleErrorException(EngineErrorCode.INVALID_LC_BYTE);
        }

        boolean leCheck = true;
        if(allowedLeValues != null && !allowedLeValues.isEmpty()) {
            if(!allowedLeValues.contains(command.getLe())) {
                leCheck = false;
            }
        }
        if(!leCheck) {
            throw new SimpleErrorException(EngineErrorCode.INVALID_LE_BYTE);
        }

        if(validateLength) {
            boolean lengthCheck = true;
            // header with Lc, the data and Le
            short dataCLength = (short) (command.getLc() & 0xff);
            if(command.getLength() != 6+dataCLength) {
                lengthCheck = false;
            }
            if(!lengthCheck) {
                throw new SimpleErrorException(EngineErrorCode.WRONG_COMMAND_LENGTH);
            }
        }

        boolean validConditions = true;
        if(conditionsOfUse != null &&!conditionsOfUse.isEmpty()) {
            // Only the selection state in the transaction config is compared, and only after all
            // byte checks pass.
            SelectionState state = context.config.state;
            if(!conditionsOfUse.contains(state)) {
                validConditions = false;
            }
        }
        if(!validConditions) {
            throw new SimpleErrorException(EngineErrorCode.CONDITIONS_OF_USE_NOT_SATISFIED);
        }

        ApduResponse2 response = createResponse();
        // The subclass response is prepared with the profile config before it is returned.
        response.prepare(context.profile.config);
        return response;
    }

    protected abstract ApduResponse2 createResponse() throws MChipEngineException;

    /**
     * Returns an Advice based on the List of Reasons.
     * @param reasons A list of Reasons.
     * @return The Advice resulting from the list of reasons.
     */
    protected static Advice adviceFromReasons(List<Reason> reasons) {
        // An empty list means nothing was flagged, so the transaction proceeds.
        if (reasons.isEmpty()) {
            return Advice.PROCEED;
        }

        // Any one of these reasons makes the advice DECLINE. A list holding only other reasons
        // gives TRY_AGAIN.
        List<Reason> elevatedReasons = new ArrayList<>();
        elevatedReasons.add(Reason.UNSUPPORTED_TRANSIT);
        elevatedReasons.add(Reason.INSUFFICIENT_POI_AUTHENTICATION);
        elevatedReasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
        elevatedReasons.add(Reason.CONTEXT_NOT_MATCHING);

        for (Reason r : elevatedReasons) {
            if (reasons.contains(r)) {
                return Advice.DECLINE;
            }
        }
        return Advice.TRY_AGAIN;
    }
}
