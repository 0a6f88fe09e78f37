// Stand-in for the AR engine's (com.wikitude) listener for JSON messages sent by an AR page.
package com.wikitude.architect;

import org.json.JSONObject;

public interface ArchitectJavaScriptInterfaceListener {
    void onJSONObjectReceived(JSONObject jsonObject);
}
