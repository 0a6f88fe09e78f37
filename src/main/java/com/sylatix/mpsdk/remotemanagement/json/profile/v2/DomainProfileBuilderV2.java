/*
 * Adapts a parsed version 2 digitized card profile, held as JSON-mapped objects, into the SDK's
 * domain interfaces (DigitizedCard, WalletData, ContactlessPaymentData, DsrpData,
 * TrackConstructionData). buildDigitizedCard is the public entry point. It returns an anonymous
 * view whose getters read the JSON fields when called, and private helpers build the contactless,
 * DSRP and track sub-views on each getter call. Byte fields pass through ByteArray, setting names
 * in text are mapped to enum constants with a default per field, and a few values are fixed or
 * null. Record lists, ICC key components and alternate contactless data are handed to the shared
 * DomainProfileBuilder.
 */
package com.sylatix.mpsdk.remotemanagement.json.profile.v2;

import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.card.profile.v2.DsrpDataV2Json;
import com.sylatix.mpsdk.card.profile.v2.TrackConstructionDataV2Json;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardUcafVersion;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.CardholderValidator;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.WalletData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.remotemanagement.json.profile.DomainProfileBuilder;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.List;

/**
 * Holds no state and caches nothing, so every call builds fresh wrapper objects over the same JSON
 * profile.
 */
public class DomainProfileBuilderV2 {

	/**
	 * Wraps cardProfile without converting it up front. Each getter dereferences mchipCardProfile,
	 * commonData or walletRelatedData only when called, so a profile missing one of those sections
	 * fails in the getter that needs it, not here.
	 */
	public static DigitizedCard buildDigitizedCard(final DigitizedCardProfileV2Json cardProfile){
		return new DigitizedCard() {

			@Override
			public ProfileVersion getVersion() {
				return cardProfile.getProfileVersion();
			}

			@Override
			public byte[] getCardCountryCode() {
				return ByteArray.of(cardProfile.mchipCardProfile.commonData.cardCountryCode).getBytes();
			}

			@Override
			public byte[] getDigitizedCardId() {
				return ByteArray.of(cardProfile.mchipCardProfile.commonData.digitizedCardId).getBytes();
			}

			@Override
			public byte[] getPan() {
				return ByteArray.of(cardProfile.mchipCardProfile.commonData.pan).getBytes();
			}

			@Override
			public WalletData getWalletData() {
				// Creates a new WalletData instance on each call, which reads commonData and
				// walletRelatedData lazily in the same way as the outer view.
				return new WalletData() {
					@Override
					public CardAccountType getAccountType() {
						// Both null and unrecognised text yield UNKNOWN. Matching is exact and
						// case-sensitive, so "debit" maps to UNKNOWN rather than DEBIT.
						if (cardProfile.mchipCardProfile.commonData.accountType == null) {
							return CardAccountType.UNKNOWN;
						}
						switch (cardProfile.mchipCardProfile.commonData.accountType) {
							case "DEBIT":
								return CardAccountType.DEBIT;
							case "CREDIT":
								return CardAccountType.CREDIT;
							case "UNKNOWN":
							default:
								return CardAccountType.UNKNOWN;
						}
					}

					@Override
					public CardProductType getProductType() {
						// Uses the same pattern as the account type: only the four exact
						// upper-case names map to specific product types, and anything else,
						// including null, gives UNKNOWN.
						if (cardProfile.mchipCardProfile.commonData.productType == null) {
							return CardProductType.UNKNOWN;
						}
						switch (cardProfile.mchipCardProfile.commonData.productType) {
							case "CREDIT":
								return CardProductType.CREDIT;
							case "DEBIT":
								return CardProductType.DEBIT;
							case "COMMERCIAL":
								return CardProductType.COMMERCIAL;
							case "PREPAID":
								return CardProductType.PREPAID;
							case "UNKNOWN":
							default:
								return CardProductType.UNKNOWN;
						}
					}

					@Override
					public CardholderValidator getCardholderValidator() {
						// Unlike the other mappings, the fallback here is MOBILE_PIN rather than
						// an UNKNOWN value, so a missing or misspelled validator silently selects
						// PIN verification.
						if (cardProfile.walletRelatedData.cardholderValidator == null) {
							return CardholderValidator.MOBILE_PIN;
						}
						switch (cardProfile.walletRelatedData.cardholderValidator) {
							case "LOCALLY_VERIFIED_CDCVM":
								return CardholderValidator.LOCALLY_VERIFIED_CDCVM;
							case "MOBILE_PIN":
							default:
								return CardholderValidator.MOBILE_PIN;
						}
					}

					// Both reset timeouts return the constant 30 and never consult the profile.
					@Override
					public int getCvmResetTimeout() {
						return 30;
					}

					@Override
					public int getDualTapResetTimeout() {
						return 30;
					}
				};
			}

			@Override
			public ContactlessPaymentData getContactlessPaymentData() {
				// Can return null when the profile has no contactlessPaymentData section, so
				// callers must check before use.
				return DomainProfileBuilderV2.buildContactlessPaymentData(cardProfile);
			}

			@Override
			public DsrpData getDsrpData() {
				// Yields null when dsrpData is absent from the profile.
				return DomainProfileBuilderV2.buildDsrpData(cardProfile.mchipCardProfile.dsrpData);
			}

			@Override
			public boolean isTransactionIdRequired() {
				return cardProfile.mchipCardProfile.commonData.isTransactionIdRequired;
			}
		};
	}

