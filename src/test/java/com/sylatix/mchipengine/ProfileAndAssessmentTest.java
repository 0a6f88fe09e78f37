/*
 * Tests how a TestCard profile is laid out for a reader and how a contactless transaction is
 * assessed. ProfileConfig is built straight from TestCard. tap assembles a
 * ContactlessTransactionContext by hand from that profile, a registry holding 9F34, the IAD and
 * TestCard in its manager roles, so that ContactlessRuleSet can list the reasons that consent or
 * cardholder verification are missing. Static helpers choosing a key type from the assessment and
 * host UMD setting, and the DSRP engine's transaction range, are checked as well.
 */
package com.sylatix.mchipengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sylatix.mchipengine.assessment.CdCvmAssessment;
import com.sylatix.mchipengine.assessment.ContactlessRuleSet;
import com.sylatix.mchipengine.cdcvm.CdCvmSession;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ProfileValidationException;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.info.AbstractInfoProvider;
import com.sylatix.mchipengine.info.EmvInfoProvider;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.profile.RecordInfo;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transaction.context.DsrpTransactionEngine;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class ProfileAndAssessmentTest {

    /**
     * JUnit creates this anew for each test, so the flags these tests switch off are back at their
     * defaults in the next test.
     */
    private final TestCard card = new TestCard();

    @Test
    public void profileIsLaidOutForTheReader() throws Exception {
        ProfileConfig config = new ProfileConfig(card, null, null);
        // The primary contactless entry carries TestCard's AID and interchange profile 1980, the
        // value DsrpTest also feeds into its MAC input.
        assertEquals(TestCard.AID, config.contactless.primary.item.toHexString());
        assertEquals("1980", config.contactless.primary.interchangeProfile.toHexString());
        RecordInfo record = config.contactless.readRecord((byte) 1, (byte) 1);
        // Record 1, 1 maps tag 5A to the PAN that DsrpTest finds in DE55, and it lists 12 CDOL2
        // entries.
        assertEquals("5413330089010012", record.content.get(MChipByteArray.of("5A")).value.toHexString());
        assertEquals(12, record.cdol2Entries.size());
        // Record 2, 1 is absent and reported as RECORD_NOT_FOUND, which ErrorResponses turns into
        // 6A83.
        SimpleErrorException missing = assertThrows(SimpleErrorException.class,
                () -> config.contactless.readRecord((byte) 2, (byte) 1));
        assertEquals(EngineErrorCode.RECORD_NOT_FOUND, missing.getErrorCode());

        // With neither contactless nor DSRP data, the profile is rejected as empty.
        card.contactlessData = false;
        card.dsrpData = false;
        ProfileValidationException empty = assertThrows(ProfileValidationException.class,
                () -> new ProfileConfig(card, null, null));
        assertEquals(EngineErrorCode.ERROR_EMPTY_CARD_PROFILE_PROVIDED, empty.getErrorCode());
    }

    /**
     * Builds a new context on each call from card's current flags.
     */
    private ContactlessTransactionContext tap() throws Exception {
        ContactlessTransactionContext context = new ContactlessTransactionContext();
        context.cryptoSession = new ProfileConfig(card, null, null);
        // The info provider is given the context it belongs to.
        context.callbackBridge = new EmvInfoProvider(context);
        context.cardData = new DataElementRegistry();
        context.cardData.storeElement(new TlvElement(MChipByteArray.of("9F34"), MChipByteArray.of("1F0002")));
        context.config = new com.sylatix.mchipengine.data.TransactionContext();
        context.config.setCardInfo(MChipByteArray.of(TestCard.IAD));
        // CdCvmSession and the three manager roles all come from card, so its consent and
        // authenticated flags drive the assessment.
        context.riskManager = new CdCvmSession(card);
        context.consentManager = card;
        context.cdCvmManager = card;
        context.credentialsManager = card;
        return context;
    }

    @Test
    public void rulesGiveTheMissingConsentAndCdCvm() throws Exception {
        // A fresh context is built after each flag change; each case turns one flag off and
        // expects just that flag's reason.
        assertEquals(Collections.emptyList(), new ContactlessRuleSet().getReasons(tap()));
        card.consent = false;
        assertEquals(List.of(Reason.MISSING_CONSENT), new ContactlessRuleSet().getReasons(tap()));
        card.consent = true;
        card.authenticated = false;
        assertEquals(List.of(Reason.MISSING_CDCVM), new ContactlessRuleSet().getReasons(tap()));
    }

    @Test
    public void keyTypeAndRangeFollowTheAssessment() {
        // A verified cardholder under VALIDATED_ON_CDCVM gets UMD; an unverified cardholder, or
        // ALWAYS_GENERATE_RANDOM_UMD even after verification, gets RANDOM.
        assertEquals(KeyType.RANDOM, AbstractInfoProvider.keyTypeFor(CdCvmAssessment.NOT_VERIFIED, HostUmdConfig.VALIDATED_ON_CDCVM));
        assertEquals(KeyType.UMD, AbstractInfoProvider.keyTypeFor(CdCvmAssessment.VERIFIED, HostUmdConfig.VALIDATED_ON_CDCVM));
        assertEquals(KeyType.RANDOM, AbstractInfoProvider.keyTypeFor(CdCvmAssessment.VERIFIED, HostUmdConfig.ALWAYS_GENERATE_RANDOM_UMD));
    }

    @Test
    public void remotePaymentsAreHighValue() throws Exception {
        // The DSRP engine reports the high-value range without any amount being set.
        assertEquals(TransactionRange.HIGH_VALUE, new DsrpTransactionEngine().getTransactionRange());
    }
}
