/*
 * StubServer: a small working stand-in for the course-and-book server (http://lms.tw-host.example)
 * and the knowledge server (http://books-api.example/api/v1/knowledge), for tests and the start
 * command. It answers the app's JSON API (E1-E30 in server-api.md) over the seed data in
 * /stubserver/seed.json on the class path, keeps state while it runs (favourites, bookmarks, notes,
 * learning log, counts, enrolments), and serves generated files: book PDFs (PDFBox), cover and
 * avatar PNGs, the update APK and audio, with byte ranges.
 */
package com.zalvibex.books.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    public static final String SEED = "/stubserver/seed.json";
    private static final String SLOT = "stubserver.http"; // system property holding the running HttpServer
    private static StubServer instance;

    /** Prefix of the absolute URLs in answers (thumb, file, update_address, avatars). */
    public final String base = System.getProperty("stubserver.base", "http://lms.tw-host.example");
    /** The E2 result: version, update_address, msg, is_forced_close. Tests may change it; reset() restores "1.0.0". */
    public volatile JSONObject version;
    /** When not null, E2 answers this text verbatim (e.g. "not json"). */
    public volatile String versionBody;
    /** The HTTP status the knowledge server answers with; a test may set e.g. 503; reset() restores 200. */
    public volatile int knowledgeStatus;
    /** When true, files come whole with status 200 and no length (chunked), whatever their Range; reset() clears it. */
    public volatile boolean plainFiles;

    private final HttpServer http;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> books = new LinkedHashMap<>(), courses = new LinkedHashMap<>(),
            chapters = new LinkedHashMap<>();
    private final TreeMap<Integer, String> favorites = new TreeMap<>(); // favorite_id -> book id
    private final List<JSONObject> bookmarks = new ArrayList<>(), notes = new ArrayList<>(), log = new ArrayList<>();
    private JSONObject seed, profile;
    private int nextId;

    /** Starts the server once per JVM, on stubserver.address (127.0.0.1) : stubserver.port (80). */
    public static synchronized StubServer start() {
        // A copy of this class from another class loader may have taken the port since.
        if (instance == null || System.getProperties().get(SLOT) != instance.http) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    private StubServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        // A copy of this class from another class loader (e.g. another Robolectric sandbox) hands over the port.
        Object old = System.getProperties().get(SLOT);
        if (old instanceof HttpServer) ((HttpServer) old).stop(0);
        http = HttpServer.create(new InetSocketAddress(System.getProperty("stubserver.address", "127.0.0.1"),
                Integer.getInteger("stubserver.port", 80)), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        reset();
        for (JSONObject b : books.values()) pdf(b);
        http.start();
        System.getProperties().put(SLOT, http);
    }

    /** Stops answering, as a server that went away; the next start() starts a fresh one. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            System.getProperties().remove(SLOT);
            instance = null;
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("StubServer listening on " + s.http.getAddress());
        Thread.currentThread().join();
    }

    /** Reloads the seed data and clears all state, the request record and the E2 override. */
    public synchronized void reset() {
        String text;
        InputStream res = StubServer.class.getResourceAsStream(SEED); // else the file, for runs from the project root
        try (InputStream in = res != null ? res : new FileInputStream("stubs/server/data" + SEED)) {
            text = new String(in.readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        seed = JSON.parseObject(text);
        requests.clear(); books.clear(); courses.clear(); chapters.clear(); favorites.clear();
        bookmarks.clear(); notes.clear(); log.clear();
        nextId = 100;
        versionBody = null;
        knowledgeStatus = 200;
        plainFiles = false;
        version = obj("version", "1.0.0", "update_address", base + "/apk/Book.apk", "msg", "", "is_forced_close", "0");
        profile = seed.getJSONObject("profile");
        int seq = 1000;
        for (Object o : seed.getJSONArray("books")) {
            JSONObject b = (JSONObject) o;
            b.put("seq", ++seq);
            books.put(b.getString("id"), b);
        }
        for (Object id : seed.getJSONArray("favorites")) favorites.put(nextId++, id.toString());
        for (Map.Entry<String, Object> e : new TreeMap<>(seed.getJSONObject("learning_log")).entrySet())
            for (Object id : (JSONArray) e.getValue()) log.add(obj("id", nextId++, "book", id.toString(), "date", e.getKey()));
        for (Object o : seed.getJSONArray("bookmarks")) bookmarks.add(((JSONObject) o).fluentPut("id", nextId++));
        for (Object o : seed.getJSONArray("notes")) notes.add(((JSONObject) o).fluentPut("id", nextId++));
        for (Object o : seed.getJSONArray("courses")) {
            JSONObject c = (JSONObject) o;
            courses.put(c.getString("id"), c);
            int n = 0;
            for (Object ch : c.getJSONArray("chapters"))
                chapters.put(c.getString("id") + ++n, ((JSONObject) ch).fluentPut("no", n).fluentPut("course", c.getString("id")));
        }
    }

    /** Sets the E2 result fields. */
    public void setVersion(String version, String updateAddress, String msg, String isForcedClose) {
        this.version = obj("version", version, "update_address", updateAddress, "msg", msg, "is_forced_close", isForcedClose);
    }

    /** The requests received since the last reset, e.g. "POST /api/book/add_views book_id=12". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The live seed/state object (profile, books, courses, knowledge...); tests may change it. */
    public synchronized JSONObject data() {
        return seed;
    }

    /** The live record of one book (e.g. set "file_time", "pages" or "deleted":true), or null. */
    public synchronized JSONObject book(String id) {
        return books.get(id);
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
            Map<String, String> p = new LinkedHashMap<>();
            form(x.getRequestURI().getRawQuery(), p);
            form(new String(x.getRequestBody().readAllBytes(), ISO_8859_1), p);
            StringBuilder line = new StringBuilder(x.getRequestMethod()).append(' ').append(path);
            String sep = " ";
            for (Map.Entry<String, String> e : p.entrySet()) { line.append(sep).append(e.getKey()).append('=').append(e.getValue()); sep = "&"; }
            requests.add(line + (range == null ? "" : " range=" + range));
            if (path.startsWith("/api/") || path.startsWith("/auth/")) {
                String out;
                try {
                    out = api(x.getRequestMethod(), path, p);
                } catch (RuntimeException e) {
                    out = error(String.valueOf(e));
                }
                send(x, path.equals("/api/v1/knowledge") ? knowledgeStatus : 200, "application/json; charset=utf-8", out.getBytes(UTF_8), null);
            } else {
                file(x, path, range);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] data, String range) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0, to = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            // Only the first range of a comma-separated list is served, as one 206 part; HTTP lets
            // a client ask for several ranges at once, which a server answers with a
            // multipart/byteranges body.
            String[] r = range.substring(6).split(",")[0].split("-", 2);
            try {
                if (r[0].isBlank()) from = Math.max(0, data.length - Integer.parseInt(r[1].trim()));
                else from = Integer.parseInt(r[0].trim());
                if (!r[0].isBlank() && !r[1].isBlank()) to = Math.min(to, Integer.parseInt(r[1].trim()));
            } catch (NumberFormatException e) {
                from = data.length;
            }
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                x.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        x.sendResponseHeaders(code, to - from + 1 > 0 ? to - from + 1 : -1);
        try (OutputStream os = x.getResponseBody()) {
            os.write(data, from, to - from + 1);
        }
    }

    /** Parses k=v&k=v (query or form body), decoding each part tolerantly. */
    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    /** %XX and + decoding; bad escapes stay as they are; UTF-8 if valid, else ISO-8859-1. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') b.write(' ');
            else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 256) b.write(c);
            else b.writeBytes(String.valueOf(c).getBytes(UTF_8));
        }
        byte[] a = b.toByteArray();
        try {
            return UTF_8.newDecoder().decode(ByteBuffer.wrap(a)).toString();
        } catch (CharacterCodingException e) {
            return new String(a, ISO_8859_1);
        }
    }

    // ---- JSON API ----

    private synchronized String api(String method, String path, Map<String, String> p) {
        boolean post = method.equals("POST");
        switch (path) {
            case "/api/v1/knowledge": return knowledge(p.get("knowledge"));
            case "/api/my/profile":
                return ok(obj("userName", profile.getString("userName"), "fullname", profile.getString("fullname"),
                        "image", abs(profile.getString("image"))));
            case "/api/app_version": return versionBody != null ? versionBody : ok(version);
            case "/api/my/course":
                return ok(obj("ongoing", page(courseList(c -> c.get("role") != null && "ongoing".equals(c.get("state"))), p, 99),
                        "finished", page(courseList(c -> c.get("role") != null && "finished".equals(c.get("state"))), p, 99)));
            case "/api/my/validate_join_course/Check_Course_Id_and_Join": return enroll(p.get("req"));
            case "/api/my/course/chapter": {
                JSONObject c = courses.get(p.get("course_id"));
                if (c == null) return error("no such course");
                long taught = courses.values().stream().filter(o -> c.getString("teacher").equals(o.getString("teacher"))).count();
                JSONArray list = new JSONArray();
                chapters.forEach((id, ch) -> {
                    if (c.getString("id").equals(ch.getString("course")))
                        list.add(obj("id", id, "no", ch.getString("no"), "name", ch.getString("name")));
                });
                return ok(obj("course", obj("course_id", c.getString("id"), "course_name", c.getString("name"),
                        "thumb", base + "/thumbs/c" + c.getString("id") + ".png", "admin_fullname", c.getString("teacher"),
                        "admin_course_count", String.valueOf(taught), "admin_favorite_count", c.getString("likes")), "resource", list));
            }
            case "/api/my/course/chapter/resource": {
                JSONObject ch = chapters.get(p.get("course_chapter_id"));
                return ch == null ? error("no such chapter") : ok(obj("resource", resources(p.get("course_chapter_id"), ch)));
            }
            case "/api/my/course/book": { // E10, pages with "after"
                JSONObject c = courses.get(p.get("course_id"));
                if (c == null) return error("no such course");
                Set<String> ids = new HashSet<>();
                for (Object ch : c.getJSONArray("chapters"))
                    for (Object r : ((JSONObject) ch).getJSONArray("res"))
                        if ("book".equals(((JSONArray) r).getString(0))) ids.add(((JSONArray) r).getString(2));
                p.put("before", p.get("after"));
                return ok(page(bookList(b -> ids.contains(b.getString("id"))), p, 20));
            }
            case "/api/log/audio_playing": case "/api/log/hyperlink": return ok(null);
            case "/api/flip/book": return ok(obj("new", page(bookList(b -> true), p, 6), "hot", page(hot(), p, 6)));
            case "/api/flip/book/new": return ok(page(bookList(b -> true), p, 20));
            case "/api/flip/book/hot": return ok(page(hot(), p, 20));
            case "/api/book": { // E14: name, author or tag contains the keyword
                String kw = p.getOrDefault("search", "").trim().toLowerCase();
                return ok(page(bookList(b -> (b.getString("name") + "\n" + b.getString("author") + "\n"
                        + String.join("\n", b.getJSONArray("tag").toJavaList(String.class))).toLowerCase().contains(kw)), p, 20));
            }
            case "/api/my/download/book": {
                JSONArray list = new JSONArray();
                for (String id : p.getOrDefault("book_id", "").split(","))
                    if (books.containsKey(id.trim())) list.add(bookJson(books.get(id.trim()), null));
                return ok(obj("total", String.valueOf(list.size()), "total_all", list.size(), "list", list));
            }
            case "/api/my/favorite": {
                List<JSONObject> list = new ArrayList<>();
                favorites.forEach((fid, id) -> {
                    if (live(books.get(id))) list.add(bookJson(books.get(id), fid));
                });
                return ok(page(list, p, 20));
            }
            case "/api/my/favorite/add": {
                String id = p.get("res_id");
                if (!live(books.get(id))) return error("no such book");
                if (favoriteId(id) == 0) favorites.put(nextId++, id);
                return ok(obj("id", String.valueOf(favoriteId(id))));
            }
            case "/api/my/learning_log":
                if (post) {
                    for (Object o : JSON.parseArray(p.getOrDefault("learning_log", "[]"))) {
                        JSONObject r = (JSONObject) o;
                        if (books.containsKey(r.getString("res_id")))
                            log.add(obj("id", nextId++, "book", r.getString("res_id"), "date",
                                    Instant.ofEpochSecond(r.getLongValue("date_start")).atZone(ZoneId.systemDefault()).toLocalDate().toString()));
                    }
                    return ok(null);
                } else {
                    TreeMap<String, List<JSONObject>> byDate = new TreeMap<>(Comparator.reverseOrder());
                    for (JSONObject e : log) byDate.computeIfAbsent(e.getString("date"), d -> readOn(d));
                    JSONArray dates = new JSONArray();
                    byDate.entrySet().stream().limit(count(p, 14))
                            .forEach(e -> dates.add(obj("date", e.getKey(), "list", page(e.getValue(), new LinkedHashMap<>(), 99).get("list"))));
                    return ok(obj("date_list", dates));
                }
            case "/api/my/learning_log/more": return ok(page(readOn(p.getOrDefault("date", "")), p, 20));
            case "/api/book/add_views":
                for (String id : p.getOrDefault("book_id", "").split(","))
                    if (books.containsKey(id.trim())) books.get(id.trim()).put("views", books.get(id.trim()).getIntValue("views") + 1);
                return ok(null);
            case "/api/book/bookmark": {
                JSONArray list = new JSONArray();
                bookmarks.stream().filter(m -> m.getString("book_id").equals(p.get("book_id")))
                        .sorted(Comparator.comparingInt(m -> m.getIntValue("page")))
                        .forEach(m -> list.add(obj("id", m.getIntValue("id"), "page", m.getIntValue("page"),
                                "content", m.getString("content"), "file_time", m.getString("file_time"))));
                return ok(obj("list", list));
            }
            case "/api/book/bookmark/add": {
                JSONArray ids = new JSONArray();
                for (Object o : JSON.parseArray(p.getOrDefault("book_bookmark", "[]"))) {
                    JSONObject m = (JSONObject) o;
                    if (!books.containsKey(m.getString("book_id"))) { ids.add(0); continue; }
                    bookmarks.add(obj("id", nextId, "book_id", m.getString("book_id"), "page", m.getIntValue("page"),
                            "content", m.getString("content"), "file_time", m.getString("file_time")));
                    ids.add(nextId++);
                }
                return ok(obj("id", ids));
            }
            case "/api/book/bookmark/delete": {
                JSONArray ids = new JSONArray();
                for (String id : p.getOrDefault("book_bookmark_id", "").split(","))
                    if (!id.isBlank() && bookmarks.removeIf(m -> m.getString("id").equals(id.trim()))) ids.add(Integer.parseInt(id.trim()));
                return ok(obj("id", ids));
            }
            case "/api/book/note":
                if (post) {
                    JSONArray ids = new JSONArray();
                    for (Object o : JSON.parseArray(p.getOrDefault("book_note", "[]"))) {
                        JSONObject n = (JSONObject) o;
                        if (!books.containsKey(n.getString("book_id")) || n.getString("content") == null || n.getString("content").isBlank()) {
                            ids.add(0);
                            continue;
                        }
                        notes.add(obj("id", nextId, "book_id", n.getString("book_id"), "page", n.getIntValue("page"),
                                "content", n.getString("content"), "file_time", n.getString("file_time"),
                                "user", profile.getString("fullname"), "user_image", profile.getString("image"),
                                "enterdate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"))));
                        ids.add(nextId++);
                    }
                    return ok(obj("id", ids));
                } else {
                    List<JSONObject> list = new ArrayList<>();
                    String pg = p.getOrDefault("page", "");
                    for (JSONObject n : notes)
                        if (n.getString("book_id").equals(p.get("book_id")) && (pg.isEmpty() || pg.equals(n.getString("page"))))
                            list.add(obj("id", n.getIntValue("id"), "seq_id", n.getString("id"), "book_id", n.getString("book_id"),
                                    "page", n.getIntValue("page"), "content", n.getString("content"),
                                    "file_time", n.getString("file_time"), "user", n.getString("user"),
                                    "user_image", abs(n.getString("user_image")), "enterdate", n.getString("enterdate")));
                    JSONObject r = page(list, p, 20);
                    return ok(obj("list", r.get("list"), "total", r.get("total"), "total_all", r.get("total_all")));
                }
            case "/auth/auth/token":
                // A fixed token pair comes back for any method and any parameters, and nothing
                // later checks it; an OAuth 2.0 token endpoint checks the grant and client
                // credentials and answers an error for bad ones.
                return JSON.toJSONString(obj("access_token", "t", "token_type", "Bearer", "expires_in", 86400, "refresh_token", "r"));
            default:
        }
        String tail = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/api/my/course/")) { // E4: teach|join by role (also ongoing|finished by state)
            String item = p.get("search_item"), value = p.getOrDefault("search_value", "").trim().toLowerCase();
            return ok(page(courseList(c -> c.get("role") != null && (tail.equals(c.get("role")) || tail.equals(c.get("state")))
                    && (!"name".equals(item) || c.getString("name").toLowerCase().contains(value))
                    && (!"id".equals(item) || c.getString("id").equals(value))), p, 20));
        }
        if (path.startsWith("/api/my/favorite/delete/"))
            return favorites.remove(parseInt(tail)) != null ? ok(null) : error("no such favorite");
        if (path.startsWith("/api/book/add_downloads/")) {
            if (!books.containsKey(tail)) return error("no such book");
            books.get(tail).put("downloads", books.get(tail).getIntValue("downloads") + 1);
            return ok(null);
        }
        if (path.startsWith("/api/book/") && path.indexOf('/', 10) < 0) { // E19
            JSONObject b = books.get(tail);
            if (!live(b)) return error("no such book");
            List<JSONObject> rec = new ArrayList<>();
            for (JSONObject o : byHot())
                if (o != b && !shared(o, b).isEmpty()) rec.add(o);
            rec.sort(Comparator.comparingInt(o -> -shared(o, b).size()));
            return ok(bookJson(b, null).fluentPut("recommend", page(ranked(rec), p, 6)));
        }
        return error("unknown request");
    }

    private String enroll(String req) {
        JSONObject r;
        try {
            r = JSON.parseObject(req);
        } catch (RuntimeException e) {
            r = null;
        }
        if (r == null) r = new JSONObject();
        String code = String.valueOf(r.getString("Course ID")).trim();
        JSONObject c = null;
        for (JSONObject o : courses.values())
            if ("1".equals(r.getString("ID_Type")) ? code.equalsIgnoreCase(o.getString("pass")) : code.equals(o.getString("id"))) c = o;
        String answer = c == null ? "no match" : Boolean.FALSE.equals(c.getBoolean("published")) ? "unpublished"
                : c.get("role") != null ? "already enroll" : c.getBooleanValue("approval") ? "wait" : "success";
        if (answer.equals("wait")) c.put("pending", true); // waiting for the teacher's approval
        if (answer.equals("success")) c.put("role", "join");
        return JSON.toJSONString(obj("state", answer.equals("success") || answer.equals("wait") ? "OK" : "ERROR", "result", answer));
    }

    private String knowledge(String id) {
        JSONArray level = seed.getJSONArray("knowledge");
        if (id != null && !id.isEmpty()) level = findNode(level, id);
        JSONArray list = new JSONArray();
        if (level != null)
            for (Object o : level) {
                JSONArray n = (JSONArray) o;
                list.add(obj("id", n.getString(0), "name", n.getString(1), "subcount", String.valueOf(n.size() > 2 ? n.getJSONArray(2).size() : 0)));
            }
        return JSON.toJSONString(obj("size", list.size(), "knowledge", list));
    }

    private static JSONArray findNode(JSONArray level, String id) {
        for (Object o : level) {
            JSONArray n = (JSONArray) o, sub = n.size() > 2 ? n.getJSONArray(2) : new JSONArray();
            JSONArray found = n.getString(0).equals(id) ? sub : findNode(sub, id);
            if (found != null) return found;
        }
        return null;
    }

    private JSONArray resources(String chapterId, JSONObject ch) {
        JSONArray list = new JSONArray();
        int n = 0;
        for (Object o : ch.getJSONArray("res")) {
            JSONArray r = (JSONArray) o;
            String id = chapterId + ++n, type = r.getString(0);
            list.add(obj("id", id, "name", r.getString(1), "res_type", type, "res_id", type.equals("book") ? r.getString(2) : id,
                    "res_url", type.equals("book") ? "" : r.getString(2)));
        }
        return list;
    }

    private List<JSONObject> courseList(Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : courses.values()) {
            if (!filter.test(c)) continue;
            int material = 0;
            for (Object ch : c.getJSONArray("chapters")) material += ((JSONObject) ch).getJSONArray("res").size();
            list.add(obj("id", c.getString("id"), "seq_id", c.getString("id"), "name", c.getString("name"),
                    "thumb", base + "/thumbs/c" + c.getString("id") + ".png", "material", String.valueOf(material)));
        }
        return list;
    }

    private boolean live(JSONObject b) {
        return b != null && !b.getBooleanValue("deleted");
    }

    private List<JSONObject> bookList(Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : books.values()) if (live(b) && filter.test(b)) list.add(bookJson(b, null));
        return list;
    }

    private List<JSONObject> byHot() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : books.values()) if (live(b)) list.add(b);
        list.sort(Comparator.comparingInt(b -> -(b.getIntValue("downloads") + b.getIntValue("views"))));
        return list;
    }

    private List<JSONObject> hot() {
        return ranked(byHot());
    }

    /** Books in the given order, with seq_id counting down so that paging keeps the order. */
    private List<JSONObject> ranked(List<JSONObject> order) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : order) list.add(bookJson(b, order.size() - list.size()));
        return list;
    }

    private static Set<Object> shared(JSONObject a, JSONObject b) {
        Set<Object> s = new HashSet<>(a.getJSONArray("tag"));
        s.retainAll(b.getJSONArray("tag"));
        return s;
    }

    /** Books read on a date, each once, with seq_id = its latest log entry. */
    private List<JSONObject> readOn(String date) {
        Map<String, Integer> last = new LinkedHashMap<>();
        for (JSONObject e : log) if (e.getString("date").equals(date)) last.put(e.getString("book"), e.getIntValue("id"));
        List<JSONObject> list = new ArrayList<>();
        last.forEach((id, seq) -> list.add(bookJson(books.get(id), seq)));
        return list;
    }

    private int favoriteId(String bookId) {
        for (Map.Entry<Integer, String> e : favorites.entrySet()) if (e.getValue().equals(bookId)) return e.getKey();
        return 0;
    }

    private JSONObject bookJson(JSONObject b, Object seq) {
        String id = b.getString("id"), name = b.getString("name"), author = b.getString("author");
        boolean gone = b.getBooleanValue("deleted");
        String time = gone ? "" : b.getString("file_time");
        return obj("id", id, "seq_id", String.valueOf(seq == null ? b.get("seq") : seq), "name", name,
                "thumb", base + "/thumbs/" + id + ".png", "author", author,
                "description", b.containsKey("description") ? b.getString("description")
                        : "<p>" + name + " by " + author + ". " + b.getIntValue("pages") + " pages.</p>",
                "publisher", b.getString("publisher"), "publication_date", b.getString("publication_date"),
                "language", b.getString("language"), "downloads", b.getString("downloads"), "views", b.getString("views"),
                "tag", b.getJSONArray("tag"), "favorite_id", String.valueOf(favoriteId(id)),
                "file", gone ? "" : base + "/files/books/" + id + "_" + time.replaceAll("\\D", "") + ".pdf", "file_time", time);
    }

    /** Items ordered by seq_id descending; "before" keeps seq_id below it; "count" items at most. */
    private static JSONObject page(List<JSONObject> items, Map<String, String> p, int defaultCount) {
        String before = p.getOrDefault("before", "").trim();
        long max = before.matches("\\d+") ? Long.parseLong(before) : Long.MAX_VALUE;
        items.sort(Comparator.comparingLong(o -> -Long.parseLong(o.getString("seq_id"))));
        JSONArray list = new JSONArray();
        for (JSONObject o : items) if (Long.parseLong(o.getString("seq_id")) < max && list.size() < count(p, defaultCount)) list.add(o);
        return obj("total", String.valueOf(list.size()), "total_all", items.size(), "list", list);
    }

    private static int count(Map<String, String> p, int dflt) {
        int n = parseInt(p.get("count"));
        return n > 0 ? Math.min(n, 100) : dflt;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private String abs(String url) {
        return url != null && url.startsWith("/") ? base + url : url;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String ok(Object result) {
        return JSON.toJSONString(result == null ? obj("state", "OK") : obj("state", "OK", "result", result));
    }

    private static String error(String msg) {
        return JSON.toJSONString(obj("state", "ERROR", "msg", msg));
    }

    // ---- Files ----

    private void file(HttpExchange x, String path, String range) throws IOException {
        byte[] data = null;
        String type = "application/octet-stream";
        if (path.startsWith("/files/books/") && path.endsWith(".pdf")) {
            JSONObject b;
            synchronized (this) {
                b = books.get(path.substring(13, Math.max(13, path.indexOf('_'))));
            }
            if (live(b)) data = pdf(b);
            type = "application/pdf";
        } else if (path.endsWith(".png")) {
            data = files.computeIfAbsent(path, StubServer::png);
            type = "image/png";
        } else if (path.equals("/apk/Book.apk")) {
            data = "stub update package".getBytes(UTF_8);
            type = "application/vnd.android.package-archive";
        } else if (path.startsWith("/media/")) {
            data = files.computeIfAbsent("wav", k -> wav());
            type = "audio/wav";
        }
        if (data == null) send(x, 404, "application/json; charset=utf-8", error("not found").getBytes(UTF_8), null);
        else if (plainFiles) {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, 0);
            try (OutputStream os = x.getResponseBody()) {
                os.write(data);
            }
        } else send(x, 200, type, data, range);
    }

    /** A PDF with the book's page count; each page shows its number (Helvetica set at COS level: no font scan). */
    private byte[] pdf(JSONObject b) {
        int pages = Math.max(1, b.getIntValue("pages"));
        String title = (" " + b.getString("name").replaceAll("[^ -~]|[()\\\\]", "")).replaceAll(" +$", "");
        return files.computeIfAbsent(b.getString("id") + "_" + pages + "_" + b.getString("file_time") + ".pdf", k -> {
            try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                COSDictionary font = new COSDictionary(), fonts = new COSDictionary(), res = new COSDictionary();
                font.setItem(COSName.TYPE, COSName.FONT);
                font.setItem(COSName.SUBTYPE, COSName.TYPE1);
                font.setName(COSName.BASE_FONT, "Helvetica");
                fonts.setItem("F1", font);
                res.setItem(COSName.FONT, fonts);
                for (int i = 1; i <= pages; i++) {
                    PDPage page = new PDPage(PDRectangle.A5);
                    page.setResources(new PDResources(res));
                    PDStream text = new PDStream(doc);
                    try (OutputStream os = text.createOutputStream()) {
                        os.write(("BT /F1 40 Tf 60 320 Td (Page " + i + ") Tj /F1 12 Tf 0 -40 Td (Book " + b.getString("id")
                                + title + " - " + i + " of " + pages + ") Tj ET").getBytes(ISO_8859_1));
                    }
                    page.setContents(text);
                    doc.addPage(page);
                }
                doc.save(out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** A 120x160 cover-like picture whose colour depends on the path. */
    private static byte[] png(String path) {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, 120, 160);
        g.setColor(Color.WHITE);
        g.fillRect(15, 30, 90, 14);
        g.fillRect(15, 54, 60, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Half a second of a 500 Hz square wave, 8 kHz 8-bit mono WAV. */
    private static byte[] wav() {
        int n = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(ISO_8859_1)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) ((i / 8) % 2 == 0 ? 96 : 160));
        return b.array();
    }
}
