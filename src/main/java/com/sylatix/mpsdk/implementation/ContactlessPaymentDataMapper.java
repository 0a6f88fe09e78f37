/*
 * Adapts the SDK's stored contactless card profile to the payment engine's ContactlessPaymentData
 * interface. toContactlessPaymentData translates the SDK's UMD-generation and CVM-model enums into
 * the engine's HostUmdConfig and CdCvmModel. createContactlessPaymentData then wraps the source
 * profile in an anonymous view. The two enums and two booleans are fixed when the view is built,
 * while the other getters delegate to the source on each call, so the view follows later changes
 * to it. Validity checks on the view decide whether the magstripe and M/Chip paths have usable
 * data.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletprofile.AlternateContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;
import com.sylatix.mchipengine.walletinterface.walletprofile.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactlessPaymentDataMapper {
    private static LogUtils log = LogUtils.getInstance("SDK | " + ContactlessPaymentDataMapper.class.getName());

    /**
     * Returns null for a null profile. An enum value not matched by a case keeps the default,
     * VALIDATED_ON_CDCVM or CDCVM_ALWAYS. The transit flag is taken from the profile itself, while
     * z passes through unchanged as the last argument of createContactlessPaymentData.
     */
    public static ContactlessPaymentData toContactlessPaymentData(final com.sylatix.mpsdk.componentinterface.ContactlessPaymentData contactlessPaymentData, final boolean z) {
        if (contactlessPaymentData == null) {
            return null;
        }
        HostUmdConfig hostUmdConfig = HostUmdConfig.VALIDATED_ON_CDCVM;
        switch (contactlessPaymentData.getUmdGeneration()) {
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
        switch (contactlessPaymentData.getCvmModel()) {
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
        return createContactlessPaymentData(contactlessPaymentData, hostUmdConfig, cdCvmModel, contactlessPaymentData.isTransitSupported(), z);
    }

    /**
     * z becomes isTransitSupported; z2, when true, forces isMagstripeDataValid to false. The
     * profile is captured, not copied, so it must stay usable for as long as the returned view is
     * used.
     */
    public static ContactlessPaymentData createContactlessPaymentData(final com.sylatix.mpsdk.componentinterface.ContactlessPaymentData contactlessPaymentData, final HostUmdConfig hostUmdConfig, final CdCvmModel cdCvmModel, final boolean z, final boolean z2) {
        new StringBuilder("hostUmdConfig= ").append(hostUmdConfig);
        new StringBuilder("cdCvmModel= ").append(cdCvmModel);
        return new ContactlessPaymentData() {
            // Neither track getter supplies construction data; both return null.
            public final TrackConstructionData getTrack1ConstructionData() {
                return null;
            }

            public final TrackConstructionData getTrack2ConstructionData() {
                return null;
            }

            public final byte[] getAid() {
                return contactlessPaymentData.getAid();
            }

            public final boolean isTransitSupported() {
                return z;
            }

            // Magstripe data counts as valid only when z2 is false and the PIN IV CVC3 Track 2
            // value is exactly two bytes. A null value or any other length, for example three
            // bytes, makes it invalid.
            public final boolean isMagstripeDataValid() {
                return !z2 && contactlessPaymentData.getPinIvCvc3Track2() != null && contactlessPaymentData.getPinIvCvc3Track2().length == 2;
            }

            public final byte[] getPinIvCvc3Track2() {
                return contactlessPaymentData.getPinIvCvc3Track2();
            }

            public final byte[] getPaymentFci() {
                return contactlessPaymentData.getPaymentFci();
            }

            public final byte[] getGpoResponse() {
                return contactlessPaymentData.getGpoResponse();
            }

            public final HostUmdConfig getHostUmdConfig() {
                return hostUmdConfig;
            }

            public final byte[] getDeclineConditionsOnPpms() {
                return contactlessPaymentData.getCiacDeclineOnPpms();
            }

            public final byte[] getDeclineConditions() {
                return contactlessPaymentData.getCiacDecline();
            }

            // Masking is reported as off for AID A0000000043060 whatever the profile says, with
            // the AID compared as a case-insensitive hex string. Any other AID defers to the
            // profile's own flag.
            public final boolean isUsAipMaskSupported() {
                if (MChipByteArray.of(contactlessPaymentData.getAid()).toHexString().equalsIgnoreCase("A0000000043060")) {
                    return false;
                }
                return contactlessPaymentData.isUsAipMaskingSupported();
            }

            public final byte[] getCvrMaskAnd() {
                return contactlessPaymentData.getCvrMaskAnd();
            }

            public final byte[] getIssuerApplicationData() {
                return contactlessPaymentData.getIssuerApplicationData();
            }

            // The int length is narrowed to a single byte, so only its low eight bits survive; for
            // example, 45 becomes the one-byte array {0x2D}.
            public final byte[] getCdol1RelatedDataLength() {
                return MChipByteArray.of((byte) contactlessPaymentData.getCdol1RelatedDataLength()).getBytes();
            }

            public final CdCvmModel getCdCvmModel() {
                return cdCvmModel;
            }

            // Builds a new wrapper on each call, and each of its getters reads the profile's
            // alternate data afresh. Declines on PPMS are an empty array whatever the source
            // holds.
            public final AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                return new AlternateContactlessPaymentData() {
                    public final byte[] getPaymentFci() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData().getPaymentFci();
                    }

                    public final byte[] getAid() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData().getAid();
                    }

                    public final byte[] getGpoResponse() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData().getgpoResponse();
                    }

                    public final byte[] getDeclineConditionsOnPpms() {
                        return new byte[0];
                    }

                    public final byte[] getDeclineConditions() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData().getCiacDecline();
                    }

                    public final byte[] getCvrMaskAnd() {
                        return contactlessPaymentData.getAlternateContactlessPaymentData().getCvrMaskAnd();
                    }
                };
            }

            public final byte[] getPpseFci() {
                return contactlessPaymentData.getPpseFci();
            }

            // Builds a fresh list on every call, with one Record per source entry in the source's
            // order. Each Record reads its fields from its source entry when asked.
            public final List<Record> getRecords() {
                List<Records> records = contactlessPaymentData.getRecords();
                final List<Record> arrayList = new ArrayList<>();
                for (final Records recordNumber : records) {
                    arrayList.add(new Record() {
                        public final byte[] getRecordValue() {
                            return recordNumber.getRecordValue();
                        }

                        // The SFI occupies the upper five bits of the stored byte.
                        public final byte getSfi() {
                            // The stored byte is rendered as hex, parsed back as a base-16 int and
                            // shifted right by three, which drops the low three bits. For example,
                            // a stored 0x0C gives 12 >> 3 = 1.
                            return (byte) (Integer.parseInt(ByteArray.of(recordNumber.getSfi()).toHexString(), 16) >> 3);
                        }

                        public final byte getRecordNumber() {
                            return recordNumber.getRecordNumber();
                        }
                    });
                }
                return arrayList;
            }

            // Primary M/Chip data needs three things: a CDOL1 related data length of at least 45,
            // issuer application data of exactly 18 bytes, and ICC private key CRT components
            // present. A length of 44 or a 17-byte IAD fails the check.
            public final boolean isPrimaryAidMchipDataValid() {
                return contactlessPaymentData.getCdol1RelatedDataLength() >= 45 && contactlessPaymentData.getIssuerApplicationData() != null && contactlessPaymentData.getIssuerApplicationData().length == 18 && contactlessPaymentData.getIccPrivateKeyCrtComponents() != null;
            }

            // Adds to the primary checks an alternate data block whose CVR mask AND is exactly six
            // bytes. A missing alternate block yields false rather than an exception, because the
            // && chain stops at the first false term.
            public final boolean isAlternateAidMchipDataValid() {
                return contactlessPaymentData.getCdol1RelatedDataLength() >= 45 && contactlessPaymentData.getIssuerApplicationData() != null && contactlessPaymentData.getIssuerApplicationData().length == 18 && contactlessPaymentData.getIccPrivateKeyCrtComponents() != null && contactlessPaymentData.getAlternateContactlessPaymentData() != null && contactlessPaymentData.getAlternateContactlessPaymentData().getCvrMaskAnd() != null && contactlessPaymentData.getAlternateContactlessPaymentData().getCvrMaskAnd().length == 6;
            }
        };
    }
}
