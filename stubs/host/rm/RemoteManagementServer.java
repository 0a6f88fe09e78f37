// Stand-in for the payment library's remote card-management server (plugin A): JDK HTTP server on loopback, port 0.
package host.rm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.card.profile.v2.DsrpDataV2Json;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngine;
import com.sylatix.mpsdk.remotemanagement.json.credentials.TransactionCredentialData;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDPushNotification;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.ProvisionResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.ReplenishResponse;
import com.sylatix.mpsdk.remotemanagement.json.session.CmsDSessionData;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import flexjson.JSONDeserializer;

/**
 * The remote-management side of the payment library, speaking its protocol as
 * {@link McbpCryptoEngine}'s wire methods and the library's JSON classes define it:
 * <ul>
 * <li>{@link #registerDevice}: takes the device's RGK (under this server's RSA key, see
 * {@link #certificate()}), makes the device's mobile keys and gives them back under the RGK;</li>
 * <li>{@link #provision}, {@link #openSession} and POST {@code /paymentapp/1/0/requestSession}: open
 * a session, given to the device as an encrypted push ({@link PushSender} for a session the device
 * asked for);</li>
 * <li>POST {@code /paymentapp/1/0/{provision, notifyProvisioningResult, replenish, delete}}: requests
 * under the session's keys with a rising counter, answered under them with this server's rising
 * counter. The card profile and credentials are made from the card's data and this server's keys.</li>
 * </ul>
 * A request outside a session, with a wrong authentication code or MAC, or a counter not above the
 * last one, is refused (HTTP 401); a refused operation answers an error code.
 */
public class RemoteManagementServer {

    public static final String PROVISION = "PROVISION";
    public static final String AID = "A0000000041010";
    public static final int CREDENTIALS_PER_REPLENISH = 5;

    private static final String PATH = "/paymentapp/1/0/";
    private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F37049F35019F34039F1D089F7E01";
    private static final String IAD = "0110A00000000000000000000000000000FF";
    private static final String AIP = "1980";

    /** Delivers a push to a device (the wallet server's messaging, or a test). */
    public interface PushSender {
        void push(String paymentAppInstanceId, String notification);
    }

    /** What the device registration hands out: the key set id, this server's address and the keys under the RGK, hex. */
    public static final class Registration {
        public final String mobileKeysetId;
        public final String remoteManagementUrl;
        public final String transportKey;
        public final String macKey;
        public final String dataEncryptionKey;

        Registration(String mobileKeysetId, String remoteManagementUrl, String transportKey, String macKey,
                String dataEncryptionKey) {
            this.mobileKeysetId = mobileKeysetId;
            this.remoteManagementUrl = remoteManagementUrl;
            this.transportKey = transportKey;
            this.macKey = macKey;
            this.dataEncryptionKey = dataEncryptionKey;
        }
    }

    /** A card as the server holds it; its state is ACTIVE, SUSPENDED or DELETED. */
    public static final class Card {
        public final String tokenUniqueReference;
        public final String pan;
        public final String expiry;
        public final String devicePan;
        public volatile String state = "ACTIVE";
        public volatile boolean provisioned;
        /** When the device reported the card provisioned (ms since the epoch). */
        public volatile long provisionedAt;
        int nextAtc = 1;
        final List<Integer> issued = new ArrayList<>();
        final Map<Integer, String> statuses = new ConcurrentHashMap<>();

        Card(String tokenUniqueReference, String pan, String expiry, String devicePan) {
            this.tokenUniqueReference = tokenUniqueReference;
            this.pan = pan;
            this.expiry = expiry;
            this.devicePan = devicePan;
        }

        /** The ATCs handed out, each with the status the device last reported (or ISSUED). */
        public synchronized Map<Integer, String> credentials() {
            Map<Integer, String> out = new java.util.TreeMap<>();
            for (int atc : issued) {
                out.put(atc, statuses.getOrDefault(atc, "ISSUED"));
            }
            return out;
        }
    }

    private static final class Session {
        final byte[] code = new byte[16];
        final String pendingAction;
        final String tokenUniqueReference;
        int deviceCounter;
        int serverCounter;

        Session(SecureRandom random, String pendingAction, String tokenUniqueReference) {
            random.nextBytes(code);
            this.pendingAction = pendingAction;
            this.tokenUniqueReference = tokenUniqueReference;
        }
    }

