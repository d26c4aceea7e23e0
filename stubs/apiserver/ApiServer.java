/*
 * Stand-in for the app's API server (the backend behind RetrofitParams.baseUrl, which the system
 * property "kiss.baseUrl" points here). A loopback HTTP server that answers the form posts of
 * UserApi and CourseApi from state kept in memory, seeded from data.json beside this file, and
 * serves the lesson media (GET /media/<name>) and the files uploaded to it (GET /upload/...).
 * Answers use the app's envelope {"errorCode", "errorMsg", "data"}; errorCode 0 is success and
 * 1004 an unknown or cancelled token.
 */
package apiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class ApiServer {

    // LessonListResp's game flags, in the order of their `mode` for api/courseWare/game (1..6)
    private static final String[] GAME_FLAGS =
            {"word_games", "word_two_games", "speaking_games", "phonics", "phonic_games", "reading_games"};

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();   // "mobile/type" -> code sent, not yet used
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Part> uploads = new HashMap<>();   // "upload/<n>/<name>" -> file
    private final List<Record> records = new ArrayList<>();
    private String refused;                                     // a path answered with HTTP 503

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/data.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Test hook, the user's phone: the SMS code last sent to mobile for type, or null once used. */
    public synchronized String lastCode(String mobile, int type) {
        return codes.get(mobile + "/" + type);
    }

    /** Test hook, the server's side: the policy version that api/version/privacy answers (data.json seeds "113"). */
    public synchronized void setPrivacyVersion(String version) {
        data.privacy_version = version;
    }

    /** Test hook, the server's own view: "type course seconds score follow_url reading_id" of each record of the account's children. */
    public synchronized List<String> records(String mobile) {
        Account a = byMobile(mobile);
        List<String> list = new ArrayList<>();
        for (Record r : records)
            if (a != null && a.children.contains(r.child)) list.add(r.type + " " + r.course + " " + r.length + " " + r.score + " " + r.followUrl + " " + r.readingId);
        return list;
    }

    /** Test hook, a failing server: answers HTTP 503 to path (null: to none) and to nothing else. */
    public synchronized void refuse(String path) {
        refused = path;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals(refused)) {
            send(ex, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("media/")) {
            InputStream in = ApiServer.class.getResourceAsStream("/apiserver/" + path);
            if (in == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else try (in) { send(ex, 200, contentType(path), in.readAllBytes()); }
            return;
        }
        if (path.startsWith("upload/")) {
            Part p = uploads.get(path);
            if (p == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, p.type, p.bytes);
            return;
        }
        Map<String, String> f = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), f);
        Map<String, Part> parts = new HashMap<>();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) parseMultipart(body, ct, parts);
        else parseForm(new String(body, StandardCharsets.UTF_8), f);
        Map<String, Object> env = new LinkedHashMap<>();
        try {
            Object d = api(path, f, parts);
            env.put("errorCode", 0);
            env.put("errorMsg", "成功");
            env.put("data", d);
        } catch (NotFound e) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        } catch (Err e) {
            env.put("errorCode", e.code);
            env.put("errorMsg", e.getMessage());
        } catch (RuntimeException e) {   // a malformed request
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private Object api(String path, Map<String, String> f, Map<String, Part> parts) {
        String mobile = f.get("mobile");
        switch (path) {
            case "common/code": {
                String code = String.valueOf(1000 + random.nextInt(9000));
                codes.put(mobile + "/" + f.get("type"), code);
                return map("code", code);
            }
            case "api/mobile/codeLogin": {
                checkCode(mobile, 1, f.get("code"));
                Account a = byMobile(mobile);
                if (a != null) return login(a, 2);
                return login(newAccount(mobile, f.get("password")), 1);
            }
            case "api/mobile/passwordLogin": {
                Account a = byMobile(mobile);
                if (a == null) throw new Err(1, "该手机号未注册");
                if (!a.password.equals(f.get("password"))) throw new Err(1, "密码错误");
                return login(a, 2);
            }
            case "api/mobile/resetPassword": {
                Account a = byMobile(mobile);
                if (a == null) throw new Err(1, "该手机号未注册");
                checkCode(mobile, 2, f.get("code"));
                a.password = f.get("password");
                return null;
            }
            case "api/mobile/otherLogin": {
                Account a = byUid(f.get("type") + ":" + f.get("uid"));
                return a == null ? map("status", 0) : login(a, 2);
            }
            case "api/mobile/otherRegister": {
                checkCode(mobile, 1, f.get("code"));
                Account a = byMobile(mobile);
                int status = a == null ? 1 : 2;
                if (a == null) a = newAccount(mobile, f.get("password"));
                a.uids.add(f.get("type") + ":" + f.get("uid"));
                if (a.name.isEmpty() && f.get("name") != null) a.name = f.get("name");
                return login(a, status);
            }
            case "common/upload":
            case "common/upload/audio/add": {
                Part p = parts.get("file");
                if (p == null) throw new Err(1, "上传失败");
                String dir = "upload/" + (uploads.size() + 1) + "/";
                uploads.put(dir + p.name, p);
                return map("url", baseUrl() + dir + URLEncoder.encode(p.name, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            case "api/version/privacy":
                return map("version", data.privacy_version);
        }
        if (!path.startsWith("api/user/") && !path.startsWith("api/child/") && !path.startsWith("api/courseWare/"))
            throw new NotFound();
        Account a = tokens.get(f.get("token"));
        if (a == null) throw new Err(1004, "登录已失效，请重新登录");
        a.days.add(LocalDate.now().toString());
        Child current = child(a.current);
        switch (path) {
            case "api/user/complete": {
                String name = f.get("child_name");
                if (name == null || name.trim().isEmpty()) throw new Err(1, "请完整填写信息");
                Child c = new Child();
                for (Child o : data.children) c.id = Math.max(c.id, o.id);
                c.id++;
                c.name = name.trim();
                c.avatar = f.get("child_avatar");
                c.birthday = f.get("child_birthday");
                c.sex = Integer.parseInt(f.getOrDefault("child_sex", "1"));
                c.ended_at = LocalDate.now().toString();   // nothing bought yet: no level unlocked
                data.children.add(c);
                a.children.add(c.id);
                a.current = c.id;
                return null;
            }
            case "api/user/children": {
                List<Object> list = new ArrayList<>();
                for (int id : a.children) {
                    Child c = child(id);
                    list.add(map("get_children", childJson(c), "get_level", levelNames(c), "user_id", a.id, "child_id", c.id));
                }
                return list;
            }
            case "api/user/replace": {
                int id = Integer.parseInt(f.getOrDefault("child_id", "0"));
                if (!a.children.contains(id)) throw new Err(1, "宝宝不存在");
                a.current = id;
                return null;
            }
            case "api/user/detail":
                return map("id", String.valueOf(a.id), "name", a.name, "mobile", a.mobile,
                        "child_name", current == null ? "" : current.name,
                        "child_id", current == null ? "" : String.valueOf(current.id));
            case "api/child/store": {
                Child c = null;
                for (Child o : data.children) if (o.code != null && o.code.equals(f.get("code"))) c = o;
                if (c == null) throw new Err(1, "二维码无效");
                Account owner = owner(c);
                if (owner != null && owner != a) throw new Err(1, "该宝宝已被其他账号绑定");
                if (owner == null) a.children.add(c.id);
                if (current == null) a.current = c.id;
                return map("child", childJson(c), "level", levelNames(c));
            }
            case "api/child/report/index": {
                if (current == null) throw new Err(1, "请先选择宝宝");
                ZoneId zone = ZoneId.systemDefault();
                LocalDate today = LocalDate.now();
                long dayStart = today.atStartOfDay(zone).toInstant().toEpochMilli();
                long weekStart = today.with(DayOfWeek.MONDAY).atStartOfDay(zone).toInstant().toEpochMilli();
                long total = 0, week = 0, day = 0;
                for (Record r : records) {
                    if (r.child != current.id) continue;
                    total += r.length;
                    if (r.at >= weekStart) week += r.length;
                    if (r.at >= dayStart) day += r.length;
                }
                List<Object> medals = new ArrayList<>();
                for (int l : current.levels)
                    medals.add(map("child_id", current.id, "medal_pic", media(level(l).medal), "medal_name", level(l).name));
                // times in whole minutes of the seconds recorded
                return map("id", current.id, "name", current.name, "avatar", media(current.avatar),
                        "ended_at", current.ended_at, "get_all_level", medals, "login_days", a.days.size(),
                        "total_times", String.valueOf(total / 60), "week_times", String.valueOf(week / 60),
                        "today_times", String.valueOf(day / 60));
            }
            case "api/courseWare/record": {
                if (current == null) throw new Err(1, "请先选择宝宝");
                Record r = new Record();
                r.child = current.id;
                r.course = Integer.parseInt(f.get("course_id"));
                r.type = Integer.parseInt(f.get("type"));
                r.length = Long.parseLong(f.getOrDefault("length", "0"));
                r.score = f.get("score");
                r.readingId = f.get("reading_id");
                r.followUrl = f.get("follow_url");
                r.at = System.currentTimeMillis();
                records.add(r);
                return null;
            }
            case "api/user/check-mobile-code":
                checkCode(a.mobile, 5, f.get("code"));
                return null;
            case "api/user/cancel":
                tokens.values().removeIf(o -> o == a);
                data.accounts.remove(a);
                data.children.removeIf(c -> a.children.contains(c.id));
                records.removeIf(r -> a.children.contains(r.child));
                return null;
            case "api/user/course": {
                List<Integer> unlocked = current == null ? new ArrayList<>() : current.levels;
                Map<String, Object> levelList = new LinkedHashMap<>();
                List<Object> open = new ArrayList<>();
                for (Level l : data.levels) {
                    List<Object> semesters = new ArrayList<>();
                    for (int s = 1; s <= 4; s++) {
                        int sid = l.id * 10 + s;
                        List<Object> courses = new ArrayList<>();
                        for (Course c : data.courses)
                            if (c.semester == sid)
                                courses.add(map("id", c.id, "level_id", sid, "name", c.name, "number", c.number, "type", c.type));
                        semesters.add(map("get_child_level_count", unlocked.contains(l.id) ? 1 : 0, "get_course", courses,
                                "id", sid, "nickname", "Part " + s, "pic", media(l.pic), "rank", l.id));
                        // the unlocked course levels: every semester of a level the child has
                        if (unlocked.contains(l.id)) open.add(map("id", sid, "name", l.name + " Part " + s));
                    }
                    levelList.put(String.valueOf(l.id), semesters);
                }
                return map("levelList", levelList, "level", open);
            }
        }
        if (!path.startsWith("api/courseWare/")) throw new NotFound();
        Course c = null;
        for (Course o : data.courses) if (String.valueOf(o.id).equals(f.get("course_id"))) c = o;
        if (c == null) throw new Err(1, "课程不存在");
        int mode = Integer.parseInt(f.getOrDefault("mode", "0"));
        switch (path) {
            case "api/courseWare/list": {
                Map<String, Object> m = map("course_id", c.id, "songs", flag(c.song != null),
                        "word_intros", flag(hasWords(c, 1)), "word_two", flag(hasWords(c, 2)),
                        "speakings", flag(hasWords(c, 3)), "readings", flag(!c.reading.isEmpty()),
                        "writings", flag(!c.writing.isEmpty()));
                for (int i = 0; i < GAME_FLAGS.length; i++) m.put(GAME_FLAGS[i], flag(c.games.containsKey(String.valueOf(i + 1))));
                return m;
            }
            case "api/courseWare/game": {
                String file = c.games.get(String.valueOf(mode));
                if (file == null) throw new Err(1, "暂无游戏");
                return map("course_id", c.id, "id", c.id * 10 + mode, "url", media(file),
                        "new_url", media(c.new_games.get(String.valueOf(mode))));
            }
            case "api/courseWare/pronunciation": {
                List<Object> list = new ArrayList<>();
                List<Word> words = c.words.getOrDefault(String.valueOf(mode), new ArrayList<>());
                for (int i = 0; i < words.size(); i++) {
                    Word w = words.get(i);
                    list.add(map("id", wordId(c, mode, i), "course_id", c.id, "name", w.name, "mode", mode,
                            "zhu_tu", media(w.pic), "zhu_mp3", media(w.mp3)));
                }
                return list;
            }
            case "api/courseWare/relation": {
                List<Object> list = new ArrayList<>();
                for (Course r : related(c, mode)) {
                    List<Object> prons = new ArrayList<>();
                    List<Word> words = r.words.get(String.valueOf(mode));
                    for (int i = 0; i < words.size(); i++)
                        prons.add(map("course_id", r.id, "id", wordId(r, mode, i), "mode", mode, "name", words.get(i).name, "type", r.type));
                    list.add(map("get_pron", prons, "id", r.id, "name", r.name, "number", r.number));
                }
                return list;
            }
            case "api/courseWare/reading": {
                List<Object> info = new ArrayList<>();
                for (int i = 0; i < c.reading.size(); i++) {
                    Reading r = c.reading.get(i);
                    info.add(map("id", c.id * 100 + i + 1, "course_id", c.id, "ch", r.ch, "en", r.en,
                            "length", r.length, "pic", media(r.pic), "url", media(r.mp3)));
                }
                // the closing share/again page that CourseReadingActivity ends on: a picture, no text or audio
                info.add(map("id", c.id * 100 + c.reading.size() + 1, "course_id", c.id, "ch", "", "en", "",
                        "length", 0, "pic", media("read_end.png"), "url", ""));
                return map("info", info);
            }
            case "api/courseWare/writing": {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < c.writing.size(); i++)
                    list.add(map("id", c.id * 100 + i + 1, "course_id", c.id, "pic", media(c.writing.get(i))));
                return list;
            }
            case "api/courseWare/song":
                if (c.song == null) throw new Err(1, "暂无歌曲");
                return map("id", c.id, "course_id", c.id, "url", media(c.song.url), "pic", media(c.song.pic), "mode", c.song.mode);
        }
        throw new NotFound();
    }

    private void checkCode(String mobile, int type, String code) {
        String key = mobile + "/" + type;
        if (code == null || !code.equals(codes.get(key))) throw new Err(1, "验证码错误");
        codes.remove(key);
    }

    private Map<String, Object> login(Account a, int status) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        a.days.add(LocalDate.now().toString());
        Child c = child(a.current);
        return map("token", token, "mobile", a.mobile, "status", status, "child_name", c == null ? "" : c.name);
    }

    private Account newAccount(String mobile, String password) {
        Account a = new Account();
        for (Account o : data.accounts) a.id = Math.max(a.id, o.id);
        a.id++;
        a.mobile = mobile;
        a.password = password;
        data.accounts.add(a);
        return a;
    }

    private Account byMobile(String mobile) {
        for (Account a : data.accounts) if (a.mobile.equals(mobile)) return a;
        return null;
    }

    private Account byUid(String uid) {
        for (Account a : data.accounts) if (a.uids.contains(uid)) return a;
        return null;
    }

    private Account owner(Child c) {
        for (Account a : data.accounts) if (a.children.contains(c.id)) return a;
        return null;
    }

    private Child child(int id) {
        for (Child c : data.children) if (c.id == id) return c;
        return null;
    }

    private Level level(int id) {
        for (Level l : data.levels) if (l.id == id) return l;
        return null;
    }

    private Map<String, Object> childJson(Child c) {
        return map("id", c.id, "name", c.name, "avatar", media(c.avatar), "birthday", c.birthday, "ended_at", c.ended_at);
    }

    private List<Object> levelNames(Child c) {
        List<Object> list = new ArrayList<>();
        for (int l : c.levels) list.add(map("name", level(l).name));
        return list;
    }

    /** The courses a type-3 course draws its words of this mode from. */
    private List<Course> related(Course c, int mode) {
        List<Course> list = new ArrayList<>();
        for (Course o : data.courses)
            if (c.relation.contains(o.id) && !o.words.getOrDefault(String.valueOf(mode), new ArrayList<>()).isEmpty()) list.add(o);
        return list;
    }

    private boolean hasWords(Course c, int mode) {
        return !c.words.getOrDefault(String.valueOf(mode), new ArrayList<>()).isEmpty() || !related(c, mode).isEmpty();
    }

    private static int wordId(Course c, int mode, int i) {
        return c.id * 100 + mode * 10 + i + 1;
    }

    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    private String media(String name) {
        return name == null || name.startsWith("http") ? name : baseUrl() + "media/" + name;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void parseForm(String s, Map<String, String> f) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body into its parts, by field name. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, Part> parts) {
        byte[] delim = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;             // past the boundary's CRLF ("--" ends the body)
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delim, headStart);
            if (headEnd < 0 || next < 0) return;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            Part p = new Part();
            p.type = "application/octet-stream";
            String field = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) p.type = line.substring(13).trim();
                if (lower.startsWith("content-disposition:")) {
                    field = line.replaceAll(".*[; ]name=\"([^\"]*)\".*", "$1");
                    if (line.contains("filename=\"")) p.name = line.replaceAll(".*filename=\"([^\"]*)\".*", "$1");
                }
            }
            int from = headEnd + 4, to = next - 2;              // the part ends with CRLF before the boundary
            p.bytes = new byte[Math.max(to - from, 0)];
            System.arraycopy(body, from, p.bytes, 0, p.bytes.length);
            if (p.name == null || p.name.isEmpty()) p.name = "file";
            if (field != null) parts.put(field, p);
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Err extends RuntimeException {
        final int code;

        Err(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class NotFound extends RuntimeException {
    }

    // The data file's shape (Gson fills these by field name)
    private static class Data {
        String privacy_version;
        List<Account> accounts;
        List<Child> children;
        List<Level> levels;
        List<Course> courses;
    }

    private static class Account {
        int id, current;
        String mobile, password, name = "";
        List<String> uids = new ArrayList<>();   // "<platform type>:<platform uid>"
        List<Integer> children = new ArrayList<>();
        Set<String> days = new TreeSet<>();      // dates the account was used on (login days)
    }

    private static class Child {
        int id, sex;
        String name, avatar, birthday, ended_at, code;   // code: the child's QR code, if it has one
        List<Integer> levels = new ArrayList<>();
    }

    private static class Level {
        int id;
        String name, pic, medal;
    }

    private static class Course {
        int id, semester, number, type;   // semester: level * 10 + 1..4; type 3 draws words from `relation`
        String name;
        Song song;
        Map<String, List<Word>> words = new HashMap<>();   // by pronunciation mode 1, 2, 3
        List<Reading> reading = new ArrayList<>();
        List<String> writing = new ArrayList<>();
        Map<String, String> games = new HashMap<>();       // by game mode, see GAME_FLAGS
        Map<String, String> new_games = new HashMap<>();   // by game mode: a newer page of that game, if any
        List<Integer> relation = new ArrayList<>();
    }

    private static class Song {
        String url, pic;
        int mode;
    }

    private static class Word {
        String name, pic, mp3;
    }

    private static class Reading {
        String en, ch, pic, mp3;
        int length;
    }

    private static class Record {
        int child, course, type;
        long length, at;
        String score, readingId, followUrl;
    }

    private static class Part {
        String name, type;
        byte[] bytes;
    }
}
