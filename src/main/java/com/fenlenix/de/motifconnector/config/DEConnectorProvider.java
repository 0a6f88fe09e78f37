package com.fenlenix.de.motifconnector.config;

import android.content.Context;

import com.fenlenix.de.motifconnector.IDEServerManager;
import com.fenlenix.de.motifconnector.impl.DEHttpServerManager;

/**
 * Holds the server manager shared by the motif clients; each initialize replaces it.
 */
public final class DEConnectorProvider {

  private static volatile IDEServerManager sharedInstance;

  private DEConnectorProvider() {
  }

  public static void initialize(Context context, DEServerConfig config) {
    sharedInstance = new DEHttpServerManager(config);
  }

  public static IDEServerManager getSharedInstance() {
    return sharedInstance;
  }
}
