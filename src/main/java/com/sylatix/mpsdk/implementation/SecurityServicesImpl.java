/*
 * Forwards crypto API lookups to McbpCryptoServices and re-encrypts stored data when a key rolls
 * over. Each of the four rollover methods follows the same steps: suspend transactions through the
 * listener, read the current key id, start a rollover on that key's lifecycle manager, move the
 * affected data to the new key, store it, then mark the rollover complete. Any exception abandons
 * the rollover and is rethrown wrapped in a RuntimeException. A finally block resumes transactions
 * on every exit path. The database, the wallet identification provider and the optional PIN
 * provider hold the data being moved.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.WalletData;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.SecurityServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link com.sylatix.mpsdk.interfaces.SecurityServices} implementation.
 */
public class SecurityServicesImpl implements SecurityServices {

    /**
     * Local instance of the Log object.
     */
    private LogUtils logger = LogUtils.getInstance("SDK | " + SecurityServicesImpl.class.getName());
    private McbpDataBase mcbpDataBase;
    /**
     * Told before and after every rollover, so transactions stay suspended for the whole time a
     * key is changing.
     */
    private KeyRolloverEventListener rolloverEventListener;
    private McbpCryptoServices mcbpCryptoServices;
    private WalletIdentificationDataProvider walletIdentificationDataProvider;
    /**
     * May be null, in which case rolloverWalletDataEncryptionKey rolls over only the device
     * fingerprint and skips the PIN.
     */
    private PinDataProvider pinDataProvider;

    public SecurityServicesImpl(McbpDataBase mcbpDataBase,
                                KeyRolloverEventListener rolloverEventListener, McbpCryptoServices mcbpCryptoServices,
                                WalletIdentificationDataProvider walletIdentificationDataProvider,
                                PinDataProvider pinDataProvider) {
        this.mcbpDataBase = mcbpDataBase;
        this.rolloverEventListener = rolloverEventListener;
        this.mcbpCryptoServices = mcbpCryptoServices;
        this.walletIdentificationDataProvider = walletIdentificationDataProvider;
        this.pinDataProvider = pinDataProvider;
    }

    @Override
    public DatabaseCrypto getDatabaseCryptoApi() {
        return mcbpCryptoServices.getDatabaseCrypto();
    }

    @Override
    public RemoteManagementCrypto getRemoteManagementCryptoApi() {
        return mcbpCryptoServices.getRemoteManagementCrypto();
    }

    @Override
    public RMKekEncryptedMobileKeys getRemoteManagementKeysForMobileKeySetId(final String mobileKeySetId)
            throws GeneralSecurityException {
        // The three mobile keys are looked up under the fixed names DEK_KEY, TRANSPORT_KEY and
        // MAC_KEY. rolloverRemoteManagementKeyEncryptionKey writes them back under the same names,
        // so these strings must stay in step with that method.
        final RMKekEncryptedData encryptedDek = mcbpDataBase.getEncryptedMobileKey(mobileKeySetId,
                "DEK_KEY");
        final RMKekEncryptedData encryptedTransportKey = mcbpDataBase.getEncryptedMobileKey(mobileKeySetId,
                "TRANSPORT_KEY");
        final RMKekEncryptedData encryptedMacKey = mcbpDataBase.getEncryptedMobileKey(mobileKeySetId,
                "MAC_KEY");
        // The anonymous holder returns the references fetched above and the captured key set id.
        // It never queries the database again, so it reflects the stored keys only as they were at
        // call time.
        RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys = new RMKekEncryptedMobileKeys() {
            @Override
            public String getKeySetId() {
                return mobileKeySetId;
            }

            @Override
            public RMKekEncryptedData getEncryptedDek() {
                return encryptedDek;
            }

            @Override
            public RMKekEncryptedData getEncryptedTransportKey() {
                return encryptedTransportKey;
            }

            @Override
            public RMKekEncryptedData getEncryptedMacKey() {
                return encryptedMacKey;
            }
        };

        return rmKekEncryptedMobileKeys;
    }

    @Override
    public TransactionCrypto getTransactionCryptoApi() {
        return mcbpCryptoServices.getTransactionCrypto();
    }

    @Override
    public WalletDataCrypto getWalletCryptoApi() {
        return mcbpCryptoServices.getWalletDataCrypto();
    }

