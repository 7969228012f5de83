// Stand-in for the MSSM notification service, which cannot be had here: a small HTTP server on a
// loopback port that answers the app's requests from the data file beside it (mssm-data.json),
// serves notification packages and images, and prints and keeps every request; see README.
package mssmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MSSMServer {

    /** One request the server took: its endpoint and its JSON body. */
    public static class Request {
        public final String endpoint;
        public final JSONObject body;

        Request(String endpoint, JSONObject body) {
            this.endpoint = endpoint;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final JSONObject accounts;
    private final JSONObject notifications;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Registered devices: hardware ID to account friendly name. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** While a test holds it, every request waits before it is answered. */
    public final ReentrantLock gate = new ReentrantLock();

    public MSSMServer() throws Exception {
        JSONObject data = new JSONObject(new String(resource("mssm-data.json"), StandardCharsets.UTF_8));
        accounts = data.getJSONObject("accounts");
        notifications = data.getJSONObject("notifications");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                gate.lock();
                gate.unlock();
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    /** The address the app's apiUrl preference points at. */
    public String apiUrl() {
        return root() + "/MSSMService.svc";
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests(String endpoint) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.endpoint.equals(endpoint)) found.add(request);
        }
        return found;
    }

    /** Forgets the requests and the registered devices. */
    public void reset() {
        requests.clear();
        devices.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (path[0].equals("MSSMService.svc") && path.length == 2) {
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            requests.add(new Request(path[1], body));
            System.out.println("MSSM stand-in <- " + path[1] + " " + body);
            JSONObject answer = answer(path[1], body);
            System.out.println("MSSM stand-in -> " + answer);
            reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path[0].equals("packages") && path.length == 3 && path[2].endsWith(".saa")) {
            String id = path[2].substring(0, path[2].length() - 4);
            System.out.println("MSSM stand-in <- GET package " + id);
            if (notifications.has(id)) reply(exchange, 200, "application/zip", notificationPackage(id));
            else reply(exchange, 404, "text/plain", new byte[0]);
        } else if (path[0].equals("images") && path.length == 2) {
            reply(exchange, 200, "image/png", resource("icon.png"));
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private JSONObject answer(String endpoint, JSONObject body) throws Exception {
        String name = body.optString(endpoint.equals("getAccountInfo") ? "friendlyName"
                : endpoint.equals("registerdevice") ? "companyFriendlyName" : "accountFriendlyName");
        JSONObject account = accounts.optJSONObject(name);
        JSONObject result = new JSONObject().put("Result", account == null ? "Unknown account: " + name : "SUCCESS");
        switch (endpoint) {
            case "getAccountInfo":
                if (account != null) {
                    result.put("ID", account.getInt("id")).put("CompanyName", account.getString("companyName"))
                            .put("BaseURL", root() + "/packages/" + name).put("BrandingURL", branding(account))
                            .put("IconURL", root() + "/images/icon.png");
                }
                return new JSONObject().put("GetAccountInfoResult", result);
            case "getAccountMetadata":
                if (account != null) result.put("metaDataList", account.getJSONArray("metaData"));
                return new JSONObject().put("GetAccountMetadataResult", result);
            case "getSettingsByAccountFriendlyName":
                if (account != null) result.put("settingList", account.getJSONArray("settings"));
                return new JSONObject().put("GetSettingsByAccountFriendlyNameResult", result);
            case "getWelcomeMsgByAcctFriendlyName":
                if (account != null) result.put("msgGuidList", account.getJSONArray("welcome"));
                return new JSONObject().put("GetWelcomeMsgByAcctFriendlyNameResult", result);
            case "registerdevice":
                if (account != null) {
                    devices.put(body.getString("hardwareID"), name);
                    result.put("BaseAddress", root() + "/packages/" + name).put("BrandingAddress", branding(account))
                            .put("Credential", UUID.randomUUID().toString());
                }
                return new JSONObject().put("RegisterDeviceResult", result);
            case "setDeviceEvent":
                return new JSONObject().put("SetDeviceEventResult", devices.containsKey(body.optString("hardwareID")));
            case "updatePushID":
                return new JSONObject().put("UpdateTokenResult", devices.containsKey(body.optString("hardwareID")));
            default:
                return new JSONObject().put("Error", "Unknown endpoint: " + endpoint);
        }
    }

    private String branding(JSONObject account) {
        return account.has("branding") ? root() + "/images/" + account.optString("branding") : "";
    }

    /** A zip of {id}.meta (every field of the notification but its HTML), {id}.htm, the icon and the audio file. */
    private byte[] notificationPackage(String id) throws Exception {
        JSONObject notification = notifications.getJSONObject(id);
        JSONObject meta = new JSONObject().put("icon", "icon.png").put("audio", "alert.wav");
        for (Iterator<String> keys = notification.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("html")) meta.put(key, notification.get(key));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(id + ".meta"));
        zip.write(meta.toString().getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry(id + ".htm"));
        zip.write(notification.getString("html").getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("icon.png"));
        zip.write(resource("icon.png"));
        zip.putNextEntry(new ZipEntry("alert.wav"));
        zip.write(resource("alert.wav"));
        zip.close();
        return bytes.toByteArray();
    }

    private static byte[] resource(String name) throws IOException {
        return readAll(MSSMServer.class.getResourceAsStream(name));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
