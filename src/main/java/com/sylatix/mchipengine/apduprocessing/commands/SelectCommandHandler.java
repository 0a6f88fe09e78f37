/*
 * Handles SELECT commands, registered under instruction byte 0xA4, and accepts only CLA 0, P1
 * 0x04, P2 0 and Lc from 5 to 16. createResponse first resets the selection state. It then
 * classifies the requested name as the PPSE, primary or alternate AID and sets the EmvInfoProvider
 * enabled flag, which ConditionsRule and ContextRule later read. It returns the stored PPSE FCI,
 * or the matched application's DF name and proprietary elements, or fails with FILE_NOT_FOUND. The
 * state becomes SELECTED only for the primary or alternate AID.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommand;
import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.apduprocessing.CommandRegistry;
import com.sylatix.mchipengine.apduprocessing.response.SelectResponseApdu;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.profile.ApplicationProfile;
import com.sylatix.mchipengine.profile.ContactlessProfile;
import com.sylatix.mchipengine.profile.FileInfo;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.info.EmvInfoProvider;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor.SelectionState;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * <p>Manages a Select command.</p>
 */
public class SelectCommandHandler
  extends AbstractCommandProcessor {

  // <editor-fold desc="static">
  // -------------------------------------------------------------------------

  /**
   * Registers this class as the handler of the SELECT instruction byte.
   */
  static {
    CommandRegistry.register((byte) 0xA4, SelectCommandHandler.class);
  }

  /**
   * PPSE AID as stored in the Application Identifier tag.
   */
  private static final MChipByteArray ppseAid = MChipByteArray.of("325041592E5359532E4444463031");

  // -------------------------------------------------------------------------
  // </editor-fold>

  /**
   * Default constructor.
   */
  public SelectCommandHandler() {

    super();

    this.allowCla((byte) 0);
    this.allowP1((byte) 0x04);
    this.allowP2((byte) 0);
    this.allowLcRange((byte) 5, (byte) 16);
    this.allowLeZero();
    // Unlike the READ RECORD handler, this handler sets no list of required selection states.
    this.conditionsOfUse = null;
  }

  @Override
  protected final ApduCommand parseCommand(
    final byte[] data)
    throws ErrorCodeException {
    return new SelectCommandApdu(data);
  }

  @Override
  protected final ApduResponse2 createResponse()
    throws SimpleErrorException {

    final ProfileConfig hostInfo = this.context.profile.cryptoSession;
    final ContactlessProfile fileSystem = hostInfo.contactless;
    final ApplicationProfile primaryInfo = fileSystem.primary;
    final ApplicationProfile alternateInfo = fileSystem.alternate;
    final BetweenApduProcessor dsrpInfo = this.context.config;
    // The state is reset before matching, so a new SELECT always drops an earlier selection, and
    // every failing path leaves NOT_SELECTED.
    dsrpInfo.setState(SelectionState.NOT_SELECTED);

    final MChipByteArray commandItem = ((SelectCommandApdu) this.command).getFileName();
    final MChipByteArray primaryItem = primaryInfo.item;

    final MChipByteArray altItem;
    if (alternateInfo != null) {
      altItem = alternateInfo.item;
    } else {
      altItem = null;
    }

    // An empty file name stays UNKNOWN. Checks run in order PPSE, primary, alternate, so a name
    // equal to both configured AIDs resolves to primary. Primary needs either the supported or the
    // enabled feature flag, while alternate needs its supported flag.
    AidType aidType = AidType.UNKNOWN;
    if (!commandItem.isEmpty()) {
      if (commandItem.isEqual(SelectCommandHandler.ppseAid)) {
        aidType = AidType.PPSE_AID;
      } else if (primaryItem != null
        && !primaryItem.isEmpty()
        && commandItem.isEqual(primaryItem)
        && (hostInfo.features.primaryAidSupported || hostInfo.features.primaryAidEnabled)) {
        aidType = AidType.PRIMARY_AID;
      } else if (altItem != null
        && !altItem.isEmpty()
        && commandItem.isEqual(altItem)
        && hostInfo.features.alternateAidSupported) {
        aidType = AidType.ALTERNATE_AID;
      }
    }
    aidType.toString();

    final EmvInfoProvider emvProvider = (EmvInfoProvider) this.context.profile.callbackBridge;
    if (aidType == AidType.ALTERNATE_AID) {
      // Only an alternate-AID selection sets the flag; every other outcome, including an unknown
      // name, clears it. ConditionsRule then picks the alternate profile's masks instead of the
      // primary's.
      emvProvider.enabled = true;
    } else {
      emvProvider.enabled = false;
    }

    final ApplicationProfile item;
    final ApduResponse2 response;
    switch (aidType) {
      case PPSE_AID:
        dsrpInfo.setState(SelectionState.NOT_SELECTED);

        response = new SelectResponseApdu();
        ((SelectResponseApdu) response).rawResponse = MChipByteArray.of(fileSystem.ppseFci);

        // PPSE returns early, so the state stays NOT_SELECTED and READ RECORD is not yet allowed.
        return response;
      case PRIMARY_AID:
        item = primaryInfo;
        break;
      case ALTERNATE_AID:
        item = alternateInfo;
        break;
      default:
        dsrpInfo.setState(SelectionState.NOT_SELECTED);
        // An unknown name reports FILE_NOT_FOUND, with the state already NOT_SELECTED.
        throw new SimpleErrorException(EngineErrorCode.FILE_NOT_FOUND);
    }

    response = buildSelectResult(item);
    // SELECTED is set only after the response is built, which enables the READ RECORD handler's
    // SELECTED condition.
    dsrpInfo.setState(SelectionState.SELECTED);

    return response;
  }

  /**
   * Generates the response to a successful Select command.
   *
   * @param item {@code ApplicationProfile} object representing the item bound to a particular AID.
   * @return Response ready to be used for this Select command.
   */
  private static ApduResponse2 buildSelectResult(
    final ApplicationProfile item) {

    final SelectResponseApdu response = new SelectResponseApdu();

    // The response takes the profile's DF name and proprietary elements directly from its file
    // info.
    final FileInfo info = item.fileInfo;
    response.dfName = info.dfName;
    response.proprietaryElements = info.proprietaryElements;

    return response;
  }

  /**
   * Enumeration of the different AID types that can be requested through a Select command.
   */
  private enum AidType {

    /**
     * Primary AID.
     */
    PRIMARY_AID,
    /**
     * Alternate AID.
     */
    ALTERNATE_AID,
    /**
     * PPSE AID.
     */
    PPSE_AID,
    /**
     * Unknown AID.
     */
    UNKNOWN;
  }

}
