/*
 * Stand-in for the TouchTest controller (CloudTest), which commands devices and is not rebuilt here.
 * A plain HTTP server on a loopback port that speaks what TTControllerClient speaks: it hands out
 * the tasks it is given (once each), answers getSessionAttributes with what it is given, and
 * decrypts, gunzips and prints what the agent posts (postTaskResponses, pushTaskData).
 *
 * On its own: java ... standin.ControllerStandIn PORT TASKS.json [SESSION_ATTRIBUTES.json]
 * The device's Build.MODEL and Build.VERSION.RELEASE (part of the post key) come from the
 * system properties device.model and device.release (Robolectric's by default).
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ControllerStandIn {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;
    private final String device;
    private final LinkedBlockingQueue<Map<String, Object>> tasks = new LinkedBlockingQueue<Map<String, Object>>();
    private final Map<String, LinkedBlockingQueue<String>> posted = new HashMap<String, LinkedBlockingQueue<String>>();
    private volatile String sessionAttributes = "[]";

    public ControllerStandIn(int port, String deviceModel, String deviceRelease) throws IOException {
        this.device = deviceModel + deviceRelease;
        posted.put("postTaskResponses", new LinkedBlockingQueue<String>());
        posted.put("pushTaskData", new LinkedBlockingQueue<String>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/controller";
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a task; a task without a sessionID is handed to the session that asks first. */
    public void addTask(String name, long id, Object data) {
        Map<String, Object> task = new HashMap<String, Object>();
        task.put("name", name);
        task.put("id", id);
        task.put("data", data);
        tasks.add(task);
    }

    @SuppressWarnings("unchecked")
    public void addTasks(String tasksJson) throws IOException {
        for (Object task : mapper.readValue(tasksJson, List.class)) {
            tasks.add((Map<String, Object>) task);
        }
    }

    public void setSessionAttributes(String json) {
        this.sessionAttributes = json;
    }

    /** The next decrypted body posted with the given method, or null when none came in time. */
    public String poll(String method, long timeoutMillis) throws InterruptedException {
        return posted.get(method).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = query.get("method");
        int status = 200;
        String answer = "";
        try {
            if ("getTasks".equals(method)) {
                answer = takeTasks(query.get("sessionID"));
            } else if ("getSessionAttributes".equals(method)) {
                answer = sessionAttributes;
            } else if (posted.containsKey(method)) {
                byte[] body = readAll(exchange.getRequestBody());
                String kpos = exchange.getRequestHeaders().getFirst("X-Kpos");
                String json;
                try {
                    byte[] plain = decrypt(body, Integer.parseInt(kpos), query.get("agentToken"), query.get("sessionID"));
                    boolean gzipped = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
                    json = new String(gzipped ? readAll(new GZIPInputStream(new ByteArrayInputStream(plain))) : plain,
                            StandardCharsets.UTF_8);
                } catch (Exception e) {
                    System.out.println("[controller] " + method + ": body could not be decrypted (" + e + ")");
                    status = 401;
                    json = null;
                }
                if (json != null) {
                    System.out.println("[controller] " + method + " " + json);
                    posted.get(method).add(json);
                }
            } else {
                status = 404;
            }
        } catch (InterruptedException e) {
            status = 503;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Waits a little for tasks, as a long poll, then hands out all that are queued. */
    private String takeTasks(String sessionID) throws InterruptedException, IOException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Map<String, Object> first = tasks.poll(500, TimeUnit.MILLISECONDS);
        if (first == null) {
            return "[]";
        }
        out.add(first);
        tasks.drainTo(out);
        for (Map<String, Object> task : out) {
            if (task.get("sessionID") == null) {
                task.put("sessionID", sessionID);
            }
        }
        String json = mapper.writeValueAsString(out);
        System.out.println("[controller] getTasks " + json);
        return json;
    }

    private byte[] decrypt(byte[] body, int kpos, String agentToken, String sessionID) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512")
                .digest((device + agentToken + sessionID).getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[8];
        System.arraycopy(digest, kpos, key, 0, 8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(body);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        ControllerStandIn controller = new ControllerStandIn(Integer.parseInt(args[0]),
                System.getProperty("device.model", "robolectric"), System.getProperty("device.release", "15"));
        controller.addTasks(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        if (args.length > 2) {
            controller.setSessionAttributes(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        }
        System.out.println("[controller] listening at " + controller.getUrl());
    }
}
