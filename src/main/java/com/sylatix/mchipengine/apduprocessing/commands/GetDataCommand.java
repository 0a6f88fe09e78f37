/*
 * Registered for INS A8 when the class is initialized, this handler accepts only CLA 80, P1 00 and
 * P2 00, in the SELECTED state. It checks that the data is exactly one 83 template whose length
 * equals the total of the active application's PDOL. It stores each PDOL value in the card data
 * under its tag and keeps the raw PDOL data in responseData for the CDA signed data that
 * ReadRecordCommand builds. Finally it moves the state to INITIATED, which ReadRecordCommand
 * requires.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommand;
import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.apduprocessing.CommandRegistry;
import com.sylatix.mchipengine.apduprocessing.response.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor.SelectionState;
import com.sylatix.mchipengine.exception.ChipException;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.info.EmvInfoProvider;
import com.sylatix.mchipengine.profile.ApplicationProfile;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * APDU handler for GET PROCESSING OPTIONS (80 A8): takes the terminal's PDOL data (template 83) and
 * answers the selected application's AIP and AFL, which initiates the transaction.
 */
public class GetDataCommand extends AbstractCommandProcessor<GenerateAcCommandApdu> {

    private static final MChipByteArray PDOL_DATA_TEMPLATE = MChipByteArray.of("83");
    private static final MChipByteArray PDOL = MChipByteArray.of("9F38");

    static {
        // Maps INS A8 to this class in the registry once, when the class is initialized.
        CommandRegistry.register((byte) 0xA8, GetDataCommand.class);
    }

    public GetDataCommand() {
        this.allowCla((byte) 0x80);
        this.allowP1((byte) 0x00);
        this.allowP2((byte) 0x00);
        this.allowLeZero();
        this.addConditionOfUse(SelectionState.SELECTED);
    }

    @Override
    protected final GenerateAcCommandApdu parseCommand(byte[] apduData) throws ErrorCodeException {
        return new GenerateAcCommandApdu(apduData);
    }

    @Override
    protected final ApduResponse2 createResponse() throws MChipEngineException {
        ContactlessTransactionContext transactionState = (ContactlessTransactionContext) this.context.profile;
        ProfileConfig profile = transactionState.cryptoSession;
        // Uses the alternate profile when the provider's enabled flag is set and the primary one
        // otherwise, the same choice ReadRecordCommand makes, so both commands work on one
        // application.
        ApplicationProfile application = ((EmvInfoProvider) transactionState.callbackBridge).enabled
                ? profile.contactless.alternate : profile.contactless.primary;

        MChipByteArray pdolData;
        List<DolEntry> pdol = new ArrayList<>();
        try {
            List<TlvElement> data = TlvElement.parse(MChipByteArray.of(command.getDataC()));
            // Anything but a single 83 element, such as extra TLVs after it, is treated as a wrong
            // length.
            if (data.size() != 1 || !data.get(0).tag.equals(PDOL_DATA_TEMPLATE)) {
                throw new SimpleErrorException(EngineErrorCode.WRONG_COMMAND_LENGTH);
            }
            pdolData = data.get(0).value;
            TlvElement pdolElement = application.fileInfo.proprietaryElements.get(PDOL);
            // An application without a 9F38 element has an empty PDOL, so only an empty template
            // (83 00) passes the length check.
            if (pdolElement != null) {
                pdol = ProfileConfig.parseDol(pdolElement.value);
            }
            if (ByteConversion.totalLength(pdol) != pdolData.getLength()) {
                throw new SimpleErrorException(EngineErrorCode.WRONG_COMMAND_LENGTH);
            }
            int offset = 0;
            for (DolEntry entry : pdol) {
                // Values are cut in PDOL order; for example, a PDOL of 9F66 04 and 9F02 06 splits
                // 10 data bytes into 4 and then 6.
                byte[] value = Arrays.copyOfRange(pdolData.getBytes(), offset, offset + entry.getLength());
                transactionState.cardData.storeElement(new TlvElement(MChipByteArray.of(entry.getTag()), MChipByteArray.of(value)));
                offset += entry.getLength();
            }
        } catch (ChipException e) {
            // Parse and store failures are reported as conditions of use not satisfied, not as a
            // length error.
            throw new ErrorCodeException(EngineErrorCode.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        transactionState.responseData = pdolData;

        GetProcessingOptionsResponseApdu response = new GetProcessingOptionsResponseApdu();
        response.interchangeProfile = application.interchangeProfile;
        response.fileLocator = application.fileLocator;
        // The state changes only after every check has passed, so a refused GPO leaves the
        // selection as it was.
        this.context.config.setState(SelectionState.INITIATED);
        return response;
    }
}
