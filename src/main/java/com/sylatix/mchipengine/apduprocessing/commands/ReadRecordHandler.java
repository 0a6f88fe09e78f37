/*
 * Handles READ RECORD commands, registered under instruction byte 0xB2. The constructor limits the
 * class, P1 and P2 bytes that are accepted, and the selection states in which the command may run.
 * createResponse splits the command into a record number (P1) and an SFI (upper bits of P2), then
 * reads that record from the contactless profile. It stores the record's CDOL entries in the
 * shared transaction context and returns them with the record content.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommand;
import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.apduprocessing.CommandRegistry;
import com.sylatix.mchipengine.apduprocessing.response.ReadRecordResponseApdu;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.profile.RecordInfo;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor.SelectionState;

import java.util.ArrayList;

/**
 * Implements the handler class for the Read Record command.
 */
public class ReadRecordHandler
  extends AbstractCommandProcessor {

  // <editor-fold desc="static">
  // -------------------------------------------------------------------------

  static {
    // READ RECORD instruction byte
    CommandRegistry.register((byte) 0xB2, ReadRecordHandler.class);
  }

  // -------------------------------------------------------------------------
  // </editor-fold>

  /**
   * Default constructor.
   */
  public ReadRecordHandler() {

    super();

    this.allowCla((byte) 0);

    this.allowedP1Values = new ArrayList<>();
    // Every P1 from 1 to 255 is accepted as a record number; 0 is left out.
    for (int i = 1; i <= 255; i++) {
      allowedP1Values.add((byte) i);
    }

    ArrayList<Byte> list = new ArrayList<>();
    for (int i = 0; i <= 255; i++) {
      // Only P2 bytes whose low three bits equal 4 pass, for example 0x0C or 0x14; their upper
      // five bits carry the SFI, so these give SFI 1 and SFI 2.
      if ((i & 7) == 4) {
        list.add((byte) i);
      }
    }

    this.allowedP2Values = list;

    this.validateLength = false;
    this.conditionsOfUse = new ArrayList<SelectionState>() {
      {
        add(SelectionState.SELECTED);
        add(SelectionState.INITIATED);
      }
    };
  }

  @Override
  protected final ApduCommand parseCommand(
    final byte[] data)
    throws ErrorCodeException {
    return new ReadRecordCommandApdu(data);
  }

  @Override
  protected final ApduResponse2 createResponse()
    throws SimpleErrorException {

    final byte p1 = ((ReadRecordCommandApdu) this.command).getP1();
    // Masking with 0xFF before the shift prevents sign extension: P2 0xFC gives 252 >>> 3 = 31
    // rather than a negative value.
    final byte sfi = (byte) ((((ReadRecordCommandApdu) this.command).getP2() & 0xFF) >>> 3);
    Byte.valueOf(p1);
    Byte.valueOf(sfi);

    final ContactlessTransactionContext ctx = (ContactlessTransactionContext) this.context.profile;
    final ProfileConfig cryptoSession = ctx.cryptoSession;

    final RecordInfo fci = cryptoSession.contactless.readRecord(p1, sfi);

    final ReadRecordResponseApdu response = new ReadRecordResponseApdu();

    if (fci.multipleRecords) {
      // For multi-record data, the context's CDOL1 entries are overwritten even when the record's
      // are null, and CDOL2 entries are passed through without being stored.
      ctx.cdol1Entries = fci.cdol1Entries;
      response.setEntries(fci.content, ctx.cdol1Entries, fci.cdol2Entries);
    } else {
      // keep the previously stored entries when the record carries none
      if (fci.cdol2Entries != null) {
        ctx.cdol2Entries = fci.cdol2Entries;
      }

      // The response carries the record's own entries, even when the context kept earlier CDOL2
      // entries.
      response.setEntries(fci.content, fci.cdol1Entries, fci.cdol2Entries);
    }

    return response;
  }

}
