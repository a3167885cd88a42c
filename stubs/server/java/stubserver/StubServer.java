/*
 * STAND-IN for the app's backend, which cannot be had here: a small replacement that answers every
 * action the app sends (the backend contract, shared/SERVER.md §9) from state kept in memory and
 * seeded from data.json. It also stands in for the SMS gateway (codes are printed, not sent) and
 * serves placeholder files and pages. It is not the real service. Payment: it creates orders and
 * pay parameters but never marks an order paid; only code among the tests may do that
 * (Order.paid). Start by hand (see README.md):
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {
    public static final String COOKIE = "JSESSIONID";
    static final Charset UTF8 = Charset.forName("UTF-8"), LATIN1 = Charset.forName("ISO-8859-1");
    static final long SMS_MILLIS = 10 * 60 * 1000L;
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\""), TEL = Pattern.compile("\\d{11}"),
            DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /** seed catalogue, by id: grade books (with textName, levels), levels (bookID, level, words), words (levelID) */
    public final JSONArray textBooks;
    public final Map<String, JSONObject> books = new LinkedHashMap<>(), levels = new LinkedHashMap<>(), words = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    /** session id -> user id */
    public final Map<String, String> sessions = new HashMap<>();
    /** upload path -> bytes of the portraits sent through editUser */
    public final Map<String, byte[]> uploads = new HashMap<>();
    /** deviceCode, channelCode, time of each addAppActivation */
    public final List<JSONObject> activations = new ArrayList<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Long> smsTimes = new HashMap<>();
    /** numbers whose SMS code was checked; one login of a new user or one tel change uses it up */
    final Set<String> smsChecked = new HashSet<>();
    final JSONObject data;
    final File folder;
    final int port;
    final Random random = new Random();
    private HttpServer http;
    private int seq;

    StubServer(int port, File folder) throws IOException {
        this.port = port;
        this.folder = folder;
        data = JSON.parseObject(new String(Files.readAllBytes(new File(folder, "data.json").toPath()), UTF8));
        textBooks = data.getJSONArray("textBooks");
        for (JSONObject tb : items(textBooks)) {
            for (JSONObject b : items(tb.getJSONArray("books"))) {
                b.put("textName", tb.getString("textName"));
                books.put(b.getString("id"), b);
                JSONArray ls = new JSONArray();
                for (int i = 0; i < b.getJSONArray("levels").size(); i++) {
                    JSONObject l = new JSONObject();
                    l.put("id", String.format("%s%02d", b.getString("id"), i + 1));
                    l.put("level", i + 1);
                    l.put("bookID", b.getString("id"));
                    List<JSONObject> ws = items(b.getJSONArray("levels").getJSONArray(i));
                    for (int j = 0; j < ws.size(); j++) {
                        ws.get(j).put("id", String.format("%s%02d", l.getString("id"), j + 1));
                        ws.get(j).put("levelID", l.getString("id"));
                        words.put(ws.get(j).getString("id"), ws.get(j));
                    }
                    l.put("words", ws);
                    levels.put(l.getString("id"), l);
                    ls.add(l);
                }
                b.put("levels", ls);
            }
        }
        for (JSONObject g : items(data.getJSONArray("groups"))) {
            Group group = g.toJavaObject(Group.class);
            group.endingTime = System.currentTimeMillis() + g.getLongValue("endMinutes") * 60000L;
            groups.put(group.id, group);
        }
    }

    /** Starts on 127.0.0.1:port with the data and files of the folder stubs/server below the working directory. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File("stubs/server"));
    }

    public static StubServer start(int port, File folder) throws IOException {
        StubServer s = new StubServer(port, folder);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", s);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("Stub server on http://127.0.0.1:" + s.port + "/");
    }

    /** The last SMS code sent to the number, or null. */
    public synchronized String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    public synchronized User userByTel(String tel) {
        return find("tel", tel);
    }

    /** Creates a user as a first SMS login does (name null, so the app asks for the profile). */
    public synchronized User newUser(String tel) {
        User u = new User();
        u.id = next();
        u.tel = tel;
        users.put(u.id, u);
        return u;
    }

    String next() {
        return String.valueOf(++seq);
    }

    User find(String field, String value) {
        for (User u : users.values()) {
            String v = field.equals("tel") ? u.tel : field.equals("qqOpenid") ? u.qqOpenid : u.unionid;
            if (value != null && value.equals(v)) {
                return u;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- transport

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // The raw target: a base URL ending in "/" plus an action starting with "/" gives "//data/..".
            String target = ex.getRequestURI().toString(), path = URLDecoder.decode(target.split("\\?")[0], "UTF-8").replaceAll("/+", "/");
            Map<String, String> p = new HashMap<>();
            byte[][] file = new byte[1][];
            form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null, p);
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/") && m.find()) {
                multipart(new String(body, LATIN1), m.group(1), p, file);
            } else {
                form(new String(body, LATIN1), p);
            }
            if (path.startsWith("/upload/")) {
                upload(ex, path.substring(8));
            } else if (path.startsWith("/web/")) {
                String html;
                synchronized (this) {
                    html = page(path.substring(5), p);
                }
                send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8", (html == null ? html("404", "<p>页面不存在</p>") : html).getBytes(UTF8));
            } else {
                JSONObject reply;
                synchronized (this) {
                    reply = action(ex, path, p, file[0]);
                }
                send(ex, reply == null ? 404 : 200, "application/json; charset=UTF-8",
                        (reply == null ? reply(404, "msg", "unknown action") : reply).toJSONString().getBytes(UTF8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Url-encoded pairs; a missing value, "" and "null" count as absent (SERVER.md §1.2). */
    static void form(String s, Map<String, String> p) throws IOException {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                put(p, URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
    }

    static void put(Map<String, String> p, String key, String value) {
        if (!value.isEmpty() && !value.equals("null")) {
            p.put(key, value);
        }
    }

    /** Multipart fields into p; the content of any non-empty file part into file[0]. */
    static void multipart(String body, String boundary, Map<String, String> p, byte[][] file) {
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) {
                continue;
            }
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, h).contains("filename=")) {
                file[0] = value.isEmpty() ? file[0] : value.getBytes(LATIN1);
            } else {
                put(p, m.group(1), new String(value.getBytes(LATIN1), UTF8));
            }
        }
    }

    void upload(HttpExchange ex, String rel) throws IOException {
        byte[] b;
        synchronized (this) {
            b = uploads.get(rel);
        }
        File f = new File(folder, "files/" + rel);
        if (b == null && !rel.contains("..") && f.isFile()) {
            b = Files.readAllBytes(f.toPath());
        }
        String type = rel.endsWith(".png") ? "image/png" : rel.endsWith(".wav") ? "audio/wav" : rel.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        send(ex, b == null ? 404 : 200, b == null ? "text/plain" : type, b == null ? new byte[0] : b);
    }

    // ---------------------------------------------------------------- replies

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject reply(int state, Object... kv) {
        JSONObject o = obj(kv);
        o.put("state", state);
        return o;
    }

    static List<JSONObject> items(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    static int num(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(UTF8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(Map<String, Set<String>> days, String wordID) {
        if (!days.containsKey(today())) {
            days.put(today(), new HashSet<String>());
        }
        days.get(today()).add(wordID);
    }

    static int size(Set<String> s) {
        return s == null ? 0 : s.size();
    }

    JSONObject login(HttpExchange ex, User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.id);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
        return reply(0, "user", userJson(u));
    }

    User session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("\\b" + COOKIE + "=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? users.get(sessions.get(m.group(1))) : null;
    }

    public boolean bought(User u, String bookID) {
        for (Order o : orders.values()) {
            if (o.paid && o.userID.equals(u.id) && o.bookID.equals(bookID)) {
                return true;
            }
        }
        return false;
    }

    int practice(User u, String wordID) {
        Integer n = u.practiceNum.get(wordID);
        return n == null ? 0 : n;
    }

    int clearance(User u, JSONObject level) {
        int min = Integer.MAX_VALUE;
        for (JSONObject w : items(level.getJSONArray("words"))) {
            min = Math.min(min, practice(u, w.getString("id")));
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /** The stored current level of the book, or its first level. */
    String nowLevel(User u, String bookID) {
        List<JSONObject> ls = items(books.get(bookID).getJSONArray("levels"));
        return u.nowLevel.containsKey(bookID) ? u.nowLevel.get(bookID) : ls.isEmpty() ? null : ls.get(0).getString("id");
    }

    /** The level if it exists and is open to the user (first level or bought book), else null. */
    JSONObject openLevel(User u, String levelID) {
        JSONObject l = levels.get(levelID);
        return l != null && (l.getIntValue("level") == 1 || bought(u, l.getString("bookID"))) ? l : null;
    }

    /** The level's words the user has practised (the ones reviews use). */
    List<JSONObject> learned(User u, JSONObject level) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject w : items(level.getJSONArray("words"))) {
            if (practice(u, w.getString("id")) > 0) {
                l.add(w);
            }
        }
        return l;
    }

    JSONObject userJson(User u) {
        JSONObject b = books.get(u.nowBookID);
        Set<String> days = new TreeSet<>(u.practiceDays.keySet()), reviewed = new HashSet<>();
        days.addAll(u.reviewDays.keySet());
        for (Set<String> s : u.reviewDays.values()) {
            reviewed.addAll(s);
        }
        int learnedNum = 0;
        for (int n : u.practiceNum.values()) {
            learnedNum += n > 0 ? 1 : 0;
        }
        return obj("id", u.id, "name", u.name, "sex", u.sex, "birthday", u.birthday, "tel", u.tel, "headPortrait", u.headPortrait,
                "qqOpenid", u.qqOpenid, "unionid", u.unionid, "nowBookID", u.nowBookID, "nowBookType", u.nowBookType,
                "nowBookName", b == null ? null : b.getString("textName") + " " + b.getString("gradeName"),
                "userPracticeWordNum", learnedNum, "reviewWordNum", reviewed.size(), "bookLevelNum", days.size());
    }

    JSONObject bookJson(User u, JSONObject b) {
        int wordNum = 0, finished = 0;
        List<JSONObject> ls = items(b.getJSONArray("levels"));
        for (JSONObject l : ls) {
            wordNum += l.getJSONArray("words").size();
            finished += clearance(u, l) > 0 ? 1 : 0;
        }
        return obj("id", b.getString("id"), "textName", b.getString("textName"), "gradeName", b.getString("gradeName"),
                "wordNum", wordNum, "isBuy", bought(u, b.getString("id")) ? 1 : 0, "rmbPrice", b.get("rmbPrice"),
                "bookFinishFlag", !ls.isEmpty() && finished == ls.size() ? 1 : 0, "addedBookID", u.shelf.get(b.getString("id")));
    }

    JSONObject levelJson(User u, JSONObject l) {
        String bookID = l.getString("bookID");
        return obj("id", l.getString("id"), "level", l.getIntValue("level"), "clearanceNum", clearance(u, l),
                "isBuy", bought(u, bookID) ? 1 : 0, "textGradeBookID", bookID, "rmbPrice", books.get(bookID).get("rmbPrice"),
                "userNowLevelFlag", bookID.equals(u.nowBookID) && l.getString("id").equals(nowLevel(u, bookID)) ? 1 : 0);
    }

    JSONArray wordList(User u, List<JSONObject> ws) {
        JSONArray a = new JSONArray();
        for (JSONObject w : ws) {
            a.add(obj("id", w.getString("id"), "word", w.getString("word"), "description", w.getString("description"),
                    "phonetic", w.getString("phonetic"), "audioPath", w.getString("audioPath"),
                    "sentenceList", Collections.singletonList(obj("sentence", w.getString("sentence"))),
                    "practiceNum", practice(u, w.getString("id"))));
        }
        return a;
    }

    JSONObject groupJson(Group g) {
        JSONObject b = books.get(g.bookID);
        return obj("id", g.id, "bookID", g.bookID, "img", g.img, "title", g.title, "textName", b.getString("textName"),
                "gradeName", b.getString("gradeName"), "minNum", g.minNum, "maxNum", g.maxNum, "buySum", g.buySum,
                "groupPrice", g.groupPrice, "endingTimeSt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(g.endingTime)));
    }

    /** A page of the groups (newest deadline first) that are open, or that the user joined. */
    JSONObject groupPage(User u, Map<String, String> p, boolean joined) {
        List<Group> gs = new ArrayList<>();
        for (Group g : groups.values()) {
            if (joined ? g.members.contains(u.id) : g.isOpen()) {
                gs.add(g);
            }
        }
        Collections.sort(gs, new Comparator<Group>() {
            public int compare(Group a, Group b) {
                return Long.compare(b.endingTime, a.endingTime);
            }
        });
        int offset = Math.max(0, num(p.get("offset"))), length = p.containsKey("length") ? Math.max(0, num(p.get("length"))) : 10;
        JSONArray list = new JSONArray();
        for (Group g : gs.subList(Math.min(offset, gs.size()), Math.min(offset + length, gs.size()))) {
            list.add(groupJson(g));
        }
        return reply(0, "list", list);
    }

    /** The open group buy of the book the user may join (the newest), or null. */
    Group offer(String bookID) {
        Group best = null;
        for (Group g : groups.values()) {
            if (g.bookID.equals(bookID) && g.isOpen() && (best == null || g.endingTime > best.endingTime)) {
                best = g;
            }
        }
        return best;
    }

    /** WeChat pay parameters for an unpaid order of the user; nothing here ever pays it. */
    JSONObject pay(User u, Map<String, String> p, boolean group) {
        Order o = orders.get(p.get("orderID"));
        Group g = groups.get(p.get("groupBuyTypeID"));
        if (o == null || !o.userID.equals(u.id)) {
            return reply(1, "msg", "订单不存在");
        }
        if (o.paid || bought(u, o.bookID)) {
            return reply(1, "msg", "已购买");
        }
        if (group && (g == null || !g.bookID.equals(o.bookID) || !g.isOpen())) {
            return reply(1, "msg", "拼团不可参加");
        }
        if (group) {
            o.amount = g.groupPrice;
        }
        JSONObject cfg = data.getJSONObject("pay");
        // The prepay id is made up locally from the time, the order id and a random number. With
        // WeChat Pay it is issued by WeChat's ordering API, so these pay parameters refer to no
        // real WeChat order.
        o.prepayID = "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + o.id + Integer.toHexString(random.nextInt());
        JSONObject m = obj("appid", cfg.getString("appid"), "noncestr", UUID.randomUUID().toString().replace("-", ""),
                "package", "Sign=WXPay", "partnerid", cfg.getString("partnerid"), "prepayid", o.prepayID,
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            s.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        m.put("sign", hex("MD5", s + "key=" + cfg.getString("key")).toUpperCase());
        return reply(0, "msg", m);
    }

    /** Binds (id non-null) or unbinds QQ (type 1) or WeChat (type 2) for the user. */
    static void bind(User u, int type, String id) {
        if (type == 1) {
            u.qqOpenid = id;
        } else {
            u.unionid = id;
        }
    }

    // ---------------------------------------------------------------- actions (SERVER.md §4, §7.1)

    JSONObject action(HttpExchange ex, String path, Map<String, String> p, byte[] file) {
        String tel = p.get("tel");
        switch (path) {
            case "/data/login/addAppActivation":
                if (!p.containsKey("deviceCode")) {
                    return reply(1, "msg", "缺少设备号");
                }
                activations.add(obj("deviceCode", p.get("deviceCode"), "channelCode", p.get("channelCode"), "time", new Date()));
                return reply(0);
            case "/data/login/sendSmsToken":
                if (tel == null || !TEL.matcher(tel).matches()) {
                    return reply(1, "msg", "手机号不正确");
                }
                smsCodes.put(tel, String.format("%06d", random.nextInt(1000000)));
                smsTimes.put(tel, System.currentTimeMillis());
                // The code only goes to standard output, where tests read it back through smsCode;
                // a real SMS gateway would deliver it to the phone as a text message.
                System.out.println("SMS to " + tel + ": " + smsCodes.get(tel));
                return reply(0);
            case "/data/login/checkSmsToken":
                if (tel == null || !smsCodes.containsKey(tel) || !smsCodes.get(tel).equals(p.get("smsToken"))
                        || System.currentTimeMillis() - smsTimes.get(tel) > SMS_MILLIS) {
                    return reply(1, "msg", "验证码错误");
                }
                smsChecked.add(tel);
                return reply(0);
            case "/data/login/login": {
                User u = userByTel(tel);
                if (u == null && tel != null && smsChecked.remove(tel)) {
                    u = newUser(tel);
                }
                if (u == null) {
                    return reply(1, "msg", "请先验证手机号");
                }
                return login(ex, u);
            }
            case "/data/login/passwordLogin": {
                User u = userByTel(tel);
                if (u == null || u.passwordHash == null) {
                    return reply(2, "msg", "账号不存在或未设置密码");
                }
                return u.passwordHash.equals(hex("SHA-256", String.valueOf(p.get("password")))) ? login(ex, u) : reply(1, "msg", "密码错误");
            }
            case "/data/login/weixinLogin":
            case "/data/login/qqLogin": {
                String key = path.endsWith("qqLogin") ? "qqOpenid" : "unionid";
                User u = find(key, p.get(key));
                return u == null ? reply(1, "msg", "账号未绑定手机号") : login(ex, u);
            }
            case "/data/login/checkTelBangding": {
                User u = userByTel(tel);
                int type = num(p.get("checkType"));
                if (tel == null || (type != 1 && type != 2)) {
                    return reply(1, "msg", "参数错误");
                }
                boolean bound = u != null && (type == 1 ? u.qqOpenid : u.unionid) != null;
                return bound ? reply(1, "msg", type == 1 ? "该手机号已绑定QQ" : "该手机号已绑定微信") : reply(0);
            }
            default:
                break;
        }
        User u = session(ex);
        if (u == null) {
            return path.startsWith("/data/") || path.startsWith("/wx/") ? reply(9, "msg", "未登录") : null;
        }
        JSONObject b = books.get(p.containsKey("bookID") ? p.get("bookID") : p.get("gradeTextBookID"));
        JSONObject level = levels.get(p.get("levelID"));
        int type = num(p.containsKey("reviewType") ? p.get("reviewType") : p.containsKey("setType") ? p.get("setType") : p.get("checkType"));
        switch (path) {
            case "/data/user/checkQqOrWeixinBangding":
            case "/data/user/setUserQqOrWeixin": {
                String id = p.get(type == 1 ? "qqOpenid" : "unionid");
                User owner = find(type == 1 ? "qqOpenid" : "unionid", id);
                boolean unbind = path.endsWith("setUserQqOrWeixin") && num(p.get("operateType")) == 2;
                if ((type != 1 && type != 2) || (!unbind && id == null) || (unbind && u.tel == null)) {
                    return reply(1, "msg", "参数错误");
                }
                if (!unbind && owner != null && owner != u) {
                    return reply(1, "msg", "该账号已绑定其他用户");
                }
                if (path.endsWith("setUserQqOrWeixin")) {
                    bind(u, type, unbind ? null : id);
                }
                return reply(0);
            }
            case "/data/user/getUserInfoNew":
                return reply(0, "user", userJson(u));
            case "/wx/getUserInfo":
                return reply(0, "userInfo", userJson(u));
            case "/data/getAppGradeTextBookList":
            case "/data/getAppGradeTextBookListNew": {
                JSONArray list = new JSONArray();
                for (JSONObject tb : items(textBooks)) {
                    JSONArray grades = new JSONArray();
                    for (JSONObject g : items(tb.getJSONArray("books"))) {
                        grades.add(bookJson(u, g));
                    }
                    list.add(obj("id", tb.getString("id"), "textName", tb.getString("textName"), "wordHelperGradeNameList", grades));
                }
                return reply(0, "textBookList", list);
            }
            case "/data/user/addUserBook":
                if (b == null) {
                    return reply(1, "msg", "书不存在");
                }
                if (u.shelf.containsKey(b.getString("id"))) {
                    return reply(2, "msg", "已添加");
                }
                u.shelf.put(b.getString("id"), next());
                return reply(0);
            case "/data/user/editUser":
                return editUser(u, p, file);
            case "/data/user/checkTelRegister":
                return tel == null ? reply(1, "msg", "缺少手机号") : reply(0, "isRegister", userByTel(tel) == null ? 0 : 1);
            case "/data/user/getUserAddedBookData": {
                JSONArray list = new JSONArray();
                for (String id : u.shelf.keySet()) {
                    list.add(bookJson(u, books.get(id)));
                }
                return reply(0, "userAddedBookArr", list);
            }
            case "/data/user/deleteUserBook":
                if (b == null || !u.shelf.containsKey(b.getString("id")) || b.getString("id").equals(u.nowBookID)) {
                    return reply(1, "msg", "不能删除");
                }
                u.shelf.remove(b.getString("id"));
                return reply(0);
            case "/data/banner/getWordBannerList": {
                JSONArray list = new JSONArray();
                for (JSONObject bn : items(data.getJSONArray("banners"))) {
                    String c = bn.getString("content");
                    list.add(obj("img", bn.getString("img"), "type", bn.getIntValue("type"), "title", bn.getString("title"),
                            "content", c.isEmpty() || c.startsWith("http") ? c : "http://127.0.0.1:" + port + "/" + c));
                }
                return reply(0, "wordBannerList", list);
            }
            case "/data/user/getUserTextBookNowLevelDetail_new": {
                JSONObject now = books.get(u.nowBookID), l = levels.get(now == null ? null : nowLevel(u, u.nowBookID));
                if (l == null) {
                    return reply(1, "msg", "未选择课本");
                }
                return reply(0, "gradeTextBook", bookJson(u, now), "gradeBookLevel", obj("id", l.getString("id"), "level", l.getIntValue("level")),
                        "gradeBookLevelWordList", wordList(u, items(l.getJSONArray("words"))));
            }
            case "/data/getAppGradeTextBookLevel": {
                JSONObject now = books.get(u.nowBookID);
                if (now == null) {
                    return reply(1, "msg", "未选择课本");
                }
                JSONArray list = new JSONArray();
                for (JSONObject l : items(now.getJSONArray("levels"))) {
                    list.add(levelJson(u, l));
                }
                return reply(0, "gradeTextBookLevelList", list);
            }
            case "/data/user/saveUserTextBookNowLevel":
                level = openLevel(u, p.get("levelID"));
                if (level == null || !level.getString("bookID").equals(u.nowBookID)) {
                    return reply(1, "msg", "关卡未解锁");
                }
                u.nowLevel.put(u.nowBookID, level.getString("id"));
                return reply(0);
            case "/data/user/saveUserPracticeWord": {
                level = openLevel(u, p.get("levelID"));
                JSONArray ids = ids(p.get("userPracticeWordIDList"));
                if (level == null || ids == null) {
                    return reply(1, "msg", "关卡未解锁");
                }
                for (Object id : ids) {
                    JSONObject w = words.get(String.valueOf(id));
                    if (w != null && w.getString("levelID").equals(level.getString("id"))) {
                        u.practiceNum.put(w.getString("id"), practice(u, w.getString("id")) + 1);
                        log(u.practiceDays, w.getString("id"));
                    }
                }
                return reply(0, "gradeBookLevelWordList", wordList(u, items(level.getJSONArray("words"))));
            }
            case "/data/review/getReviewIndexData": {
                level = openLevel(u, p.get("levelID"));
                if (level == null) {
                    return reply(1, "msg", "关卡未解锁");
                }
                List<JSONObject> ws = learned(u, level);
                JSONObject counts = obj("reviewWordTotal", ws.size());
                for (int t = 1; t <= 3; t++) {
                    int right = 0, wrong = 0;
                    for (JSONObject w : ws) {
                        String s = u.review.get(t + ":" + w.getString("id"));
                        right += "right".equals(s) ? 1 : 0;
                        wrong += "wrong".equals(s) ? 1 : 0;
                    }
                    counts.put("reviewWordRightSum" + t, right);
                    counts.put("reviewWordWrongSum" + t, wrong);
                }
                return reply(0, "reviewIndexData", counts);
            }
            case "/data/review/getUserReviewWordList_new": {
                level = openLevel(u, p.get("levelID"));
                if (level == null || type < 1 || type > 3) {
                    return reply(1, "msg", "关卡未解锁");
                }
                List<JSONObject> wrong = new ArrayList<>(), not = new ArrayList<>();
                for (JSONObject w : learned(u, level)) {
                    String s = u.review.get(type + ":" + w.getString("id"));
                    if (s == null || s.equals("wrong")) {
                        (s == null ? not : wrong).add(w);
                    }
                }
                return reply(0, "userWrongReviewWordList", wordList(u, wrong), "userNotReviewWordList", wordList(u, not));
            }
            case "/data/review/saveUserReviewWrongWord": {
                JSONObject w = words.get(p.get("wordID"));
                if (w == null || type < 1 || type > 3) {
                    return reply(1, "msg", "参数错误");
                }
                u.review.put(type + ":" + w.getString("id"), "wrong");
                u.wrongLog.add(obj("reviewType", type, "wordID", w.getString("id"), "word", p.get("word"), "userAnswer", p.get("userAnswer"), "time", new Date()));
                return reply(0);
            }
            case "/data/review/saveUserReviewWord": {
                JSONArray wrong = ids(p.get("userWrongReviewWordIDList")), right = ids(p.get("userRightReviewWordIDList"));
                if (wrong == null || right == null || type < 1 || type > 3) {
                    return reply(1, "msg", "参数错误");
                }
                for (JSONArray list : new JSONArray[]{right, wrong}) {
                    for (Object id : list) {
                        if (words.containsKey(String.valueOf(id))) {
                            u.review.put(type + ":" + id, list == wrong ? "wrong" : "right");
                            log(u.reviewDays, String.valueOf(id));
                        }
                    }
                }
                return reply(0);
            }
            case "/data/review/userReviewWordReset":
                if (level == null || type < 1 || type > 3) {
                    return reply(1, "msg", "参数错误");
                }
                for (JSONObject w : items(level.getJSONArray("words"))) {
                    u.review.remove(type + ":" + w.getString("id"));
                }
                return reply(0);
            case "/data/groupbuy/isBookCanGroupBuy": {
                Group g = b == null ? null : offer(b.getString("id"));
                return b == null ? reply(1, "msg", "书不存在") : reply(0, "msg", g == null ? null : groupJson(g));
            }
            case "/data/groupbuy/isUserAreadyJoinTheGroupBuy": {
                if (b == null) {
                    return reply(1, "msg", "书不存在");
                }
                for (Group g : groups.values()) {
                    if (g.bookID.equals(b.getString("id")) && g.members.contains(u.id)) {
                        return reply(g.isOpen() ? 3 : 4, "msg", groupJson(g));
                    }
                }
                Group g = offer(b.getString("id"));
                return reply(2, "msg", g == null ? null : groupJson(g));
            }
            case "/data/addUserBuy": {
                if (b == null || bought(u, b.getString("id"))) {
                    return reply(1, "msg", b == null ? "书不存在" : "已购买");
                }
                Order o = new Order();
                o.id = next();
                o.userID = u.id;
                o.bookID = b.getString("id");
                o.amount = b.getDoubleValue("rmbPrice");
                orders.put(o.id, o);
                return reply(0, "msg", obj("id", o.id, "gradeTextBookID", o.bookID, "amount", o.amount));
            }
            case "/data/wx/weixinOrder":
            case "/data/groupbuy/weixinGroupBuyOrder":
                return pay(u, p, path.endsWith("GroupBuyOrder"));
            case "/data/groupbuy/getUserTakePartInGroupBuyList":
            case "/data/groupbuy/getSystemNowGroupBuyList":
                return groupPage(u, p, path.endsWith("TakePartInGroupBuyList"));
            case "/data/word/sharePageBackground/getRandomPageBackgroundImg":
            case "/data/word/shareWords/getRandomShareWords": {
                JSONArray a = data.getJSONArray(path.endsWith("Img") ? "backgrounds" : "shareWords");
                return reply(0, "msg", a.getString(random.nextInt(a.size())));
            }
            case "/data/user/getUserTodayWordData": {
                int days = userJson(u).getIntValue("bookLevelNum");
                return reply(0, "todayWordData", obj("todayUserPracticeWordNum", size(u.practiceDays.get(today())),
                        "todayReviewWordNum", size(u.reviewDays.get(today())), "todayBookLevelNum", days));
            }
            default:
                return null;
        }
    }

    static JSONArray ids(String s) {
        try {
            return s == null ? null : JSON.parseArray(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Checks every field sent first, then changes them all (SERVER.md §4.3). */
    JSONObject editUser(User u, Map<String, String> p, byte[] file) {
        String name = p.get("name") == null ? null : p.get("name").trim(), tel = p.get("tel"), birthday = p.get("birthday"), bookID = p.get("nowBookID");
        int sex = num(p.get("sex"));
        User owner = userByTel(tel);
        if (owner != null && owner != u) {
            return reply(3, "msg", "该手机号已被其他账号使用", "user", userJson(u));
        }
        String error = p.containsKey("name") && name.isEmpty() ? "昵称不能为空"
                : p.containsKey("sex") && (sex < 0 || sex > 2) ? "性别不正确"
                : birthday != null && !DAY.matcher(birthday).matches() ? "生日格式不正确"
                : bookID != null && !books.containsKey(bookID) ? "书不存在"
                : tel != null && owner == null && !(TEL.matcher(tel).matches() && smsChecked.contains(tel)) ? "请先验证新手机号" : null;
        if (error != null) {
            return reply(1, "msg", error, "user", userJson(u));
        }
        if (tel != null && owner == null) {
            smsChecked.remove(tel);
            u.tel = tel;
        }
        u.name = name == null ? u.name : name;
        u.sex = p.containsKey("sex") ? sex : u.sex;
        u.birthday = birthday == null ? u.birthday : birthday;
        u.nowBookType = p.containsKey("nowBookType") ? p.get("nowBookType") : u.nowBookType;
        u.passwordHash = p.containsKey("password") ? hex("SHA-256", p.get("password")) : u.passwordHash;
        if (bookID != null) {
            if (!u.shelf.containsKey(bookID)) {
                u.shelf.put(bookID, next());
            }
            u.nowBookID = bookID;
            String first = nowLevel(u, bookID);
            if (first != null && !u.nowLevel.containsKey(bookID)) {
                u.nowLevel.put(bookID, first);
            }
        }
        if (file != null) {
            u.headPortrait = "face/" + u.id + "/" + UUID.randomUUID().toString().replace("-", "") + ".png";
            uploads.put(u.headPortrait, file);
        }
        return reply(0, "msg", "保存成功", "user", userJson(u));
    }

    // ---------------------------------------------------------------- web pages (SERVER.md §5)

    static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** The page at the appWebsite-relative path, or null when there is none. */
    String page(String rel, Map<String, String> p) {
        if (rel.equals("DanCiBangGroupBuy/appGroupIndex")) {
            Group g = groups.get(p.get("groupID"));
            if (g == null) {
                return null;
            }
            JSONObject j = groupJson(g);
            return html(g.title, "<p>" + esc(j.getString("textName") + " " + j.getString("gradeName")) + "</p><p>拼团价 ¥" + esc(g.groupPrice)
                    + "</p><p>已参团 " + g.buySum + " 人，" + g.minNum + " 人成团，上限 " + g.maxNum + " 人</p><p>截止 " + esc(j.getString("endingTimeSt"))
                    + "</p><p>" + (g.isOpen() ? "进行中" : "已结束") + (g.members.contains(p.get("userID")) ? "，你已参加本团" : "") + "</p>");
        }
        JSONObject pg = data.getJSONObject("pages").getJSONObject(rel);
        return pg == null ? null : html(pg.getString("title"), "<p>" + esc(pg.getString("body")) + "</p>");
    }
}