    private static final class Device {
        final String paymentAppInstanceId;
        final String mobileKeysetId;
        final byte[] transportKey;
        final byte[] macKey;
        final byte[] dek;
        final Map<String, Card> cards = new ConcurrentHashMap<>();
        Session session;

        Device(String paymentAppInstanceId, String mobileKeysetId, SecureRandom random) {
            this.paymentAppInstanceId = paymentAppInstanceId;
            this.mobileKeysetId = mobileKeysetId;
            transportKey = bytes(random, 16);
            macKey = bytes(random, 16);
            dek = bytes(random, 16);
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;
    private final byte[] certificate;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private volatile PushSender pushSender;

    private RemoteManagementServer() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        certificate = selfSigned("Remote management stand-in");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static RemoteManagementServer start() throws IOException, GeneralSecurityException {
        RemoteManagementServer rm = new RemoteManagementServer();
        rm.server.start();
        return rm;
    }

    public void stop() {
        server.stop(0);
    }

    /** This server's address, as the registration hands it out. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** This server's certificate (X.509, DER), whose public key the device encrypts its RGK with. */
    public byte[] certificate() {
        return certificate.clone();
    }

    public void setPushSender(PushSender pushSender) {
        this.pushSender = pushSender;
    }

    /** Registers a device from its RSA-encrypted RGK (hex): new mobile keys under a new key set id. */
    public Registration registerDevice(String paymentAppInstanceId, String encryptedRgkHex) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(McbpCryptoEngine.RGK_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] rgk = cipher.doFinal(ByteArray.of(encryptedRgkHex).getBytes());
        Device device = new Device(paymentAppInstanceId, "MKS" + hex(bytes(random, 8)), random);
        devices.put(paymentAppInstanceId, device);
        return new Registration(device.mobileKeysetId, url(), hex(McbpCryptoEngine.wrapKey(rgk, device.transportKey)),
                hex(McbpCryptoEngine.wrapKey(rgk, device.macKey)), hex(McbpCryptoEngine.wrapKey(rgk, device.dek)));
    }

    /**
     * Takes a card for the device (PAN digits, expiry YYMM) and opens a PROVISION session for it:
     * gives the push for the device; the card's token unique reference is in {@link #cards}.
     */
    public String provision(String paymentAppInstanceId, String pan, String expiry) throws GeneralSecurityException {
        Device device = device(paymentAppInstanceId);
        String devicePan = luhn(pan.substring(0, 6) + digits(pan.length() - 7));
        Card card = new Card("TUR" + hex(bytes(random, 12)), pan, expiry, devicePan);
        device.cards.put(card.tokenUniqueReference, card);
        return openSession(paymentAppInstanceId, PROVISION, card.tokenUniqueReference);
    }

