// Stand-in for the wallet server's operations of payment-provider plugin B (device perso, token provisioning, key replenishment, token life cycle; part of WalletServer).
package host.wallet;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scheme's token service behind the wallet server. The wallet keeps its device
 * ("visaDevice": device id and account) and each of its cards of the scheme keeps its token
 * ("visaToken": number, key set api/sc/key, status, pending key set). Keys go out Base64Url, as
 * the SDK's models read them; a replenish request must carry the HMAC-SHA256 of its key set and
 * transaction log under the token's current key.
 */
final class VisaOperations {
    static final String DECLINED = "E:VISA_SERVICE_DIGITIZATION_DECLINED";
    static final String SCHEME = "VISA";
    private static final String AID = "A0000000031010";
    private static final String COUNTRY = "0380";
    private static final int PAYMENTS_PER_KEY = 5;
    private static final long ODA_LIFETIME_SECONDS = 30L * 24 * 3600;

    /** The issuer's key pair: its public half goes out as the device's encryption certificate, its private half signs ODA data. */
    private static final KeyPair ISSUER_KEYS = issuerKeys();

    private final SecureRandom random = new SecureRandom();

    private VisaOperations() {
    }

    static void register(WalletServer server) {
        VisaOperations visa = new VisaOperations();
        server.addOperation("visaEnrollDevice", true, visa::enrollDevice);
        server.addOperation("visaEnrollPAN", true, visa::enrollPan);
        server.addOperation("visaProvision", true, visa::provision);
        server.addOperation("visaProvisionConfirm", true, visa::confirmProvision);
        server.addOperation("visaReplenish", false, visa::replenish);
        server.addOperation("visaReplenishConfirm", false, visa::confirmReplenish);
        server.addOperation("visaReplenishODA", false, visa::replenishOda);
        server.addOperation("visaSuspendToken", true, call -> visa.changeStatus(call, "SUSPENDED"));
        server.addOperation("visaResumeToken", true, call -> visa.changeStatus(call, "ACTIVE"));
        server.addOperation("visaDeleteToken", true, call -> visa.changeStatus(call, "DELETED"));
    }

