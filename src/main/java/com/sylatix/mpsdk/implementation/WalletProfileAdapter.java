package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Class for adapting a DigitizedCard to the MChipEngineProfile interface.
 */
public class WalletProfileAdapter implements MChipEngineProfile {

    LogUtils log = LogUtils.getInstance("SDK | " + WalletProfileAdapter.class.getName());

    // Members.
    private DigitizedCard digitizedCard;
    /**
     * Read only for V1 cards; the V2 paths never touch it.
     */
    private McbpV1ToMcbpV2ProfileMappingDefaults profileDefaults;
    private boolean extendedProfile;

    /**
     * Parametric constructor.
     *
     * @param digitizedCard      Digitized card object
     * @param profileDefaults    Profile mapping defaults when digitized card is of V1 profile
     * specification
     * @param extendedARQCDataSet Flag passed on to the contactless payment data mapping
     */
    public WalletProfileAdapter(
            DigitizedCard digitizedCard, McbpV1ToMcbpV2ProfileMappingDefaults profileDefaults, boolean extendedARQCDataSet) {
        this.digitizedCard = digitizedCard;
        this.profileDefaults = profileDefaults;
        this.extendedProfile = extendedARQCDataSet;
    }

    /**
     * Returns common profile data.
     */
    @Override
    public CommonData getCommonData() {
        // A new view is created per call. Each getter reads digitizedCard when invoked, so the
        // results follow the card's current state.
        return new CommonData() {
            
            /**
             * {@inheritDoc}
             */
            @Override
            public byte[] getPan() {
                return digitizedCard.getPan();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public ProductType getProductType() {
                // In this method we perform mapping from native SDK ProductType to Engine
                // ProductType
                if (digitizedCard.getVersion() == ProfileVersion.V1) {
                    // use profile mapping defaults for v1 cards
                    return profileDefaults.getProductType();
                }

                // map SDK ProductType to ProfileProductType
                switch (digitizedCard.getWalletData().getProductType()) {
                    case CREDIT:
                        return ProductType.CREDIT;
                    case DEBIT:
                        return ProductType.DEBIT;
                    case COMMERCIAL:
                        return ProductType.COMMERCIAL;
                    case PREPAID:
                        return ProductType.PREPAID;
                    default:
                        // Any SDK product type without an Engine counterpart maps to UNKNOWN
                        // rather than failing.
                        return ProductType.UNKNOWN;
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public AccountType getAccountType() {
                // In this method we perform mapping from native SDK AccountType to Engine
                // AccountType
                if (digitizedCard.getVersion() == ProfileVersion.V1) { // use profile mapping
                    // defaults for v1 cards
                    return profileDefaults.getAccountType();
                }

                // map SDK AccountType to ProfileAccountType
                switch (digitizedCard.getWalletData().getAccountType()) {
                    case CREDIT:
                        return AccountType.CREDIT;
                    case DEBIT:
                        return AccountType.DEBIT;
                    default:
                        // Only CREDIT and DEBIT map through; every other account type becomes
                        // UNKNOWN.
                        return AccountType.UNKNOWN;
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public byte[] getCardCountryCode() {
                return digitizedCard.getCardCountryCode();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isTransactionIdRequired() {
                // V1 cards always require a transaction id. Only V2 cards take the flag from the
                // card.
                if (digitizedCard.getVersion() == ProfileVersion.V1) { // use profile mapping
                    // defaults for v1 cards
                    return true;
                }

                return digitizedCard.isTransactionIdRequired();
            }
        };
    }

    /**
     * Returns contactless profile data.
     */
    @Override
    public ContactlessPaymentData getContactlessProfileData() {

        // Map the native SDK ContactlessPaymentData to the Engine ContactlessPaymentData.
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            // use profile mapping defaults for v1 cards
            return ContactlessPaymentDataMapper.createContactlessPaymentData(
                    digitizedCard.getContactlessPaymentData(),
                    HostUmdConfig.ALWAYS_VALIDATED, // by default, we are validating UMD
                    CdCvmModel.CDCVM_ALWAYS, // by default, we are requesting CDCVM
                    profileDefaults.isTransitSupported(),
                    extendedProfile);
        }
        // V2 cards take their UMD, CDCVM and transit settings from the card data itself. V1 cards,
        // above, get fixed ALWAYS_VALIDATED and CDCVM_ALWAYS plus transit support from the
        // defaults. extendedProfile is passed on both paths.
        return ContactlessPaymentDataMapper.toContactlessPaymentData(
                digitizedCard.getContactlessPaymentData(),
                extendedProfile);
    }

    /**
     * Returns DSRP profile data.
     */
    @Override
    public DsrpData getDsrpProfileData() {

        // Map the native SDK DsrpData to the Engine DsrpData.
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            // use profile mapping defaults for v1 cards
            return DsrpDataMapper.createDsrpData(
                    digitizedCard.getDsrpData(),
                    HostUmdConfig.ALWAYS_VALIDATED, // by default, we are validating UMD
                    CdCvmModel.CDCVM_ALWAYS, // by default, we are requesting CDCVM
                    profileDefaults.getUcafVersion());
        }

        // Same split as contactless. V1 DSRP data gets fixed UMD and CDCVM settings and the UCAF
        // version from the defaults, while V2 data is mapped by toDsrpData alone.
        return DsrpDataMapper.toDsrpData(digitizedCard.getDsrpData());
    }
}
