/*
 * Bridges the wallet app to a remote checkout and pairing backend: each public call loads the
 * stored wallet, decrypts its enforcing key, and sends a request through the network manager
 * together with an anonymous INetworkListener. On success, that listener parses the response
 * header JSON into model objects and passes them to the caller's listener. Synchronous failures
 * and network errors are turned into wallet errors and reported to the same listener. Confirming a
 * checkout is handed to an InternalPaymentManager. Deleting a pairing and changing addresses are
 * each followed by a fresh fetch, so the caller receives the updated list rather than a separate
 * acknowledgement.
 */
package com.fenlenix.mcv2.paymentprovider.remote.impl;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.network.MCNetworkManager;
import com.fenlenix.mcv2.paymentprovider.remote.MasterpassService;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.AddressesResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CheckoutListResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CheckoutResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.CustomerAddressResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.PairingResultListener;
import com.fenlenix.mcv2.paymentprovider.remote.listeners.RemotePaymentListener;
import com.fenlenix.mcv2.paymentprovider.remote.models.BillingAddress;
import com.fenlenix.mcv2.paymentprovider.remote.models.Checkout;
import com.fenlenix.mcv2.paymentprovider.remote.models.CheckoutInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.Connections;
import com.fenlenix.mcv2.paymentprovider.remote.models.CustomerInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.PairingInformation;
import com.fenlenix.mcv2.paymentprovider.remote.models.RemoteStatus;
import com.fenlenix.mcv2.paymentprovider.remote.models.ShippingAddress;
import com.fenlenix.mcv2.paymentprovider.utils.RemoteUtils;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.security.CryptoService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * All results arrive through the listener passed to each call, never as return values, so callers
 * must not expect anything to be ready when a method returns.
 */
public class MasterpassServiceImpl implements MasterpassService {

    private static final Logger LOGGER = DELoggerFactory.getLogger(MasterpassServiceImpl.class);
    /**
     * Source of both the wallet (for its id and encrypted key) and the cards; the wallet is looked
     * up again on every call rather than cached.
     */
    private final DatabaseManager databaseManager;
    /**
     * Built in the constructor around the same network manager, so payment requests go through the
     * same transport as the other calls here.
     */
    private final InternalPaymentManager paymentManager;
    private final MCNetworkManager networkManager;

    /**
     * Key in the response header under which getCheckouts expects the array of checkout objects.
     */
    public static final String CHECKOUTS_FIELD = "checkouts";
    private static final String dateFormat = "dd/MM/yyyy";
    /**
     * Shared by every instance and thread; SimpleDateFormat keeps mutable state while formatting,
     * which is why getActivePairings locks on it. It uses the default locale and time zone, so the
     * day written for a given Date depends on the device settings.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
    /**
     * The database manager is taken from the context once here, and the network manager is shared
     * with the internal payment manager.
     */
    public MasterpassServiceImpl(MWalletSdkContext context, MCNetworkManager networkManager) {
        this.databaseManager = context.getDatabaseManager();
        this.networkManager = networkManager;
        this.paymentManager = new InternalPaymentManager(networkManager);
    }

    @Override
    public void getCheckouts(RemoteStatus status, int pageSize, final CheckoutListResultListener listener) {
        LOGGER.debug("getCheckouts status: {} , pageSize: {}",status, pageSize);
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            // The enum's toString form is what the backend receives as the filter value.
            String filterStatus = status != null ? status.toString() : null;
            // The wallet lookup and the key decryption happen before the request is sent, so any
            // failure in them is caught by the outer catch and reported through listener.onError.
            networkManager.getCheckouts(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()),filterStatus, pageSize, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    LOGGER.debug("getCheckouts.onSuccess {}",response.getHeader());
                    try {
                        List<Checkout> checkoutlist = new ArrayList<>();
                        // optJSONArray yields null both when the key is absent and when it holds a
                        // non-array value; both cases end with an empty list rather than an error.
                        JSONArray checkouts = response.getHeader().optJSONArray(CHECKOUTS_FIELD);
                        if (checkouts == null) {
                            LOGGER.warn("checkouts json array is null");
                        } else {
                            // Entries that are not JSON objects are skipped. For example, an array
                            // of [object, 5, object] produces a list of two checkouts, and the
                            // skipped index is logged.
                            for (int i = 0; i < checkouts.length(); i++) {
                                JSONObject jsonObject = checkouts.optJSONObject(i);
                                if (jsonObject != null) {
                                    LOGGER.debug("process item {}",i);
                                    Checkout checkout = Checkout.fromJSON(jsonObject);
                                    checkoutlist.add(checkout);
                                } else {
                                    LOGGER.warn("item at index {} is null: skip this",i);
                                }
                            }
                        }
                        listener.onCheckoutListAvailable(checkoutlist);
                    } catch (Exception e){
                        LOGGER.error("getCheckouts exception {} {}",e.getMessage(),e);
                        listener.onError(WalletErrorBuilder.fromException(e));
                    }
                 }