    /**
     * Rollover the DST_DEK and the DST_MAC.
     */
    @Override
    public void rolloverDatabaseStorageKeys() {
        // Suspension happens before either lifecycle manager is touched, and the finally block
        // pairs it with a resume whether the rollover succeeds or fails.
        rolloverEventListener.onTransactionsSuspended();

        KeyLifeCycleManager dstDekLifeCycleManager = mcbpCryptoServices.getDatabaseStorageKeyManager();
        KeyLifeCycleManager dstMacLifeCycleManager = mcbpCryptoServices.getDatabaseStorageMacKeyManager();

        try {
            // Each current id must be read before startRollover, because startRollover returns the
            // id of the new key. Both ids are then passed on together.
            byte[] rolloverDatabaseStorageKeyCurrentKeyId = dstDekLifeCycleManager.getCurrentKeyId();
            byte[] rolloverDatabaseStorageKeyNewKeyId = dstDekLifeCycleManager.startRollover();

            byte[] rolloverDatabaseStorageMacKeyCurrentKeyId = dstMacLifeCycleManager.getCurrentKeyId();
            byte[] rolloverDatabaseStorageMacKeyNewKeyId = dstMacLifeCycleManager.startRollover();

            // Here the database does the per-record work itself, using both lifecycle managers and
            // all four key ids. The method only moves on to completion if this call returns
            // normally.
            mcbpDataBase.rolloverData(dstDekLifeCycleManager, dstMacLifeCycleManager,
                    rolloverDatabaseStorageKeyCurrentKeyId, rolloverDatabaseStorageKeyNewKeyId,
                    rolloverDatabaseStorageMacKeyCurrentKeyId, rolloverDatabaseStorageMacKeyNewKeyId);
            dstDekLifeCycleManager.rolloverComplete();
            dstMacLifeCycleManager.rolloverComplete();

        } catch (Exception e) {
            // Any exception from the try block abandons both rollovers, even one thrown before the
            // MAC rollover started. The exception is then rethrown to the caller.
            dstDekLifeCycleManager.abandonRollover();
            dstMacLifeCycleManager.abandonRollover();
            // Wrapping the failure in an unchecked exception keeps the method free of a throws
            // clause while keeping the original exception as the cause.
            throw new RuntimeException("DST_DEK and DST_MAC Rollover failed: " + e.getMessage(), e);
        } finally {
            rolloverEventListener.onTransactionsResumed();
        }

    }

