/*
 * Runs a local HTTPS server on the loopback address. Its one handler first takes and runs any
 * queued hook whose prefix matches the path, then answers with a matching queued fault and removes
 * it, and only then routes by method and path. The price and live-file routes are matched before
 * the Authorization header is checked, so they answer without a session; the notifications, voice
 * and assistant routes need one. A voice upload takes calls in order: create returns an id and the
 * chunk size, each chunk must carry the next index and stay within the declared size (else 409 or
 * 413), and finish removes the upload and returns its bytes as text. An exception in a route is
 * answered with a 500 that carries its message in JSON. The key store is made once in the temp
 * folder and reused while it exists, and trust() sets the same SSL context as the process-wide
 * default.
 */
package ir.beldezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which is not in this repo. HTTPS on localhost only, with a
 * self-signed certificate for localhost made by the JDK's keytool, and exactly the endpoints that
 * the app calls. What it serves comes from its data folder:
 * <ul>
 *   <li>GET /notifications: notifications.json, for the Bearer session it was started with (else 401);
 *   <li>GET /market/prices: prices.json;
 *   <li>GET /live/android and /live/files/{sha256}: the files under live/, else 404;
 *   <li>POST /voice/file, /voice/file/{id}/chunk, /voice/file/{id}/finish: a chunked upload kept in
 *       memory; no speech recogniser can be had, so the transcript is the uploaded bytes as UTF-8;
 *   <li>POST /assistant/voice-entry: each part of the text between "," "،" or " و " becomes one
 *       draft: its words are the title, its number the amount, with the day and account sent.
 * </ul>
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=ir.beldezo.stubs.Backend -Dexec.args="PORT DATA_FOLDER SESSION"
 */
public final class Backend implements AutoCloseable {
  private static final int CHUNK_BYTES = 16 * 1024;
  private static final Pattern NUMBER = Pattern.compile("[0-9۰-۹]+");

  public final String base;
  private final HttpsServer server;
  private final SSLContext ssl;
  private final File data;
  private final String session;
  private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> faults = new ConcurrentHashMap<>();
  private final Map<String, Runnable> hooks = new ConcurrentHashMap<>();

  private static final class Upload {
    final long size;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int next;

    Upload(long size) {
      this.size = size;
    }
  }

  private Backend(int port, File data, String session) throws Exception {
    this.data = data;
    this.session = session;
    ssl = context();
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
    base = "https://localhost:" + server.getAddress().getPort();
  }

  /** Port 0 picks a free one. */
  public static Backend start(int port, File data, String session) throws Exception {
    return new Backend(port, data, session);
  }

  /** Makes this process trust the stand-in's certificate, as a device trusts its CA. */
  public void trust() {
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
  }

  /** A test's own fault: the next request whose path starts with the prefix gets this answer. */
  public void failNext(String pathPrefix, int status, String message) throws Exception {
    faults.put(pathPrefix, new JSONObject().put("status", status).put("message", message));
  }

  /** A test's own hook: runs once when the next request whose path starts with the prefix arrives. */
  public void beforeNext(String pathPrefix, Runnable action) {
    hooks.put(pathPrefix, action);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private static SSLContext context() throws Exception {
    char[] password = "changeit".toCharArray();
    File store = new File(System.getProperty("java.io.tmpdir"), "beldezo-stub-localhost.p12");
    if (!store.isFile()) {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
        "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
      if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), new SecureRandom());
    return context;
  }

