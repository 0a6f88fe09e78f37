/*
 * Builds the SDK's DigitizedCard view of a CardProfileEncoder. It reads the encoder's cardData,
 * digitizedCardId and cvmConfig fields directly. The contactless data is wrapped together with the
 * crypto object so the ICC key can be encrypted on demand. Remote data becomes DSRP data only when
 * present. The version, account type, product type, validator and the transaction-id flag are
 * fixed constants.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardholderValidator;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.WalletData;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.upgrade.storage.card.CardProfileEncoder;
import com.sylatix.upgrade.card.profile.data.source.RemoteDataSource;
import com.sylatix.upgrade.utils.HexUtils2;

public final class DigitizedCardAdapter implements DigitizedCard {
    final DatabaseUpgradeCrypto crypto;
    final CardProfileEncoder profile;

    public DigitizedCardAdapter(CardProfileEncoder cardProfileEncoder, DatabaseUpgradeCrypto databaseUpgradeCrypto) {
        this.profile = cardProfileEncoder;
        this.crypto = databaseUpgradeCrypto;
    }

    public final byte[] getCardCountryCode() {
        return this.profile.cardData.getCardRiskManagementData().getCardCountryCode();
    }

    public final ContactlessPaymentData getContactlessPaymentData() {
        return new ContactlessPaymentDataAdapter(this.profile.cardData.getContactlessPaymentData(), this.crypto);
    }

    /**
     * The whole digitizedCardId is read as hex, so the id must hold only hex characters and have
     * an even length for the conversion.
     */
    public final byte[] getDigitizedCardId() {
        return HexUtils2.hexToBytes(this.profile.digitizedCardId);
    }

    public final DsrpData getDsrpData() {
        RemoteDataSource remotePaymentData = this.profile.cardData.getRemotePaymentData();
        if (remotePaymentData == null) {
            return null;
        }
        return new DsrpDataAdapter(remotePaymentData);
    }

    /**
     * The PAN is taken from the first 19 characters of the id, with every uppercase F removed, not
     * just trailing ones. An odd length is padded with one F so the hex conversion gets whole
     * bytes. For example, "1234567890123456FFF" becomes 16 digits and 8 bytes, while
     * "123456789012345FFFF" becomes 15 digits and then "123456789012345F". An id shorter than 19
     * characters makes substring throw StringIndexOutOfBoundsException.
     */
    public final byte[] getPan() {
        String pan = this.profile.digitizedCardId.substring(0, 19).replaceAll("F", "");
        if (pan.length() % 2 != 0) {
            pan = pan + "F";
        }
        return HexUtils2.hexToBytes(pan);
    }

    public final ProfileVersion getVersion() {
        return ProfileVersion.V1;
    }

    /**
     * Only the two timeouts come from the profile, and both are read from cvmConfig on every call.
     * The account type, validator and product type are constants.
     */
    public final WalletData getWalletData() {
        return new WalletData() {
            public final CardAccountType getAccountType() {
                return CardAccountType.UNKNOWN;
            }

            public final CardholderValidator getCardholderValidator() {
                return CardholderValidator.MOBILE_PIN;
            }

            public final int getCvmResetTimeout() {
                return DigitizedCardAdapter.this.profile.cvmConfig.getCvmResetTimeout();
            }

            public final int getDualTapResetTimeout() {
                return DigitizedCardAdapter.this.profile.cvmConfig.getDualTapResetTimeout();
            }

            public final CardProductType getProductType() {
                return CardProductType.UNKNOWN;
            }
        };
    }

    public final boolean isTransactionIdRequired() {
        return true;
    }
}
