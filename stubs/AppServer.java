/*
 * Stand-in for the VelmeRio web API: the *.php endpoints that MainActivity calls. A small working
 * server on 127.0.0.1 that keeps accounts, tokens, profiles, preferences, custom subjects and
 * documents in memory, with countries, their levels, grades and subjects and the document types
 * from stubs/countries.json. Writing a document needs an AI service, which is not rebuilt: a plain
 * stand-in composes the document from the request's own fields and the names they refer to.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {
    private static final class User {
        String name, email, password, language;
        final JSONObject profile = new JSONObject(), preferences = new JSONObject();
        final List<JSONObject> subjects = new ArrayList<>(), documents = new ArrayList<>();
    }

    private final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    private final JSONObject data;
    private int nextId = 1000;

    private AppServer(JSONObject data) { this.data = data; }

    /** Starts a server on a free port of 127.0.0.1 and returns its base URL. */
    public static String start() throws Exception {
        AppServer server = new AppServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/countries.json")), StandardCharsets.UTF_8)));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", server::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            route(x);
        } catch (Exception e) {
            send(x, 400, "application/json; charset=utf-8", ("{\"success\":false,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        boolean post = "POST".equals(x.getRequestMethod());
        JSONObject body = post ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
        if (path.equals("/register.php")) { register(x, body); return; }
        if (path.equals("/login.php")) { login(x, body); return; }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        User user = tokens.get(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : q.get("token"));
        if (user == null) { json(x, 401, fail("Please log in again.")); return; }
        switch (path) {
            case "/profile.php": profile(x, user, post ? body : null); break;
            case "/bootstrap.php": bootstrap(x); break;
            case "/country_data.php": countryData(x, user, Integer.parseInt(q.get("country_id"))); break;
            case "/preferences.php": preferences(x, user, post ? body : null); break;
            case "/add_subject.php": addSubject(x, user, body); break;
            case "/generate.php": generate(x, user, body); break;
            case "/documents.php": documents(x, user); break;
            case "/document.php": document(x, user, Integer.parseInt(q.get("id"))); break;
            case "/download_document.php": download(x, user, Integer.parseInt(q.get("id")), q.get("format")); break;
            default: json(x, 404, fail("Not found."));
        }
    }

    private void register(HttpExchange x, JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase();
        if (body.optString("name").trim().isEmpty() || !email.contains("@") || body.optString("password").isEmpty()) { json(x, 422, fail("Fill in the name, email and password.")); return; }
        if (users.containsKey(email)) { json(x, 409, fail("This email is already registered.")); return; }
        User user = new User();
        user.name = body.optString("name").trim();
        user.email = email;
        user.password = body.optString("password");
        user.language = body.optString("language", "en");
        users.put(email, user);
        json(x, 200, session(user));
    }

    private void login(HttpExchange x, JSONObject body) throws Exception {
        User user = users.get(body.optString("email").trim().toLowerCase());
        if (user == null || !user.password.equals(body.optString("password"))) { json(x, 401, fail("Wrong email or password.")); return; }
        json(x, 200, session(user));
    }

    private JSONObject session(User user) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return ok().put("token", token);
    }

    private void profile(HttpExchange x, User user, JSONObject update) throws Exception {
        if (update == null) {
            json(x, 200, ok().put("user", new JSONObject().put("name", user.name).put("email", user.email)).put("profile", user.profile));
            return;
        }
        for (String key : (Iterable<String>) update::keys) {
            if (key.equals("name")) user.name = update.getString(key);
            else if (key.equals("preferred_language")) user.language = update.getString(key);
            else user.profile.put(key, update.get(key));
        }
        json(x, 200, ok());
    }

    private void bootstrap(HttpExchange x) throws Exception {
        JSONArray countries = new JSONArray();
        JSONArray all = data.getJSONArray("countries");
        for (int i = 0; i < all.length(); i++) countries.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")).put("name", all.getJSONObject(i).getString("name")));
        json(x, 200, ok().put("countries", countries).put("document_types", data.getJSONArray("document_types")));
    }

    private void countryData(HttpExchange x, User user, int countryId) throws Exception {
        JSONObject country = find(data.getJSONArray("countries"), countryId);
        if (country == null) { json(x, 404, fail("Unknown country.")); return; }
        json(x, 200, ok().put("levels", country.getJSONArray("levels")).put("grades", country.getJSONArray("grades")).put("subjects", subjects(user, country)));
    }

    /** The country's subjects followed by the ones this user added for it. */
    private JSONArray subjects(User user, JSONObject country) throws Exception {
        JSONArray subjects = new JSONArray();
        JSONArray given = country.getJSONArray("subjects");
        for (int i = 0; i < given.length(); i++) subjects.put(given.getJSONObject(i));
        for (JSONObject s : user.subjects) if (s.getInt("country_id") == country.getInt("id")) subjects.put(s);
        return subjects;
    }

    private void preferences(HttpExchange x, User user, JSONObject update) throws Exception {
        if (update != null) {
            if (update.optString("key").isEmpty()) { json(x, 422, fail("A preference needs a key.")); return; }
            user.preferences.put(update.getString("key"), update.optString("value"));
        }
        json(x, 200, ok().put("preferences", user.preferences));
    }

    private void addSubject(HttpExchange x, User user, JSONObject body) throws Exception {
        String name = body.optString("custom_subject_name").trim();
        if (name.length() < 2) { json(x, 422, fail("The subject name is too short.")); return; }
        if (find(data.getJSONArray("countries"), body.optInt("country_id")) == null) { json(x, 404, fail("Unknown country.")); return; }
        JSONObject subject = new JSONObject().put("id", nextId++).put("name", name)
            .put("education_level_id", body.optInt("education_level_id")).put("grade_id", body.optInt("grade_id"));
        user.subjects.add(new JSONObject(subject.toString()).put("country_id", body.optInt("country_id")));
        json(x, 200, ok().put("subject", subject));
    }

    /** Stands in for the AI writer: the document is composed from the request's own fields. */
    private void generate(HttpExchange x, User user, JSONObject body) throws Exception {
        JSONObject country = find(data.getJSONArray("countries"), body.optInt("country_id"));
        JSONObject type = find(data.getJSONArray("document_types"), body.optInt("document_type_id"));
        if (country == null || type == null) { json(x, 422, fail("Choose a country and a document type.")); return; }
        String language = body.optString("language", "en");
        String typeName = type.optString("name_" + language).isEmpty() ? type.getString("name_en") : type.getString("name_" + language);
        JSONObject subject = find(subjects(user, country), body.optInt("subject_id"));
        String subjectName = subject != null ? subject.getString("name") : body.optString("custom_subject_name").trim();
        JSONObject grade = find(country.getJSONArray("grades"), body.optInt("grade_id"));
        String topic = body.optString("topic").trim(), requirements = body.optString("additional_requirements").trim();
        String title = typeName + (topic.isEmpty() ? "" : ": " + topic);
        String content = "<h1>" + escape(title) + "</h1><p>" + escape(subjectName) + (grade == null ? "" : ", " + escape(grade.getString("name"))) + "</p>"
            + (topic.isEmpty() ? "" : "<p>" + escape(topic) + "</p>") + (requirements.isEmpty() ? "" : "<p>" + escape(requirements) + "</p>");
        JSONObject document = new JSONObject().put("id", nextId++).put("title", title).put("content", content).put("language", language)
            .put("name_en", type.getString("name_en")).put("name_ru", type.getString("name_ru")).put("name_hy", type.getString("name_hy"))
            .put("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        // Inserting at index 0 keeps the newest document first, which is the order documents.php
        // returns, with content stripped.
        user.documents.add(0, document);
        json(x, 200, ok().put("title", title).put("content", content));
    }

    private void documents(HttpExchange x, User user) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject d : user.documents) {
            JSONObject row = new JSONObject(d.toString());
            row.remove("content");
            list.put(row);
        }
        json(x, 200, ok().put("documents", list));
    }

    private void document(HttpExchange x, User user, int id) throws Exception {
        JSONObject d = find(new JSONArray(user.documents), id);
        if (d == null) { json(x, 404, fail("Document not found.")); return; }
        json(x, 200, ok().put("document", new JSONObject().put("id", id).put("title", d.getString("title")).put("content", d.getString("content"))));
    }

    private void download(HttpExchange x, User user, int id, String format) throws Exception {
        JSONObject d = find(new JSONArray(user.documents), id);
        if (d == null) { json(x, 404, fail("Document not found.")); return; }
        if ("docx".equals(format)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (XWPFDocument docx = new XWPFDocument()) {
                // The docx built here holds only the plain text of each h1 or p block, as unstyled
                // paragraphs, after undoing the three escapes that escape applies, so the title
                // loses its heading style.
                for (String block : d.getString("content").split("</(h1|p)>")) {
                    String text = block.replaceAll("<[^>]+>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
                    if (!text.isEmpty()) docx.createParagraph().createRun().setText(text);
                }
                docx.write(out);
            }
            send(x, 200, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", out.toByteArray());
        } else {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(d.getString("title")) + "</title></head><body>" + d.getString("content") + "</body></html>";
            send(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject find(JSONArray items, int id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getInt("id") == id) return items.getJSONObject(i);
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("success", true); }

    private static JSONObject fail(String message) throws Exception { return new JSONObject().put("success", false).put("message", message); }

    static void json(HttpExchange x, int status, JSONObject reply) throws Exception {
        send(x, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