  private void handle(HttpExchange exchange) {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      for (String prefix : hooks.keySet()) {
        Runnable hook = path.startsWith(prefix) ? hooks.remove(prefix) : null;
        if (hook != null) hook.run();
      }
      for (Map.Entry<String, JSONObject> fault : faults.entrySet()) {
        if (path.startsWith(fault.getKey()) && faults.remove(fault.getKey()) != null) {
          JSONObject answer = fault.getValue();
          send(exchange, answer.getInt("status"), new JSONObject().put("message", answer.getString("message")));
          return;
        }
      }
      String method = exchange.getRequestMethod();
      if ("GET".equals(method) && path.equals("/market/prices")) {
        file(exchange, new File(data, "prices.json"));
      } else if ("GET".equals(method) && path.equals("/live/android")) {
        file(exchange, new File(data, "live/android"));
      } else if ("GET".equals(method) && path.matches("^/live/files/[0-9a-f]{64}$")) {
        file(exchange, new File(data, "live/files/" + path.substring("/live/files/".length())));
      } else if (!("Bearer " + session).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, new JSONObject().put("message", "unauthorized"));
      } else if ("GET".equals(method) && path.equals("/notifications")) {
        file(exchange, new File(data, "notifications.json"));
      } else if ("POST".equals(method) && path.startsWith("/voice/file")) {
        voice(exchange, path, body(exchange));
      } else if ("POST".equals(method) && path.equals("/assistant/voice-entry")) {
        send(exchange, 200, new JSONObject().put("entries", drafts(body(exchange))));
      } else {
        send(exchange, 404, new JSONObject().put("message", "not found"));
      }
    } catch (Exception error) {
      try {
        send(exchange, 500, new JSONObject().put("message", String.valueOf(error.getMessage())));
      } catch (Exception ignored) {
        // the client has gone
      }
    }
  }

  private void voice(HttpExchange exchange, String path, JSONObject body) throws Exception {
    if (path.equals("/voice/file")) {
      String id = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
      uploads.put(id, new Upload(body.getLong("size")));
      send(exchange, 200, new JSONObject().put("id", id).put("chunkBytes", CHUNK_BYTES));
      return;
    }
    String[] parts = path.split("/");
    Upload upload = parts.length == 5 ? uploads.get(parts[3]) : null;
    if (upload == null) {
      send(exchange, 404, new JSONObject().put("message", "unknown upload"));
    } else if (parts[4].equals("chunk")) {
      byte[] chunk = Base64.getDecoder().decode(body.getString("data"));
      synchronized (upload) {
        if (body.getInt("index") != upload.next) {
          send(exchange, 409, new JSONObject().put("message", "chunk out of order"));
        } else if (upload.bytes.size() + chunk.length > upload.size) {
          send(exchange, 413, new JSONObject().put("message", "more bytes than declared"));
        } else {
          upload.bytes.write(chunk);
          upload.next++;
          send(exchange, 200, new JSONObject());
        }
      }
    } else if (parts[4].equals("finish")) {
      uploads.remove(parts[3]);
      send(exchange, 200, new JSONObject().put("text", new String(upload.bytes.toByteArray(), StandardCharsets.UTF_8)));
    } else {
      send(exchange, 404, new JSONObject().put("message", "not found"));
    }
  }

  private static JSONArray drafts(JSONObject request) throws Exception {
    JSONArray entries = new JSONArray();
    for (String part : request.getString("text").split(",|،|\\sو\\s")) {
      Matcher number = NUMBER.matcher(part);
      Long amount = null;
      if (number.find()) {
        StringBuilder latin = new StringBuilder();
        for (char digit : number.group().toCharArray()) latin.append(digit >= '۰' ? (char) (digit - '۰' + '0') : digit);
        amount = Long.parseLong(latin.toString());
      }
      String title = NUMBER.matcher(part).replaceAll(" ").trim().replaceAll("\\s+", " ");
      if (title.isEmpty() && amount == null) continue;
      JSONObject draft = new JSONObject().put("title", title).put("amount", amount == null ? JSONObject.NULL : amount)
        .put("day", request.optString("day"));
      if (request.has("defaultAccountId")) draft.put("accountId", request.getString("defaultAccountId"));
      entries.put(new JSONObject().put("draft", draft));
    }
    return entries;
  }

  private static JSONObject body(HttpExchange exchange) throws Exception {
    return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static void file(HttpExchange exchange, File file) throws Exception {
    if (!file.isFile()) {
      send(exchange, 404, new JSONObject().put("message", "not found"));
      return;
    }
    exchange.sendResponseHeaders(200, file.length());
    try (OutputStream out = exchange.getResponseBody()) {
      Files.copy(file.toPath(), out);
    }
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception {
    Backend backend = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
    System.out.println("Backend stand-in at " + backend.base + " serving " + new File(args[1]).getAbsolutePath());
  }
}