    /**
     * Rollover the transaction credentials and the cardProfiles locally
     */
    @Override
    public void rolloverLocalDataEncryptionKey() {
        rolloverEventListener.onTransactionsSuspended();

        // Only one key is involved here. Every card's transaction credentials and its profile are
        // moved from the current L_DEK to the new one.
        KeyLifeCycleManager lDekLifecycleManager = mcbpCryptoServices.getLocalDataEncryptionKeyManager();

        try {
            byte[] currentKey = lDekLifecycleManager.getCurrentKeyId();
            // As in the other rollovers, the current id is captured first, because startRollover
            // returns the new id. Every rolloverData call below needs both ids.
            byte[] newKey = lDekLifecycleManager.startRollover();

            // Replacement data for all cards is collected in two in-memory tables, and nothing is
            // written until every card is done. A failure part-way through therefore reaches the
            // catch block before the database is changed.
            List<String> allDigitizedCardIds = mcbpDataBase.getAllCardIds();
            // The outer key is the card id and the inner key the transaction credential id. Each
            // value is the re-encrypted credential as JSON bytes.
            HashMap<String, HashMap<String, byte[]>> digitizedCardTransactionCredentialsTable = new HashMap<>();
            // Maps each card id to its rebuilt profile serialized as JSON bytes.
            HashMap<String, byte[]> cardProfileTable = new HashMap<>();

            for (String digitizedCardId : allDigitizedCardIds) {
                List<String> transactionCredentialIds = mcbpDataBase.getTransactionCredentialIdsForCardId(digitizedCardId);
                HashMap<String, byte[]> transactionCredentials = new HashMap<>();
                for (String transactionCredentialsId : transactionCredentialIds) {
                    // Credentials are stored as JSON bytes. Both this conversion and the getBytes
                    // call used when writing them back rely on the platform default charset.
                    String jsonString = new String(mcbpDataBase.getTransactionCredentialForCardId(digitizedCardId,
                            transactionCredentialsId));
                    SingleUseKey singleUseKey = SingleUseKeyParser.fromJson(jsonString);

                    // Seven fields are moved to the new L_DEK: the two contactless and remote
                    // payment SUKs, the four session keys and the IDN. The credential id, info,
                    // ATC and hash are carried over as they are. Arguments must follow the
                    // SingleUseKeyParser constructor order.
                    SingleUseKeyParser suk = new SingleUseKeyParser(
                            transactionCredentialsId
                            , singleUseKey.getInfo()
                            ,lDekLifecycleManager.rolloverData(currentKey,newKey,singleUseKey.getSukContactlessUmd())
                            ,lDekLifecycleManager.rolloverData(currentKey,newKey,singleUseKey.getSukRemotePaymentUmd())
                            ,lDekLifecycleManager.rolloverData(currentKey,newKey,singleUseKey.getSessionKeyContactlessMd())
                            ,lDekLifecycleManager.rolloverData(currentKey,newKey,singleUseKey.getSessionKeyRemotePaymentMd())
                            ,lDekLifecycleManager.rolloverData(currentKey,newKey,singleUseKey.getSessionKeyContactlessUmd())
                            ,lDekLifecycleManager.rolloverData(currentKey,newKey,singleUseKey.getSessionKeyRemotePaymentUmd())
                            ,lDekLifecycleManager.rolloverData(currentKey,newKey,singleUseKey.getIdn())
                            , singleUseKey.getAtc()
                            , singleUseKey.getHash()
                    );
                    String newSingleUseKeyJson = SingleUseKeyParser.toJson(suk);
                    // The credential is stored back under its original id, so the database can
                    // replace each entry one for one.
                    transactionCredentials.put(transactionCredentialsId, newSingleUseKeyJson.getBytes());
                }

                // A card with no transaction credentials still gets an entry, holding an empty
                // map.
                digitizedCardTransactionCredentialsTable.put(digitizedCardId, transactionCredentials);

                byte[] digitizedCardProfileString = mcbpDataBase.getCardProfileByCardId(digitizedCardId);

                // The stored profile bytes are parsed into a DigitizedCard, so the encrypted ICC
                // key can be read from its contactless payment data.
                final DigitizedCard digitizedCard = new DigitizedCardJson().getCard(digitizedCardProfileString);

                // Only the ICC private key CRT components are re-encrypted. Every other part of
                // the profile is reused unchanged through the delegating view built below.
                byte[] newIccKey = lDekLifecycleManager.rolloverData(currentKey, newKey,
                        digitizedCard.getContactlessPaymentData().getIccPrivateKeyCrtComponents().getEncryptedData());

                final LocalDekEncryptedData lDekEncryptedIccKey = new LocalDekEncryptedData(newIccKey);

                //now build a new Card Profile Json string with the new L_DEK encrypted payment data.
                DigitizedCard newDigitizedCard = new DigitizedCard() {
                    @Override
                    public byte[] getDigitizedCardId() {
                        return digitizedCard.getDigitizedCardId();
                    }

                    @Override
                    public DsrpData getDsrpData() {
                        return digitizedCard.getDsrpData();
                    }

                    @Override
                    public ContactlessPaymentData getContactlessPaymentData() {
                        // A new ContactlessPaymentData view is built on every call. Each getter
                        // forwards to the parsed profile except getIccPrivateKeyCrtComponents,
                        // which returns the re-encrypted key.
                        return new ContactlessPaymentData() {
                            @Override
                            public byte[] getAid() {
                                return digitizedCard.getContactlessPaymentData().getAid();
                            }

                            @Override
                            public List<Records> getRecords() {
                                return digitizedCard.getContactlessPaymentData().getRecords();
                            }

                            @Override
                            public byte[] getPpseFci() {
                                return digitizedCard.getContactlessPaymentData().getPpseFci();
                            }

                            @Override
                            public byte[] getPaymentFci() {
                                return digitizedCard.getContactlessPaymentData().getPaymentFci();
                            }

                            @Override
                            public byte[] getIssuerApplicationData() {
                                return digitizedCard.getContactlessPaymentData().getIssuerApplicationData();
                            }

                            @Override
                            public TrackConstructionData getTrack1ConstructionData() {
                                return digitizedCard.getContactlessPaymentData().getTrack1ConstructionData();
                            }

                            @Override
                            public TrackConstructionData getTrack2ConstructionData() {
                                return digitizedCard.getContactlessPaymentData().getTrack2ConstructionData();
                            }

                            @Override
                            public byte[] getPinIvCvc3Track2() {
                                return digitizedCard.getContactlessPaymentData().getPinIvCvc3Track2();
                            }

                            @Override
                            public CardCvmModel getCvmModel() {
                                return digitizedCard.getContactlessPaymentData().getCvmModel();
                            }

                            @Override
                            public byte[] getCvrMaskAnd() {
                                return digitizedCard.getContactlessPaymentData().getCvrMaskAnd();
                            }

                            @Override
                            public boolean isTransitSupported() {
                                return digitizedCard.getContactlessPaymentData().isTransitSupported();
                            }

                            @Override
                            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                                return digitizedCard.getContactlessPaymentData().getAlternateContactlessPaymentData();
                            }

                            @Override
                            public boolean isUsAipMaskingSupported() {
                                return digitizedCard.getContactlessPaymentData().isUsAipMaskingSupported();
                            }

                            @Override
                            public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                                // This is the only value that differs from the parsed profile.
                                return lDekEncryptedIccKey;
                            }

                            @Override
                            public int getCdol1RelatedDataLength() {
                                return digitizedCard.getContactlessPaymentData().getCdol1RelatedDataLength();
                            }

                            @Override
                            public byte[] getCiacDecline() {
                                return digitizedCard.getContactlessPaymentData().getCiacDecline();
                            }

                            @Override
                            public byte[] getCiacDeclineOnPpms() {
                                return digitizedCard.getContactlessPaymentData().getCiacDeclineOnPpms();
                            }

                            @Override
                            public byte[] getGpoResponse() {
                                return digitizedCard.getContactlessPaymentData().getGpoResponse();
                            }

                            @Override
                            public CardUmdConfig getUmdGeneration() {
                                return digitizedCard.getContactlessPaymentData().getUmdGeneration();
                            }
                        };
                    }

                    @Override
                    public WalletData getWalletData() {
                        return digitizedCard.getWalletData();
                    }

                    @Override
                    public ProfileVersion getVersion() {
                        return digitizedCard.getVersion();
                    }

                    @Override
                    public byte[] getCardCountryCode() {
                        return digitizedCard.getCardCountryCode();
                    }

                    @Override
                    public byte[] getPan() {
                        return digitizedCard.getPan();
                    }

                    @Override
                    public boolean isTransactionIdRequired() {
                        return digitizedCard.isTransactionIdRequired();
                    }
                };

                //add the new digitizedCard profile json to the table.
                byte[] digitizedCardJson = new DigitizedCardJson().getContent(newDigitizedCard);
                // The view is serialized here, so the table holds finished JSON bytes rather than
                // the delegating objects.
                cardProfileTable.put(digitizedCardId, digitizedCardJson);
            }