                @Override
                public void onError(IDEError error) {
                    LOGGER.error("getCheckouts.onError {}",error);
                    listener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e) {
            LOGGER.error("getCheckouts error",e.getMessage(),e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void getCheckoutInformation(String checkoutID, final CheckoutResultListener checkoutResultListener) {
        LOGGER.debug("getCheckoutInformation {}",checkoutID);
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            networkManager.getCheckoutInfo(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()),checkoutID, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest)  {
                   try {
                        CheckoutInformation checkoutInfo = CheckoutInformation.fromJSON(response.getHeader(),new MasterpassCardFilter(databaseManager));
                        // A null parse result is reported as NOT_AVAILABLE_AT_THE_MOMENT rather
                        // than passed on, so onCheckoutAvailable never receives null.
                        if (checkoutInfo != null) {
                            checkoutResultListener.onCheckoutAvailable(checkoutInfo);
                        } else {
                            checkoutResultListener.onError(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "Checkout information is not available"));
                        }
                    } catch (JSONException e) {
                        checkoutResultListener.onError(WalletErrorBuilder.fromException(e));
                    }
                }

                @Override
                public void onError(IDEError error) {
                    checkoutResultListener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e) {
            LOGGER.error("getCheckoutInformation error",e.getMessage(),e);
            checkoutResultListener.onError(WalletErrorBuilder.fromException(e));
        }
    }


    @Override
    public void confirmCheckout(String cardID, CheckoutInformation checkoutInformation, String shippingAddressID, String billingAddressID, final RemotePaymentListener remotePaymentListener) {
        LOGGER.debug("confirmCheckout cardId: {} , checkoutInformation: {} , shippingAddressID: {} , billingAddressID: {}", cardID, checkoutInformation, shippingAddressID, billingAddressID);
        confirmCheckoutInternal(cardID, checkoutInformation, shippingAddressID, billingAddressID, false, remotePaymentListener);
    }

