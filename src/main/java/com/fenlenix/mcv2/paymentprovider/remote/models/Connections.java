/*
 * Wraps the list of connections found under the "connection" key and hands each element to
 * Connection for parsing and writing.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connections {

    //region Getters and setters
    private List<Connection> connection;

    public List<Connection> getConnection() {
        return connection;
    }

    public void setConnection(List<Connection> connection) {
        this.connection = connection;
    }
    //endregion

    private static class Constants {
        //region JSON keys
        private static final String CONNECTION_KEY = "connection";
        //endregion

    }

    public static Connections fromJSON(JSONObject obj) throws JSONException {
        if (obj == null) {
            return null;
        }
        Connections connections = new Connections();
        // A missing or non-array key passes null on, leaving the list null rather than empty.
        JSONArray arr = obj.optJSONArray(Constants.CONNECTION_KEY);
        connections.setConnection(Connection.fromJSONArray(arr));
        return connections;
    }

    public JSONObject toJSON() throws JSONException {
        // Returns null, not an empty object, for a null or empty list, so callers must handle
        // null; an empty list therefore reads back as a null list.
        if(connection == null || connection.isEmpty()){
            return null;
        }
        JSONObject connectionsObj = new JSONObject();
        JSONArray connectionArr = new JSONArray();
        for (Connection c : connection) {
            connectionArr.put(c.toJSON());
        }
        connectionsObj.put(Constants.CONNECTION_KEY, connectionArr);
        return connectionsObj;
    }
}
