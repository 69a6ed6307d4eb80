// Stand-in for the app's social and IM cloud service (users, photos, posts, comments, likes,
// friends, IM message queues and topics). Everything is kept in memory; it is meant only for
// local runs and tests.
// Run: java stubs/server/SocialServer.java [port]   (default 8800, bound to 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

public class SocialServer {

    // ---- model ----
    static class User { String id, username, password, clientId; Photo photo; }
    static class Photo { String id, url; byte[] bytes; }
    static class Post { String id, wallId, content, createdAt, userId; }
    static class Target { String id, objectType, objectId, createdAt, userId; } // a comment or like on an object
    static class Comment extends Target { String content; }
    static class Like extends Target {}
    static class Msg { String id, from, to, fileType; }
    static class Topic { String id, name; List<String> parties = new ArrayList<>(); }

    /** An app error: becomes {"meta":{"code":code,"message":message}}. */
    static class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    static final Object LOCK = new Object();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Photo> photos = new LinkedHashMap<>();
    static final List<Post> posts = new ArrayList<>();
    static final List<Comment> comments = new ArrayList<>();
    static final List<Like> likes = new ArrayList<>();
    static final Map<String, Set<String>> following = new LinkedHashMap<>(); // user id -> ids it follows
    static final Map<String, List<Msg>> queues = new LinkedHashMap<>();     // clientId -> pending messages
    static final List<Topic> topics = new ArrayList<>();                    // the app creates none

    static final SecureRandom RANDOM = new SecureRandom();
    static final String ID_PREFIX = String.format("%08x", RANDOM.nextInt());
    static long idCounter = RANDOM.nextInt(1 << 20);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static String newId() { return ID_PREFIX + String.format("%016x", ++idCounter); }
    static String now() { return LocalDateTime.now().format(TIME); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SocialServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("SocialServer listening on " + port);
        System.out.flush();
    }

