/*
 * Runs DEDefaultMotifClient against an in-process HTTP server on a loopback port. Each test sets
 * answer to compute the reply from the request's req object, the server records every posted
 * envelope in received, and the system property set in startServer points the client at that
 * server. post turns the asynchronous callback into a returned value, either a DEMotifResponse or
 * an IDEError, and records each retry as count/delay. The tests cover session ids, error mapping
 * and retries.
 */
package com.fenlenix.de.motifconnector.nativekit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequestCallback;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.motifconnector.nativekit.retry.RetryPolicy;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DEDefaultMotifClient as the wallet SDK builds and calls it, against a wallet server on loopback
 * that the config's system property points at.
 */
@RunWith(RobolectricTestRunner.class)
public class DEDefaultMotifClientTest {

  private HttpServer server;
  /**
   * A copy-on-write list, since the server's handler thread adds while the test thread reads.
   */
  private final List<JSONObject> received = new CopyOnWriteArrayList<>();
  /** Computes status and body from the received request envelope. */
  private volatile Function<JSONObject, Object[]> answer;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system choose a free port for each test.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/json", exchange -> {
      JSONObject body;
      try {
        body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // The envelope is recorded before answer runs, so answer sees received.size() that already
      // counts this request.
      received.add(body);
      // answer gets only the inner req object, or null when the envelope has none, and returns the
      // status then the body.
      Object[] reply = answer.apply(body.optJSONObject("req"));
      // The body goes out through toString, so either a JSONObject or a plain string such as
      // "<html>" can be sent.
      byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    // Set after start so the chosen port is known.
    System.setProperty(DEServerConfig.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/json");
  }

  @After
  public void stopServer() {
    // Cleared so that a later test does not inherit the URL of a stopped server.
    System.clearProperty(DEServerConfig.SERVER_URL_PROPERTY);
    server.stop(0);
  }

  private DEDefaultMotifClient client(int retryCount) {
    // Encryption is off so the server sees plain JSON envelopes; only the retry count varies
    // between tests.
    DEServerConfig config = new DEServerConfig.DEServerConfigBuilder("https://wallet.invalid/json")
        .setEnableE2EEncryption(false).setRetryCount(retryCount).setHttpTimeout(5000).setDisableSslCertificate(false).build();
    return new DEDefaultMotifClient(config, RuntimeEnvironment.getApplication(), "fenlenix", "Default");
  }

  private static Object post(DEDefaultMotifClient client, DEMotifRequest request, StringBuilder retries) throws Exception {
    // The callback completes the future with either object, so each caller casts to the type it
    // expects.
    CompletableFuture<Object> result = new CompletableFuture<>();
    client.postRequest(request, new DEMotifRequestCallback() {
      @Override
      public void onSuccess(DEMotifResponse response, DEMotifRequest motifRequest) {
        result.complete(response);
      }

      @Override
      public void onError(IDEError error) {
        result.complete(error);
      }
    }, (numOfRetry, millis) -> retries.append(numOfRetry).append("/").append(millis).append(" "));
    com.fenlenix.mwalletsdk.WalletHost.until(result::isDone); // the result comes on the main looper
    return result.get();
  }

  private static Object post(DEDefaultMotifClient client, DEMotifRequest request) throws Exception {
    return post(client, request, new StringBuilder());
  }

  /**
   * Keys sit at even positions, each followed by its value.
   */
  private static JSONObject obj(Object... keysAndValues) {
    try {
      JSONObject json = new JSONObject();
      for (int i = 0; i < keysAndValues.length; i += 2) {
        json.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      return json;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A successful reply: status 200 with res holding the sid and a header.
   */
  private static Object[] ok(String sid, JSONObject header) {
    return new Object[] {200, obj("res", obj("sid", sid, "header", header))};
  }

  @Test
  public void secureRequestCarriesTheSessionIdAndTakesUpTheResponseSid() throws Exception {
    DEDefaultMotifClient client = client(0);
    // The reply sid counts recorded requests, so the first request sent gets sid-1 back; the
    // header echoes the walletId.
    answer = req -> ok("sid-" + received.size(), obj("walletId", req.optJSONObject("header").opt("walletId")));
    DEMotifRequest request = client.buildRequestForService("wallet", "walletGet", true);
    request.addHeaderField("walletId", "W1");

    // With no session id, the secure request fails on the client with NoSidError and never reaches
    // the server.
    IDEError noSid = (IDEError) post(client, request);
    assertEquals(IDEError.DEErrorCode.NoSidError, noSid.getErrorCode());
    assertTrue(received.isEmpty());

    // forceSessionId supplies the first sid; after that, the sid from each response is used, as
    // checked below.
    client.forceSessionId("app-sid");
    DEMotifResponse response = (DEMotifResponse) post(client, request);
    assertEquals("W1", response.getHeader().getString("walletId"));
    JSONObject sent = received.get(0).getJSONObject("req");
    assertEquals("app-sid", sent.getString("sid"));
    // dom and app come from the client's constructor arguments, srv and op from
    // buildRequestForService.
    assertEquals("Default/fenlenix/wallet/walletGet",
        sent.getString("dom") + "/" + sent.getString("app") + "/" + sent.getString("srv") + "/" + sent.getString("op"));

    // A fresh secure request carries sid-1, the sid taken from the previous response.
    post(client, client.buildRequestForService("wallet", "walletGet", true));
    assertEquals("sid-1", received.get(1).getJSONObject("req").getString("sid"));
  }

  @Test
  public void serverErrorsReachTheCallbackAsTheirIDEError() throws Exception {
    DEDefaultMotifClient client = client(0);
    client.forceSessionId("s");
    DEMotifRequest request = client.buildRequestForService("wallet", "walletGet", true);

    // A 200 reply whose res holds an error maps to MotifError, carrying the server's code.
    answer = req -> new Object[] {200, obj("res", obj("error", obj("code", "E:V_HCEWALLET_WALLET_NOTFOUND", "message", "no wallet")))};
    IDEError motif = (IDEError) post(client, request);
    assertEquals(IDEError.DEErrorCode.MotifError, motif.getErrorCode());
    assertEquals("E:V_HCEWALLET_WALLET_NOTFOUND", motif.getMotifInternalError());

    // A 500 status maps to NetworkError.
    answer = req -> new Object[] {500, "{}"};
    assertEquals(IDEError.DEErrorCode.NetworkError, ((IDEError) post(client, request)).getErrorCode());

    // A 200 reply whose body is not JSON maps to ResponseParseError.
    answer = req -> new Object[] {200, "<html>"};
    assertEquals(IDEError.DEErrorCode.ResponseParseError, ((IDEError) post(client, request)).getErrorCode());
  }

  @Test
  public void networkFailureReachesTheCallbackAsNetworkError() throws Exception {
    DEDefaultMotifClient client = client(0);
    // With the server stopped, the connection fails before any reply arrives.
    server.stop(0);

    IDEError error = (IDEError) post(client, client.buildRequestForService("wallet", "walletRegisterPushToken", false));

    assertEquals(IDEError.DEErrorCode.NetworkError, error.getErrorCode());
  }

  @Test
  public void failedAttemptsAreRetriedAsConfigured() throws Exception {
    // Only the first recorded request gets a 503, so the retry succeeds.
    answer = req -> received.size() == 1 ? new Object[] {503, "{}"} : ok("s", obj());
    DEDefaultMotifClient client = client(0);
    DEMotifRequest request = client.buildRequestForService("wallet", "visaProvision", false);
    // The per-request RetryPolicy lets this request retry even though the client was built with
    // retryCount 0; its single retry is reported as 1/20.
    request.setRetryPolicy(new RetryPolicy(2, 20));
    StringBuilder retries = new StringBuilder();

    assertTrue(post(client, request, retries) instanceof DEMotifResponse);
    assertEquals("1/20 ", retries.toString());
    assertEquals(2, received.size());

    received.clear();
    answer = req -> new Object[] {503, "{}"};
    // With retryCount 1 and no request policy, two requests are sent in all, the first attempt and
    // one retry, and then NetworkError is returned.
    DEDefaultMotifClient retryingClient = client(1);
    Object error = post(retryingClient, retryingClient.buildRequestForService("wallet", "walletGet", false));
    assertEquals(IDEError.DEErrorCode.NetworkError, ((IDEError) error).getErrorCode());
    assertEquals(2, received.size());
  }
}
