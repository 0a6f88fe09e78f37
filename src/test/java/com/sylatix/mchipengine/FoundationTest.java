/*
 * Unit tests for the engine's building blocks: TLV encoding and parsing, the MChipByteArray hex
 * wrapper, the data element registry, parsing of READ RECORD and SELECT commands, and the status
 * words ErrorResponses returns for engine error codes. Each test builds its inputs from hex
 * literals and compares hex output, and the tests share no state.
 */
package com.sylatix.mchipengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sylatix.mchipengine.apduprocessing.ErrorResponses;
import com.sylatix.mchipengine.apduprocessing.commands.ReadRecordCommandApdu;
import com.sylatix.mchipengine.apduprocessing.commands.SelectCommandApdu;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.exceptions.ElementNotFoundException;
import com.sylatix.mchipengine.data.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.utils.MChipByteArray;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoundationTest {

    private static MChipByteArray hex(String s) {
        return MChipByteArray.of(s);
    }

    @Test
    public void tlvEncodesAndParsesNestedMultiByteTagsAndLengths() throws Exception {
        TlvElement inner = new TlvElement(hex("9F36"), hex("0001"));
        // The length 05 is 2 tag bytes + 1 length byte + 2 value bytes of the child.
        assertEquals("77059F36020001", new TlvElement(hex("77"), List.of(inner)).getBytes().toHexString());

        // A length of 200 exceeds 127, so it takes the two-byte form 81 C8.
        TlvElement big = new TlvElement(hex("DF8101"), MChipByteArray.get(200));
        TlvElement outer = new TlvElement(hex("70"), new TlvElement[]{big, inner});
        // The outer value is 3 + 2 + 200 = 205 bytes for the big child plus 5 for the inner one,
        // 210 = 0xD2 in all, encoded as 81 D2.
        assertEquals("7081D2DF810181C8", outer.getBytes().toHexString().substring(0, 16));
        // 300 = 0x012C needs two length bytes, hence 82 01 2C.
        assertEquals("82012C", new TlvElement(hex("5A"), MChipByteArray.get(300)).length.toHexString());

        List<TlvElement> top = TlvElement.parse(outer.getBytes());
        // Children are parsed from the outer element's value in a second call.
        List<TlvElement> children = TlvElement.parse(top.get(0).value);
        assertEquals(hex("DF8101"), children.get(0).tag);
        assertEquals(200, children.get(0).value.getLength());
        assertEquals("9F36=0001", children.get(1).toString());

        // 9F02 declares 6 value bytes but only 4 follow; 5A with 82 01 announces two length bytes
        // but supplies one.
        assertThrows(InvalidLengthException.class, () -> TlvElement.parse(hex("9F020600000000")));
        assertThrows(InvalidLengthException.class, () -> TlvElement.parse(hex("5A8201")));
    }

    @Test
    public void byteArrayHexRoundTripAndMapKey() {
        // Lowercase input is accepted and printed back in uppercase.
        assertEquals("9F36", MChipByteArray.of("9f36").toHexString());
        Map<MChipByteArray, String> map = new HashMap<>();
        // Keys compare by content, so a key built from raw bytes finds the entry looked up with
        // one built from hex.
        map.put(MChipByteArray.of(new byte[]{(byte) 0x9F, 0x36}), "ATC");
        assertEquals("ATC", map.get(hex("9F36")));
        MChipByteArray response = hex("6F00");
        // appendChar adds the char as two bytes, high byte first, so 0x9000 becomes 90 00.
        response.appendChar((char) 0x9000);
        assertEquals("6F009000", response.toHexString());
    }

    @Test
    public void registryStoresKnownTagAndKeepsUnknownOneRaw() throws Exception {
        DataElementRegistry registry = new DataElementRegistry();
        registry.storeElement(new TlvElement(hex("9F02"), hex("000000001000")));
        // DF01 is not a known element, yet storing it raises no error.
        registry.storeElement(new TlvElement(hex("DF01"), hex("AB")));
        assertEquals(hex("000000001000"), registry.getAmountAuthorised().getRaw());
        // The value reads the six raw bytes as a binary number, 0x1000 = 4096, not as BCD 1000.
        assertEquals(Long.valueOf(0x1000), registry.getAmountAuthorised().getValue());
        // Nothing stored 9F34, so its getter throws instead of returning null.
        assertThrows(ElementNotFoundException.class, registry::getCvmResults);
    }

    @Test
    public void readRecordAndSelectCommandsParse() throws Exception {
        ReadRecordCommandApdu readRecord = new ReadRecordCommandApdu(hex("00B2010C00").getBytes());
        // P1 = 01 is the record number; P2 = 0C holds SFI 1 in its top five bits (0x0C >> 3).
        assertEquals(1, readRecord.getRecordNumber());
        assertEquals(1, readRecord.getSfiNumber());
        SelectCommandApdu select = new SelectCommandApdu(hex("00A4040007A000000004101000").getBytes());
        // Lc 07 and the seven bytes after it form the file name; the trailing 00 is not part of
        // it.
        assertEquals("A0000000041010", select.getFileName().toHexString());
    }

    @Test
    public void errorResponsesGiveStatusWords() {
        // Each engine error maps to its two-byte ISO 7816 status word.
        assertEquals("6A82", ErrorResponses.forStatus(EngineErrorCode.FILE_NOT_FOUND).data.toHexString());
        assertEquals("6A83", ErrorResponses.forStatus(EngineErrorCode.RECORD_NOT_FOUND).data.toHexString());
        assertEquals("6700", ErrorResponses.forStatus(EngineErrorCode.WRONG_COMMAND_LENGTH).data.toHexString());
        assertEquals("6985", ErrorResponses.forStatus(EngineErrorCode.CONDITIONS_OF_USE_NOT_SATISFIED).data.toHexString());
        assertEquals("6D00", ErrorResponses.forStatus(EngineErrorCode.INSTRUCTION_CODE_NOT_SUPPORTED).data.toHexString());
        assertEquals("6E00", ErrorResponses.forStatus(EngineErrorCode.CLASS_NOT_SUPPORTED).data.toHexString());
    }
}
