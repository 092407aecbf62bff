// Stands in for the app's backend (every DataConest URL) and the video host (interface.bilibili.com playurl, comment.bilibili.com <cid>.xml), serving seed.json's data on a free loopback port.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * One HTTP server for the app's host and the video host; requests that reach it through the
 * JVM's http proxy settings are told apart by their Host header. State lives in memory, starting
 * from seed.json; files named in its "files" map are served at the listed paths.
 */
public class StubServer {

    static final int PAGE = 10;
    static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    static class Usr {
        int user_id;
        String user_name, user_avatar_url, user_description, password, email;
        Set<Integer> subs = new LinkedHashSet<>(), colls = new LinkedHashSet<>(), likes = new LinkedHashSet<>();
        Set<String> tags = new LinkedHashSet<>();
    }

    static class Flow {
        int flow_id, pub_mktime, author;
        String column, show_type, title, tags, content, head_img;
        List<String> pics;
        Map<String, String> video;
        List<List<String>> danmaku;
        boolean sticky;
    }

    static class Cmt {
        int comment_id, flow_id, user_id, parent, positive, pub_mktime;
        String content;
    }

    static class Version {
        String version, min_version, message, down_link;
        int code;
    }

    static class Seed {
        Version version;
        Map<String, List<String>> files;
        List<Map<String, Object>> schemas;
        List<Usr> users;
        List<Flow> flows;
        List<Cmt> comments;
    }

    static class Interest {
        List<String> tag_list = new ArrayList<>();
        List<Integer> user_list = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final Version version;
    private final List<Map<String, Object>> schemas;
    private final Map<Integer, Usr> users = new LinkedHashMap<>();
    private final Map<Integer, Flow> flows = new LinkedHashMap<>();
    private final List<Cmt> comments;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int uploads, lastTime;
    private String broken, brokenJson;

