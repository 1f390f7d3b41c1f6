/*
 * Stand-in for the app's web back end, which can't be had here. It serves the pages of the
 * back-end contract (../shared/SERVER.md) over HTTPS on 127.0.0.1, under the same paths below the
 * web path, and keeps users, families, members, feedback and blood donors in memory while it
 * runs. Data the app can't create comes from stubs/seed.json. No SMS is really sent: each message
 * goes to the outbox and is printed. Nothing is kept after it stops.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** Each SMS "sent": {phone, text}. */
    public final List<String[]> outbox = new ArrayList<>();
    /** Each stored blood donor: name, contact, city, group and the user key that sent it. */
    public final List<JSONObject> donors = new ArrayList<>();

    final JSONObject seed;
    final Map<String, JSONObject> users = new HashMap<>();          // mobile -> name, pwd
    final Map<String, String> userFamily = new HashMap<>();         // user key -> family id
    final Map<String, JSONObject> families = new LinkedHashMap<>(); // family id -> head details
    final Map<String, List<JSONObject>> members = new HashMap<>();  // family id -> members
    final List<JSONObject> feedback = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    int lastMemberId = 0;
    HttpsServer server;

    public StandInServer(String seedFile) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
    }

    /** Starts on a free port of 127.0.0.1 with the key store stubs/localhost.p12. */
    public StandInServer start(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/PrajapatiApp/", this::handle);
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }

    /** The base address the app's web path setting takes, ending in "/". */
    public String webPath() { return "https://127.0.0.1:" + server.getAddress().getPort() + "/PrajapatiApp/"; }

    synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath().substring("/PrajapatiApp/".length());
        byte[] body;
        String type;
        int code = 200;
        try {
            if (path.startsWith("images/")) {
                body = image(path.substring(7));
                type = "image/png";
            } else if (path.startsWith("AppPages/") && path.endsWith(".php")) {
                String page = path.substring(9, path.length() - 4);
                Map<String, String> q = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                q.putAll(form(ex.getRequestURI().getRawQuery()));
                String html = html(page, q);
                if (html != null) {
                    body = html.getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else {
                    JSONObject reply = reply(page, q);
                    if (reply == null) { code = 404; reply = new JSONObject().put("success", 0).put("message", "No such page."); }
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                    type = "application/json";
                }
            } else {
                code = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** The JSON reply of one page, computed from the stored data and the request; null for no such page. */
    JSONObject reply(String page, Map<String, String> q) throws JSONException {
        String keyi = q.getOrDefault("tagkeyi", "");
        switch (page) {
            case "apphomead": {
                JSONArray ads = seed.getJSONArray("ads"), url = new JSONArray();
                for (int i = 0; i < ads.length() && i < 10; i++) url.put(new JSONObject().put("ad" + (i + 1), imageUrl(ads.getString(i))));
                return ok().put("adcount", url.length()).put("url", url);
            }
            case "saveuserregister": {
                String mob = q.getOrDefault("tagmob", "");
                if (blank(q, "tagname", "tagmob", "tagpwd")) return fail("Please fill required fields.");
                if (users.containsKey(mob)) return fail("This mobile number is already registered.");
                users.put(mob, new JSONObject().put("name", q.get("tagname")).put("pwd", q.get("tagpwd")));
                return ok("Registration successful. Please log in.");
            }
            case "logincheck": {
                JSONObject u = users.get(q.getOrDefault("tagmob", ""));
                if (u == null || !u.getString("pwd").equals(q.get("tagpwd"))) return fail("Invalid mobile number or password.").put("name", "");
                return ok("Login successful.").put("name", u.getString("name"));
            }
            case "getgoutra": return ok().put("goutras", seed.getJSONArray("goutras"));
            case "getbdbloodgroup": return ok().put("bgroups", seed.getJSONArray("bgroups"));
            case "getbdcities": return ok().put("cities", seed.getJSONArray("cities"));
            case "savefamilyregister": {
                String famid = "New".equals(q.get("tagfmrg")) ? String.valueOf(1001 + families.size()) : userFamily.get(keyi);
                if (famid == null) return fail("No family is linked to this user.");
                if (blank(q, "tagname", "tagphon")) return fail("Please fill required fields.");
                JSONObject stored = families.get(famid), head = stored != null ? stored : new JSONObject();
                String[][] fields = {{"tagname", "hname"}, {"tagfntl", "fnttl"}, {"tagfnam", "fhnam"}, {"taghtwn", "htown"}, {"tagphon", "phone"},
                        {"tagadrs", "adrs"}, {"tagward", "ward"}, {"tagcity", "city"}, {"tagdist", "dist"}, {"tagstat", "state"}};
                for (String[] f : fields) head.put(f[1], q.getOrDefault(f[0], ""));
                head.put("gotra", named("goutras", "gtid", "gotr", q.getOrDefault("taggotr", "")));
                if (stored != null) return ok("Family details updated.");
                String pwd = String.valueOf(100000 + random.nextInt(900000));
                families.put(famid, head.put("headid", famid).put("pwd", pwd));
                members.put(famid, new ArrayList<>());
                sms(head.getString("phone"), "Family ID: " + famid + " Password: " + pwd);
                return ok("Family registered. Family id and password are sent by SMS.");
            }
            case "setfamilyid": {
                String famid = q.getOrDefault("tagfami", "");
                JSONObject head = families.get(famid);
                if (head == null || !head.getString("pwd").equals(q.get("tagpswd"))) return fail("Invalid family id or password.").put("familid", "");
                userFamily.put(keyi, famid);
                return ok("Family logged in.").put("familid", famid);
            }
            case "getfamilyheaddetail": {
                JSONObject head = families.get(userFamily.get(keyi));
                String[] keys = {"hname", "fnttl", "fhnam", "htown", "gotra", "phone", "adrs", "ward", "city", "dist", "state"};
                return head == null ? pick(fail("No family is linked to this user."), null, keys) : pick(ok("Family details."), head, keys);
            }
            case "getallfamilies": {
                JSONArray list = new JSONArray();
                for (JSONObject head : families.values()) list.put(pick(new JSONObject(), head, "headid", "hname", "htown", "fhname=fhnam", "gotra"));
                return ok().put("members", list);
            }
            case "getfamilymembers": {
                if (!members.containsKey(keyi)) return fail("Please log in to your family first.").put("members", new JSONArray());
                JSONArray list = new JSONArray();
                for (JSONObject m : members.get(keyi)) list.put(pick(new JSONObject(), m, "mid", "membid", "mname", "fhnam", "mobil=mobl", "photo"));
                return ok().put("members", list);
            }
            case "savememberregister": {
                List<JSONObject> family = members.get(q.getOrDefault("tagfmid", ""));
                if (family == null) return fail("Please log in to your family first.");
                if (blank(q, "tagname")) return fail("Please fill required fields.");
                JSONObject m = "Modify".equals(q.get("tagtype")) ? find(family, "mid", q.get("tagmbid")) : null;
                if ("Modify".equals(q.get("tagtype")) && m == null) return fail("Member not found.");
                String[][] fields = {{"tagname", "mname"}, {"tagfntl", "fnttl"}, {"tagfnam", "fhnam"}, {"taglive", "living"}, {"tagdob", "mdob"},
                        {"tagage", "mage"}, {"tagmari", "mmari"}, {"tagdom", "mdom"}, {"taggend", "mgend"}, {"tagqual", "qauli"},
                        {"tagocup", "ocup"}, {"tagmob", "mobl"}, {"tagrelt", "relat"}, {"tagcity", "city"}, {"tagothr", "othr"}};
                if (m == null) {
                    m = new JSONObject().put("mid", String.valueOf(++lastMemberId)).put("photo", "member" + lastMemberId + ".png")
                            .put("membid", q.get("tagfmid") + "-" + (family.size() + 1)).put("famid", q.get("tagfmid"));
                    family.add(m);
                }
                for (String[] f : fields) m.put(f[1], q.getOrDefault(f[0], ""));
                String gotr = q.getOrDefault("taggotr", "");
                m.put("gotra", gotr.equals("-1") ? q.getOrDefault("taggotre", "") : named("goutras", "gtid", "gotr", gotr));
                return ok("Modify".equals(q.get("tagtype")) ? "Member details updated." : "Member registered.");
            }
            case "getfamilymemberdetail": {
                List<JSONObject> family = members.get(keyi);
                JSONObject m = family == null ? null : find(family, "mid", q.get("tagmbid"));
                String[] keys = {"mname", "fnttl", "fhnam", "living", "mdob", "mage", "mmari", "mdom", "mgend", "gotra", "qauli", "ocup", "mobl", "relat", "city", "othr"};
                return m == null ? pick(fail("Member not found."), null, keys) : pick(ok("Member details."), m, keys);
            }
            case "matrimonial": {
                String gend = q.getOrDefault("taggend", " ").trim(), age = q.getOrDefault("tagage", " ").trim();
                JSONArray list = new JSONArray();
                for (List<JSONObject> family : members.values()) {
                    for (JSONObject m : family) {
                        if (!m.getString("mmari").equals("Unmarried") || !(gend.isEmpty() || gend.equals(m.getString("mgend"))) || !inAgeGroup(m.getString("mage"), age)) continue;
                        JSONObject head = families.get(m.getString("famid"));
                        list.put(pick(new JSONObject(), m, "mname", "fhnam", "mobl", "gotra")
                                .put("quocu", m.getString("qauli") + " / " + m.getString("ocup")).put("fmob", head.getString("phone")));
                    }
                }
                return ok().put("members", list);
            }
            case "getbusiness": {
                JSONArray biz = seed.getJSONArray("business"), list = new JSONArray();
                for (int i = 0; i < biz.length(); i++) list.put(pick(new JSONObject(), biz.getJSONObject(i), "pid", "firm", "owner", "mobile", "adrs", "photo", "bztyp"));
                return ok().put("business", list);
            }
            case "getdirectory": {
                String name = q.getOrDefault("tagname", "").toLowerCase();
                JSONArray list = new JSONArray();
                for (List<JSONObject> family : members.values())
                    for (JSONObject m : family)
                        if (m.getString("mname").toLowerCase().contains(name)) list.put(pick(new JSONObject(), m, "membid", "mname", "fhnam", "gotra", "mobl"));
                return ok().put("members", list);
            }
            case "getnews": return ok().put("news", titles(seed.getJSONArray("news")));
            case "getnewsdetail": {
                JSONObject n = find(seed.getJSONArray("news"), q.get("tagnid"));
                String[] keys = {"title", "edate", "etime", "venue", "detail"};
                return n == null ? pick(fail("News not found."), null, keys) : pick(ok("News details."), n, keys);
            }
            case "getfeedback": {
                JSONArray list = new JSONArray();
                for (int i = feedback.size() - 1; i >= 0; i--) list.put(feedback.get(i));
                return ok().put("feeds", list);
            }
            case "savefeedback": {
                if (blank(q, "tagfeed")) return fail("Please fill Feedback.");
                JSONObject u = users.get(q.getOrDefault("tagkey", ""));
                feedback.add(new JSONObject().put("review", q.get("tagfeed")).put("bynam", u == null ? "Guest" : u.getString("name"))
                        .put("dattim", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
                return ok("Thank you for your feedback.");
            }
            case "getcommunities": return ok().put("members", titles(seed.getJSONArray("communities")));
            case "getsabhamembers": {
                JSONObject c = find(seed.getJSONArray("communities"), keyi);
                if (c == null) return fail("Community not found.").put("members", new JSONArray());
                JSONArray list = new JSONArray(), all = c.getJSONArray("members");
                for (int i = 0; i < all.length(); i++) list.put(pick(new JSONObject(), all.getJSONObject(i), "mid", "membid", "mname", "fhnam", "mobil", "photo"));
                return ok().put("members", list);
            }
            case "saveblooddonors": {
                if (blank(q, "tagname", "tagcont", "taggrup", "tagcity")) return fail("Please fill required fields.");
                donors.add(new JSONObject().put("name", q.get("tagname")).put("contact", q.get("tagcont")).put("user", keyi)
                        .put("city", named("cities", "ctid", "city", q.get("tagcity")))
                        .put("group", named("bgroups", "bgid", "bgroup", q.get("taggrup"))));
                return ok("Thank you, your donor registration is saved.");
            }
            default: return null;
        }
    }

    /** The HTML pages the app shows in WebViews; null for a page that is not one of them. */
    String html(String page, Map<String, String> q) throws JSONException {
        switch (page) {
            case "contact": return page("Contact", "<p>Write to the community office, or call the numbers in the phone directory.</p>");
            case "advertise": return page("Advertise", "<p>Your business can be shown on the home screen's slides. Contact the community office.</p>");
            case "privacypolicy": return page("Privacy policy", "<p>Your details are shown only to the community's members, and are never sold.</p>");
            case "businessdetail": {
                JSONObject b = find(seed.getJSONArray("business"), "pid", q.get("pid"));
                if (b == null) return page("Business", "<p>No such business.</p>");
                return page(b.getString("firm"), "<img src=\"" + imageUrl(b.getString("photo")) + "\"><p>" + b.getString("bztyp") + "</p><p>Owner: "
                        + b.getString("owner") + "</p><p>Mobile: " + b.getString("mobile") + "</p><p>" + b.getString("adrs") + "</p>");
            }
            default: return null;
        }
    }

    void sms(String phone, String text) {
        outbox.add(new String[]{phone, text});
        System.out.println("SMS to " + phone + ": " + text);
    }

    static boolean inAgeGroup(String age, String group) {
        if (group.isEmpty()) return true;
        try {
            int a = Integer.parseInt(age.trim());
            String[] range = group.split("-");
            return a >= Integer.parseInt(range[0]) && a < Integer.parseInt(range[1]);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The name of the seed list entry whose id is given; a value that is no such id is kept as typed. */
    String named(String list, String idKey, String nameKey, String value) throws JSONException {
        JSONArray items = seed.getJSONArray(list);
        for (int i = 0; i < items.length(); i++)
            if (String.valueOf(items.getJSONObject(i).getInt(idKey)).equals(value)) return items.getJSONObject(i).getString(nameKey);
        return value.equals("0") ? "" : value;
    }

    /** Copies keys from src to dest ("" where src lacks one); "to=from" renames, and photos become image addresses. */
    JSONObject pick(JSONObject dest, JSONObject src, String... keys) throws JSONException {
        for (String key : keys) {
            String[] k = key.split("=");
            String value = src == null ? "" : src.optString(k[k.length - 1], "");
            dest.put(k[0], k[0].equals("photo") ? imageUrl(value) : value);
        }
        return dest;
    }

    JSONArray titles(JSONArray items) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length(); i++) list.put(pick(new JSONObject(), items.getJSONObject(i), "nid", "title"));
        return list;
    }

    static JSONObject find(JSONArray items, String nid) throws JSONException { return find(items, "nid", nid); }

    static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
        return null;
    }

    static JSONObject find(List<JSONObject> items, String key, String value) throws JSONException {
        for (JSONObject o : items) if (o.getString(key).equals(value)) return o;
        return null;
    }

    static boolean blank(Map<String, String> q, String... keys) {
        for (String k : keys) if (q.getOrDefault(k, "").trim().isEmpty()) return true;
        return false;
    }

    static JSONObject ok() throws JSONException { return new JSONObject().put("success", 1); }

    static JSONObject ok(String message) throws JSONException { return ok().put("message", message); }

    static JSONObject fail(String message) throws JSONException { return new JSONObject().put("success", 0).put("message", message); }

    String imageUrl(String name) { return name.isEmpty() || name.startsWith("http") ? name : webPath() + "images/" + name; }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    /** A plain solid-colour PNG, its colour taken from its name. */
    static byte[] image(String name) throws java.io.IOException {
        BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.8f);
        for (int x = 0; x < 80; x++) for (int y = 0; y < 80; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> form(String body) throws java.io.UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (body == null || body.isEmpty()) return q;
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