    /** Personalises the wallet's device: its id stays the same on a second enrolment. */
    private JSONObject enrollDevice(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject wallet = call.wallet();
        JSONObject deviceInfo = call.header.optJSONObject("deviceInfo");
        if (deviceInfo == null || deviceInfo.optString("hostDeviceID").isEmpty()) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "deviceInfo with hostDeviceID is required");
        }
        JSONObject device = wallet.optJSONObject("visaDevice");
        if (device == null) {
            device = new JSONObject().put("deviceId", call.server().newId("VD")).put("walletAccountId", wallet.getString("walletId"));
            wallet.put("visaDevice", device);
        }
        device.put("deviceInfo", deviceInfo);
        JSONObject perso = new JSONObject(device.toString()).put("encCert", base64(ISSUER_KEYS.getPublic().getEncoded()));
        perso.remove("deviceInfo");
        return new JSONObject().put("encDevicePerso", perso);
    }

    /** Takes one of the user's cards into the wallet, pending its token. */
    private JSONObject enrollPan(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject wallet = device(call);
        String instrumentId = call.header.optString("instrumentId");
        JSONArray cards = call.server().getUser(call.user).getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (instrumentId.equals(cards.getJSONObject(i).getString("instrumentId"))) {
                JSONObject instrument = new JSONObject(cards.getJSONObject(i).toString())
                        .put("type", "CARD_HCE").put("status", "DIGITIZATION_PENDING");
                wallet.getJSONObject("instruments").put(instrumentId, instrument);
                return new JSONObject().put("instrument", new JSONObject(instrument.toString()));
            }
        }
        throw new WalletServer.ServerError(WalletServer.INSTRUMENT_NOT_FOUND, "Not a card of the user: " + instrumentId);
    }

    /** Issues the card's token and its first key set; cards of other schemes are declined. */
    private JSONObject provision(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject instrument = call.instrument(device(call));
        if (!SCHEME.equals(instrument.optString("scheme"))) {
            throw new WalletServer.ServerError(DECLINED, "Card not in the scheme's network");
        }
        String number = tokenNumber();
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 3);
        JSONObject token = new JSONObject().put("vProvisionedTokenID", call.server().newId("VPT"))
                .put("token", number).put("status", "PENDING").put("sc", 0)
                .put("month", String.format("%02d", expiry.get(Calendar.MONTH) + 1))
                .put("year", String.valueOf(expiry.get(Calendar.YEAR)));
        JSONObject keySet = newKeySet(call, token);
        token.put("api", keySet.getString("api")).put("sc", keySet.getInt("sc")).put("key", keySet.getString("encKeyInfo"));
        instrument.put("visaToken", token);
        JSONObject tokenInfo = new JSONObject().put("token", number).put("last4", number.substring(12))
                .put("expirationDate", new JSONObject().put("month", token.getString("month")).put("year", token.getString("year")))
                .put("tokenStatus", "ACTIVE")
                .put("hceData", new JSONObject()
                        .put("staticParams", new JSONObject().put("aid", AID).put("countryCode", COUNTRY))
                        .put("dynParams", keySet));
        return new JSONObject().put("vPanEnrollmentID", call.server().newId("VPE"))
                .put("provisionResponse", new JSONObject().put("vProvisionedTokenID", token.getString("vProvisionedTokenID"))
                        .put("tokenInfo", tokenInfo));
    }

    /** The device acknowledges the key set it stored: the token and the card become active. */
    private JSONObject confirmProvision(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject instrument = call.instrument(device(call));
        JSONObject token = token(instrument);
        JSONObject ack = call.header.optJSONObject("provisionAckRequest");
        if (ack == null || !token.getString("api").equals(ack.optString("api"))) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "Acknowledgement for another key set");
        }
        if (!"SUCCESS".equals(ack.optString("provisioningStatus"))) {
            instrument.remove("visaToken");
            return new JSONObject();
        }
        token.put("status", "ACTIVE");
        instrument.put("status", "ACTIVE");
        return new JSONObject();
    }

    /** Checks the request's signature under the current key, then issues the next key set. */
    private JSONObject replenish(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject token = activeToken(call);
        JSONObject request = call.header.optJSONObject("replenishRequest");
        JSONObject dynParams = dynParams(request);
        if (dynParams == null || !token.getString("api").equals(dynParams.optString("api"))) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "Replenish request for another key set");
        }
        List<String> tvl = new ArrayList<>();
        JSONArray log = dynParams.optJSONArray("tvl");
        for (int i = 0; log != null && i < log.length(); i++) {
            tvl.add(log.getString(i));
        }
        byte[] mac = hmac(Base64.getUrlDecoder().decode(token.getString("key")),
                dynParams.getString("api") + "|" + dynParams.optInt("sc") + "|" + String.join("|", tvl));
        JSONObject signature = request.optJSONObject("signature");
        if (signature == null || !base64(mac).equals(signature.optString("mac"))) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "Replenish request signature does not match");
        }
        JSONObject keySet = newKeySet(call, token);
        token.put("pending", keySet);
        return new JSONObject().put("replenishResponse", new JSONObject()
                .put("tokenInfo", new JSONObject().put("hceData", new JSONObject().put("dynParams", keySet))));
    }

    /** The device acknowledges the new key set, which then replaces the old one. */
    private JSONObject confirmReplenish(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject token = activeToken(call);
        JSONObject pending = token.optJSONObject("pending");
        JSONObject ack = call.header.optJSONObject("replenishAckRequest");
        JSONObject dynParams = dynParams(ack);
        if (pending == null || dynParams == null || !pending.getString("api").equals(dynParams.optString("api"))) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "No replenishment pending for this key set");
        }
        token.put("api", pending.getString("api")).put("sc", pending.getInt("sc")).put("key", pending.getString("encKeyInfo"));
        token.remove("pending");
        return new JSONObject();
    }

    /** New offline authentication data: the issuer's signature over the token, its expiry and the data's end. */
    private JSONObject replenishOda(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject token = activeToken(call);
        long expires = System.currentTimeMillis() / 1000 + ODA_LIFETIME_SECONDS;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(ISSUER_KEYS.getPrivate());
            signature.update((token.getString("token") + "|" + token.getString("month") + token.getString("year") + "|" + expires)
                    .getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("odaData", base64(signature.sign())).put("odaExpTS", expires);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject changeStatus(WalletServer.Call call, String status) throws JSONException, WalletServer.ServerError {
        JSONObject wallet = call.wallet();
        JSONObject instrument = call.instrument(wallet);
        JSONObject token = token(instrument);
        if ("DELETED".equals(status)) {
            wallet.getJSONObject("instruments").remove(instrument.getString("instrumentId"));
        } else {
            instrument.put("status", status);
        }
        token.put("status", status);
        return new JSONObject();
    }

    /** The session's wallet, once its device is personalised. */
    private static JSONObject device(WalletServer.Call call) throws WalletServer.ServerError {
        JSONObject wallet = call.wallet();
        if (wallet.optJSONObject("visaDevice") == null) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "Device not enrolled");
        }
        return wallet;
    }

    private static JSONObject token(JSONObject instrument) throws WalletServer.ServerError {
        JSONObject token = instrument.optJSONObject("visaToken");
        if (token == null) {
            throw new WalletServer.ServerError(WalletServer.INSTRUMENT_NOT_FOUND, "No token for " + instrument.optString("instrumentId"));
        }
        return token;
    }

    private static JSONObject activeToken(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject token = token(call.instrument(call.wallet()));
        if (!"ACTIVE".equals(token.getString("status"))) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "Token is " + token.getString("status"));
        }
        return token;
    }

    /** tokenInfo.hceData.dynParams of a request, or null. */
    private static JSONObject dynParams(JSONObject request) {
        JSONObject tokenInfo = request == null ? null : request.optJSONObject("tokenInfo");
        JSONObject hceData = tokenInfo == null ? null : tokenInfo.optJSONObject("hceData");
        return hceData == null ? null : hceData.optJSONObject("dynParams");
    }

    private static KeyPair issuerKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key set one past the token's: new api, sequence counter, a fresh 16-byte key. */
    private JSONObject newKeySet(WalletServer.Call call, JSONObject token) throws JSONException {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return new JSONObject().put("api", call.server().newId("API")).put("sc", token.getInt("sc") + 1)
                .put("encKeyInfo", base64(key)).put("maxPmts", PAYMENTS_PER_KEY);
    }

    /** A 16-digit token number of the scheme (leading 4) with its Luhn check digit. */
    private String tokenNumber() {
        StringBuilder number = new StringBuilder("4");
        while (number.length() < 15) {
            number.append(random.nextInt(10));
        }
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int digit = number.charAt(14 - i) - '0';
            sum += i % 2 == 0 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return number.append((10 - sum % 10) % 10).toString();
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
