/*
 * Exposes a BusinessLogicModule as a CvmConfig. The two timeouts pass through as ints. The
 * life-cycle data, layout description and security word are returned as bytes of module values.
 * The single validators string is wrapped in an array. The M/Chip and magstripe issuer options are
 * returned as anonymous views. These views query the module again on each getter call, so values
 * are read live, never stored.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.card.profile.data.source.CvmConfig;
import com.sylatix.upgrade.card.profile.data.source.MagstripeCvmOptions;
import com.sylatix.upgrade.card.profile.data.source.MChipCvmOptions;
import com.sylatix.upgrade.profile.BusinessLogicModule;
import com.sylatix.upgrade.utils.bytes.ByteArray;

final class CvmConfigAdapter implements CvmConfig {
    final BusinessLogicModule module;

    CvmConfigAdapter(BusinessLogicModule businessLogicModule) {
        this.module = businessLogicModule;
    }

    public final int getCvmResetTimeout() {
        return this.module.getCvmResetTimeout();
    }

    public final int getDualTapResetTimeout() {
        return this.module.getDualTapResetTimeout();
    }

    /**
     * These bytes are the ByteArray's hex string form, not its raw contents, so the result has two
     * characters per original byte. A missing value gives null here. The two getters below have no
     * such check and throw NullPointerException instead.
     */
    public final byte[] getApplicationLifeCycleData() {
        ByteArray applicationLifeCycleData = this.module.getApplicationLifeCycleData();
        if (applicationLifeCycleData != null) {
            return applicationLifeCycleData.toHexString().getBytes();
        }
        return null;
    }

    public final byte[] getCardLayoutDescription() {
        return this.module.getCardLayoutDescription().getBytes();
    }

    public final byte[] getSecurityWord() {
        return this.module.getSecurityWord().getBytes();
    }

    /**
     * The module supplies a single validators string, so the result is always a one-element array
     * holding exactly that value.
     */
    public final String[] getCardholderValidators() {
        String[] strArr = new String[1];
        strArr[0] = this.module.getCardholderValidators().getCardholderValidators();
        return strArr;
    }

    /**
     * Nothing is copied when the view is created. Each of its eight getters calls
     * module.getMChipCvmIssuerOptions() afresh. Later changes to the module show through, and if
     * the module has no M/Chip options, the NullPointerException comes on the first getter call,
     * not here.
     */
    public final MChipCvmOptions getMChipCvmIssuerOptions() {
        return new MChipCvmOptions() {
            public final boolean getAckAlwaysRequiredIfCurrencyProvided() {
                // All eight methods follow the same pattern: fetch the options object, then read
                // one flag, with no mapping or default.
                return CvmConfigAdapter.this.module.getMChipCvmIssuerOptions().getAckAlwaysRequiredIfCurrencyProvided();
            }

            public final boolean getPinPreEntryAllowed() {
                return CvmConfigAdapter.this.module.getMChipCvmIssuerOptions().getPinPreEntryAllowed();
            }

            public final boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
                return CvmConfigAdapter.this.module.getMChipCvmIssuerOptions().getPinAlwaysRequiredIfCurrencyNotProvided();
            }

            public final boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
                return CvmConfigAdapter.this.module.getMChipCvmIssuerOptions().getAckAlwaysRequiredIfCurrencyNotProvided();
            }

            public final boolean getAckPreEntryAllowed() {
                return CvmConfigAdapter.this.module.getMChipCvmIssuerOptions().getAckPreEntryAllowed();
            }

            public final boolean getAckAutomaticallyResetByApplication() {
                return CvmConfigAdapter.this.module.getMChipCvmIssuerOptions().getAckAutomaticallyResetByApplication();
            }

            public final boolean getPinAutomaticallyResetByApplication() {
                return CvmConfigAdapter.this.module.getMChipCvmIssuerOptions().getPinAutomaticallyResetByApplication();
            }

            public final boolean getPinAlwaysRequiredIfCurrencyProvided() {
                return CvmConfigAdapter.this.module.getMChipCvmIssuerOptions().getPinAlwaysRequiredIfCurrencyProvided();
            }
        };
    }

    /**
     * This is the magstripe counterpart of the M/Chip view above, with the same live lookup
     * through module.getMagstripeCvmIssuerOptions() on every flag read.
     */
    public final MagstripeCvmOptions getMagstripeCvmIssuerOptions() {
        return new MagstripeCvmOptions() {
            public final boolean getAckAlwaysRequiredIfCurrencyProvided() {
                return CvmConfigAdapter.this.module.getMagstripeCvmIssuerOptions().getAckAlwaysRequiredIfCurrencyProvided();
            }

            public final boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
                return CvmConfigAdapter.this.module.getMagstripeCvmIssuerOptions().getAckAlwaysRequiredIfCurrencyNotProvided();
            }

            public final boolean getAckAutomaticallyResetByApplication() {
                return CvmConfigAdapter.this.module.getMagstripeCvmIssuerOptions().getAckAutomaticallyResetByApplication();
            }

            public final boolean getAckPreEntryAllowed() {
                return CvmConfigAdapter.this.module.getMagstripeCvmIssuerOptions().getAckPreEntryAllowed();
            }

            public final boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
                return CvmConfigAdapter.this.module.getMagstripeCvmIssuerOptions().getPinAlwaysRequiredIfCurrencyNotProvided();
            }

            public final boolean getPinAlwaysRequiredIfCurrencyProvided() {
                return CvmConfigAdapter.this.module.getMagstripeCvmIssuerOptions().getPinAlwaysRequiredIfCurrencyProvided();
            }

            public final boolean getPinAutomaticallyResetByApplication() {
                return CvmConfigAdapter.this.module.getMagstripeCvmIssuerOptions().getPinAutomaticallyResetByApplication();
            }

            public final boolean getPinPreEntryAllowed() {
                return CvmConfigAdapter.this.module.getMagstripeCvmIssuerOptions().getPinPreEntryAllowed();
            }
        };
    }
}