            //rollover the database
            mcbpDataBase.rolloverTransactionCredentialsAndCardProfiles(digitizedCardTransactionCredentialsTable, cardProfileTable);

            // The rollover is marked complete only after the database has accepted both tables in
            // a single call.
            lDekLifecycleManager.rolloverComplete();

        } catch (Exception e) {
            // Abandoned on any exception, and the exception is rethrown.
            lDekLifecycleManager.abandonRollover();
            // As with the other keys, the rollover is abandoned and the cause is kept in the
            // rethrown exception.
            throw new RuntimeException("L_DEK Rollover failed: " + e.getMessage(), e);
        } finally {
            rolloverEventListener.onTransactionsResumed();
        }
    }

    /**
     * Rollover the mobileKeySet locally
     */
    @Override
    public void rolloverRemoteManagementKeyEncryptionKey() {
        rolloverEventListener.onTransactionsSuspended();

        KeyLifeCycleManager rmKekLifecycleManager = mcbpCryptoServices.getRemoteManagementKeyEncryptionKeyManager();

        try {
            byte[] currentKey = rmKekLifecycleManager.getCurrentKeyId();
            byte[] newKey = rmKekLifecycleManager.startRollover();

            // The mobile key set is the only data under the RM_KEK handled here.
            String mobileKeySetId = mcbpDataBase.getMobileKeySetId();

            // If no key set id is stored (null or empty), nothing is re-encrypted, but the
            // rollover is still started and completed.
            if (mobileKeySetId != null && !mobileKeySetId.isEmpty()) {
                // Reusing the lookup method means the keys are read under the same fixed names
                // they are written back with below.
                RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys = getRemoteManagementKeysForMobileKeySetId(mobileKeySetId);

                // Each mobile key is moved separately from the current RM_KEK id to the new one,
                // then wrapped again as RMKekEncryptedData.
                RMKekEncryptedData encryptedDek = new RMKekEncryptedData(rmKekLifecycleManager.rolloverData(currentKey, newKey, rmKekEncryptedMobileKeys.getEncryptedDek().getEncryptedData()));
                RMKekEncryptedData encryptedTransport = new RMKekEncryptedData(rmKekLifecycleManager.rolloverData(currentKey, newKey, rmKekEncryptedMobileKeys.getEncryptedTransportKey().getEncryptedData()));
                RMKekEncryptedData encryptedMac = new RMKekEncryptedData(rmKekLifecycleManager.rolloverData(currentKey, newKey, rmKekEncryptedMobileKeys.getEncryptedMacKey().getEncryptedData()));

                HashMap<String, RMKekEncryptedData> encryptedMobileKeys = new HashMap<>();
                // These names match the ones used by getRemoteManagementKeysForMobileKeySetId when
                // the keys are read.
                encryptedMobileKeys.put("DEK_KEY", encryptedDek);
                encryptedMobileKeys.put("TRANSPORT_KEY", encryptedTransport);
                encryptedMobileKeys.put("MAC_KEY", encryptedMac);

                mcbpDataBase.rolloverMobileKeys(mobileKeySetId, encryptedMobileKeys);
            }

            // Completion is reached on both paths: after the keys are stored, or straight away
            // when no key set exists.
            rmKekLifecycleManager.rolloverComplete();

        } catch (Exception e) {
            // Abandoned on any exception, including one from the key lookup or the database write,
            // and then rethrown.
            rmKekLifecycleManager.abandonRollover();
            throw new RuntimeException("RM_KEK Rollover failed: " + e.getMessage(), e);
        } finally {
            rolloverEventListener.onTransactionsResumed();
        }
    }

    @Override
    public void rolloverWalletDataEncryptionKey() {
        rolloverEventListener.onTransactionsSuspended();

        KeyLifeCycleManager wDekLifecycleManager = mcbpCryptoServices.getWalletDataEncryptionKeyManager();
        // Stays null until the provider has accepted the new fingerprint ciphertext. The catch
        // block relies on this to decide whether an old value must be restored.
        byte[] previousEncryptedDeviceFingerPrint = null;

        try {
            byte[] currentKey = wDekLifecycleManager.getCurrentKeyId();
            byte[] newKey = wDekLifecycleManager.startRollover();

            byte[] currentEncryptedDeviceFingerPrint = walletIdentificationDataProvider.getEncryptedDeviceFingerPrint().getEncryptedData();
            // The device fingerprint held by the wallet identification provider is moved from the
            // current W_DEK to the new one.
            byte[] newEncryptedDeviceFingerPrint = wDekLifecycleManager.rolloverData(currentKey, newKey, currentEncryptedDeviceFingerPrint);
            walletIdentificationDataProvider.onKeyRollover(new WalletDekEncryptedData(newEncryptedDeviceFingerPrint));
            // Set only after onKeyRollover succeeds, so a failure inside that call does not
            // trigger a restore of a value that was never replaced.
            previousEncryptedDeviceFingerPrint = currentEncryptedDeviceFingerPrint;

            // PIN handling is optional. Without a PIN provider, only the device fingerprint is
            // rolled over.
            if (pinDataProvider != null) {
                WalletDekEncryptedData encryptedCurrentPin = pinDataProvider.getEncryptedCurrentPin();
                // A null or zero-length PIN ciphertext is left alone, and the provider is not
                // called for it.
                if (encryptedCurrentPin.getEncryptedData() != null && encryptedCurrentPin.getEncryptedData().length > 0) {
                    byte[] newEncryptedCurrentPin = wDekLifecycleManager.rolloverData(currentKey, newKey, encryptedCurrentPin.getEncryptedData());
                    // The provider receives the re-encrypted PIN wrapped as
                    // WalletDekEncryptedData, the same form as the fingerprint.
                    pinDataProvider.onKeyRollover(new WalletDekEncryptedData(newEncryptedCurrentPin));
                }
            }

            // The rollover is marked complete only after the fingerprint, and the PIN if one was
            // present, have been handed to their providers.
            wDekLifecycleManager.rolloverComplete();

        } catch (Exception e) {
            wDekLifecycleManager.abandonRollover();
            // After abandoning, the provider gets back the fingerprint ciphertext it held before,
            // so that value matches the key that stays current.
            if (previousEncryptedDeviceFingerPrint != null) {
                try {
                    walletIdentificationDataProvider.onKeyRollover(new WalletDekEncryptedData(previousEncryptedDeviceFingerPrint));
                } catch (Exception restoreFailure) {
                    // A failed restore is attached to the original failure as a suppressed
                    // exception, so the rollover error stays the primary one.
                    e.addSuppressed(restoreFailure);
                }
            }
            throw new RuntimeException("W_DEK Rollover failed: " + e.getMessage(), e);
        } finally {
            // Resumed on every path, including after a failed restore.
            rolloverEventListener.onTransactionsResumed();
        }
    }

    /**
     * Wipes all the crypto parameters.
     *
     * @return the result reported by the crypto services.
     */
    @Override
    public boolean wipeCryptoParameters() {

        // The boolean from the crypto services is passed straight through. No state in this class
        // is cleared.
        return mcbpCryptoServices.wipeCryptoParameters();
    }
}