    /** Opens a new session for the device and gives its push (pending action and card may be null). */
    public synchronized String openSession(String paymentAppInstanceId, String pendingAction, String tokenUniqueReference)
            throws GeneralSecurityException {
        Device device = device(paymentAppInstanceId);
        Session session = new Session(random, pendingAction, tokenUniqueReference);
        device.session = session;
        CmsDSessionData data = new CmsDSessionData();
        data.sessionCode = session.code;
        data.validForSeconds = 600;
        data.expiryTimestamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis() + 86400000L));
        data.pendingAction = pendingAction;
        data.tokenUniqueReference = tokenUniqueReference;
        byte[] sealed = McbpCryptoEngine.sealMessage(device.transportKey, device.macKey, new byte[0],
                new JsonUtils<>(CmsDSessionData.class).toJsonString(data).getBytes(StandardCharsets.UTF_8));
        CmsDPushNotification push = new CmsDPushNotification();
        push.setMobileKeysetId(device.mobileKeysetId);
        push.setResponseHost(url());
        push.setEncryptedData(Base64.getEncoder().encodeToString(sealed));
        return push.toJsonString();
    }

    /** The device's cards by token unique reference. */
    public Map<String, Card> cards(String paymentAppInstanceId) {
        return device(paymentAppInstanceId).cards;
    }

    public void suspend(String paymentAppInstanceId, String tokenUniqueReference) {
        card(paymentAppInstanceId, tokenUniqueReference).state = "SUSPENDED";
    }

    public void resume(String paymentAppInstanceId, String tokenUniqueReference) {
        card(paymentAppInstanceId, tokenUniqueReference).state = "ACTIVE";
    }

    public void delete(String paymentAppInstanceId, String tokenUniqueReference) {
        card(paymentAppInstanceId, tokenUniqueReference).state = "DELETED";
    }

    private Device device(String paymentAppInstanceId) {
        Device device = devices.get(paymentAppInstanceId);
        if (device == null) {
            throw new IllegalArgumentException("Unknown device " + paymentAppInstanceId);
        }
        return device;
    }

    private Card card(String paymentAppInstanceId, String tokenUniqueReference) {
        Card card = device(paymentAppInstanceId).cards.get(tokenUniqueReference);
        if (card == null) {
            throw new IllegalArgumentException("Unknown card " + tokenUniqueReference);
        }
        return card;
    }

    private Device deviceByKeySet(String mobileKeysetId) {
        for (Device device : devices.values()) {
            if (device.mobileKeysetId.equals(mobileKeysetId)) {
                return device;
            }
        }
        return null;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer = "";
        String push = null;
        Device pushed = null;
        try {
            String path = ex.getRequestURI().getPath();
            String body = body(ex);
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith(PATH)) {
                status = 404;
            } else if (path.equals(PATH + "requestSession")) {
                Map<String, Object> request = new JSONDeserializer<Map<String, Object>>().deserialize(body);
                pushed = deviceByKeySet((String) request.get("mobileKeysetId"));
                if (pushed == null || !pushed.paymentAppInstanceId.equals(request.get("paymentAppInstanceId"))) {
                    status = 401;
                } else {
                    push = openSession(pushed.paymentAppInstanceId, null, null);
                    status = 204;
                }
            } else {
                answer = serve(path.substring(PATH.length()), CmsDRequest.valueOf(body));
                status = answer == null ? 401 : 200;
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            status = 400;
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, status == 204 || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        // The session reaches the device by push once the request is answered.
        PushSender sender = pushSender;
        if (push != null && sender != null) {
            sender.push(pushed.paymentAppInstanceId, push);
        }
    }

    /** Opens the request under the device's session, does the operation, seals its answer; null when refused. */
    private synchronized String serve(String operation, CmsDRequest request) throws GeneralSecurityException {
        Device device = deviceByKeySet(request.getMobileKeysetId());
        Session session = device == null ? null : device.session;
        if (session == null || !MessageDigest.isEqual(request.getAuthenticationCode(), McbpCryptoEngine.authenticationCode(
                session.code, device.mobileKeysetId.getBytes(), device.paymentAppInstanceId.getBytes()))) {
            return null;
        }
        byte[][] keys = McbpCryptoEngine.sessionKeys(device.transportKey, device.macKey, session.code);
        byte[] sealed = Base64.getDecoder().decode(request.getEncryptedData());
        byte[] plain = McbpCryptoEngine.openMessage(keys[0], keys[1], 3, sealed);
        int counter = new BigInteger(1, Arrays.copyOf(sealed, 3)).intValue();
        if (counter <= session.deviceCounter) {
            return null;
        }
        session.deviceCounter = counter;
        Map<String, Object> body = new JSONDeserializer<Map<String, Object>>()
                .deserialize(new String(plain, 16, plain.length - 16, StandardCharsets.UTF_8));
        String json = operate(device, operation, body);
        CmsDResponse response = new CmsDResponse();
        response.setEncryptedData(Base64.getEncoder().encodeToString(McbpCryptoEngine.sealMessage(keys[0], keys[1],
                McbpCryptoEngine.counterBytes(++session.serverCounter), json.getBytes(StandardCharsets.UTF_8))));
        return response.toJsonString();
    }

    private String operate(Device device, String operation, Map<String, Object> body) throws GeneralSecurityException {
        Card card = device.cards.get(String.valueOf(body.get("tokenUniqueReference")));
        if (card == null || "DELETED".equals(card.state)) {
            return error("CARD_NOT_FOUND", "No such card");
        }
        switch (operation) {
            case "provision":
                return new JsonUtils<>(ProvisionResponse.class).toJsonString(profile(device, card));
            case "notifyProvisioningResult":
                card.provisionedAt = System.currentTimeMillis();
                card.provisioned = true;
                return "{}";
            case "replenish":
                if (!"ACTIVE".equals(card.state)) {
                    return error("CARD_SUSPENDED", "The card is suspended");
                }
                record(card, body);
                ReplenishResponse replenish = new ReplenishResponse();
                replenish.transactionCredentials = credentials(device, card);
                return new JsonUtils<>(ReplenishResponse.class).toJsonString(replenish);
            case "delete":
                record(card, body);
                card.state = "DELETED";
                return "{}";
            default:
                return error("INVALID_OPERATION", operation);
        }
    }

    private static String error(String code, String description) {
        CmsDBaseResponse response = new CmsDBaseResponse();
        response.errorCode = code;
        response.errorDescription = description;
        return new JsonUtils<>(CmsDBaseResponse.class).toJsonString(response);
    }

    /** Keeps the statuses the device reports for the credentials it holds. */
    @SuppressWarnings("unchecked")
    private static void record(Card card, Map<String, Object> body) {
        Object statuses = body.get("transactionCredentialsStatus");
        if (statuses instanceof List) {
            for (Map<String, Object> status : (List<Map<String, Object>>) statuses) {
                card.statuses.put(((Number) status.get("atc")).intValue(), String.valueOf(status.get("status")));
            }
        }
    }

    // ---- Card data

    private ProvisionResponse profile(Device device, Card card) throws GeneralSecurityException {
        String track2 = card.devicePan + "D" + card.expiry + "201" + "0000000000000" + (card.devicePan.length() % 2 == 0 ? "F" : "");
        DigitizedCardProfileV2Json profile = new DigitizedCardProfileV2Json();
        profile.mchipCardProfile = new DigitizedCardProfileV2Json.MchipCardProfile();
        DigitizedCardProfileV2Json.CommonData common = new DigitizedCardProfileV2Json.CommonData();
        common.pan = card.devicePan + (card.devicePan.length() % 2 == 0 ? "" : "F");
        common.digitizedCardId = card.devicePan + "FFFF" + hex(bytes(random, 6)).substring(0, 28 - card.devicePan.length());
        common.cardCountryCode = "0250";
        common.accountType = "CREDIT";
        common.productType = "CREDIT";
        profile.mchipCardProfile.commonData = common;
        profile.walletRelatedData = new DigitizedCardProfileV2Json.WalletRelatedData();
        profile.walletRelatedData.cardholderValidator = "LOCALLY_VERIFIED_CDCVM";

        ContactlessPaymentDataV2Json contactless = new ContactlessPaymentDataV2Json();
        contactless.aid = AID;
        contactless.ppseFci = tlv("6F", tlv("84", hex("2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)))
                + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID) + tlv("87", "01")))));
        contactless.paymentFci = tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", hex("CREDIT".getBytes(StandardCharsets.US_ASCII)))
                + tlv("9F38", "9F3303")));
        contactless.gpoResponse = tlv("77", tlv("82", AIP) + tlv("94", "08010100"));
        contactless.cdol1RelatedDataLength = 42;
        contactless.issuerApplicationData = IAD;
        contactless.pinIvCvc3Track2 = hex(bytes(random, 2));
        contactless.cvmModel = "FLEXIBLE_CDCVM";
        contactless.umdGeneration = "VALIDATED_ON_CDCVM";
        ContactlessPaymentDataV2Json.RecordJson record = new ContactlessPaymentDataV2Json.RecordJson();
        record.sfi = "0C";
        record.recordNumber = "01";
        record.recordValue = tlv("70", tlv("57", track2) + tlv("5A", common.pan) + tlv("5F24", card.expiry + "31")
                + tlv("5F34", "01") + tlv("8C", CDOL1) + tlv("9F6B", track2));
        contactless.records = new ContactlessPaymentDataV2Json.RecordJson[]{record};

        // The ICC private key: its CRT components under a fresh KEK, the KEK under the DEK.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateCrtKey icc = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        byte[] kek = bytes(random, 16);
        ContactlessPaymentDataV2Json.IccPrivateKeyCrtComponentsJson components = new ContactlessPaymentDataV2Json.IccPrivateKeyCrtComponentsJson();
        components.p = hex(McbpCryptoEngine.wrapKey(kek, fixed(icc.getPrimeP())));
        components.q = hex(McbpCryptoEngine.wrapKey(kek, fixed(icc.getPrimeQ())));
        components.dp = hex(McbpCryptoEngine.wrapKey(kek, fixed(icc.getPrimeExponentP())));
        components.dq = hex(McbpCryptoEngine.wrapKey(kek, fixed(icc.getPrimeExponentQ())));
        components.u = hex(McbpCryptoEngine.wrapKey(kek, fixed(icc.getCrtCoefficient())));
        contactless.protectedIccPrivateKeyCrtComponents = components;
        profile.mchipCardProfile.contactlessPaymentData = contactless;

        DsrpDataV2Json dsrp = new DsrpDataV2Json();
        dsrp.aip = AIP;
        dsrp.issuerApplicationData = IAD;
        dsrp.expirationDate = card.expiry + "31";
        dsrp.panSequenceNumber = "01";
        dsrp.track2Equivalent = track2;
        dsrp.cvmModel = "FLEXIBLE_CDCVM";
        dsrp.umdGeneration = "VALIDATED_ON_CDCVM";
        dsrp.ucafVersion = "V0";
        profile.mchipCardProfile.dsrpData = dsrp;

        ProvisionResponse response = new ProvisionResponse();
        response.cardProfile = profile;
        response.iccKek = hex(McbpCryptoEngine.wrapKey(device.dek, kek));
        return response;
    }

    /** New single use keys for the card, each under the device's DEK, the ATCs going on from the last. */
    private TransactionCredentialData[] credentials(Device device, Card card) throws GeneralSecurityException {
        TransactionCredentialData[] out = new TransactionCredentialData[CREDENTIALS_PER_REPLENISH];
        synchronized (card) {
            for (int i = 0; i < out.length; i++) {
                TransactionCredentialData data = new TransactionCredentialData();
                data.setAtc(card.nextAtc);
                card.issued.add(card.nextAtc++);
                // Each key here, and the IDN, is fresh random bytes wrapped under the device's
                // DEK. EMV session keys for application cryptograms are instead derived from an
                // issuer master key and the ATC, so no issuer key can check a cryptogram made with
                // these.
                data.setIdn(McbpCryptoEngine.wrapKey(device.dek, bytes(random, 8)));
                data.setContactlessMdSessionKey(McbpCryptoEngine.wrapKey(device.dek, bytes(random, 16)));
                data.setContactlessUmdSingleUseKey(McbpCryptoEngine.wrapKey(device.dek, bytes(random, 16)));
                data.setContactlessUmdSessionKey(McbpCryptoEngine.wrapKey(device.dek, bytes(random, 16)));
                data.setDsrpMdSessionKey(McbpCryptoEngine.wrapKey(device.dek, bytes(random, 16)));
                data.setDsrpUmdSingleUseKey(McbpCryptoEngine.wrapKey(device.dek, bytes(random, 16)));
                data.setDsrpUmdSessionKey(McbpCryptoEngine.wrapKey(device.dek, bytes(random, 16)));
                out[i] = data;
            }
        }
        return out;
    }

    // ---- Helpers

    private static byte[] bytes(SecureRandom random, int size) {
        byte[] out = new byte[size];
        random.nextBytes(out);
        return out;
    }

    private String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** Appends the Luhn check digit. */
    private static String luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return digits + (10 - sum % 10) % 10;
    }

    private static String hex(byte[] data) {
        return ByteArray.of(data).toHexString();
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /** A CRT component as 64 bytes (half of the 1024-bit modulus). */
    private static byte[] fixed(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[64];
        int copy = Math.min(bytes.length, 64);
        System.arraycopy(bytes, bytes.length - copy, out, 64 - copy, copy);
        return out;
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** A self-signed X.509 v1 certificate (DER) for this server's key pair. */
    private byte[] selfSigned(String name) throws GeneralSecurityException {
        byte[] algorithm = der(0x30, der(0x06, ByteArray.of("2A864886F70D01010B").getBytes()), new byte[]{5, 0});
        byte[] subject = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 4, 3}),
                der(0x0C, name.getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 3650L * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0x02, BigInteger.valueOf(now).toByteArray()), algorithm, subject, validity, subject,
                keyPair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs);
        byte[] signed = signature.sign();
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        return der(0x30, tbs, algorithm, der(0x03, bits));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 128) {
            out.write(length);
        } else {
            byte[] size = BigInteger.valueOf(length).toByteArray();
            int start = size[0] == 0 ? 1 : 0;
            out.write(0x80 | (size.length - start));
            out.write(size, start, size.length - start);
        }
        byte[] body = content.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
