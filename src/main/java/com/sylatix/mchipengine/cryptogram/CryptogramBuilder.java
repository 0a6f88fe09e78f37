/*
 * Assembles two byte blocks used for cryptogram work: the 18-byte Issuer Application Data and the
 * 39-byte cryptogram input. The Issuer Application Data is a card-profile template with the CVR
 * and the first five DKI bytes written over it. The cryptogram input joins seven terminal
 * elements, then the unpredictable number, then the card's AIP, ATC and CVR. Terminal values come
 * from the DataElementRegistry for DE55 and from builder defaults for every other type. The AIP,
 * ATC and CVR are read from the TransactionContext, so that context's AIP record, ATC and CVR must
 * be set before buildCryptogramInput runs.
 */
package com.sylatix.mchipengine.cryptogram;

import com.sylatix.mchipengine.cryptogram.elements.IssuerApplicationData;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.TransactionContext;
import com.sylatix.mchipengine.tlv.AmountAuthorised;
import com.sylatix.mchipengine.tlv.AmountOther;
import com.sylatix.mchipengine.tlv.TerminalCountryCode;
import com.sylatix.mchipengine.tlv.TerminalVerificationResults;
import com.sylatix.mchipengine.tlv.TransactionCurrencyCode;
import com.sylatix.mchipengine.tlv.TransactionDate;
import com.sylatix.mchipengine.tlv.TransactionType;
import com.sylatix.mchipengine.tlv.UnpredictableNumber;
import com.sylatix.mchipengine.data.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles building cryptogram data.
 */
public final class CryptogramBuilder {

    /**
     * Source of the terminal elements for DE55 input, and of the unpredictable number for every
     * data type.
     */
    private DataElementRegistry registry;
    /**
     * Supplies the AIP record, the ATC and the CVR that end the cryptogram input.
     */
    private TransactionContext context;

    /**
     * @param registry Data elements
     * @param context Transaction context
     */
    public CryptogramBuilder(DataElementRegistry registry, TransactionContext context) {
        // Both references are kept as given, so later changes to the registry or context show up
        // in the next build.
        this.registry = registry;
        this.context = context;
    }

