// Stand-in for the Withings web service (wbsapi.withings.net) that com.priravia.access.withings.API
// calls: once?action=get, account?action=getuserslist and measure?action=getmeas, answered as JSON
// from a data file that is read again on every request.
//
//   java stubs/withings/WithingsServer.java <port, 0 = any free one> <data file>
//
// prints the URL it serves on 127.0.0.1; set the app's "withings_api_url" preference to it.
// Data file, one item a line, '#' starts a comment (see sample-data.txt):
//   account <e-mail> <password>
//   user <id> <ispublic> <publickey> <firstname> <lastname>   (a user of the account above)
//   meas <user id> <date in seconds> <type>:<value>:<unit> ...  (one measure group: value x 10^unit)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WithingsServer {
  // Status codes of the answers: 0 = done, others = refused.
  static final int OK = 0, BAD_ACCOUNT = 264, BAD_HASH = 100, BAD_USER = 247, BAD_KEY = 250, BAD_CALL = 2555;

  private final Path mData;
  private final Set<String> mOnces = Collections.synchronizedSet(new HashSet<String>());
  private final SecureRandom mRandom = new SecureRandom();

  WithingsServer(Path aData) {
    mData = aData;
  }

  public static void main(String[] args) throws IOException {
    WithingsServer withings = new WithingsServer(Path.of(args[1]));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", withings::handle);
    server.start();
    System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  private void handle(HttpExchange aExchange) throws IOException {
    String strAnswer;
    try {
      String strPath = aExchange.getRequestURI().getPath();
      strAnswer = answer(strPath.substring(strPath.lastIndexOf('/') + 1), query(aExchange.getRequestURI().getRawQuery()));
    } catch (Exception e) {
      strAnswer = status(BAD_CALL);
    }
    byte[] bytes = strAnswer.getBytes(StandardCharsets.UTF_8);
    aExchange.getResponseHeaders().set("Content-Type", "application/json");
    aExchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = aExchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String answer(String aService, Map<String, String> aQuery) throws Exception {
    List<String[]> items = new ArrayList<>();
    for (String line : Files.readAllLines(mData, StandardCharsets.UTF_8)) {
      line = line.replaceAll("#.*", "").trim();
      if (!line.isEmpty()) {
        items.add(line.split("\\s+"));
      }
    }
    String strCall = aService + "?" + aQuery.get("action");
    if (strCall.equals("once?get")) {
      byte[] bytes = new byte[8];
      mRandom.nextBytes(bytes);
      String strOnce = hex(bytes);
      mOnces.add(strOnce);
      return ok("\"once\":" + json(strOnce));
    }
    if (strCall.equals("account?getuserslist")) {
      // The users of the account whose e-mail is given, when the hash is md5(email:md5(password):once)
      // for a once handed out and not used yet.
      StringBuilder sbUsers = null;
      for (String[] item : items) {
        if (item[0].equals("account")) {
          if (sbUsers != null) {
            break;
          }
          if (item[1].equals(aQuery.get("email"))) {
            if (!useOnce(item[1] + ":" + md5(item[2]) + ":", aQuery.get("hash"))) {
              return status(BAD_HASH);
            }
            sbUsers = new StringBuilder();
          }
        }
        else if (item[0].equals("user") && sbUsers != null) {
          sbUsers.append(sbUsers.length() > 0 ? "," : "").append("{\"id\":").append(Long.parseLong(item[1]))
              .append(",\"ispublic\":").append(Integer.parseInt(item[2])).append(",\"publickey\":").append(json(item[3]))
              .append(",\"firstname\":").append(json(item[4])).append(",\"lastname\":")
              .append(json(String.join(" ", List.of(item).subList(5, item.length)))).append("}");
        }
      }
      return sbUsers == null ? status(BAD_ACCOUNT) : ok("\"users\":[" + sbUsers + "]");
    }
    if (strCall.equals("measure?getmeas")) {
      // The measure groups of the user whose id and public key are given, from startdate on.
      String strUserId = String.valueOf(Long.parseLong(aQuery.get("userid")));
      String[] user = null;
      for (String[] item : items) {
        if (item[0].equals("user") && item[1].equals(strUserId)) {
          user = item;
        }
      }
      if (user == null) {
        return status(BAD_USER);
      }
      if (!user[3].equals(aQuery.get("publickey"))) {
        return status(BAD_KEY);
      }
      long lngStart = aQuery.containsKey("startdate") ? Long.parseLong(aQuery.get("startdate")) : Long.MIN_VALUE;
      StringBuilder sbGroups = new StringBuilder();
      for (String[] item : items) {
        if (item[0].equals("meas") && item[1].equals(strUserId) && Long.parseLong(item[2]) >= lngStart) {
          StringBuilder sbMeasures = new StringBuilder();
          for (int i = 3; i < item.length; i++) {
            String[] measure = item[i].split(":");
            sbMeasures.append(i > 3 ? "," : "").append("{\"type\":").append(Integer.parseInt(measure[0]))
                .append(",\"value\":").append(Long.parseLong(measure[1])).append(",\"unit\":").append(Integer.parseInt(measure[2])).append("}");
          }
          sbGroups.append(sbGroups.length() > 0 ? "," : "").append("{\"date\":").append(Long.parseLong(item[2]))
              .append(",\"measures\":[").append(sbMeasures).append("]}");
        }
      }
      return ok("\"updatetime\":" + System.currentTimeMillis() / 1000 + ",\"measuregrps\":[" + sbGroups + "]");
    }
    return status(BAD_CALL);
  }

  /** Removes and accepts the outstanding once for which md5(aPrefix + once) equals aHash. */
  private boolean useOnce(String aPrefix, String aHash) throws Exception {
    synchronized (mOnces) {
      for (String strOnce : mOnces) {
        if (md5(aPrefix + strOnce).equals(aHash)) {
          return mOnces.remove(strOnce);
        }
      }
    }
    return false;
  }

  private static Map<String, String> query(String aRawQuery) {
    Map<String, String> query = new HashMap<>();
    for (String strPair : (aRawQuery == null ? "" : aRawQuery).split("&")) {
      int i = strPair.indexOf('=');
      if (i > 0) {
        query.put(URLDecoder.decode(strPair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(strPair.substring(i + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static String ok(String aBody) {
    return "{\"status\":" + OK + ",\"body\":{" + aBody + "}}";
  }

  private static String status(int aStatus) {
    return "{\"status\":" + aStatus + "}";
  }

  private static String json(String aText) {
    return "\"" + aText.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String md5(String aText) throws Exception {
    return hex(MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8)));
  }

  private static String hex(byte[] aBytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : aBytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