    /** Loads dir/seed.json and the files it names, and starts serving on 127.0.0.1 at a free port. */
    public StubServer(File dir) throws IOException {
        Seed seed = gson.fromJson(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()),
                StandardCharsets.UTF_8), Seed.class);
        version = seed.version;
        schemas = seed.schemas;
        comments = seed.comments;
        for (Usr u : seed.users) users.put(u.user_id, u);
        for (Flow f : seed.flows) flows.put(f.flow_id, f);
        for (Map.Entry<String, List<String>> e : seed.files.entrySet()) {
            byte[] data = Files.readAllBytes(new File(dir, e.getKey()).toPath());
            for (String path : e.getValue()) files.put(path, data);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The app host's base URL. It ends in a path segment because the app also builds HOST +
     * "/static/…", and com.sun.net.httpserver rejects request targets that start with "//".
     */
    public String base() {
        return "http://127.0.0.1:" + port() + "/app/";
    }

    /** Changes the version record that the update check answers. */
    public synchronized void setVersion(String newVersion, String minVersion) {
        version.version = newVersion;
        version.min_version = minVersion;
    }

    /** For tests: the next request whose path contains part gets a gateway's HTML page, not JSON. */
    public synchronized void breakNext(String part) {
        breakNext(part, null);
    }

    /** For tests: as breakNext(part), but the answer is this JSON (a reply that lacks a field, say). */
    public synchronized void breakNext(String part, String json) {
        broken = part;
        brokenJson = json;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/(app/)?", "");
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
        byte[] raw = ex.getRequestBody().readAllBytes();
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> p = form(ex.getRequestURI().getRawQuery(), new HashMap<String, String>());
        if (ctype.startsWith("application/x-www-form-urlencoded")) {
            form(new String(raw, StandardCharsets.UTF_8), p);
        }
        Object res;
        String type = "application/json; charset=utf-8";
        try {
            if (broken != null && path.contains(broken)) {
                broken = null;
                res = (brokenJson != null ? brokenJson : "<html>502 Bad Gateway</html>").getBytes(StandardCharsets.UTF_8);
                type = brokenJson != null ? type : "text/html";
            } else if (host.equals("interface.bilibili.com")) {
                res = playurl(p.get("cid"));
            } else if (host.equals("comment.bilibili.com")) {
                res = danmaku(path.replaceFirst("\\.xml$", ""));
                type = "text/xml";
            } else if (path.startsWith("static/")) {
                res = files.get(path);
                String guess = URLConnection.guessContentTypeFromName(path);
                type = guess != null ? guess : "application/octet-stream";
            } else {
                List<String> seg = new ArrayList<>(Arrays.asList(path.split("/")));
                seg.add("");
                seg.add("");
                res = seg.get(0).equals("api") ? api(seg.get(1), seg.get(2), p, raw, ctype) : null;
            }
        } catch (RuntimeException e) {
            res = null;
        }
        int code = res == null ? 404 : 200;
        byte[] body = res == null ? "not found".getBytes(StandardCharsets.UTF_8)
                : res instanceof byte[] ? (byte[]) res : gson.toJson(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", res == null ? "text/plain" : type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers api/NAME/ARG; null means not found. */
    private Object api(String name, String arg, Map<String, String> p, byte[] raw, String ctype) {
        switch (name) {
            case "index_referral":
                return flowList(p, f -> !f.sticky);
            case "flow_list":
                boolean video = "1".equals(p.get("video"));
                return flowList(p, f -> !f.sticky && f.column.equals(arg) && (!video || f.video != null));
            case "flows_sticky_list":
                List<Object> sticky = new ArrayList<>();
                for (Flow f : sorted(flows.values(), g -> g.pub_mktime)) {
                    if (f.sticky && (arg.isEmpty() || f.column.equals(arg))) sticky.add(toutiao(f));
                }
                return obj("flows_sticky_list", sticky);
            case "commend":
                // "首页" recommends everything in the posted columns, "视频" only their videos.
                List<String> cols = p.containsKey("column_list")
                        ? Arrays.asList(gson.fromJson(p.get("column_list"), String[].class)) : null;
                boolean videos = arg.equals("视频");
                return flowList(p, f -> !f.sticky && (cols == null || cols.contains(f.column))
                        && (!videos || f.video != null));
            case "flow_list_tag":
                return flowList(p, f -> tags(f).contains(arg));
            case "author":
                return flowList(p, f -> String.valueOf(f.author).equals(arg));
            case "search":
                String word = p.getOrDefault("word", "");
                return flowList(p, f -> f.title.contains(word) || tags(f).contains(word));
            case "flow_related_list":
                Flow of = flows.get(Integer.valueOf(arg));
                return flowList(p, f -> related(of, f));
            case "interest":
                Interest in = gson.fromJson(p.getOrDefault("dat", "{}"), Interest.class);
                return flowList(p, f -> in.user_list.contains(f.author)
                        || tags(f).stream().anyMatch(in.tag_list::contains));
            case "flowinfo":
                return content(flows.get(Integer.valueOf(arg)));
            case "comment_list":
                int fid = Integer.parseInt(arg);
                return obj("comment_list", page(comments, c -> c.pub_mktime,
                        c -> c.flow_id == fid && c.parent == 0, this::comment, p), "num", count(fid));
            case "second_comment_list":
                return comment(cmt(Integer.parseInt(arg)));
            case "schema":
                // Element 0 is the "all" entry that the app skips.
                List<Object> all = new ArrayList<>();
                for (Map<String, Object> s : schemas) all.addAll((List<?>) s.get("column_list"));
                List<Object> list = new ArrayList<Object>(schemas);
                list.add(0, obj("name", "全部", "column_list", all));
                return obj("schema", list);
            case "check_update":
                return obj("version", version.version, "min_version", version.min_version,
                        "message", version.message, "down_link", base() + version.down_link, "code", version.code);
            case "token":
                for (Usr u : users.values()) {
                    if (u.user_name.equals(p.get("username")) && u.password != null
                            && u.password.equals(p.get("password"))) return account(u, "登录成功");
                }
                return fail("用户名或密码错误");
            case "register":
                for (Usr u : users.values()) {
                    if (u.user_name.equals(p.get("username"))) return fail("用户名已存在");
                }
                Usr nu = new Usr();
                nu.user_id = users.keySet().stream().max(Integer::compare).orElse(0) + 1;
                nu.user_name = p.get("username");
                nu.password = p.get("password");
                nu.email = p.get("email");
                nu.user_avatar_url = p.get("avatar_url");
                nu.user_description = "";
                users.put(nu.user_id, nu);
                return account(nu, "注册成功");
            case "upload":
                return upload(raw, ctype);
            default:
                return write(name, arg, p);
        }
    }

    /** The requests that need a logged-in user (user + token). */
    private Object write(String name, String arg, Map<String, String> p) {
        Usr u = null;
        Integer id = tokens.get(p.get("token"));
        if (id != null && String.valueOf(id).equals(p.get("user"))) u = users.get(id);
        switch (name) {
            case "post_comment": case "positive": case "coll": case "uncoll": case "subs": case "unsubs":
            case "subs_tag": case "unsubs_tag": case "change_avatar":
                if (u == null) return fail("请先登录");
                break;
            default:
                return null;
        }
        switch (name) {
            case "post_comment":
                Flow f = flows.get(Integer.valueOf(p.get("flow_id")));
                String parent = p.getOrDefault("comment_id", "");
                Cmt c = new Cmt();
                c.comment_id = comments.stream().mapToInt(x -> x.comment_id).max().orElse(0) + 1;
                c.flow_id = f.flow_id;
                c.user_id = u.user_id;
                c.parent = parent.isEmpty() ? 0 : cmt(Integer.parseInt(parent)).comment_id;
                c.content = p.get("content");
                // Distinct times, so that the app's tables (keyed on pub_mktime) keep every comment.
                c.pub_mktime = lastTime = Math.max((int) (System.currentTimeMillis() / 1000), lastTime + 1);
                comments.add(c);
                return obj("success", true, "msg", "评论成功", "comment_num", count(f.flow_id));
            case "positive":
                Cmt liked = cmt(Integer.parseInt(arg));
                if (!u.likes.add(liked.comment_id)) return fail("已经赞过了");
                liked.positive++;
                return obj("success", true, "positive", liked.positive, "msg", "点赞成功");
            case "coll":
                u.colls.add(Integer.valueOf(arg));
                return ok("收藏成功");
            case "uncoll":
                u.colls.remove(Integer.valueOf(arg));
                return ok("已取消收藏");
            case "subs":
                u.subs.add(Integer.valueOf(arg));
                return ok("订阅成功");
            case "unsubs":
                u.subs.remove(Integer.valueOf(arg));
                return ok("已取消订阅");
            case "subs_tag":
                u.tags.add(arg);
                return ok("已收藏标签");
            case "unsubs_tag":
                u.tags.remove(arg);
                return ok("已取消收藏标签");
            default:
                u.user_avatar_url = p.get("avatar_url");
                return ok("头像已更换");
        }
    }

    /** Multipart form: stores "filetoupload" under static/uploads/<upload_to>/ and answers its path. */
    private Object upload(byte[] raw, String ctype) {
        String boundary = ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] data = null;
        String ext = ".png";
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (h < 0 || !name.find()) continue;
            byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher file = FILENAME.matcher(part.substring(0, h));
            if (name.group(1).equals("filetoupload")) {
                data = value;
                if (file.find() && file.group(1).contains(".")) {
                    ext = file.group(1).substring(file.group(1).lastIndexOf('.'));
                }
            } else {
                fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
        if (data == null) return obj("success", false, "msg", "没有文件");
        String url = "static/uploads/" + fields.getOrDefault("upload_to", "files") + "/" + (++uploads) + ext;
        files.put(url, data);
        return obj("success", true, "msg", "上传成功", "url", url);
    }

    private Object playurl(String cid) {
        String path = "static/video/" + cid + ".mp4";
        if (!files.containsKey(path)) return obj();
        // Each durl entry carries only a url. Bilibili's playurl answer also gives each segment's
        // length and size.
        return obj("durl", List.of(obj("url", base() + path)));
    }

    /** The comment file of a video: its danmaku as XML, raw-deflated. */
    private byte[] danmaku(String cid) {
        Flow f = flows.values().stream()
                .filter(g -> g.video != null && cid.equals(g.video.get("cid"))).findFirst().get();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><i><chatid>")
                .append(cid).append("</chatid>");
        for (List<String> d : f.danmaku) {
            // Every entry gets the same mode, size, colour, pool, sender hash and row id, and the
            // flow's publish time as its send time. Bilibili's comment file carries each comment's
            // own values in these fields.
            xml.append("<d p=\"").append(d.get(0)).append(",1,25,16777215,").append(f.pub_mktime)
                    .append(",0,0,0\">").append(d.get(1).replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</d>");
        }
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(xml.append("</i>").toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        return out.toByteArray();
    }

    private Map<String, Object> account(Usr u, String msg) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.user_id);
        List<Object> colls = new ArrayList<>(), subs = new ArrayList<>();
        for (int id : u.colls) colls.add(toutiao(flows.get(id)));
        for (int id : u.subs) subs.add(user(users.get(id)));
        return obj("success", true, "msg", msg, "token", token, "user", u.user_id, "user_info", user(u),
                "tag_list", u.tags, "comment_positive_list", u.likes, "coll_list", colls, "subs_list", subs);
    }

    private Map<String, Object> flowList(Map<String, String> p, Predicate<Flow> keep) {
        return obj("flows_list", page(flows.values(), f -> f.pub_mktime, keep, this::toutiao, p));
    }

    /** Newest first, at most PAGE items newer than max_time and older than since_time. */
    private <T> List<Object> page(Collection<T> all, ToIntFunction<T> time, Predicate<T> keep,
                                  Function<T, Object> out, Map<String, String> p) {
        long max = Long.parseLong(p.getOrDefault("max_time", "0"));
        long since = Long.parseLong(p.getOrDefault("since_time", "0"));
        List<Object> res = new ArrayList<>();
        for (T x : sorted(all, time)) {
            int t = time.applyAsInt(x);
            if (res.size() < PAGE && (max <= 0 || t > max) && (since <= 0 || t < since) && keep.test(x)) {
                res.add(out.apply(x));
            }
        }
        return res;
    }

    private static <T> List<T> sorted(Collection<T> all, ToIntFunction<T> time) {
        List<T> list = new ArrayList<>(all);
        list.sort(Comparator.comparingInt(time).reversed());
        return list;
    }

    private static List<String> tags(Flow f) {
        return Arrays.asList(f.tags.split(" "));
    }

    private static boolean related(Flow of, Flow f) {
        return f != of && (f.column.equals(of.column) || tags(f).stream().anyMatch(tags(of)::contains));
    }

    private Cmt cmt(int id) {
        return comments.stream().filter(c -> c.comment_id == id).findFirst().get();
    }

    private int count(int flowId) {
        return (int) comments.stream().filter(c -> c.flow_id == flowId).count();
    }

    private String time(int seconds) {
        return format.format(new Date(seconds * 1000L));
    }

    private Map<String, Object> user(Usr u) {
        return obj("user_id", u.user_id, "user_name", u.user_name, "user_avatar_url", u.user_avatar_url,
                "user_description", u.user_description);
    }

    private Map<String, Object> toutiao(Flow f) {
        return obj("flow_id", f.flow_id, "pub_mktime", f.pub_mktime, "pub_time", time(f.pub_mktime),
                "title", f.title, "show_type", f.show_type, "pics", f.pics, "user_info", user(users.get(f.author)),
                "comment_num", count(f.flow_id), "video_arg", f.video);
    }

    private Map<String, Object> content(Flow f) {
        List<Object> rel = page(flows.values(), g -> g.pub_mktime, g -> related(f, g), this::toutiao, Map.of());
        return obj("flow_id", f.flow_id, "pub_mktime", f.pub_mktime, "pub_time", time(f.pub_mktime),
                "title", f.title, "show_type", f.show_type, "content", f.content, "tags", f.tags,
                "column_list", List.of(f.column), "head_img", f.head_img, "user_info", user(users.get(f.author)),
                "comment_num", count(f.flow_id), "flow_related_list", rel.subList(0, Math.min(3, rel.size())));
    }

    private Map<String, Object> comment(Cmt c) {
        List<Object> replies = new ArrayList<>();
        for (Cmt r : comments) {
            if (r.parent == c.comment_id) {
                replies.add(obj("comment_id", r.comment_id, "name", users.get(r.user_id).user_name,
                        "content", r.content, "positive", r.positive, "pub_time", time(r.pub_mktime)));
            }
        }
        Usr u = users.get(c.user_id);
        return obj("comment_id", c.comment_id, "user_avatar_url", u.user_avatar_url, "name", u.user_name,
                "content", c.content, "positive", c.positive, "pub_time", time(c.pub_mktime),
                "pub_mktime", c.pub_mktime, "second_comments", replies);
    }

    private static Map<String, Object> ok(String msg) {
        return obj("success", true, "msg", msg);
    }

    private static Map<String, Object> fail(String msg) {
        return obj("success", false, "msg", msg);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> form(String s, Map<String, String> into) {
        if (s == null) return into;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                into.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return into;
    }
}