    /**
     * Builds an IssuerApplicationData instance from different internal and external
     * values.
     *
     * @param cvrIadIntro Issuer Application Data from the card profile (18 bytes)
     * @param cvr Card Verification Results (6 bytes), written at offset 2
     * @param dki first 5 bytes are written at offset 11
     * @return IssuerApplicationData instance
     */
    public static IssuerApplicationData buildIssuerApplicationData(byte[] cvrIadIntro, byte[] cvr,
                                                                   byte[] dki) throws CryptogramDataException {

        // Only the intro and CVR lengths are checked here; for dki, just its first five bytes are
        // read below.
        if (cvrIadIntro == null || cvr == null || dki == null) {
            throw new CryptogramDataException("Issuer Application Data input is invalid (null)");
        }
        if (cvrIadIntro.length != 18) {
            throw new CryptogramDataException("Issuer Application Data in Card Profile has incorrect length: " + cvrIadIntro.length);
        }
        if (cvr.length != 6) {
            throw new CryptogramDataException("Card Verification Result has incorrect length: " + cvr.length);
        }

        MChipByteArray data = MChipByteArray.of(cvrIadIntro);
        try {
            // The whole intro is copied first so that bytes 0-1 and 8-9, which nothing later
            // overwrites, keep their profile values.
            data.setBytes(0, cvrIadIntro, 0, 18);    // IADIntro_00_17
            // The CVR overwrites bytes 2-7.
            data.setBytes(2, cvr);
            // The 8-byte tail is 00, five DKI bytes, 00, FF; copied to offset 10 it fills bytes
            // 10-17. Example: dki 01 02 03 04 05 gives bytes 10-17 = 00 01 02 03 04 05 00 FF.
            MChipByteArray tempArr = MChipByteArray.of(new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) 0xff});
            tempArr.setBytes(1, dki, 0, 5);
            data.setBytes(10, tempArr.getBytes(), 0, tempArr.getLength());
        } catch (InvalidLengthException e) {
            throw new CryptogramDataException("Issuer Application Data components have incorrect length: " + e.getMessage());
        }

        return new IssuerApplicationData(data);
    }

    /**
     * Build the cryptogram input data from various values from the DE registry and internal data.
     *
     * @param dataType DE55 takes the terminal values from the registry, other types use default values
     * @return Cryptogram input data block.
     */
    public final MChipByteArray buildCryptogramInput(CryptogramDataType dataType) throws CryptogramDataException {
        // Requires an AIP record to have been added to the context beforehand; getCurrentRecord
        // looks it up by the interchange profile tag.
        TlvElement element = context.getCurrentRecord();
        MChipByteArray cardAip_82 = element.value;
        MChipByteArray cardAtc_9F36 = context.terminalData.value;
        MChipByteArray cvr = context.cardInfo.value;
        // These fixed lengths keep the card part at 2 + 2 + 6 = 10 bytes, so the eight
        // terminal-side elements must supply the other 29 of the 39.
        if (cardAip_82.getLength() != 2) {
            throw new CryptogramDataException("Application Interchange Profile has incorrect length: " + cardAip_82.getLength());
        }
        if (cardAtc_9F36.getLength() != 2) {
            throw new CryptogramDataException("Application Transaction Counter has incorrect length: " + cardAtc_9F36.getLength());
        }
        if (cvr.getLength() != 6) {
            throw new CryptogramDataException("Card VerificationResults has incorrect length: " + cvr.getLength());
        }

        // Concatenate the terminal data and the card data into the cryptogram input
        List<MChipByteArray> listOfByteArr = new ArrayList<>();
        // The branch only changes where the seven terminal values come from; their order, which
        // fixes the input layout, is the same in both.
        if (dataType == CryptogramDataType.DE55) {
            listOfByteArr.add(((AmountAuthorised) registry.getOrCreateElement(AmountAuthorised.class)).getRaw());
            listOfByteArr.add(((AmountOther) registry.getOrCreateElement(AmountOther.class)).getRaw());
            listOfByteArr.add(((TerminalCountryCode) registry.getOrCreateElement(TerminalCountryCode.class)).getRaw());
            listOfByteArr.add(((TerminalVerificationResults) registry.getOrCreateElement(TerminalVerificationResults.class)).getRaw());
            listOfByteArr.add(((TransactionCurrencyCode) registry.getOrCreateElement(TransactionCurrencyCode.class)).getRaw());
            listOfByteArr.add(((TransactionDate) registry.getOrCreateElement(TransactionDate.class)).getRaw());
            listOfByteArr.add(((TransactionType) registry.getOrCreateElement(TransactionType.class)).getRaw());
        } else {
            // These are fresh default elements from the builders; the registry's stored elements
            // are neither read nor changed.
            listOfByteArr.add(((AmountAuthorised) DataElementRegistry.newDefaultElement(AmountAuthorised.class)).getRaw());
            listOfByteArr.add(((AmountOther) DataElementRegistry.newDefaultElement(AmountOther.class)).getRaw());
            listOfByteArr.add(((TerminalCountryCode) DataElementRegistry.newDefaultElement(TerminalCountryCode.class)).getRaw());
            listOfByteArr.add(((TerminalVerificationResults) DataElementRegistry.newDefaultElement(TerminalVerificationResults.class)).getRaw());
            listOfByteArr.add(((TransactionCurrencyCode) DataElementRegistry.newDefaultElement(TransactionCurrencyCode.class)).getRaw());
            listOfByteArr.add(((TransactionDate) DataElementRegistry.newDefaultElement(TransactionDate.class)).getRaw());
            listOfByteArr.add(((TransactionType) DataElementRegistry.newDefaultElement(TransactionType.class)).getRaw());
        }
        // If no unpredictable number is stored, getOrCreateElement returns a new default that is
        // not kept in the registry.
        listOfByteArr.add(((UnpredictableNumber) registry.getOrCreateElement(UnpredictableNumber.class)).getRaw());
        // Card data goes last, in AIP, ATC, CVR order.
        listOfByteArr.add(cardAip_82);
        listOfByteArr.add(cardAtc_9F36);
        listOfByteArr.add(cvr);

        MChipByteArray byteArrOut = ByteConversion.concatenate(listOfByteArr);
        // A terminal element of unexpected size shows up here as a total other than 39; the block
        // is wiped before throwing, so a partial input is never returned.
        if (byteArrOut.getLength() != 39) {
            byteArrOut.wipe();
            throw new CryptogramDataException("Incomplete Cryptogram Input. Length: " + byteArrOut.getLength() +
                                        ", Expected: 39");
        }

        return byteArrOut;
    }
}