	/**
	 * Returns null when the contactless section is missing. Otherwise the section is captured once
	 * in a local variable that most getters read, while the records, ICC key, track and alternate
	 * data getters re-read it through cardProfile at call time.
	 */
	private static ContactlessPaymentData buildContactlessPaymentData(final DigitizedCardProfileV2Json cardProfile) {
		final ContactlessPaymentDataV2Json contactlessPaymentData = cardProfile.mchipCardProfile.contactlessPaymentData;
		if (contactlessPaymentData == null) {
			return null;
		}
		return new ContactlessPaymentData() {
			@Override
			public boolean isTransitSupported() {
				return contactlessPaymentData.isTransitSupported;
			}

			@Override
			public boolean isUsAipMaskingSupported() {
				return contactlessPaymentData.isUsAipMaskingSupported;
			}

			@Override
			public CardUmdConfig getUmdGeneration() {
				// A null setting defaults to ALWAYS_VALIDATED, but non-null text matching none of
				// the three names gives UNKNOWN, so an absent value and an unrecognised value
				// produce different results.
				if (contactlessPaymentData.umdGeneration == null) {
					return CardUmdConfig.ALWAYS_VALIDATED;
				}
				switch (contactlessPaymentData.umdGeneration) {
					case "VALIDATED_ON_CDCVM":
						return CardUmdConfig.VALIDATED_ON_CDCVM;
					case "ALWAYS_GENERATE_RANDOM_UMD":
						return CardUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
					case "ALWAYS_VALIDATED":
						return CardUmdConfig.ALWAYS_VALIDATED;
					default:
						return CardUmdConfig.UNKNOWN;
				}
			}

			@Override
			public CardCvmModel getCvmModel() {
				// Splits cases the same way as the UMD setting: null means CDCVM_ALWAYS, while an
				// unmatched string falls out of the switch to UNKNOWN.
				if (contactlessPaymentData.cvmModel == null) {
					return CardCvmModel.CDCVM_ALWAYS;
				}
				switch (contactlessPaymentData.cvmModel) {
					case "CDCVM_ALWAYS":
						return CardCvmModel.CDCVM_ALWAYS;
					case "FLEXIBLE_CDCVM":
						return CardCvmModel.FLEXIBLE_CDCVM;
					case "CARD_LIKE":
						return CardCvmModel.CARD_LIKE;
				}
				return CardCvmModel.UNKNOWN;
			}

			@Override
			public byte[] getPpseFci() {
				return ByteArray.of(contactlessPaymentData.ppseFci).getBytes();
			}

			@Override
			public byte[] getPaymentFci() {
				return ByteArray.of(contactlessPaymentData.paymentFci).getBytes();
			}

			@Override
			public byte[] getAid() {
				return ByteArray.of(contactlessPaymentData.aid).getBytes();
			}

			@Override
			public List<Records> getRecords() {
				// Builds the record list on every call via the shared DomainProfileBuilder.
				return DomainProfileBuilder.buildRecords(cardProfile.mchipCardProfile.contactlessPaymentData.records);
			}

			@Override
			public byte[] getGpoResponse() {
				return ByteArray.of(contactlessPaymentData.gpoResponse).getBytes();
			}

			// The CVR mask getter and both CIAC decline getters always return null, whatever the
			// profile contains.
			@Override
			public byte[] getCvrMaskAnd() {
				return null;
			}

			@Override
			public int getCdol1RelatedDataLength() {
				return contactlessPaymentData.cdol1RelatedDataLength;
			}

			@Override
			public byte[] getCiacDeclineOnPpms() {
				return null;
			}

			@Override
			public byte[] getCiacDecline() {
				return null;
			}

			@Override
			public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
				// Passes the protected form of the ICC private key components to the shared
				// builder, which returns them as LocalDekEncryptedData.
				return DomainProfileBuilder.buildIccComponents(cardProfile.mchipCardProfile.contactlessPaymentData.protectedIccPrivateKeyCrtComponents);
			}

			@Override
			public byte[] getIssuerApplicationData() {
				return ByteArray.of(contactlessPaymentData.issuerApplicationData).getBytes();
			}

			// Track 2 and track 1 share one builder, and either returns null when its construction
			// data is absent.
			@Override
			public TrackConstructionData getTrack2ConstructionData() {
				return buildTrackConstructionData(cardProfile.mchipCardProfile.contactlessPaymentData.track2ConstructionData);
			}

			@Override
			public TrackConstructionData getTrack1ConstructionData() {
				return buildTrackConstructionData(cardProfile.mchipCardProfile.contactlessPaymentData.track1ConstructionData);
			}

			@Override
			public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
				return DomainProfileBuilder.buildAlternateContactlessPaymentData(cardProfile.mchipCardProfile.contactlessPaymentData.alternateContactlessPaymentData);
			}

