// Stand-in for the app's API server (<api_url>/android/*.cm), which can't be had here.
// A small HTTP server on the address the app's string api_url names. What the site is comes from
// stubs/apiserver/site.json (read at start); what the app sends (devices, tokens, logins, pushes,
// reports, uploads) is kept in memory and every answer is computed from that state.
// The site admin's side, which the app never calls, is the Java method sendPush.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    public static final File HOME = new File("stubs/apiserver");

    public final JSONObject site;                                          // the site's settings, as the admin set them
    public final Map<String, String> deviceCodes = new LinkedHashMap<>();  // device_serial -> device_code
    public final Map<String, String> fcmTokens = new LinkedHashMap<>();    // device_code -> fcm token
    public final Map<String, String> logins = new LinkedHashMap<>();       // device_code -> member_code
    public final List<JSONObject> pushes = new ArrayList<>();              // each push sent: alarm_idx, device_code, title, ..., read
    public final List<String> pushLogs = new ArrayList<>();                // "alarm_idx:device_code" receipts
    public final List<Map<String, String>> errors = new ArrayList<>();     // set_error.cm reports
    public final List<Map<String, String>> uploads = new ArrayList<>();    // uploaded files with their fields
    public final List<String> requests = new ArrayList<>();                // every endpoint called, in order
    public String hashKey = "";
    private final String base;
    // One listener for the JVM: closing it would close the app's idle keep-alive connections from the server's
    // side, and those can hold the port so that the next start fails to bind. A new server only gets fresh state.
    private static HttpServer listener;
    private static volatile ApiServer current;
    public static volatile long lastRequestAt;                              // when the app last called any server

    public ApiServer(String baseUrl) throws IOException, JSONException {
        base = baseUrl;
        site = new JSONObject(new String(Files.readAllBytes(new File(HOME, "site.json").toPath()), StandardCharsets.UTF_8));
    }

    public ApiServer start() throws IOException {
        synchronized (ApiServer.class) {
            if (listener == null) {
                java.net.URL u = new java.net.URL(base);
                listener = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
                listener.setExecutor(Executors.newFixedThreadPool(4));
                listener.createContext("/", ex -> current.handle(ex));
                listener.start();
            }
            current = this;
        }
        return this;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = read(ex.getRequestBody());
        byte[] answer;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            synchronized (this) {
                lastRequestAt = System.currentTimeMillis();
                requests.add(path);
                if (path.startsWith("/files/") || path.startsWith("/uploads/")) {
                    File f = new File(HOME, path.startsWith("/files/") ? path.substring(1) : "../../target/uploads/" + path.substring(9));
                    if (!f.isFile()) throw new IllegalArgumentException("no file " + path);
                    answer = Files.readAllBytes(f.toPath());
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else {
                    String ct = ex.getRequestHeaders().getFirst("Content-Type");
                    Map<String, String> p = new HashMap<>();
                    Map<String, byte[]> files = new HashMap<>();
                    if (ct != null && ct.startsWith("multipart/form-data")) {
                        parseMultipart(body, ct.replaceAll(".*boundary=([^;]+).*", "$1").trim(), p, files);
                    } else {
                        parseForm(new String(body, StandardCharsets.UTF_8), p);
                        if (ex.getRequestURI().getRawQuery() != null) parseForm(ex.getRequestURI().getRawQuery(), p);
                    }
                    answer = answer(path, p, files).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 404;
            answer = ("{\"msg\":\"FAIL\",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, answer.length);
        OutputStream os = ex.getResponseBody();
        os.write(answer);
        os.close();
    }

    private JSONObject answer(String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        JSONObject jo = new JSONObject().put("msg", "SUCCESS");
        switch (path) {
            case "/android/init_app_info.cm": {
                JSONObject inspection = site.getJSONObject("inspection");
                if (inspection.getBoolean("on")) {
                    return new JSONObject().put("msg", "INSPECTION").put("end_date", inspection.getString("end_date")).put("content", inspection.getString("content"));
                }
                String deviceCode = deviceCodes.get(p.get("device_serial"));
                if (deviceCode == null) {
                    deviceCode = "d" + (1000 + deviceCodes.size());
                    deviceCodes.put(p.get("device_serial"), deviceCode);
                }
                String language = languageOf(p.get("language"));
                JSONObject lang = site.getJSONObject("lang").getJSONObject(language);
                JSONObject tabbar = new JSONObject(site.getJSONObject("tabbar").toString());
                return jo.put("brand_color", site.getString("brand_color"))
                        .put("use_brand_color_in_status_bar", site.getString("use_brand_color_in_status_bar"))
                        .put("unit_code", site.getString("unit_code"))
                        .put("copy_protection", site.getString("copy_protection"))
                        .put("isSitelogin", site.getBoolean("is_site_login"))
                        .put("language", language)
                        .put("device_code", deviceCode)
                        .put("push_cnt", unread(deviceCode))
                        .put("native_hash_key", hashKey)
                        .put("tabbar_data", tabbar)
                        .put("lang_version", lang.getString("version"))
                        .put("lang_data", lang.getJSONObject("data"));
            }
            case "/android/get_site_domain.cm":
                return jo.put("site_domain", site.getString("site_domain"))
                        .put("domain_list", site.getJSONArray("domain_list"))
                        .put("local_move_domain_list", site.getJSONArray("local_move_domain_list"))
                        .put("share_move_domain_list", site.getJSONArray("share_move_domain_list"));
            case "/android/check_push_log_switch.cm":
                return jo.put("all_push_log", site.getBoolean("all_push_log")).put("site_push_log", site.getBoolean("site_push_log"));
            case "/android/get_launch_img.cm":
                return jo.put("launch_img_url", base + "/files/" + site.getString("launch_img")).put("use_launch_img", site.getString("use_launch_img"));
            case "/android/set_hash_key.cm":
                hashKey = p.get("hash_key");
                return jo.put("hash_code", hashKey);
            case "/android/set_login2.cm":
                logins.put(p.get("device_code"), p.get("member_code"));
                return jo;
            case "/android/set_error.cm":
                errors.add(p);
                return jo.put("error_idx", errors.size());
            case "/android/set_fcm_id.cm":
                fcmTokens.put(deviceCodes.get(p.get("device_serial")), p.get("fcm_id"));
                return jo;
            case "/android/get_fcm_push_cnt.cm":
                return jo.put("push_cnt", unread(deviceOfToken(p.get("fcm_token"))));
            case "/android/set_fcm_push_read.cm":
                for (JSONObject push : pushes) {
                    if (push.getString("alarm_idx").equals(p.get("push_idx")) && push.getString("device_code").equals(p.get("device_code"))) push.put("read", true);
                }
                return jo.put("push_cnt", unread(p.get("device_code")));
            case "/android/set_push_log.cm":
                pushLogs.add(p.get("alarm_idx") + ":" + p.get("device_code"));
                return jo;
            case "/android/post_img_upload.cm":
            case "/android/set_profile_img_upload.cm": {
                byte[] img = files.containsKey("post_images") ? files.get("post_images") : files.get("files");
                if (img == null) return new JSONObject().put("msg", "FAIL");
                File dir = new File("target/uploads");
                dir.mkdirs();
                String name = "u" + (uploads.size() + 1) + ".jpg";
                Files.write(new File(dir, name).toPath(), img);
                p.put("stored", name);
                p.put("size", String.valueOf(img.length));
                uploads.add(p);
                return jo.put("target", p.get("target")).put("is_last", p.containsKey("is_last") ? p.get("is_last") : "Y")
                        .put("url", base + "/uploads/" + name).put("size", img.length);
            }
        }
        throw new IllegalArgumentException("unknown endpoint " + path);
    }

    private String languageOf(String asked) throws JSONException {
        String code = asked == null ? "" : asked.toUpperCase();
        if ("KO".equals(code)) code = "KR";
        return site.getJSONObject("lang").has(code) ? code : site.getString("default_language");
    }

    private String deviceOfToken(String token) {
        for (Map.Entry<String, String> e : fcmTokens.entrySet()) if (e.getValue().equals(token)) return e.getKey();
        return null;
    }

    private int unread(String deviceCode) throws JSONException {
        int n = 0;
        for (JSONObject push : pushes) if (push.getString("device_code").equals(deviceCode) && !push.getBoolean("read")) n++;
        return n;
    }

    /** The site admin sends a push: one per device with a registered token; answers each device's Firebase data payload. */
    public synchronized List<Map<String, String>> sendPush(String title, String msg, String url, String img) throws JSONException {
        List<Map<String, String>> payloads = new ArrayList<>();
        String alarmIdx = String.valueOf(pushes.size() + 1);
        for (String deviceCode : fcmTokens.keySet()) {
            JSONObject message = new JSONObject().put("alarm_idx", alarmIdx).put("title", title).put("msg", msg).put("url", url).put("img", img);
            pushes.add(new JSONObject(message.toString()).put("device_code", deviceCode).put("read", false));
            Map<String, String> data = new HashMap<>();
            data.put("message", message.toString());
            payloads.add(data);
        }
        return payloads;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    // multipart/form-data: text fields into p, file parts into files
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) files.put(name, content);
            else p.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
