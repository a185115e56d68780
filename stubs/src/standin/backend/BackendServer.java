/*
 * Stand-in for the backend server: an HTTP server on this machine's loopback, on a free port chosen at
 * start, serving one masjid from stubs/backend-data.json (read relative to the working directory, the
 * project root). It answers under /{state}/{region}/{masjid}/masjid/plus/api/ what MohidDataConnector
 * asks: get_categories/{key}/j/ (404 for any other key), get_programs_details/j, get_ticket_details/j,
 * and the form posts add_donation and send_device_update, which it records (posts(name)) in arrival order.
 * Also the form posts subscribe_list (needs email), store_reg_id and add_event_log (need the masjid's
 * kiosk_key), and search_donor: the donations add_donation accepted whose fields equal every posted field,
 * as a JSON array (each with its "id"). Outside that prefix, under /masjid/plus/: api/get_default_host/{key}
 * (this server's address as prefix, subdomain and postfix, split from the request's Host at its last dot),
 * api/authenticate/{key} (the masjid's state, region and masjid; country is that subdomain), both 404 for
 * other keys, and kiosk/update/get_version[_pro] (that entry of "versions": version and location).
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    public static final String DATA_FILE = "stubs/backend-data.json";

    // the fields MTAPService.sendTransaction posts
    private static final String[] DONATION_FIELDS = {"credit_card_no", "gateway", "forte_emv", "card_reader",
            "card_type", "device_sn", "ksn", "sre_data", "allow_donor_pay", "trans_rate", "transaction_type",
            "amount", "original_amount", "memo", "category_id", "hash", "transaction_source"};
    private static final String[] DEVICE_UPDATE_FIELDS = {"device_id", "device_type", "message_body"};

    /** The data the answers are computed from; a test may change it while the server runs. */
    public final JSONObject data;
    private final Map<String, List<Map<String, String>>> posts = new ConcurrentHashMap<>();
    private final List<JSONObject> donations = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public BackendServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The forms posted to the named call (e.g. "add_donation"), oldest first. */
    public List<Map<String, String>> posts(String name) {
        return posts.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "text/plain; charset=UTF-8";
        String body;
        try {
            String base = "/" + data.getString("state") + "/" + data.getString("region") + "/"
                    + data.getString("masjid") + "/masjid/plus/api/";
            String path = ex.getRequestURI().getPath();
            String call = path.startsWith(base) ? path.substring(base.length()) : "";
            String top = path.startsWith("/masjid/plus/") ? path.substring("/masjid/plus/".length()) : "";
            String key = data.getString("key");
            boolean get = ex.getRequestMethod().equals("GET");
            Map<String, String> form = null;
            if (ex.getRequestMethod().equals("POST") && !call.isEmpty()) {
                form = readForm(ex);
                posts(call).add(form);
            }
            if (get && top.equals("api/get_default_host/" + key)) {
                type = "application/json; charset=UTF-8";
                body = host(ex).toString();
            } else if (get && top.equals("api/authenticate/" + key)) {
                type = "application/json; charset=UTF-8";
                body = new JSONObject().put("country", host(ex).getString("subdomain")).put("state", data.getString("state"))
                        .put("region", data.getString("region")).put("masjid", data.getString("masjid")).toString();
            } else if (get && top.startsWith("kiosk/update/") && data.getJSONObject("versions").has(top.substring(13))) {
                type = "application/json; charset=UTF-8";
                body = data.getJSONObject("versions").getJSONObject(top.substring(13)).toString();
            } else if (get && call.equals("get_categories/" + key + "/j/")) {
                type = "application/json; charset=UTF-8";
                body = data.getJSONObject("info").toString();
            } else if (get && call.equals("get_programs_details/j")) {
                type = "application/json; charset=UTF-8";
                body = new JSONObject().put("program_details", data.getJSONArray("program_details")).toString();
            } else if (get && call.equals("get_ticket_details/j")) {
                type = "application/json; charset=UTF-8";
                body = data.getJSONObject("fundraiser").toString();
            } else if (form != null && call.equals("add_donation")) {
                body = addDonation(form);
            } else if (form != null && call.equals("send_device_update")) {
                String missing = missing(form, DEVICE_UPDATE_FIELDS);
                body = missing == null ? "SUCCESS" : "FAILURE: missing field " + missing;
            } else if (form != null && call.equals("subscribe_list")) {
                body = form.containsKey("email") ? "SUCCESS" : "FAILURE: missing field email";
            } else if (form != null && (call.equals("store_reg_id") || call.equals("add_event_log"))) {
                body = key.equals(form.get("kiosk_key")) ? "SUCCESS" : "FAILURE: unknown key";
            } else if (form != null && call.equals("search_donor")) {
                JSONArray found = new JSONArray();
                for (JSONObject d : donations) {
                    boolean all = true;
                    for (Map.Entry<String, String> f : form.entrySet()) all &= f.getValue().equalsIgnoreCase(d.optString(f.getKey(), null));
                    if (all) found.put(d);
                }
                body = found.toString();
            } else {
                status = 404;
                body = "Not Found";
            }
        } catch (JSONException e) {
            status = 500;
            body = "Server Error";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // "SUCCESS", then "?<reader name suffix>" for a known reader, then ":<receipt link>" where the category has one
    private String addDonation(Map<String, String> form) throws JSONException {
        String missing = missing(form, DONATION_FIELDS);
        if (missing != null) return "FAILURE: missing field " + missing;
        double amount;
        try {
            amount = Double.parseDouble(form.get("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (!(amount > 0)) return "FAILURE: invalid amount";
        JSONObject category = find(data.getJSONObject("info").getJSONArray("donation_category"), "cat_id", form.get("category_id"));
        if (category == null) return "FAILURE: unknown category";
        donations.add(new JSONObject(form).put("id", String.valueOf(donations.size() + 1)));
        int id = donations.size();
        JSONObject reader = find(data.getJSONArray("readers"), "device_sn", form.get("device_sn"));
        if (reader == null) return "SUCCESS";
        String reply = "SUCCESS?" + reader.getString("name_suffix");
        if (category.has("receipt_link")) reply += ":" + category.getString("receipt_link").replace("{id}", String.valueOf(id));
        return reply;
    }

    // where the client reached this server, in the parts authenticateUser reads: prefix + subdomain + "." + postfix
    private static JSONObject host(HttpExchange ex) throws JSONException {
        String host = ex.getRequestHeaders().getFirst("Host");
        int dot = host.lastIndexOf('.');
        return new JSONObject().put("prefix", "http://").put("subdomain", host.substring(0, dot)).put("postfix", host.substring(dot + 1));
    }

    private static String missing(Map<String, String> form, String[] fields) {
        for (String f : fields) {
            if (!form.containsKey(f)) return f;
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(field).equalsIgnoreCase(value)) return list.getJSONObject(i);
        }
        return null;
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
