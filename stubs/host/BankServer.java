// Stand-in for the bank's server (the app's mode URL service and its OTP address): JDK HTTP server on loopback, port 0.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the requests the app sends to the bank, answering from the request and the state kept:
 * <ul>
 * <li>GET {mode URL}/GetCountries: the countries held ({@link #addCountry}), upper-case names;</li>
 * <li>GET {mode URL}/users/{userID}/GetCardBalance/{issuerInstrumentId}: the card's balance
 * ({@link #setCardBalance});</li>
 * <li>POST {mode URL}/UpdatePushNotificationStatus: records the device's push status (BLK and INV
 * unregister it, any other action registers it), {@link #pushStatus};</li>
 * <li>POST /json with {"req":{"op":"sendOtp","sid":..}}: makes a one-time code for that session,
 * {@link #otp}.</li>
 * </ul>
 * GET requests need an Authorization header (the session id the app holds). Every answer is JSON
 * with errorCode ("0" when done) and opMessage.
 */
public class BankServer {

    /** System properties through which the app is pointed here. */
    public static final String MODE_URL_PROPERTY = "cbq.modeUrl";
    public static final String OTP_URL_PROPERTY = "cbq.otpUrl";
    public static final String SERVICE_PATH = "/mobilebanking/BankService.svc";

    private static final Pattern BALANCE = Pattern.compile(SERVICE_PATH + "/users/([^/]+)/GetCardBalance/([^/]+)");

    private final HttpServer server;
    private final Map<String, String> countries = new LinkedHashMap<>();
    private final Map<String, JSONObject> balances = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private BankServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        for (String c : new String[]{"QA:QATAR", "AE:UNITED ARAB EMIRATES", "SA:SAUDI ARABIA", "KW:KUWAIT",
                "BH:BAHRAIN", "OM:OMAN", "GB:UNITED KINGDOM", "US:UNITED STATES", "IN:INDIA"}) {
            addCountry(c.substring(0, 2), c.substring(3));
        }
    }

    public static BankServer start() throws IOException {
        BankServer bank = new BankServer();
        bank.server.start();
        return bank;
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The app's mode URL for this server. */
    public String modeUrl() {
        return base() + SERVICE_PATH;
    }

    /** The OTP address for this server. */
    public String otpUrl() {
        return base() + "/json";
    }

    public synchronized void addCountry(String code, String name) {
        countries.put(code, name);
    }

    public void setCardBalance(String userId, String issuerInstrumentId, String currency, double available) {
        try {
            balances.put(userId + "/" + issuerInstrumentId,
                    new JSONObject().put("CreditCardCurrency", currency).put("AvailableBalance", String.valueOf(available)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The last status the device sent (ActionType, registered, Basenumber, DeviceToken, MessageId), or null. */
    public JSONObject pushStatus(String deviceId) {
        return devices.get(deviceId);
    }

    /** The one-time code made for the session, or null. */
    public String otp(String sessionId) {
        return otps.get(sessionId);
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean signedIn = auth != null && !auth.trim().isEmpty();
            Matcher balance = BALANCE.matcher(path);
            if ("GET".equals(method) && path.equals(SERVICE_PATH + "/GetCountries")) {
                answer = signedIn ? countries() : error("1", "Not signed in");
            } else if ("GET".equals(method) && balance.matches()) {
                answer = signedIn ? balance(balance.group(1), balance.group(2)) : error("1", "Not signed in");
            } else if ("POST".equals(method) && path.equals(SERVICE_PATH + "/UpdatePushNotificationStatus")) {
                answer = pushStatus(new JSONObject(body(ex)));
            } else if ("POST".equals(method) && path.equals("/json")) {
                answer = otpRequest(new JSONObject(body(ex)));
            } else {
                status = 404;
                answer = error("404", "No such service: " + method + " " + path);
            }
        } catch (JSONException e) {
            status = 400;
            answer = error("400", "Malformed JSON: " + e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("errorCode", code).put("opMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONObject countries() throws JSONException {
        org.json.JSONArray list = new org.json.JSONArray();
        for (Map.Entry<String, String> c : countries.entrySet()) {
            list.put(new JSONObject().put("countryCode", c.getKey()).put("countryName", c.getValue()));
        }
        return error("0", list.length() + " countries").put("listCountries", list);
    }

    private JSONObject balance(String userId, String instrumentId) throws JSONException {
        JSONObject card = balances.get(userId + "/" + instrumentId);
        if (card == null) {
            return error("2", "No card " + instrumentId + " for user " + userId);
        }
        return error("0", "Balance of card " + instrumentId)
                .put("CreditCardCurrency", card.getString("CreditCardCurrency"))
                .put("AvailableBalance", card.getString("AvailableBalance"));
    }

    private JSONObject pushStatus(JSONObject req) throws JSONException {
        String device = req.optString("DeviceId", "");
        String action = req.optString("ActionType", "").toUpperCase(Locale.ROOT);
        if (device.isEmpty() || action.isEmpty()) {
            return error("1", "DeviceId and ActionType are required");
        }
        boolean registered = !action.equals("BLK") && !action.equals("INV");
        devices.put(device, new JSONObject().put("ActionType", action).put("registered", registered)
                .put("Basenumber", req.optString("Basenumber", "")).put("DeviceToken", req.optString("DeviceToken", ""))
                .put("MessageId", req.optString("MessageId", "")));
        return error("0", "Device " + device + (registered ? " registered (" : " unregistered (") + action + ")");
    }

    private JSONObject otpRequest(JSONObject root) throws JSONException {
        JSONObject req = root.optJSONObject("req");
        if (req == null || !"sendOtp".equals(req.optString("op")) || req.optString("sid", "").isEmpty()) {
            return error("1", "Expected req.op sendOtp with a sid");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        otps.put(req.getString("sid"), code);
        return error("0", "OTP sent");
    }
}
