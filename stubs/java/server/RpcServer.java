// Stand-in for the app's server (the maker's, not to be had): the two RPCs that TrackService
// calls, POST <url>/rest/v1/rpc/track_ping_key and track_stop_key, on a loopback port. It answers
// 401 to a missing or wrong API key, records each ping under its share key, prints one line per
// call, and answers "stopped" to the pings of a share that track_stop_key ended.
// Run: java -cp target/classes server.RpcServer <port> <api key>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RpcServer {
  private static final String PATH = "/rest/v1/rpc/";
  /** One member of a flat JSON object: a name and a string or a bare value. */
  private static final Pattern MEMBER =
      Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

  private final HttpServer http;
  private final String apiKey;
  private final Map<String, List<Map<String, String>>> pings = new ConcurrentHashMap<>();
  private final Set<String> stopped = ConcurrentHashMap.newKeySet();

  public RpcServer(int port, String apiKey) throws IOException {
    this.apiKey = apiKey;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext(PATH, this::handle);
    http.start();
  }

  public static void main(String[] args) throws IOException {
    RpcServer server = new RpcServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("listening on http://127.0.0.1:" + server.port());
  }

  public int port() { return http.getAddress().getPort(); }

  public void close() { http.stop(0); }

  /** The pings recorded under a share key, oldest first, each its JSON members. */
  public List<Map<String, String>> pings(String key) {
    return pings.getOrDefault(key, new ArrayList<>());
  }

  /** Whether track_stop_key ended the share. */
  public boolean stopped(String key) { return stopped.contains(key); }

  private void handle(HttpExchange ex) throws IOException {
    String fn = ex.getRequestURI().getPath().substring(PATH.length());
    Map<String, String> body = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String key = body.get("p_key");
    if (!apiKey.equals(ex.getRequestHeaders().getFirst("apikey"))
        || !("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      System.out.println(fn + ": refused, wrong API key");
      answer(ex, 401, "{\"message\":\"Invalid API key\"}");
    } else if (!"POST".equals(ex.getRequestMethod()) || key == null) {
      System.out.println(fn + ": refused, no POST with p_key");
      answer(ex, 400, "{\"message\":\"POST p_key\"}");
    } else if (fn.equals("track_ping_key")) {
      boolean ended = stopped.contains(key);
      if (!ended) pings.computeIfAbsent(key, k -> new ArrayList<>()).add(body);
      System.out.println("ping " + key + " lat " + body.get("p_lat") + " lng " + body.get("p_lng")
          + " acc " + body.get("p_acc") + (ended ? ": share stopped" : ""));
      answer(ex, 200, ended ? "\"stopped\"" : "\"ok\"");
    } else if (fn.equals("track_stop_key")) {
      stopped.add(key);
      System.out.println("stop " + key);
      answer(ex, 200, "\"stopped\"");
    } else {
      System.out.println(fn + ": no such function");
      answer(ex, 404, "{\"message\":\"No function " + fn + "\"}");
    }
  }

  private static Map<String, String> parse(String json) {
    Map<String, String> out = new HashMap<>();
    Matcher m = MEMBER.matcher(json);
    while (m.find()) out.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
    return out;
  }

  private static void answer(HttpExchange ex, int code, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
  }
}
