// Stand-in for the wallet server's operations of payment-provider plugin A: device registration, digitisation and token life cycle, remote checkout, addresses and pairing.
package host.wallet;

import host.rm.RemoteManagementServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's operations on a {@link WalletServer}, joined to a {@link RemoteManagementServer}
 * ({@link #useRemoteManagement}): registering a device hands its random key to that server, which
 * makes the device's mobile keys; digitising a card has it provision a token. What it sends to the
 * device waits in {@link #takePushes}, forwarded as the wallet server forwards card-management
 * messages. Checkouts and pairings are started by merchants ({@link #startCheckout},
 * {@link #startPairing}); the cards' PANs, the user's contact and address book come from {@link #DATA}.
 */
public final class McOperations {
    public static final String DATA = "stubs/host/wallet/mc-server.json";
    public static final String PROVIDER_ID = "MOTIF-WALLET";
    /** The sender the wallet server's forwarded pushes come from. */
    public static final String PUSH_SENDER = "wallet-server";

    public static final String NOT_ELIGIBLE = "E:V_MC_CARD_NOT_ELIGIBLE";
    public static final String DEVICE_NOT_REGISTERED = "E:V_MC_DEVICE_NOT_REGISTERED";
    public static final String CHECKOUT_NOT_FOUND = "E:V_MASTERPASS_CHECKOUT_NOTFOUND";
    public static final String CHECKOUT_REFUSED = "E:V_MASTERPASS_CHECKOUT_REFUSED";
    public static final String PAIRING_NOT_FOUND = "E:V_MASTERPASS_PAIRING_NOTFOUND";
    public static final String ADDRESS_NOT_FOUND = "E:V_MASTERPASS_ADDRESS_NOTFOUND";
    public static final String RM_UNAVAILABLE = "E:V_MC_REMOTE_MANAGEMENT_UNAVAILABLE";

    /**
     * How long after the device reports a token provisioned it is announced active, as the token
     * service's word reaches the wallet server: the device stores the card only once it has handled
     * the answer to its report, and a token announced before that gets no credentials.
     */
    private static final long ACTIVATION_DELAY_MS = 1000;

    private static final String STATUS = "status";
    private static final Map<WalletServer, McOperations> OPERATIONS = new WeakHashMap<>();

    private final WalletServer server;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    /** checkout id → {"checkoutId","walletId","merchant","amount","currency","status",...} */
    private final Map<String, JSONObject> checkouts = new HashMap<>();
    /** pairing id → {"pairingId","walletId","merchant","status","pairingToken",...} */
    private final Map<String, JSONObject> pairings = new HashMap<>();
    /** user → {"shipping":[],"billing":[],"connections":[]} */
    private final Map<String, JSONObject> books = new HashMap<>();
    /** payment app instance id → its wallet, for the remote-management server's pushes (sent from its own threads). */
    private final Map<String, JSONObject> devices = new java.util.concurrent.ConcurrentHashMap<>();
    /** Pushes not yet delivered: {"to","from","data":{...}}. */
    private final List<JSONObject> pushes = new ArrayList<>();
    private RemoteManagementServer remoteManagement;

    private McOperations(WalletServer server) throws IOException, JSONException {
        this.server = server;
        this.data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
    }

    /** The plugin's operations on this server (made by {@link #register}). */
    public static synchronized McOperations of(WalletServer server) {
        return OPERATIONS.get(server);
    }

    static void register(WalletServer server) throws IOException, JSONException {
        McOperations mc = new McOperations(server);
        synchronized (McOperations.class) {
            OPERATIONS.put(server, mc);
        }
        WalletServer.Operation create = server.getOperation("walletCreate");
        server.addOperation("walletCreate", true, call -> mc.walletCreated(create.handle(call)));
        server.addOperation("mcGetPkCertificate", false, call ->
                new JSONObject().put("pkCertificate", Base64.getEncoder().encodeToString(mc.remoteManagement().certificate())));
        server.addOperation("mcRegisterDevice", false, mc::registerDevice);
        server.addOperation("mastercardUpdateRNSInfo", false, call -> {
            mc.device(call).put("pushToken", call.header.getString("gcmPushToken"));
            return new JSONObject();
        });
        server.addOperation("mcCheckEligibility", true, call -> {
            String deviceInfo = call.header.optString("deviceInfo", null);
            JSONObject card = mc.eligibleCard(call);
            if (deviceInfo == null || !new JSONObject(deviceInfo).optBoolean("nfcCapable")) {
                throw new WalletServer.ServerError(NOT_ELIGIBLE, "The device can't take contactless cards");
            }
            mc.device(call).put("eligible", card.getString("instrumentId"));
            return new JSONObject();
        });
        server.addOperation("mcDigitizeCard", true, mc::digitize);
        server.addOperation("mcSuspendToken", true, call -> mc.setStatus(call, "SUSPENDED"));
        server.addOperation("mcResumeToken", true, call -> mc.setStatus(call, "ACTIVE"));
        server.addOperation("mcDeleteToken", true, call -> mc.setStatus(call, "DELETED"));
        server.addOperation("masterpassGetCheckoutInfo", true, call -> mc.checkoutInformation(mc.checkout(call)));
        server.addOperation("masterpassGetCheckouts", true, mc::checkoutList);
        server.addOperation("masterpassAbortCheckout", true, call -> {
            JSONObject checkout = mc.openCheckout(call);
            mc.setStatus(checkout, "ABORTED");
            return mc.checkoutInformation(checkout);
        });
        server.addOperation("masterpassConfirmCheckout", true, mc::confirmCheckout);
        server.addOperation("masterpassGetAddresses", true, call -> {
            JSONObject book = mc.book(call);
            return new JSONObject().put("shipping", book.getJSONArray("shipping")).put("billing", book.getJSONArray("billing"));
        });
        server.addOperation("masterpassSaveAddresses", true, call -> mc.saveAddresses(call, true));
        server.addOperation("masterpassUpdateAddresses", true, call -> mc.saveAddresses(call, false));
        server.addOperation("masterpassDeleteAddresses", true, mc::deleteAddresses);
        server.addOperation("masterpassGetCustomerIssuerAddresses", true, call -> {
            call.wallet();
            JSONObject user = mc.data.getJSONObject("users").getJSONObject(call.user);
            return new JSONObject().put("contact", user.getJSONObject("contact")).put("address", user.getJSONObject("address"));
        });
        server.addOperation("masterpassGetPairingInfo", true, call -> mc.pairingInformation(mc.pairing(call)));
        server.addOperation("masterpassConfirmPairing", true, call -> mc.endPairing(call, "AUTHORIZED"));
        server.addOperation("masterpassAbortPairing", true, call -> mc.endPairing(call, "ABORTED"));
        server.addOperation("masterpassGetActivePairings", true, mc::activePairings);
        server.addOperation("masterpassDeletePairing", true, call -> {
            JSONArray connections = mc.book(call).getJSONArray("connections");
            for (int i = 0; i < connections.length(); i++) {
                if (connections.getJSONObject(i).getString("connectionId").equals(call.header.optString("connectionId"))) {
                    connections.remove(i);
                    return new JSONObject();
                }
            }
            throw new WalletServer.ServerError(PAIRING_NOT_FOUND, "Unknown connection " + call.header.optString("connectionId"));
        });
    }

    /** Joins the remote-management server: its pushes (sessions the device asked for) go to the device's wallet. */
    public synchronized void useRemoteManagement(RemoteManagementServer remoteManagement) {
        this.remoteManagement = remoteManagement;
        remoteManagement.setPushSender((paymentAppInstanceId, notification) -> {
            JSONObject wallet = devices.get(paymentAppInstanceId);
            if (wallet != null) {
                queuePush(wallet, remoteManagementPush(notification));
            }
        });
    }

    /**
     * Takes the pushes not yet delivered, oldest first; a token that the device reported
     * provisioned at least {@link #ACTIVATION_DELAY_MS} ago is announced active first (a wallet
     * push, which has the device replenish it).
     */
    public List<JSONObject> takePushes() throws JSONException {
        synchronized (server) {
            for (JSONObject wallet : server.wallets().values()) {
                JSONObject instruments = wallet.getJSONObject("instruments");
                for (Iterator<String> ids = instruments.keys(); ids.hasNext(); ) {
                    JSONObject instrument = instruments.getJSONObject(ids.next());
                    RemoteManagementServer.Card token = instrument.has("tokenUniqueReference") && remoteManagement != null
                            ? remoteManagement.cards(wallet.getJSONObject("mc").getString("paymentAppInstanceId"))
                                    .get(instrument.getString("tokenUniqueReference")) : null;
                    if (token != null && token.provisioned && !instrument.optBoolean("announced")
                            && System.currentTimeMillis() - token.provisionedAt >= ACTIVATION_DELAY_MS) {
                        instrument.put("announced", true);
                        issuerUpdate(wallet.getString("walletId"), instrument.getString("instrumentId"), "ACTIVE");
                    }
                }
            }
        }
        synchronized (pushes) {
            List<JSONObject> taken = new ArrayList<>(pushes);
            pushes.clear();
            return taken;
        }
    }

    /** A wallet push telling the device that one of its tokens changed: the issuer set its status. */
    public void issuerUpdate(String walletId, String instrumentId, String status) throws JSONException {
        synchronized (server) {
            JSONObject wallet = server.getWallet(walletId);
            JSONObject instrument = wallet.getJSONObject("instruments").getJSONObject(instrumentId).put(STATUS, status);
            if ("DELETED".equals(status)) {
                wallet.getJSONObject("instruments").remove(instrumentId);
            }
            JSONObject event = new JSONObject().put("walletId", walletId).put("eventType", "MC_TOKEN_UPDATED")
                    .put("instrument", new JSONObject(instrument.toString()));
            queuePush(wallet, new JSONObject().put("custom",
                    new JSONObject().put("notificationContent", "HCE_WALLET").put("hcewallet", event).toString()));
        }
    }

    /** A merchant starts a checkout for the wallet's user, pushed to the wallet's device; returns its id. */
    public String startCheckout(String walletId, String merchant, long amount, int currency) throws JSONException {
        synchronized (server) {
            long now = System.currentTimeMillis();
            byte[] unpredictableNumber = new byte[4];
            random.nextBytes(unpredictableNumber);
            String id = server.newId("CO");
            checkouts.put(id, new JSONObject().put("checkoutId", id).put("walletId", walletId)
                    .put("merchant", merchant).put("amount", amount).put("currency", currency)
                    .put("order", server.newId("ORD")).put(STATUS, "USER_NOTIFIED")
                    .put("createTimestamp", now).put("updateTimestamp", now)
                    .put("unpredictableNumber", Base64.getEncoder().encodeToString(unpredictableNumber)));
            queuePush(server.getWallet(walletId), new JSONObject()
                    .put("message", data.getJSONObject("merchants").getJSONObject(merchant).getString("displayName") + " asks for a payment")
                    .put("custom", new JSONObject().put("notificationContent", "MASTERPASS").put("eventType", "CHECKOUT")
                            .put("checkout", new JSONObject().put("checkoutId", id)).toString()));
            return id;
        }
    }

    public JSONObject getCheckout(String checkoutId) {
        synchronized (server) {
            return checkouts.get(checkoutId);
        }
    }

    /** A merchant asks to pair with the wallet's user; returns the pairing id. */
    public String startPairing(String walletId, String merchant) throws JSONException {
        synchronized (server) {
            String id = server.newId("PR");
            pairings.put(id, new JSONObject().put("pairingId", id).put("walletId", walletId).put("merchant", merchant)
                    .put(STATUS, "USER_NOTIFIED").put("pairingToken", server.newId("PT"))
                    .put("createTimestamp", System.currentTimeMillis()));
            return id;
        }
    }

    private JSONObject walletCreated(JSONObject header) throws JSONException {
        JSONObject mc = new JSONObject().put("paymentAppInstanceId", server.newId("PAI"));
        server.getWallet(header.getString("walletId")).put("mc", mc);
        devices.put(mc.getString("paymentAppInstanceId"), server.getWallet(header.getString("walletId")));
        return header.put("paymentAppInstanceId", mc.getString("paymentAppInstanceId"))
                .put("mcPaymentAppProviderId", PROVIDER_ID);
    }

    /** The plugin's part of the caller's wallet. */
    private JSONObject device(WalletServer.Call call) throws WalletServer.ServerError, JSONException {
        return call.wallet().getJSONObject("mc");
    }

    private JSONObject registerDevice(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject device = device(call);
        RemoteManagementServer rm = remoteManagement();
        try {
            byte[] fingerprint = MessageDigest.getInstance("SHA-1").digest(rm.certificate());
            if (!hex(fingerprint).equalsIgnoreCase(call.header.optString("publicKeyFingerprint"))) {
                throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "Sealed under another certificate");
            }
            RemoteManagementServer.Registration keys = rm.registerDevice(device.getString("paymentAppInstanceId"),
                    call.header.getString("rgk"));
            device.put("mobileKeysetId", keys.mobileKeysetId).put("pushToken", call.header.getString("gcmPushToken"))
                    .put("deviceFingerprint", call.header.getString("deviceFingerprint"));
            return new JSONObject().put("mobileKeysetId", keys.mobileKeysetId).put("remoteManagementUrl", keys.remoteManagementUrl)
                    .put("mobileKeys", new JSONObject().put("transportKey", keys.transportKey).put("macKey", keys.macKey)
                            .put("dataEncryptionKey", keys.dataEncryptionKey));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "Registration data refused: " + e.getMessage());
        }
    }

    /** One of the user's cards of this scheme, not yet a token in the wallet, for a registered device. */
    private JSONObject eligibleCard(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject wallet = call.wallet();
        if (!wallet.getJSONObject("mc").has("mobileKeysetId")) {
            throw new WalletServer.ServerError(DEVICE_NOT_REGISTERED, "The device is not registered");
        }
        String instrumentId = call.header.optString("instrumentId");
        JSONArray cards = server.getUser(call.user).getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            if (instrumentId.equals(card.getString("instrumentId"))) {
                if (!"MASTERCARD".equals(card.optString("scheme")) || wallet.getJSONObject("instruments").has(instrumentId)) {
                    throw new WalletServer.ServerError(NOT_ELIGIBLE, "Card " + instrumentId + " is not eligible");
                }
                return card;
            }
        }
        throw new WalletServer.ServerError(WalletServer.INSTRUMENT_NOT_FOUND, "Not a card of the user: " + instrumentId);
    }

    /** Digitises the card whose eligibility the device checked last. */
    private JSONObject digitize(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject card = eligibleCard(call);
        JSONObject wallet = call.wallet();
        if (!card.getString("instrumentId").equals(wallet.getJSONObject("mc").remove("eligible"))) {
            throw new WalletServer.ServerError(NOT_ELIGIBLE, "Eligibility not checked for " + card.getString("instrumentId"));
        }
        String paymentAppInstanceId = wallet.getJSONObject("mc").getString("paymentAppInstanceId");
        RemoteManagementServer rm = remoteManagement();
        String expiry = card.getString("expiryDate"); // MM/YY
        List<String> before = new ArrayList<>(rm.cards(paymentAppInstanceId).keySet());
        try {
            String push = rm.provision(paymentAppInstanceId, data.getJSONObject("pans").getString(card.getString("instrumentId")),
                    expiry.substring(3) + expiry.substring(0, 2));
            queuePush(wallet, remoteManagementPush(push));
        } catch (GeneralSecurityException e) {
            throw new WalletServer.ServerError(RM_UNAVAILABLE, e.getMessage());
        }
        String tokenReference = null;
        for (String reference : rm.cards(paymentAppInstanceId).keySet()) {
            tokenReference = before.contains(reference) ? tokenReference : reference;
        }
        JSONObject instrument = new JSONObject(card.toString()).put("type", "CARD_HCE").put(STATUS, "ACTIVE")
                .put("tokenUniqueReference", tokenReference);
        wallet.getJSONObject("instruments").put(card.getString("instrumentId"), instrument);
        return new JSONObject().put("tokenUniqueReference", tokenReference).put("instrument", new JSONObject(instrument.toString()));
    }

    private static JSONObject remoteManagementPush(String payload) {
        try {
            return new JSONObject().put("custom", new JSONObject().put("sender", "MOTIF")
                    .put("notificationContent", "MDES_REMOTE_NOTIFICATION").put("payload", payload).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Queues a push for the wallet's device. */
    private void queuePush(JSONObject wallet, JSONObject extras) {
        synchronized (pushes) {
            try {
                pushes.add(new JSONObject().put("to", wallet.getJSONObject("mc").optString("pushToken"))
                        .put("walletId", wallet.getString("walletId")).put("from", PUSH_SENDER).put("data", extras));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Suspends, resumes or deletes one of the wallet's tokens; suspended, it gets no more credentials. */
    private JSONObject setStatus(WalletServer.Call call, String status) throws JSONException, WalletServer.ServerError {
        JSONObject wallet = call.wallet();
        JSONObject instrument = call.instrument(wallet);
        String reference = instrument.optString("tokenUniqueReference", null);
        if (reference == null) {
            throw new WalletServer.ServerError(WalletServer.INSTRUMENT_NOT_FOUND, "Not a token: " + instrument.getString("instrumentId"));
        }
        String paymentAppInstanceId = wallet.getJSONObject("mc").getString("paymentAppInstanceId");
        if ("SUSPENDED".equals(status)) {
            remoteManagement().suspend(paymentAppInstanceId, reference);
        } else if ("ACTIVE".equals(status)) {
            remoteManagement().resume(paymentAppInstanceId, reference);
        } else { // the device deletes it from the remote-management server itself
            wallet.getJSONObject("instruments").remove(instrument.getString("instrumentId"));
        }
        instrument.put(STATUS, status);
        return new JSONObject();
    }

    private synchronized RemoteManagementServer remoteManagement() throws WalletServer.ServerError {
        if (remoteManagement == null) {
            throw new WalletServer.ServerError(RM_UNAVAILABLE, "No remote-management server");
        }
        return remoteManagement;
    }

    /** The checkout or pairing the request names, when it belongs to the caller's wallet. */
    private static JSONObject held(WalletServer.Call call, Map<String, JSONObject> all, String key, String notFound)
            throws JSONException, WalletServer.ServerError {
        String walletId = call.wallet().getString("walletId");
        JSONObject held = all.get(call.header.optString(key));
        if (held == null || !walletId.equals(held.getString("walletId"))) {
            throw new WalletServer.ServerError(notFound, "Unknown " + key + " " + call.header.optString(key));
        }
        return held;
    }

    private JSONObject checkout(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        return held(call, checkouts, "checkoutId", CHECKOUT_NOT_FOUND);
    }

    /** A checkout that the user has not answered yet. */
    private JSONObject openCheckout(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject checkout = checkout(call);
        if (!"USER_NOTIFIED".equals(checkout.getString(STATUS))) {
            throw new WalletServer.ServerError(CHECKOUT_REFUSED, "Checkout already " + checkout.getString(STATUS));
        }
        return checkout;
    }

    private static void setStatus(JSONObject held, String status) throws JSONException {
        held.put(STATUS, status).put("updateTimestamp", System.currentTimeMillis());
    }

    /** The merchant as the wallet sends it; a DSRP merchant carries the checkout's unpredictable number. */
    private JSONObject merchant(String name, String unpredictableNumber) throws JSONException {
        JSONObject merchant = data.getJSONObject("merchants").getJSONObject(name);
        JSONObject json = new JSONObject().put("name", name).put("displayName", merchant.getString("displayName"))
                .put("country", merchant.getString("country")).put("isDSRP", merchant.getBoolean("isDSRP"))
                .put("productionUrl", merchant.getString("url"));
        if (merchant.getBoolean("isDSRP") && unpredictableNumber != null) {
            JSONObject option = new JSONObject().put("brandId", "master").put("acceptanceType", merchant.getString("acceptanceType"));
            json.put("dsrp", new JSONObject().put("unpredictableNumber", unpredictableNumber)
                    .put("dsrpoptions", new JSONObject().put("option", new JSONArray().put(option))));
        }
        return json;
    }

    private JSONObject checkoutInformation(JSONObject checkout) throws JSONException {
        JSONObject wallet = server.getWallet(checkout.getString("walletId"));
        String merchant = checkout.getString("merchant");
        JSONObject details = new JSONObject().put("walletId", checkout.getString("walletId"))
                .put("userId", wallet.getString("user")).put("merchant_name", merchant)
                .put("order_number", checkout.getString("order")).put("amount", checkout.getLong("amount"))
                .put("currency", checkout.getInt("currency")).put("flow", "checkout")
                .put("readableAmount", String.format(Locale.ROOT, "%d.%02d", checkout.getLong("amount") / 100, checkout.getLong("amount") % 100));
        JSONArray instruments = new JSONArray();
        for (Iterator<String> ids = wallet.getJSONObject("instruments").keys(); ids.hasNext(); ) {
            JSONObject instrument = wallet.getJSONObject("instruments").getJSONObject(ids.next());
            if ("ACTIVE".equals(instrument.optString(STATUS))) {
                instruments.put(new JSONObject(instrument.toString()).put("masterpassVerified", true));
            }
        }
        JSONObject book = book(wallet.getString("user"));
        return new JSONObject()
                .put("checkout", new JSONObject().put("checkoutId", checkout.getString("checkoutId"))
                        .put(STATUS, checkout.getString(STATUS)).put("createTimestamp", checkout.getLong("createTimestamp"))
                        .put("updateTimestamp", checkout.getLong("updateTimestamp")).put("details", details))
                .put("merchant", merchant(merchant, checkout.getString("unpredictableNumber")))
                .put("shipping", book.getJSONArray("shipping")).put("billing", book.getJSONArray("billing"))
                .put("instruments", instruments);
    }

    private JSONObject checkoutList(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        String walletId = call.wallet().getString("walletId");
        String status = call.header.optString("checkoutStatus", null);
        int pageSize = call.header.optInt("pageSize", Integer.MAX_VALUE);
        JSONArray list = new JSONArray();
        for (JSONObject checkout : checkouts.values()) {
            if (list.length() < pageSize && walletId.equals(checkout.getString("walletId"))
                    && (status == null || status.equals(checkout.getString(STATUS)))) {
                list.put(checkoutInformation(checkout).getJSONObject("checkout"));
            }
        }
        return new JSONObject().put("checkouts", list);
    }

    /**
     * Confirms with one of the wallet's active cards. A cryptogram sent for a DSRP merchant's
     * checkout must be the device's: made over the unpredictable number this checkout was given, by
     * the token the card was digitised to; without one the checkout goes on as a plain card payment.
     */
    private JSONObject confirmCheckout(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject checkout = openCheckout(call);
        JSONObject wallet = call.wallet();
        JSONObject instrument = call.instrument(wallet);
        if (!"ACTIVE".equals(instrument.optString(STATUS))) {
            throw new WalletServer.ServerError(CHECKOUT_REFUSED, "The card is not active");
        }
        JSONObject merchant = data.getJSONObject("merchants").getJSONObject(checkout.getString("merchant"));
        String dsrpText = call.header.optString("DSRP", null);
        if (merchant.getBoolean("isDSRP") && dsrpText != null) {
            JSONObject dsrp = new JSONObject(dsrpText);
            RemoteManagementServer.Card token = remoteManagement().cards(wallet.getJSONObject("mc").getString("paymentAppInstanceId"))
                    .get(instrument.optString("tokenUniqueReference"));
            String tokenPan = token == null ? "" : token.devicePan;
            if (!checkout.getString("unpredictableNumber").equals(dsrp.optString("unpredictableNumber"))
                    || !cryptogramOfCheckout(checkout, merchant.getString("acceptanceType"), dsrp)
                    || tokenPan.isEmpty() || !tokenPan.equals(dsrp.optString("dpan"))) {
                throw new WalletServer.ServerError(CHECKOUT_REFUSED, "The cryptogram does not belong to this checkout and card");
            }
            checkout.put("dsrp", dsrp);
        }
        checkout.put("instrumentId", instrument.getString("instrumentId"))
                .put("shipping", call.header.opt("shipping")).put("billing", call.header.opt("billing"));
        setStatus(checkout, "AUTHORIZED");
        return new JSONObject();
    }

    /**
     * Whether the DSRP data is a cryptogram of the checkout's kind (an "ICC" merchant takes DE55,
     * a "UCAF" one UCAF) over the checkout's values: DE55 (hex TLVs) with the checkout's amount,
     * currency and unpredictable number; UCAF (Base64) with the unpredictable number in its place.
     */
    private static boolean cryptogramOfCheckout(JSONObject checkout, String acceptanceType, JSONObject dsrp) throws JSONException {
        String data = dsrp.optString("DSRPData");
        String unpredictableNumber = hex(Base64.getDecoder().decode(checkout.getString("unpredictableNumber")));
        try {
            if ("ICC".equals(acceptanceType) && "DE55".equals(dsrp.optString("DSRPDataType"))) {
                Map<String, String> de55 = tlvs(data);
                return String.format(Locale.ROOT, "%012d", checkout.getLong("amount")).equals(de55.get("9F02"))
                        && String.format(Locale.ROOT, "%04d", checkout.getInt("currency")).equals(de55.get("5F2A"))
                        && unpredictableNumber.equals(de55.get("9F37"));
            }
            byte[] ucaf = Base64.getDecoder().decode(data);
            return acceptanceType.equals(dsrp.optString("DSRPDataType")) && ucaf.length >= 15
                    && unpredictableNumber.equals(hex(Arrays.copyOfRange(ucaf, 11, 15)));
        } catch (IllegalArgumentException | IndexOutOfBoundsException notDecoded) {
            return false;
        }
    }

    /** The values of hex BER-TLV data by tag (hex, upper case); nested TLVs are not opened. */
    private static Map<String, String> tlvs(String hex) {
        if (!hex.matches("([0-9A-Fa-f]{2})+")) {
            throw new IllegalArgumentException("Not hex");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Map<String, String> values = new HashMap<>();
        for (int at = 0; at < data.length; ) {
            int tagEnd = (data[at] & 0x1F) == 0x1F ? at + 2 : at + 1;
            int length = data[tagEnd] & 0xFF;
            int start = tagEnd + 1;
            if (length == 0x81) {
                length = data[start++] & 0xFF;
            }
            if (start + length > data.length) {
                throw new IllegalArgumentException("Truncated TLV");
            }
            values.put(hex(Arrays.copyOfRange(data, at, tagEnd)), hex(Arrays.copyOfRange(data, start, start + length)));
            at = start + length;
        }
        return values;
    }

    /** The user's address book and connections, made from the data file on first use. */
    private JSONObject book(String user) throws JSONException {
        JSONObject book = books.get(user);
        if (book == null) {
            JSONObject given = data.getJSONObject("users").optJSONObject(user);
            book = new JSONObject().put("shipping", given == null ? new JSONArray() : new JSONArray(given.getJSONArray("shipping").toString()))
                    .put("billing", given == null ? new JSONArray() : new JSONArray(given.getJSONArray("billing").toString()))
                    .put("connections", new JSONArray());
            books.put(user, book);
        }
        return book;
    }

    private JSONObject book(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        return book(call.wallet().getString("user"));
    }

    /** Adds (new ids) or updates (known ids) shipping and billing addresses; a default one unsets the others. */
    private JSONObject saveAddresses(WalletServer.Call call, boolean add) throws JSONException, WalletServer.ServerError {
        JSONObject book = book(call);
        String[][] kinds = {{"shipping", "shippingId"}, {"billing", "billingId"}};
        for (String[] kind : kinds) {
            String given = call.header.optString(kind[0], null);
            JSONArray list = book.getJSONArray(kind[0]);
            for (int i = 0; given != null && i < new JSONArray(given).length(); i++) {
                JSONObject address = new JSONArray(given).getJSONObject(i);
                int at = indexOf(list, kind[1], address.optString(kind[1]));
                if (add) {
                    address.put(kind[1], server.newId(kind[0].substring(0, 1) + "-"));
                    at = list.length();
                } else if (at < 0) {
                    throw new WalletServer.ServerError(ADDRESS_NOT_FOUND, "Unknown address " + address.optString(kind[1]));
                }
                if (address.optBoolean("isDefault")) {
                    for (int j = 0; j < list.length(); j++) {
                        list.getJSONObject(j).put("isDefault", false);
                    }
                }
                list.put(at, address.put("isDefault", address.optBoolean("isDefault")));
            }
        }
        return new JSONObject();
    }

    private JSONObject deleteAddresses(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject book = book(call);
        String[][] kinds = {{"shipping", "shippingIds", "shippingId"}, {"billing", "billingIds", "billingId"}};
        for (String[] kind : kinds) {
            String ids = call.header.optString(kind[1], null);
            JSONArray list = book.getJSONArray(kind[0]);
            for (int i = 0; ids != null && i < new JSONArray(ids).length(); i++) {
                int at = indexOf(list, kind[2], new JSONArray(ids).getString(i));
                if (at < 0) {
                    throw new WalletServer.ServerError(ADDRESS_NOT_FOUND, "Unknown address " + new JSONArray(ids).getString(i));
                }
                list.remove(at);
            }
        }
        return new JSONObject();
    }

    private static int indexOf(JSONArray list, String key, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.getJSONObject(i).optString(key))) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject pairing(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        return held(call, pairings, "pairingId", PAIRING_NOT_FOUND);
    }

    private JSONObject pairingInformation(JSONObject pairing) throws JSONException {
        JSONObject wallet = server.getWallet(pairing.getString("walletId"));
        return new JSONObject().put("merchant", merchant(pairing.getString("merchant"), null))
                .put("pairing", new JSONObject().put("pairingId", pairing.getString("pairingId"))
                        .put(STATUS, pairing.getString(STATUS)).put("pairingToken", pairing.getString("pairingToken"))
                        .put("createTimestamp", pairing.getLong("createTimestamp"))
                        .put("details", new JSONObject().put("walletId", pairing.getString("walletId"))
                                .put("userId", wallet.getString("user")).put("requestPairing", true)));
    }

    /** Answers an open pairing; a confirmed one becomes one of the user's connections. */
    private JSONObject endPairing(WalletServer.Call call, String status) throws JSONException, WalletServer.ServerError {
        JSONObject pairing = pairing(call);
        if (!"USER_NOTIFIED".equals(pairing.getString(STATUS))) {
            throw new WalletServer.ServerError(CHECKOUT_REFUSED, "Pairing already " + pairing.getString(STATUS));
        }
        pairing.put(STATUS, status).put("checkoutId", call.header.optString("checkoutId"));
        if ("AUTHORIZED".equals(status)) {
            JSONObject merchant = data.getJSONObject("merchants").getJSONObject(pairing.getString("merchant"));
            book(call).getJSONArray("connections").put(new JSONObject().put("connectionId", server.newId("CN"))
                    .put("merchantName", merchant.getString("displayName")).put("merchantUrl", merchant.getString("url"))
                    .put("connectedSinceDate", new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new java.util.Date()))
                    .put("oneClickSupported", false).put("oneClickEnabled", false));
        }
        return pairingInformation(pairing);
    }

    /** The connections made from dateFrom to dateTo (dd/MM/yyyy, both included, each optional). */
    private JSONObject activePairings(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
        JSONArray all = book(call).getJSONArray("connections");
        JSONArray selected = new JSONArray();
        try {
            String from = call.header.optString("dateFrom", null);
            String to = call.header.optString("dateTo", null);
            for (int i = 0; i < all.length(); i++) {
                java.util.Date since = format.parse(all.getJSONObject(i).getString("connectedSinceDate"));
                if ((from == null || !since.before(format.parse(from))) && (to == null || !since.after(format.parse(to)))) {
                    selected.put(all.getJSONObject(i));
                }
            }
        } catch (ParseException e) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, e.getMessage());
        }
        return new JSONObject().put("connections", new JSONObject().put("connection", selected));
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
