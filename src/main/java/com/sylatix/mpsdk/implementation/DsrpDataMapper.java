/*
 * Adapts the SDK's stored DSRP profile to the payment engine's DsrpData interface. toDsrpData maps
 * three SDK enums onto the engine's equivalents: UMD generation, CVM model and UCAF version. It
 * passes them with the profile to createDsrpData, which returns an anonymous view. The view's enum
 * getters return the fixed mapped values, while its byte-array getters read the profile on every
 * call. The enum mapping mirrors ContactlessPaymentDataMapper, with UCAF version as the extra
 * field.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class DsrpDataMapper {
    private static LogUtils log = LogUtils.getInstance("SDK | " + DsrpDataMapper.class.getName());

    /**
     * A null profile yields null. Unmatched enum values keep the defaults VALIDATED_ON_CDCVM,
     * CDCVM_ALWAYS and V0_PLUS; for example, among UCAF versions only V0 moves away from the
     * default.
     */
    public static DsrpData toDsrpData(com.sylatix.mpsdk.componentinterface.DsrpData dsrpData) {
        if (dsrpData == null) {
            return null;
        }
        HostUmdConfig hostUmdConfig = HostUmdConfig.VALIDATED_ON_CDCVM;
        switch (dsrpData.getUmdGeneration()) {
            case ALWAYS_VALIDATED:
                hostUmdConfig = HostUmdConfig.ALWAYS_VALIDATED;
                break;
            case VALIDATED_ON_CDCVM:
                hostUmdConfig = HostUmdConfig.VALIDATED_ON_CDCVM;
                break;
            case ALWAYS_GENERATE_RANDOM_UMD:
                hostUmdConfig = HostUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
                break;
        }
        CdCvmModel cdCvmModel = CdCvmModel.CDCVM_ALWAYS;
        switch (dsrpData.getCvmModel()) {
            case CDCVM_ALWAYS:
                cdCvmModel = CdCvmModel.CDCVM_ALWAYS;
                break;
            case CARD_LIKE:
                cdCvmModel = CdCvmModel.CARD_LIKE;
                break;
            case FLEXIBLE_CDCVM:
                cdCvmModel = CdCvmModel.FLEXIBLE_CDCVM;
                break;
        }
        UcafVersion ucafVersion = UcafVersion.V0_PLUS;
        switch (dsrpData.getUcafVersion()) {
            case V0:
                ucafVersion = UcafVersion.V0;
                break;
            case V0_PLUS:
                ucafVersion = UcafVersion.V0_PLUS;
                break;
        }
        return createDsrpData(dsrpData, hostUmdConfig, cdCvmModel, ucafVersion);
    }

    /**
     * Also returns null for a null profile, so it can be called directly and not only through
     * toDsrpData. The enum arguments are stored as given, null included.
     */
    public static DsrpData createDsrpData(final com.sylatix.mpsdk.componentinterface.DsrpData dsrpData, final HostUmdConfig hostUmdConfig, final CdCvmModel cdCvmModel, final UcafVersion ucafVersion) {
        new StringBuilder("hostUmdConfig= ").append(hostUmdConfig);
        new StringBuilder("cdCvmModel= ").append(cdCvmModel);
        new StringBuilder("ucafVersion= ").append(ucafVersion);
        if (dsrpData == null) {
            return null;
        }
        return new DsrpData() {
            // The account reference comes from the profile's getPar. Likewise, the decline
            // conditions and expiration date come from differently named source getters,
            // getCiacDecline and getExpiryDate.
            public final byte[] getPaymentAccountReference() {
                return dsrpData.getPar();
            }

            public final byte[] getAip() {
                return dsrpData.getAip();
            }

            public final byte[] getCvrMaskAnd() {
                return dsrpData.getCvrMaskAnd();
            }

            public final byte[] getIssuerApplicationData() {
                return dsrpData.getIssuerApplicationData();
            }

            public final byte[] getPanSequenceNumber() {
                return dsrpData.getPanSequenceNumber();
            }

            public final byte[] getDeclineConditions() {
                return dsrpData.getCiacDecline();
            }

            public final byte[] getExpirationDate() {
                return dsrpData.getExpiryDate();
            }

            public final byte[] getTrack2EquivalentData() {
                return dsrpData.getTrack2EquivalentData();
            }

            public final HostUmdConfig getHostUmdConfig() {
                return hostUmdConfig;
            }

            public final CdCvmModel getCdCvmModel() {
                return cdCvmModel;
            }

            public final UcafVersion getUcafVersion() {
                return ucafVersion;
            }
        };
    }
}