    // ---- HTTP plumbing ----
    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
            if (path.startsWith("photos/") && !path.equals("photos/create")) {
                servePhoto(ex, path.substring("photos/".length()));
                return;
            }
            Map<String, String> p = new LinkedHashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), p);
            Photo[] upload = new Photo[1];
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, p, upload);
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), p);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Object response;
            synchronized (LOCK) { response = dispatch(path, p, upload[0], host); }
            send(ex, 200, "application/json; charset=utf-8",
                    json(obj("meta", obj("code", 200), "response", response)));
        } catch (ApiError e) {
            sendError(ex, 200, e.code, e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 200, 500, String.valueOf(e));
        }
    }

    static void servePhoto(HttpExchange ex, String id) throws IOException {
        readAll(ex.getRequestBody());
        Photo ph;
        synchronized (LOCK) { ph = photos.get(id); }
        if (ph == null) sendError(ex, 404, 404, "Not found");
        else send(ex, 200, "application/octet-stream", ph.bytes);
    }

    static void sendError(HttpExchange ex, int status, int code, String message) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json(obj("meta", obj("code", code, "message", message))));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (in) { return in.readAllBytes(); }
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into params; the part named photo/file (or any part with a filename) is the upload. */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> into, Photo[] upload) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) boundary = piece.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new ApiError(400, "Invalid multipart body");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
                String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
                if (filename != null || "photo".equals(name) || "file".equals(name)) {
                    if (upload[0] == null) { upload[0] = new Photo(); upload[0].bytes = content; }
                } else if (name != null) {
                    into.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(key + "=")) {
                    String v = piece.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- endpoints ----
    static Object dispatch(String path, Map<String, String> p, Photo upload, String host) {
        switch (path) {
            case "users/create": return usersCreate(p);
            case "users/auth": return usersAuth(p);
            case "users/get": return usersGet(p);
            case "users/search": return usersSearch(p);
            case "users/update": return usersUpdate(p);
            case "photos/create": return photosCreate(p, upload, host);
            case "posts/create": return postsCreate(p);
            case "posts/query": return postsQuery(p);
            case "comments/create": return commentsCreate(p);
            case "comments/query": return commentsQuery(p);
            case "likes/create": return likesCreate(p);
            case "likes/query": return likesQuery(p);
            case "likes/delete": return likesDelete(p);
            case "friends/add": return friendsAdd(p);
            case "friends/list": return friendsList(p);
            case "friends/followers": return friendsFollowers(p);
            case "im/send": return imSend(p);
            case "im/poll": return imPoll(p);
            case "im/topics": return imTopics(p);
            default: throw new ApiError(404, "Not found");
        }
    }

    static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    static User requireUser(String id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "User does not exist");
        return u;
    }

    /** Splits "a,b" into trimmed, non-empty ids. */
    static List<String> ids(String s) {
        List<String> out = new ArrayList<>();
        for (String part : s.split(",")) {
            String id = part.trim();
            if (!id.isEmpty()) out.add(id);
        }
        return out;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> userJson(User u) {
        Map<String, Object> m = obj("id", u.id, "username", u.username, "clientId", u.clientId);
        if (u.photo != null) m.put("photo", obj("url", u.photo.url));
        return m;
    }

    static List<Object> usersJson(Iterable<User> list) {
        List<Object> out = new ArrayList<>();
        for (User u : list) out.add(userJson(u));
        return out;
    }

    static void checkPasswords(String pw, String confirmation) {
        if (!pw.equals(confirmation)) throw new ApiError(400, "Password confirmation doesn't match");
    }

    static Object usersCreate(Map<String, String> p) {
        String name = str(p, "username"), pw = str(p, "password");
        if (name.isEmpty()) throw new ApiError(400, "Invalid username parameter");
        if (pw.isEmpty()) throw new ApiError(400, "Invalid password parameter");
        checkPasswords(pw, str(p, "password_confirmation"));
        for (User u : users.values()) {
            if (u.username.equals(name)) throw new ApiError(409, "Already existing username");
        }
        User u = new User();
        u.id = newId();
        u.username = name;
        u.password = pw;
        u.clientId = "AI" + newId();
        users.put(u.id, u);
        return obj("user", userJson(u));
    }

    static Object usersAuth(Map<String, String> p) {
        String name = str(p, "username"), pw = str(p, "password");
        if (name.isEmpty()) throw new ApiError(400, "Invalid username parameter");
        if (pw.isEmpty()) throw new ApiError(400, "Invalid password parameter");
        for (User u : users.values()) {
            if (!u.username.equals(name)) continue;
            if (!u.password.equals(pw)) throw new ApiError(401, "Incorrect password");
            return obj("user", userJson(u));
        }
        throw new ApiError(404, "User does not exist");
    }

    static Object usersGet(Map<String, String> p) {
        List<User> found = new ArrayList<>();
        for (String id : ids(str(p, "user_ids"))) if (users.containsKey(id)) found.add(users.get(id));
        return obj("users", usersJson(found));
    }

    static Object usersSearch(Map<String, String> p) {
        String clientId = str(p, "clientId"), name = str(p, "username").toLowerCase();
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (!clientId.isEmpty() ? u.clientId.equals(clientId) : u.username.toLowerCase().contains(name)) found.add(u);
        }
        return obj("users", usersJson(found));
    }

    static Object usersUpdate(Map<String, String> p) {
        User u = requireUser(str(p, "user_id"));
        String pw = str(p, "password"), photoId = str(p, "photo_id");
        Photo ph = null;
        if (!pw.isEmpty()) checkPasswords(pw, str(p, "password_confirmation"));
        if (!photoId.isEmpty()) {
            ph = photos.get(photoId);
            if (ph == null) throw new ApiError(404, "Photo does not exist");
        }
        if (!pw.isEmpty()) u.password = pw;
        if (ph != null) u.photo = ph;
        return obj("user", userJson(u));
    }

    static Object photosCreate(Map<String, String> p, Photo upload, String host) {
        requireUser(str(p, "user_id"));
        if (upload == null) throw new ApiError(400, "Invalid photo parameter");
        upload.id = newId();
        upload.url = "http://" + host + "/photos/" + upload.id;
        photos.put(upload.id, upload);
        return obj("photo", obj("id", upload.id));
    }

    static int count(List<? extends Target> list, String type, String id) {
        int n = 0;
        for (Target t : list) if (t.objectType.equals(type) && t.objectId.equals(id)) n++;
        return n;
    }

    static Map<String, Object> postJson(Post post) {
        return obj("id", post.id, "content", post.content, "created_at", post.createdAt,
                "user", userJson(users.get(post.userId)), "photo_urls", List.of(),
                "like_count", count(likes, "Post", post.id), "comment_count", count(comments, "Post", post.id));
    }

    static Object postsCreate(Map<String, String> p) {
        String wallId = str(p, "wall_id");
        User u = requireUser(str(p, "user_id"));
        if (wallId.isEmpty()) throw new ApiError(400, "Invalid wall_id parameter");
        Post post = new Post();
        post.id = newId();
        post.wallId = wallId;
        post.userId = u.id;
        post.content = str(p, "content");
        post.createdAt = now();
        posts.add(post);
        return obj("post", postJson(post));
    }

    static Object postsQuery(Map<String, String> p) {
        String wallId = str(p, "wall_id");
        Set<String> only = new LinkedHashSet<>(ids(str(p, "user_ids")));
        List<Object> out = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            if (!wallId.isEmpty() && !post.wallId.equals(wallId)) continue;
            if (!only.isEmpty() && !only.contains(post.userId)) continue;
            out.add(postJson(post));
        }
        return obj("posts", out);
    }

    static Map<String, Object> commentJson(Comment c) {
        return obj("id", c.id, "object_type", c.objectType, "object_id", c.objectId, "content", c.content,
                "created_at", c.createdAt, "user", userJson(users.get(c.userId)));
    }

    static Object commentsCreate(Map<String, String> p) {
        User u = requireUser(str(p, "user_id"));
        Comment c = new Comment();
        c.id = newId();
        c.objectType = str(p, "object_type");
        c.objectId = str(p, "object_id");
        c.content = str(p, "content");
        c.userId = u.id;
        c.createdAt = now();
        comments.add(c);
        return obj("comment", commentJson(c));
    }

    static Object commentsQuery(Map<String, String> p) {
        String type = str(p, "object_type"), id = str(p, "object_id");
        List<Object> out = new ArrayList<>();
        for (Comment c : comments) if (c.objectType.equals(type) && c.objectId.equals(id)) out.add(commentJson(c));
        return obj("comments", out);
    }

    static Map<String, Object> likeJson(Like l) {
        return obj("id", l.id, "object_type", l.objectType, "object_id", l.objectId, "created_at", l.createdAt,
                "user", userJson(users.get(l.userId)));
    }

    static Object likesCreate(Map<String, String> p) {
        User u = requireUser(str(p, "user_id"));
        String type = str(p, "object_type"), id = str(p, "object_id");
        for (Like l : likes) {
            if (l.userId.equals(u.id) && l.objectType.equals(type) && l.objectId.equals(id)) {
                throw new ApiError(409, "Already liked");
            }
        }
        Like l = new Like();
        l.id = newId();
        l.objectType = type;
        l.objectId = id;
        l.userId = u.id;
        l.createdAt = now();
        likes.add(l);
        return obj("like", likeJson(l));
    }

    static Object likesQuery(Map<String, String> p) {
        String type = str(p, "object_type"), id = str(p, "object_id");
        List<Object> out = new ArrayList<>();
        for (Like l : likes) if (l.objectType.equals(type) && l.objectId.equals(id)) out.add(likeJson(l));
        return obj("likes", out);
    }

    static Object likesDelete(Map<String, String> p) {
        String id = str(p, "like_id");
        for (Like l : likes) {
            if (l.id.equals(id)) {
                likes.remove(l);
                return obj("like", likeJson(l));
            }
        }
        throw new ApiError(404, "Like does not exist");
    }

    static Object friendsAdd(Map<String, String> p) {
        User u = requireUser(str(p, "user_id"));
        User target = requireUser(str(p, "target_user_id"));
        following.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(target.id);
        return obj("friend", userJson(target));
    }

    static Object friendsList(Map<String, String> p) {
        User u = requireUser(str(p, "user_id"));
        List<User> out = new ArrayList<>();
        for (String id : following.getOrDefault(u.id, Set.of())) out.add(users.get(id));
        return obj("friends", usersJson(out));
    }

    static Object friendsFollowers(Map<String, String> p) {
        User u = requireUser(str(p, "user_id"));
        List<User> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : following.entrySet()) {
            if (e.getValue().contains(u.id)) out.add(users.get(e.getKey()));
        }
        return obj("followers", usersJson(out));
    }

    static Object imSend(Map<String, String> p) {
        Msg m = new Msg();
        m.id = str(p, "id");
        m.from = str(p, "from");
        m.to = str(p, "to");
        m.fileType = str(p, "file_type");
        queues.computeIfAbsent(m.to, k -> new ArrayList<>()).add(m);
        return obj("message", obj("id", m.id));
    }

    static Object imPoll(Map<String, String> p) {
        List<Msg> pending = queues.remove(str(p, "client_id"));
        List<Object> out = new ArrayList<>();
        for (Msg m : pending == null ? List.<Msg>of() : pending) {
            out.add(obj("id", m.id, "from", m.from, "file_type", m.fileType));
        }
        return obj("messages", out);
    }

    static Object imTopics(Map<String, String> p) {
        String clientId = str(p, "client_id");
        List<Object> out = new ArrayList<>();
        for (Topic t : topics) {
            if (t.parties.contains(clientId)) out.add(obj("id", t.id, "name", t.name, "parties", new ArrayList<Object>(t.parties)));
        }
        return obj("topics", out);
    }

    // ---- tiny JSON writer ----
    static byte[] json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String s) {
            quote(sb, s);
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
