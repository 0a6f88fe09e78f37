// Stand-in for the wallet server's wallet and on-file card operations (part of WalletServer).
package host.wallet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core operations (srv "wallet"). Every one but walletRegisterPushToken needs a session.
 */
final class WalletOperations {
    private static final String STATUS = "status";

    private WalletOperations() {
    }

    static void register(WalletServer server) {
        server.addOperation("walletCreate", true, WalletOperations::create);
        server.addOperation("walletDelete", true, call -> {
            JSONObject wallet = call.wallet();
            call.server().wallets().remove(wallet.getString("walletId"));
            return new JSONObject();
        });
        server.addOperation("walletGet", true, call ->
                new JSONObject().put("instruments", instruments(call.wallet())));
        server.addOperation("walletGetAvailableCards", true, WalletOperations::availableCards);
        server.addOperation("walletGetTransactions", true, WalletOperations::transactions);
        server.addOperation("walletInstrumentsPurge", true, WalletOperations::purge);
        server.addOperation("walletRegisterPushToken", false, call -> {
            call.wallet().put("pushToken", call.header.getString("pushToken"));
            return new JSONObject();
        });
        server.addOperation("onfileDigitizeCard", true, WalletOperations::digitize);
        server.addOperation("onfileSuspendCard", true, call -> {
            call.instrument(call.wallet()).put(STATUS, "SUSPENDED");
            return new JSONObject();
        });
        server.addOperation("onfileResumeCard", true, call -> {
            call.instrument(call.wallet()).put(STATUS, "ACTIVE");
            return new JSONObject();
        });
        server.addOperation("onfileDeleteCard", true, call -> {
            JSONObject wallet = call.wallet();
            wallet.getJSONObject("instruments").remove(call.instrument(wallet).getString("instrumentId"));
            return new JSONObject();
        });
    }

    /** A device holds one wallet: creating one on a device replaces that device's earlier wallet. */
    private static JSONObject create(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        String deviceId = call.header.optString("deviceId");
        String deviceToken = call.header.optString("deviceToken");
        if (deviceId.isEmpty() || deviceToken.isEmpty()) {
            throw new WalletServer.ServerError(WalletServer.BAD_REQUEST, "deviceId and deviceToken are required");
        }
        call.server().wallets().values().removeIf(wallet -> deviceId.equals(wallet.optString("deviceId")));
        String walletId = call.server().newId("W");
        JSONObject wallet = new JSONObject()
                .put("walletId", walletId)
                .put("user", call.user)
                .put("deviceId", deviceId)
                .put("deviceToken", deviceToken)
                .put("deviceInfo", call.header.optJSONObject("deviceInfo"))
                .put("termsAndConditionsId", call.header.optString("termsAndConditionsId"))
                .put("instruments", new JSONObject());
        call.server().wallets().put(walletId, wallet);
        return new JSONObject().put("user", call.user).put("walletId", walletId);
    }

    /** The user's cards that are not in the wallet yet. */
    private static JSONObject availableCards(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject inWallet = call.wallet().getJSONObject("instruments");
        JSONArray cards = call.server().getUser(call.user).getJSONArray("cards");
        List<JSONObject> eligible = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            if (!inWallet.has(cards.getJSONObject(i).getString("instrumentId"))) {
                eligible.add(cards.getJSONObject(i));
            }
        }
        return new JSONObject().put("instruments", WalletServer.instrumentList(eligible.iterator()));
    }

    /**
     * Transactions of one of the wallet's cards, from dateFrom to dateTo (yyyy/MM/dd, both
     * included), newest first; pageNumber (from 0) and pageSize apply unless "-1".
     */
    private static JSONObject transactions(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject wallet = call.wallet();
        String instrumentId = call.instrument(wallet).getString("instrumentId");
        JSONObject all = call.server().getUser(wallet.getString("user")).optJSONObject("transactions");
        JSONArray list = all == null ? null : all.optJSONArray(instrumentId);
        String from = call.header.optString("dateFrom", "");
        String to = call.header.optString("dateTo", "");
        List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject transaction = list.getJSONObject(i);
            String day = transaction.getString("transactionDate").substring(0, 10);
            if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                selected.add(transaction);
            }
        }
        selected.sort((a, b) -> b.optString("transactionDate").compareTo(a.optString("transactionDate")));
        int size = Integer.parseInt(call.header.optString("pageSize", "-1"));
        int page = Integer.parseInt(call.header.optString("pageNumber", "-1"));
        if (size > 0 && page >= 0) {
            int start = Math.min(selected.size(), page * size);
            selected = selected.subList(start, Math.min(selected.size(), start + size));
        }
        return new JSONObject().put("transactions", WalletServer.instrumentList(selected.iterator()));
    }

    private static JSONObject purge(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject inWallet = call.wallet().getJSONObject("instruments");
        JSONArray ids = call.header.getJSONArray("instrumentIDs");
        JSONArray results = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            boolean removed = inWallet.remove(ids.getString(i)) != null;
            results.put(new JSONObject().put("instrumentId", ids.getString(i)).put("result", removed ? "SUCCESS" : "FAIL"));
        }
        return new JSONObject().put("results", results);
    }

    /** Puts one of the user's cards, named by instrumentId, into the wallet as an on-file card. */
    private static JSONObject digitize(WalletServer.Call call) throws JSONException, WalletServer.ServerError {
        JSONObject wallet = call.wallet();
        String instrumentId = call.header.optString("instrumentId");
        JSONArray cards = call.server().getUser(call.user).getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (instrumentId.equals(cards.getJSONObject(i).getString("instrumentId"))) {
                JSONObject instrument = new JSONObject(cards.getJSONObject(i).toString())
                        .put("type", "CARD_ONFILE").put(STATUS, "ACTIVE");
                wallet.getJSONObject("instruments").put(instrumentId, instrument);
                return new JSONObject().put("instrument", new JSONObject(instrument.toString()));
            }
        }
        throw new WalletServer.ServerError(WalletServer.INSTRUMENT_NOT_FOUND, "Not a card of the user: " + instrumentId);
    }

    private static JSONArray instruments(JSONObject wallet) throws JSONException {
        JSONObject map = wallet.getJSONObject("instruments");
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
            list.add(map.getJSONObject(keys.next()));
        }
        return WalletServer.instrumentList(list.iterator());
    }
}