			@Override
			public byte[] getPinIvCvc3Track2() {
				return ByteArray.of(contactlessPaymentData.pinIvCvc3Track2).getBytes();
			}
		};
	}
	/**
	 * Mirrors the contactless builder for the DSRP section: null input gives null, otherwise the
	 * result is a view over the captured dsrpData object.
	 */
	private static DsrpData buildDsrpData(final DsrpDataV2Json dsrpData) {
		if (dsrpData == null) {
			return null;
		}
		return new DsrpData() {
			@Override
			public byte[] getTrack2EquivalentData() {
				return ByteArray.of(dsrpData.track2Equivalent).getBytes();
			}

			@Override
			public byte[] getPar() {
				// PAR is the only DSRP byte field checked here, so a profile without PAR yields
				// null instead of calling ByteArray.of with null.
				if (dsrpData.par != null)
					return ByteArray.of(dsrpData.par).getBytes();
				return null;
			}

			@Override
			public byte[] getPanSequenceNumber() {
				return ByteArray.of(dsrpData.panSequenceNumber).getBytes();
			}

			@Override
			public byte[] getIssuerApplicationData() {
				return ByteArray.of(dsrpData.issuerApplicationData).getBytes();
			}

			@Override
			public byte[] getExpiryDate() {
				return ByteArray.of(dsrpData.expirationDate).getBytes();
			}

			@Override
			public CardCvmModel getCvmModel() {
				// Repeats the contactless mapping: a null CVM model gives CDCVM_ALWAYS and
				// unmatched text gives UNKNOWN.
				if (dsrpData.cvmModel == null) {
					return CardCvmModel.CDCVM_ALWAYS;
				}
				switch (dsrpData.cvmModel) {
					case "CDCVM_ALWAYS":
						return CardCvmModel.CDCVM_ALWAYS;
					case "FLEXIBLE_CDCVM":
						return CardCvmModel.FLEXIBLE_CDCVM;
					case "CARD_LIKE":
						return CardCvmModel.CARD_LIKE;
				}
				return CardCvmModel.UNKNOWN;
			}

			@Override
			public byte[] getCvrMaskAnd() {
				return null;
			}

			@Override
			public byte[] getCiacDecline() {
				return null;
			}

			@Override
			public byte[] getAip() {
				return ByteArray.of(dsrpData.aip).getBytes();
			}
			
			@Override
			public CardUcafVersion getUcafVersion() {
				// Both null and any unrecognised text fall back to V0, and only the exact string
				// "V0_PLUS" selects the other version.
				if (dsrpData.ucafVersion == null) {
					return CardUcafVersion.V0;
				}
				switch (dsrpData.ucafVersion) {
					case "V0":
						return CardUcafVersion.V0;
					case "V0_PLUS":
						return CardUcafVersion.V0_PLUS;
					default:
						return CardUcafVersion.V0;
				}
			}

			@Override
			public CardUmdConfig getUmdGeneration() {
				// Null gives ALWAYS_VALIDATED and unknown text gives UNKNOWN, matching the
				// contactless UMD mapping.
				if (dsrpData.umdGeneration == null) {
					return CardUmdConfig.ALWAYS_VALIDATED;
				}
				switch (dsrpData.umdGeneration) {
					case "VALIDATED_ON_CDCVM":
						return CardUmdConfig.VALIDATED_ON_CDCVM;
					case "ALWAYS_GENERATE_RANDOM_UMD":
						return CardUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
					case "ALWAYS_VALIDATED":
						return CardUmdConfig.ALWAYS_VALIDATED;
					default:
						return CardUmdConfig.UNKNOWN;
				}
			}
		};
	}

	/**
	 * Wraps one track's construction data. Null input returns null, so the caller can tell a
	 * missing track apart from one that is present.
	 */
	private static TrackConstructionData buildTrackConstructionData(final TrackConstructionDataV2Json trackConstructionDataJson) {
		if (trackConstructionDataJson == null)
			return null;

		return new TrackConstructionData() {
			@Override
			public byte[] getTrackData() {
				// Each of the four getters converts its field through ByteArray on every call,
				// reading the captured JSON object.
				return ByteArray.of(trackConstructionDataJson.trackData).getBytes();
			}

			@Override
			public byte[] getPCvc3() {
				return ByteArray.of(trackConstructionDataJson.pCvc3).getBytes();
			}
			@Override
			public byte[] getPUnAtc() {
				return ByteArray.of(trackConstructionDataJson.pUnAtc).getBytes();
			}
			@Override
			public byte[] getNAtc() {
				return ByteArray.of(trackConstructionDataJson.nAtc).getBytes();
			}
		};
	}
}
