// Stand-in for the wallet server: the connector's JSON envelope over HTTP on loopback, for the wallet and on-file card operations.
package host.wallet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers {"req":{"dom","app","srv","op","header","sid"}} with {"res":{"sid","header"}} or
 * {"res":{"sid","error":{"code","message"}}}. Users, their sessions, cards and transactions come
 * from a data file (default {@link #DEFAULT_DATA}); wallets and their devices are made by
 * walletCreate. Operations are looked up by name, so more can be added with {@link #addOperation}.
 */
public class WalletServer {
    public static final String DEFAULT_DATA = "stubs/host/wallet/wallet-server.json";

    public static final String SESSION_NOT_FOUND = "E:V_SESSIONID_NOTFOUND";
    public static final String WALLET_NOT_FOUND = "E:V_HCEWALLET_WALLET_NOTFOUND";
    public static final String INCORRECT_DEVICE_TOKEN = "E:V_HCEWALLET_INCORRECT_DEVICE_TOKEN";
    public static final String INSTRUMENT_NOT_FOUND = "E:V_HCEWALLET_INSTRUMENT_NOTFOUND";
    public static final String OPERATION_NOT_FOUND = "E:V_OPERATION_NOTFOUND";
    public static final String BAD_REQUEST = "E:V_BAD_REQUEST";

    /** One operation: reads the request, changes the state, returns the response header. */
    public interface Operation {
        JSONObject handle(Call call) throws JSONException, ServerError;
    }

    /** An error answered to the client as {"error":{"code","message"}}. */
    public static class ServerError extends Exception {
        final String code;

        public ServerError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request as the operations see it: its header, the session's user, and the server. */
    public final class Call {
        public final JSONObject header;
        public final String user;

        Call(JSONObject header, String user) {
            this.header = header;
            this.user = user;
        }

        public WalletServer server() {
            return WalletServer.this;
        }

        /** The session's wallet named by walletId, after the device token check when the request carries one. */
        public JSONObject wallet() throws ServerError {
            JSONObject wallet = wallets.get(header.optString("walletId"));
            if (wallet == null || (user != null && !user.equals(wallet.optString("user")))) {
                throw new ServerError(WALLET_NOT_FOUND, "Unknown wallet " + header.optString("walletId"));
            }
            if (header.has("deviceToken") && !header.optString("deviceToken").equals(wallet.optString("deviceToken"))) {
                throw new ServerError(INCORRECT_DEVICE_TOKEN, "Device token does not match the wallet's device");
            }
            return wallet;
        }

        /** The wallet's instrument named by instrumentId. */
        public JSONObject instrument(JSONObject wallet) throws ServerError {
            JSONObject instrument = wallet.optJSONObject("instruments").optJSONObject(header.optString("instrumentId"));
            if (instrument == null) {
                throw new ServerError(INSTRUMENT_NOT_FOUND, "Unknown instrument " + header.optString("instrumentId"));
            }
            return instrument;
        }
    }

    private final Map<String, Operation> operations = new HashMap<>();
    private final Map<String, Boolean> secureOperations = new HashMap<>();
    /** user id → {"user","sessions":[],"cards":[instrument],"transactions":{instrumentId:[...]}} */
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** wallet id → {"user","walletId","deviceId","deviceToken","deviceInfo","pushToken","instruments":{id:instrument}} */
    private final Map<String, JSONObject> wallets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    public WalletServer(Path dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            JSONObject user = userList.getJSONObject(i);
            users.put(user.getString("user"), user);
            JSONArray userSessions = user.getJSONArray("sessions");
            for (int s = 0; s < userSessions.length(); s++) {
                sessions.put(userSessions.getString(s), user.getString("user"));
            }
        }
        WalletOperations.register(this);
        McOperations.register(this);
        VisaOperations.register(this);
    }

    /** Starts a server on the default data file, on 127.0.0.1 and a free port. */
    public static WalletServer start() throws IOException, JSONException {
        WalletServer server = new WalletServer(Paths.get(DEFAULT_DATA));
        server.listen();
        return server;
    }

    public synchronized void addOperation(String name, boolean secure, Operation operation) {
        operations.put(name, operation);
        secureOperations.put(name, secure);
    }

    public synchronized Operation getOperation(String name) {
        return operations.get(name);
    }

    public void listen() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** The URL the connector posts to. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/json";
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public synchronized JSONObject getUser(String user) {
        return users.get(user);
    }

    public synchronized JSONObject getWallet(String walletId) {
        return wallets.get(walletId);
    }

    /** The live wallets by id (callers on other threads synchronise on the server). */
    public synchronized Map<String, JSONObject> wallets() {
        return wallets;
    }

    String newId(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        byte[] answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("req");
            answer = answer(req).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            answer = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.length == 0 ? 400 : 200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized JSONObject answer(JSONObject req) throws JSONException {
        String sid = req.optString("sid", null);
        JSONObject res = new JSONObject();
        if (sid != null) {
            res.put("sid", sid);
        }
        try {
            String name = req.optString("op");
            Operation operation = operations.get(name);
            if (operation == null) {
                throw new ServerError(OPERATION_NOT_FOUND, "Unknown operation " + req.optString("srv") + "/" + name);
            }
            String user = sid == null ? null : sessions.get(sid);
            if (secureOperations.get(name) && user == null) {
                throw new ServerError(SESSION_NOT_FOUND, "No valid session");
            }
            JSONObject header = req.optJSONObject("header");
            res.put("header", operation.handle(new Call(header != null ? header : new JSONObject(), user)));
        } catch (ServerError e) {
            res.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
        }
        return new JSONObject().put("res", res);
    }

    /** Copies of the instruments, in the form the client parses. */
    static JSONArray instrumentList(Iterator<JSONObject> instruments) throws JSONException {
        JSONArray list = new JSONArray();
        while (instruments.hasNext()) {
            list.put(new JSONObject(instruments.next().toString()));
        }
        return list;
    }
}