    @Override
    public void confirmCheckoutWithPairing(String cardID, CheckoutInformation checkoutInformation, String shippingAddressID, String billingAddressID, final RemotePaymentListener remotePaymentListener) {
        LOGGER.debug("confirmCheckoutWithPairing cardId: {} , checkoutInformation: {} , shippingAddressID: {} , billingAddressID: {}", cardID, checkoutInformation, shippingAddressID, billingAddressID);
        if (!checkoutInformation.getCheckout().getDetails().isPairingRequestedWithCheckout()) {
            remotePaymentListener.onPaymentAborted(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "isPairingRequestedWithCheckout() return false"));
            return;
        }
        confirmCheckoutInternal(cardID, checkoutInformation, shippingAddressID, billingAddressID, true,remotePaymentListener);
    }

    /**
     * Shared by both confirm paths; withPairing is passed unchanged to the payment manager, which
     * reports progress and outcome to remotePaymentListener.
     */
    private void confirmCheckoutInternal(String cardID, CheckoutInformation checkoutInformation, String shippingAddressID, String billingAddressID, boolean withPairing, final RemotePaymentListener remotePaymentListener) {
        LOGGER.debug("confirmCheckoutInternal cardId: {} , checkoutInformation: {} , shippingAddressID: {} , billingAddressID: {} , consentPairing {}", cardID, checkoutInformation, shippingAddressID, billingAddressID,withPairing);
        try {
            // The card must already be stored locally. An unknown id aborts with CARD_NOT_PRESENT
            // and no network request is made.
            WalletCard card = databaseManager.getCardDao().getCardById(cardID);
            if (card != null) {
                Wallet w = databaseManager.getWalletDao().getWallet();
                paymentManager.startPayment(w, card, checkoutInformation, shippingAddressID, billingAddressID, withPairing, remotePaymentListener);
            } else {
                remotePaymentListener.onPaymentAborted(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.CARD_NOT_PRESENT, "Card not found"));            }
        } catch (Exception e) {
            LOGGER.error("confirmCheckout error",e.getMessage(),e);
            remotePaymentListener.onPaymentAborted(WalletErrorBuilder.fromException(e));
        }
    }


    @Override
    public void abortCheckout(String checkoutID, final CheckoutResultListener checkoutResultListener) {
        LOGGER.debug("abortCheckout {}",checkoutID);
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            networkManager.abortCheckout(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), checkoutID, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    try {
                        CheckoutInformation checkoutInfo = CheckoutInformation.fromJSON(response.getHeader(),new MasterpassCardFilter(databaseManager));
                        if (checkoutInfo != null) {
                            checkoutResultListener.onCheckoutAborted(checkoutInfo);
                        } else {
                            checkoutResultListener.onError(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "Checkout information is not available"));
                        }
                    } catch (JSONException e) {
                        checkoutResultListener.onError(WalletErrorBuilder.fromException(e));
                    }
                }

                @Override
                public void onError(IDEError error) {
                    checkoutResultListener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e) {
            LOGGER.error("abortPairing error",e.getMessage(),e);
            checkoutResultListener.onError(WalletErrorBuilder.fromException(e));
        }

    }

    @Override
    public void getPairingInformation(String pairingID, final PairingResultListener pairingResultListener) {
        LOGGER.debug("getPairingInformation {}",pairingID);
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            networkManager.getPairingInfo(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), pairingID, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    try {
                        PairingInformation pairingInformation = PairingInformation.fromJSON(response.getHeader());
                        // A null parse result becomes NOT_AVAILABLE_AT_THE_MOMENT instead of a
                        // null passed to onPairingInfoAvailable.
                        if (pairingInformation != null) {
                            pairingResultListener.onPairingInfoAvailable(pairingInformation);
                        } else {
                            pairingResultListener.onError(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "Pairing information is not available"));
                        }
                    } catch (Exception e) {
                        pairingResultListener.onError(WalletErrorBuilder.fromException(e));
                    }
                }

                @Override
                public void onError(IDEError error) {
                    pairingResultListener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e) {
            LOGGER.error("getPairingInformation error",e.getMessage(),e);
            pairingResultListener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void getActivePairings(final PairingResultListener listener) {
        getActivePairings(new Date(0),new Date(),listener);
    }

    @Override
    public void getActivePairings(Date from, Date to, final PairingResultListener listener) {
        LOGGER.debug("getActivePairings");
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            String fromText;
            String toText;
            // Both dates are formatted under one lock on the shared formatter, so concurrent
            // callers cannot interleave inside it.
            synchronized (sdf) {
                fromText = sdf.format(from);
                toText = sdf.format(to);
            }
            networkManager.getActivePairings(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), fromText, toText,  new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    // A header without a connections object is not treated as an error:
                    // connections stays null and the listener receives null.
                    JSONObject connectionsJson = response.getHeader().optJSONObject("connections");
                    Connections connections = null;
                    if (connectionsJson != null) {
                        try {
                            connections = Connections.fromJSON(connectionsJson);
                        } catch (JSONException e) {
                            listener.onError(WalletErrorBuilder.fromException(e));
                            return;
                        }
                    }
                    listener.onActivePairingsAvailable(connections);
                }

                @Override
                public void onError(IDEError error) {
                    listener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e) {
            LOGGER.error("getActivePairings error",e.getMessage(),e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void deleteActivePairing(String pairingID, final PairingResultListener listener) {
        LOGGER.debug("deleteActivePairing {}",pairingID);
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            networkManager.deletePairing(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), pairingID, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    getActivePairings(listener);
                }

                @Override
                public void onError(IDEError error) {
                    listener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e) {
            LOGGER.error("deleteActivePairing error",e.getMessage(),e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void confirmPairing(String pairingID, String code, final PairingResultListener pairingResultListener) {
        LOGGER.debug("confirmPairing {}",pairingID);
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            networkManager.confirmPairing(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), pairingID, code, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    try {
                        PairingInformation pairingInformation = PairingInformation.fromJSON(response.getHeader());
                        if (pairingInformation != null) {
                            pairingResultListener.onConfirmedPairing(pairingInformation);
                        } else {
                            pairingResultListener.onError(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "Pairing information is not available"));
                        }
                    } catch (JSONException e) {
                        pairingResultListener.onError(WalletErrorBuilder.fromException(e));
                    }
                }

                @Override
                public void onError(IDEError error) {
                    pairingResultListener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e) {
            LOGGER.error("confirmPairing error",e.getMessage(),e);
            pairingResultListener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void abortPairing(String pairingID, String code, final PairingResultListener pairingResultListener) {
        LOGGER.debug("abortPairing {}",pairingID);
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            networkManager.abortPairing(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), pairingID, code, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    try {
                        PairingInformation pairingInformation = PairingInformation.fromJSON(response.getHeader());
                        if (pairingInformation != null) {
                            pairingResultListener.onAbortedPairing(pairingInformation);
                        } else {
                            pairingResultListener.onError(WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "Pairing information is not available"));
                        }
                    } catch (JSONException e) {
                        pairingResultListener.onError(WalletErrorBuilder.fromException(e));
                    }
                }

                @Override
                public void onError(IDEError error) {
                    pairingResultListener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e) {
            LOGGER.error("abortPairing error",e.getMessage(),e);
            pairingResultListener.onError(WalletErrorBuilder.fromException(e));
        }

    }

    @Override
    public void getCustomerAddress(final CustomerAddressResultListener listener) {
        LOGGER.debug("getCustomerAddress");
        getCustomerAddressesInfo(listener);
    }

    @Override
    public void getAddresses(final AddressesResultListener listener) {
        LOGGER.debug("getAddresses");
        getAddressesInfo(listener);
    }

    @Override
    public void updateAddresses(List<ShippingAddress> shippingAddresses, List<BillingAddress> billingAddresses, final AddressesResultListener listener) {
        LOGGER.debug("updateAddresses shippingAddresses: {}, billingAddresses: {}",shippingAddresses,billingAddresses);
        addAddresses(shippingAddresses, billingAddresses, false, listener);
    }


    @Override
    public void addAddresses(List<ShippingAddress> shippingAddresses, List<BillingAddress> billingAddresses, final AddressesResultListener listener) {
        LOGGER.debug("addAddresses shippingAddresses: {}, billingAddresses: {}",shippingAddresses,billingAddresses);
        addAddresses(shippingAddresses, billingAddresses, true, listener);
    }

    @Override
    public void deleteAddresses(List<String> shippingAddressesIds, List<String> billingAddressesIds, final AddressesResultListener listener) {
        LOGGER.debug("deleteAddresses shippingAddressesIds: {} ; billingAddressesIds: {}",shippingAddressesIds,billingAddressesIds);
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            // Each id list is turned into a single header string by RemoteUtils.formHeader; the
            // handling of null or empty lists is left to that method.
            String shippingHeader = RemoteUtils.formHeader(shippingAddressesIds);
            String billingHeader = RemoteUtils.formHeader(billingAddressesIds);
            networkManager.deleteAddresses(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), shippingHeader, billingHeader, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    LOGGER.debug("deleteAddresses success");
                    MasterpassServiceImpl.this.getAddresses(listener);
                }

                @Override
                public void onError(IDEError error) {
                    listener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e){
            LOGGER.error("deleteAddresses error",e.getMessage(),e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }

    }

    /**
     * Common fetch behind getAddresses; parse failures in the callback become onError instead of
     * escaping to the network layer.
     */
    private void getAddressesInfo(final AddressesResultListener listener) {
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            networkManager.getAddresses(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    JSONObject header = response.getHeader();
                    try {
                        parseAddressesResponse(header, listener);
                    } catch (Exception e) {
                        listener.onError(WalletErrorBuilder.fromException(e));
                    }

                }

                @Override
                public void onError(IDEError error) {
                    listener.onError(WalletErrorBuilder.fromIDEError(error));

                }
            });
        } catch (Exception e) {
            LOGGER.error("getAddressesInfo error",e.getMessage(),e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Fetch behind getCustomerAddress; any exception while parsing, or from
     * onCustomerAddressAvailable, is logged and reported through onError.
     */
    private void getCustomerAddressesInfo(final CustomerAddressResultListener listener) {
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            networkManager.getCustomerAddresses(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    JSONObject header = response.getHeader();
                    try {
                        CustomerInformation customerInformation = parseCustomerAddressesResponse(header,listener);
                        listener.onCustomerAddressAvailable(customerInformation);
                    } catch (Exception e) {
                        LOGGER.error("getCustomerAddressesInfo","Exception: " + e.getMessage() , e);
                        listener.onError(WalletErrorBuilder.fromException(e));
                    }

                }

                @Override
                public void onError(IDEError error) {
                    listener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (Exception e){
            LOGGER.error("getAddressesInfo error",e.getMessage(),e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }



    /**
     * Absent shipping or billing arrays give null lists, not empty ones. A header with neither key
     * calls onAddressesAvailable(null, null), so listeners must handle null for each list.
     */
    private void parseAddressesResponse(JSONObject header, AddressesResultListener listener) throws JSONException {
        JSONArray shippingObjectArray = header.optJSONArray("shipping");
        List<ShippingAddress> shippingList = null;
        if (shippingObjectArray != null)
            shippingList = ShippingAddress.getShippingAddressListFromJSON(shippingObjectArray);

        JSONArray billingObjectArray = header.optJSONArray("billing");
        List<BillingAddress> billingList = null;
        if (billingObjectArray != null)
            billingList = BillingAddress.getBillingAddressListFromJSON(billingObjectArray);

        listener.onAddressesAvailable(shippingList, billingList);
    }

    /**
     * Parsing is fully delegated to CustomerInformation.fromJSON; a JSONException from it
     * propagates to the caller's catch.
     */
    private CustomerInformation parseCustomerAddressesResponse(JSONObject header, CustomerAddressResultListener listener) throws JSONException {
        return CustomerInformation.fromJSON(header);
    }


    /**
     * Shared by add and update. Each list is serialised as a JSON array string, and a successful
     * write is followed by a full getAddresses call, so the caller sees the server's resulting
     * state.
     */
    private void addAddresses(List<ShippingAddress> shippingAddresses, List<BillingAddress> billingAddresses, boolean add, final AddressesResultListener listener) {
        try {
            Wallet w = databaseManager.getWalletDao().getWallet();
            // A null list is sent as a null string, while an empty list becomes the text "[]", so
            // null and empty reach the network manager as different values.
            String shippingJson = shippingAddresses == null ? null : ShippingAddress.toJSONArray(shippingAddresses).toString();
            String billingJson = billingAddresses == null ? null : BillingAddress.toJSONArray(billingAddresses).toString();
            networkManager.addOrUpdateAddresses(w.getMotifWalletId(), CryptoService.getInstance().decryptData(w.getEncryptedEnforcingKey()), add, shippingJson, billingJson, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest originalRequest) {
                    // The write response itself is not parsed; the follow-up fetch supplies what
                    // the listener receives, or its own error.
                    MasterpassServiceImpl.this.getAddresses(listener);
                }

                @Override
                public void onError(IDEError error) {
                    listener.onError(WalletErrorBuilder.fromIDEError(error));

                }
            });
        } catch (Exception e){
            LOGGER.error("addAddresses error",e.getMessage(),e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }


}
