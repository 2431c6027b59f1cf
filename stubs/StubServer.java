/*
 * Stand-in for the two outside hosts of the TongZhouGongJi app, which cannot be reached here:
 *  - https://app.example, the app's backend (every call of data/remote/TongZhouApi.kt), and
 *  - https://updates.example, the update host (manifest + package file, update/UpdateManifest.kt).
 * One HTTPS server (JDK HttpsServer, no dependencies) answers both, told apart by the Host header.
 * Start from the repository root:  bash stubs/make-tls.sh && java stubs/StubServer.java [port]
 * (port 443 by default, or -Dstub.port; bound to 127.0.0.1; key store stubs/tls/server.p12).
 * The app's JVM reaches it via -Djdk.net.hosts.file=stubs/hosts and the trust store stubs/tls/truststore.p12.
 *
 * State lives in memory and is lost when the process ends. Rules of this stand-in:
 *  - Accounts: username (3-10 letters, digits, _) and/or e-mail, unique (409); password 8-128 chars,
 *    stored as salted SHA-256; nickname 1-10 chars (blank: the username, else the e-mail's name).
 *    Login takes the username or the e-mail as identifier.
 *  - Tokens: an access token lives 30 minutes (-Dstub.accessTtlSeconds), a refresh token 30 days.
 *    Refresh hands out a new pair and retires the old pair (its refresh token then gets 401);
 *    logout revokes the pair.
 *  - Publishing application: approved at once when the contact name is not blank and the contact
 *    info looks like a phone number (7-15 digits, optional +, spaces or -) or an e-mail address;
 *    otherwise "rejected" with a review note. A new application replaces the old one. Only users
 *    with an approved application may upload works (else 403).
 *  - Uploaded works (any non-blank category; the seed works use speech, broadcast, dubbing, music)
 *    stay "pending" (no reviewer here): listed and shown to their author only, 404 for others.
 *    Seed works are "approved" and shown to everyone. Their audio is served at audio_url
 *    (/media/works/<id>.<ext>), course videos at /media/courses/<id>.mp4, without a token.
 *  - Speech assessment is a plain stand-in (nothing here scores Mandarin reading): it reads the
 *    16-bit PCM WAV and derives its figures from the recording's duration (against the material's
 *    length at about 4 characters a second), loudness (RMS) and the share of voiced 50 ms frames.
 *    Not a 16-bit PCM WAV, shorter than 1 s or silent (RMS < 50 or under 5% of frames above 150):
 *    rejected=true with issues and feedback. Unknown material_id: 404.
 *  - Update host: GET /tongzhougongji/latest.json names version 0.5.0 (code 5) and the package
 *    /downloads/tongzhougongji-0.5.0.apk, about 3 MB, made at start (deterministic); its sha256
 *    and size are computed from those bytes.
 */

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;
import javax.net.ssl.*;

public class StubServer {
    static final long ACCESS_TTL_MS = Long.getLong("stub.accessTtlSeconds", 1800L) * 1000L;
    static final long REFRESH_TTL_MS = 30L * 24 * 3600 * 1000;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();

    static class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String detail) { super(detail); this.status = status; }
    }
    record Reply(int status, String type, byte[] body) {}
    record Part(String fileName, String type, byte[] data) {}
    record Media(String type, byte[] data) {}

    static class User { String id, username, email, displayName, salt, hash; }
    static class Token { String access, refresh; User user; long accessUntil, refreshUntil; boolean retired; }
    record Comment(String id, String authorId, String authorName, String content, String createdAt) {}
    static class Work {
        String id, authorId, authorName, title, category, description, audioUrl, status, reviewNote, createdAt;
        double duration;
        Set<String> encouragedBy = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Token> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    static final Map<String, Map<String, Object>> courses = new LinkedHashMap<>(); // JSON without progress
    static final Map<String, Double> progress = new HashMap<>(); // userId + "/" + courseId
    static final Map<String, Map<String, Object>> materials = new LinkedHashMap<>(); // JSON as served
    static final Map<String, Work> works = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> applications = new HashMap<>(); // JSON as served, by user id
    static final List<Map<String, Object>> reports = new ArrayList<>();
    static final Map<String, Media> media = new HashMap<>(); // app host paths
    static byte[] packageFile;
    static int nextId = 100;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 443);
        Path keyStore = Path.of(System.getProperty("stub.keystore", "stubs/tls/server.p12"));
        if (!Files.exists(keyStore)) new ProcessBuilder("bash", "stubs/make-tls.sh").inheritIO().start().waitFor();
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        seed();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stub server for app.example and updates.example on https://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        long start = System.currentTimeMillis();
        String method = ex.getRequestMethod(), host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "");
        String path = ex.getRequestURI().getRawPath();
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (LOCK) {
                reply = host.startsWith("updates.example") ? updateHost(method, path) : appHost(ex, method, path, body);
            }
        } catch (ApiError e) {
            reply = json(e.status, obj("detail", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, obj("detail", "服务器内部错误"));
        }
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.body == null || reply.body.length == 0;
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        ex.close();
        System.out.printf("%s %s %s%s -> %d (%d ms)%n", Instant.now(), method, host, ex.getRequestURI(),
                reply.status, System.currentTimeMillis() - start);
    }

    // ---- app.example ----

    static Reply appHost(HttpExchange ex, String method, String rawPath, byte[] body) {
        List<String> p = new ArrayList<>();
        for (String s : rawPath.split("/")) if (!s.isEmpty()) p.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        if (p.size() > 0 && p.get(0).equals("media")) {
            Media m = media.get(rawPath);
            if (!method.equals("GET") || m == null) throw new ApiError(404, "文件不存在");
            return new Reply(200, m.type, m.data);
        }
        if (p.size() < 3 || !p.get(0).equals("api") || !p.get(1).equals("v1")) throw new ApiError(404, "接口不存在");
        List<String> r = p.subList(2, p.size());
        String route = method + " " + String.join("/", r);
        switch (route) {
            case "POST auth/register": return register(jsonBody(body));
            case "POST auth/login": return login(jsonBody(body));
            case "POST auth/refresh": return refresh(jsonBody(body));
            case "POST auth/logout": return logout(jsonBody(body));
            case "PUT auth/me": return updateMe(auth(ex), jsonBody(body));
            case "GET courses": { User u = auth(ex); return json(200, courses.values().stream().map(c -> courseJson(u, c)).toList()); }
            case "GET training/reading-materials": auth(ex); return json(200, materials.values());
            case "POST training/assessments": return assess(auth(ex), multipart(ex, body));
            case "GET community/publishing-application": {
                Map<String, Object> a = applications.get(auth(ex).id);
                return a == null ? new Reply(200, null, null) : json(200, a);
            }
            case "POST community/publishing-application": return apply(auth(ex), jsonBody(body));
            case "GET community/works": return listWorks(auth(ex), query(ex).get("category"));
            case "POST community/works": return upload(auth(ex), multipart(ex, body));
        }
        if (r.size() == 3 && r.get(0).equals("courses") && r.get(2).equals("progress") && method.equals("PUT"))
            return setProgress(auth(ex), r.get(1), jsonBody(body));
        if (r.size() >= 3 && r.get(0).equals("community") && r.get(1).equals("works")) {
            User u = auth(ex);
            Work w = visibleWork(u, r.get(2));
            String sub = r.size() == 4 ? r.get(3) : r.size() == 3 ? "" : null;
            if ("".equals(sub) && method.equals("GET")) return json(200, workJson(u, w));
            if ("encouragement".equals(sub) && method.equals("POST")) { w.encouragedBy.add(u.id); return json(200, workJson(u, w)); }
            if ("encouragement".equals(sub) && method.equals("DELETE")) { w.encouragedBy.remove(u.id); return json(200, workJson(u, w)); }
            if ("comments".equals(sub) && method.equals("POST")) return comment(u, w, jsonBody(body));
            if ("reports".equals(sub) && method.equals("POST")) return report(u, w, jsonBody(body));
        }
        throw new ApiError(404, "接口不存在");
    }

    static Reply register(Map<String, Object> b) {
        String username = trimmed(str(b, "username")), email = trimmed(str(b, "email"));
        String name = trimmed(str(b, "display_name")), password = str(b, "password");
        if (username == null && email == null) throw new ApiError(400, "请填写用户名或邮箱");
        if (username != null && !username.matches("[A-Za-z0-9_]{3,10}"))
            throw new ApiError(400, "用户名需要 3 至 10 位，只能包含字母、数字或下划线");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+")) throw new ApiError(400, "请输入有效邮箱");
        if (password == null || password.length() < 8 || password.length() > 128) throw new ApiError(400, "密码需要 8 至 128 位字符");
        if (name == null) name = username != null ? username : email.substring(0, Math.min(10, email.indexOf('@')));
        if (name.length() > 10) throw new ApiError(400, "昵称需要 1 至 10 字");
        for (User other : users.values()) {
            if (username != null && username.equalsIgnoreCase(other.username)) throw new ApiError(409, "用户名已被使用");
            if (email != null && email.equalsIgnoreCase(other.email)) throw new ApiError(409, "该邮箱已注册");
        }
        User u = new User();
        u.id = "u" + nextId++; u.username = username; u.email = email; u.displayName = name; u.salt = randomToken();
        u.hash = sha256Hex((u.salt + password).getBytes(StandardCharsets.UTF_8));
        users.put(u.id, u);
        return json(201, tokenPair(u));
    }

    static Reply login(Map<String, Object> b) {
        String identifier = trimmed(str(b, "identifier")), password = str(b, "password");
        if (identifier == null || password == null || password.isEmpty()) throw new ApiError(400, "请输入用户名或邮箱和密码");
        for (User u : users.values()) {
            if (identifier.equalsIgnoreCase(u.username) || identifier.equalsIgnoreCase(u.email)) {
                if (u.hash.equals(sha256Hex((u.salt + password).getBytes(StandardCharsets.UTF_8)))) return json(200, tokenPair(u));
                break;
            }
        }
        throw new ApiError(401, "用户名/邮箱或密码错误");
    }

    static Reply refresh(Map<String, Object> b) {
        Token t = liveRefresh(str(b, "refresh_token"));
        t.retired = true;
        return json(200, tokenPair(t.user));
    }

    static Reply logout(Map<String, Object> b) {
        liveRefresh(str(b, "refresh_token")).retired = true;
        return new Reply(204, null, null);
    }

    static Token liveRefresh(String value) {
        Token t = value == null ? null : byRefresh.get(value);
        if (t == null || t.retired || t.refreshUntil < System.currentTimeMillis()) throw new ApiError(401, "登录已过期，请重新登录");
        return t;
    }

    static Reply updateMe(User u, Map<String, Object> b) {
        String name = trimmed(str(b, "display_name"));
        if (name == null || name.length() > 10) throw new ApiError(400, "昵称需要 1 至 10 字");
        u.displayName = name;
        return json(200, userJson(u));
    }

    static Reply setProgress(User u, String courseId, Map<String, Object> b) {
        Map<String, Object> c = courses.get(courseId);
        if (c == null) throw new ApiError(404, "课程不存在");
        if (!(b.get("progress") instanceof Double value) || value < 0 || value > 100) throw new ApiError(400, "进度需要在 0 至 100 之间");
        progress.put(u.id + "/" + courseId, value);
        return json(200, courseJson(u, c));
    }

    static Reply apply(User u, Map<String, Object> b) {
        String name = Objects.toString(str(b, "contact_name"), "").trim(), info = Objects.toString(str(b, "contact_info"), "").trim();
        boolean looksValid = info.matches("\\+?[0-9][0-9 -]{5,18}[0-9]") && info.replaceAll("[^0-9]", "").length() >= 7
                && info.replaceAll("[^0-9]", "").length() <= 15 || info.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        Map<String, Object> a = obj("id", "app" + nextId++, "contact_name", name, "contact_info", info,
                "status", name.isEmpty() || !looksValid ? "rejected" : "approved", "review_note", name.isEmpty()
                        ? "请填写监护人或教师姓名后重新申请" : !looksValid ? "联系方式需为手机号或邮箱，请修改后重新申请" : "资料已核实，可以发布作品");
        applications.put(u.id, a);
        return json(201, a);
    }

    static Reply listWorks(User u, String category) {
        List<Object> list = new ArrayList<>();
        List<Work> all = new ArrayList<>(works.values());
        Collections.reverse(all); // newest first
        for (Work w : all) {
            boolean visible = w.status.equals("approved") || w.authorId.equals(u.id);
            if (visible && (category == null || category.isEmpty() || category.equals(w.category))) list.add(workJson(u, w));
        }
        return json(200, list);
    }

    static Work visibleWork(User u, String id) {
        Work w = works.get(id);
        if (w == null || !(w.status.equals("approved") || w.authorId.equals(u.id))) throw new ApiError(404, "作品不存在");
        return w;
    }

    static Reply comment(User u, Work w, Map<String, Object> b) {
        String content = trimmed(str(b, "content"));
        if (content == null) throw new ApiError(400, "评论内容不能为空");
        Comment c = new Comment("c" + nextId++, u.id, null, content, now());
        w.comments.add(c);
        return json(201, commentJson(u, c));
    }

    static Reply report(User u, Work w, Map<String, Object> b) {
        String reason = trimmed(str(b, "reason")), commentId = str(b, "comment_id");
        if (reason == null) throw new ApiError(400, "请填写举报原因");
        if (commentId != null && w.comments.stream().noneMatch(c -> c.id().equals(commentId))) throw new ApiError(404, "评论不存在");
        reports.add(obj("id", "r" + nextId++, "user", u.id, "work", w.id, "comment", commentId, "reason", reason, "at", now()));
        return new Reply(204, null, null);
    }

    static Reply upload(User u, Map<String, Part> parts) {
        Map<String, Object> a = applications.get(u.id);
        if (a == null || !a.get("status").equals("approved")) throw new ApiError(403, "发布权限尚未通过审核，请先提交申请");
        String title = trimmed(field(parts, "title")), category = trimmed(field(parts, "category"));
        String description = Objects.toString(trimmed(field(parts, "description")), "");
        Part audio = parts.get("audio");
        if (title == null) throw new ApiError(400, "请填写作品标题");
        if (category == null || category.length() > 20) throw new ApiError(400, "作品分类无效");
        if (audio == null || audio.data.length == 0) throw new ApiError(400, "请选择音频文件");
        Work w = new Work();
        w.id = "w" + nextId++;
        String ext = audio.fileName == null ? "" : audio.fileName.replaceAll("^.*\\.", "").toLowerCase(Locale.ROOT);
        w.audioUrl = "/media/works/" + w.id + "." + (ext.matches("[a-z0-9]{1,5}") ? ext : "audio");
        String type = audio.type == null || audio.type.isBlank() ? "application/octet-stream" : audio.type;
        media.put(w.audioUrl, new Media(type, audio.data));
        Wav wav = Wav.parse(audio.data);
        w.duration = wav == null ? 0.0 : round1(wav.seconds);
        w.authorId = u.id;
        w.title = title;
        w.category = category;
        w.description = description;
        w.status = "pending";
        w.reviewNote = "等待审核，通过后会出现在广场";
        w.createdAt = now();
        works.put(w.id, w);
        return json(201, workJson(u, w));
    }

    static Reply assess(User u, Map<String, Part> parts) {
        String materialId = trimmed(field(parts, "material_id"));
        Map<String, Object> m = materialId == null ? null : materials.get(materialId);
        if (m == null) throw new ApiError(404, "朗读材料不存在");
        Part audio = parts.get("audio");
        if (audio == null || audio.data.length == 0) throw new ApiError(400, "请上传录音");
        if (audio.data.length > 2_100_000) throw new ApiError(400, "录音文件过大");
        Wav wav = Wav.parse(audio.data);
        if (wav == null) return rejected("format", "音频格式", "录音不是 16 位 PCM 的 WAV 文件，无法评测", "请使用应用内录音后重新提交。");
        if (wav.seconds < 1.0) return rejected("duration", String.format("%.1f 秒", wav.seconds), "录音太短，无法评测", "请完整朗读材料后再提交。");
        if (wav.rms < 50 || wav.voiced < 0.05) return rejected("silence", "整段录音", "没有检测到朗读声音", "请靠近麦克风，大声朗读后再提交。");
        int chars = ((String) m.get("content")).replaceAll("[\\p{P}\\s]", "").length();
        double expected = Math.max(3.0, chars / 4.0), ratio = wav.seconds / expected;
        double db = 20 * Math.log10(wav.rms / 32768.0);
        double volume = clamp(100 - 4 * (db < -30 ? -30 - db : db > -10 ? db + 10 : 0));
        double integrity = clamp(100 * Math.min(1.0, ratio / 0.8));
        double fluency = clamp(100 - 60 * Math.abs(Math.log(ratio)) - 60 * Math.max(0, 0.6 - wav.voiced));
        double accuracy = clamp(volume - 300 * wav.clipped);
        double phone = clamp(50 + 50 * Math.min(1.0, wav.voiced / 0.7) - 300 * wav.clipped);
        double tone = clamp(100 - 6 * Math.abs(wav.spreadDb - 6));
        double emotion = clamp(55 + 4 * Math.min(wav.spreadDb, 11.25));
        double total = 0.3 * accuracy + 0.25 * fluency + 0.25 * integrity + 0.1 * phone + 0.05 * tone + 0.05 * emotion;
        List<Object> issues = new ArrayList<>();
        List<Object> feedback = new ArrayList<>();
        feedback.add(String.format("本次朗读 %.1f 秒（参考 %.0f 秒），平均音量 %.0f dB。", wav.seconds, expected, db));
        if (db < -30) issues.add(issue("volume", "整体音量", "声音偏小，请靠近麦克风朗读"));
        if (db > -10 || wav.clipped > 0.01) issues.add(issue("volume", "整体音量", "声音过大，出现了破音"));
        if (ratio < 0.8) issues.add(issue("integrity", (String) m.get("title"), "朗读时间明显短于材料长度，可能有漏读"));
        if (ratio > 1.6) issues.add(issue("fluency", "语速与停顿", "语速偏慢或停顿较多"));
        for (Object i : issues) feedback.add(((Map<?, ?>) i).get("message") + "。");
        feedback.add(issues.isEmpty() && total >= 85 ? "整体表现很好，继续保持！" : total >= 60 ? "基本完成朗读，注意上面的提示再练一次。" : "建议先熟读材料，再放慢语速完整朗读一遍。");
        return json(200, assessment(round1(total), false, issues, feedback, round1(accuracy), round1(fluency), round1(integrity),
                round1(phone), round1(tone), round1(emotion)));
    }

    static Reply rejected(String kind, String content, String message, String advice) {
        return json(200, assessment(0.0, true, List.of(issue(kind, content, message)), List.of(message + "。", advice),
                null, null, null, null, null, null));
    }

    static Map<String, Object> assessment(double total, boolean rejected, List<Object> issues, List<Object> feedback, Object... dims) {
        return obj("provider", "stub", "session_id", UUID.randomUUID().toString(), "total_score", total,
                "accuracy_score", dims[0], "fluency_score", dims[1], "integrity_score", dims[2], "phone_score", dims[3],
                "tone_score", dims[4], "emotion_score", dims[5], "rejected", rejected, "issues", issues, "feedback", feedback);
    }

    static Map<String, Object> issue(String kind, String content, String message) {
        return obj("kind", kind, "content", content, "message", message);
    }

    /** 16-bit PCM WAV read from the first channel: duration, RMS, voiced share of 50 ms frames, clipping, loudness spread. */
    record Wav(double seconds, double rms, double voiced, double clipped, double spreadDb) {
        static Wav parse(byte[] b) {
            if (b.length < 44 || !ascii(b, 0, "RIFF") || !ascii(b, 8, "WAVE")) return null;
            ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            int format = 0, channels = 0, rate = 0, bits = 0, pos = 12, dataStart = -1, dataLen = 0;
            while (pos + 8 <= b.length) {
                int size = le.getInt(pos + 4), body = pos + 8;
                if (ascii(b, pos, "fmt ") && body + 16 <= b.length) {
                    format = le.getShort(body); channels = le.getShort(body + 2); rate = le.getInt(body + 4); bits = le.getShort(body + 14);
                } else if (ascii(b, pos, "data")) {
                    dataStart = body;
                    dataLen = (int) Math.min(Integer.toUnsignedLong(size), b.length - body);
                    break;
                }
                if (size < 0) return null;
                pos = body + size + (size & 1);
            }
            if (format != 1 || bits != 16 || channels < 1 || rate <= 0 || dataStart < 0) return null;
            int frameBytes = 2 * channels, n = dataLen / frameBytes, window = Math.max(1, rate / 20);
            double sum = 0, windowSum = 0;
            int clipped = 0, windows = 0, voicedWindows = 0;
            List<Double> levels = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                short s = le.getShort(dataStart + i * frameBytes);
                sum += (double) s * s;
                windowSum += (double) s * s;
                if (Math.abs((int) s) >= 32700) clipped++;
                if ((i + 1) % window == 0 || i == n - 1) {
                    double level = Math.sqrt(windowSum / ((i % window) + 1));
                    windows++;
                    if (level > 150) { voicedWindows++; levels.add(20 * Math.log10(level)); }
                    windowSum = 0;
                }
            }
            double mean = levels.stream().mapToDouble(d -> d).average().orElse(0);
            double spread = Math.sqrt(levels.stream().mapToDouble(d -> (d - mean) * (d - mean)).average().orElse(0));
            return new Wav((double) n / rate, n == 0 ? 0 : Math.sqrt(sum / n), windows == 0 ? 0 : (double) voicedWindows / windows,
                    n == 0 ? 0 : (double) clipped / n, spread);
        }
        static boolean ascii(byte[] b, int at, String s) {
            return at + 4 <= b.length && new String(b, at, 4, StandardCharsets.ISO_8859_1).equals(s);
        }
    }

    // ---- updates.example ----

    static Reply updateHost(String method, String path) throws Exception {
        if (!method.equals("GET")) throw new ApiError(404, "Not found");
        if (path.equals("/tongzhougongji/latest.json"))
            return json(200, obj("version_code", 5, "version_name", "0.5.0",
                    "apk_url", "https://updates.example/downloads/tongzhougongji-0.5.0.apk",
                    "sha256", sha256Hex(packageFile), "size_bytes", (long) packageFile.length,
                    "release_notes", "· 新增课程学习进度同步\n· 朗读评测反馈更详细\n· 修复若干已知问题",
                    "published_at", "2025-06-01T09:00:00+08:00"));
        if (path.equals("/downloads/tongzhougongji-0.5.0.apk")) return new Reply(200, "application/vnd.android.package-archive", packageFile);
        throw new ApiError(404, "Not found");
    }

    // ---- JSON of the app's classes ----

    static Map<String, Object> tokenPair(User u) {
        Token t = new Token();
        t.access = randomToken();
        t.refresh = randomToken();
        t.user = u;
        long now = System.currentTimeMillis();
        t.accessUntil = now + ACCESS_TTL_MS;
        t.refreshUntil = now + REFRESH_TTL_MS;
        byAccess.put(t.access, t);
        byRefresh.put(t.refresh, t);
        return obj("access_token", t.access, "refresh_token", t.refresh, "user", userJson(u));
    }

    static User auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new ApiError(401, "请先登录");
        Token t = byAccess.get(header.substring(7).trim());
        if (t == null || t.retired) throw new ApiError(401, "登录状态无效，请重新登录");
        if (t.accessUntil < System.currentTimeMillis()) throw new ApiError(401, "登录已过期，请重新登录");
        return t.user;
    }

    static Map<String, Object> userJson(User u) {
        return obj("id", u.id, "username", u.username, "email", u.email, "display_name", u.displayName, "role", "student");
    }

    static Map<String, Object> courseJson(User u, Map<String, Object> c) {
        Map<String, Object> json = new LinkedHashMap<>(c);
        json.put("progress", progress.getOrDefault(u.id + "/" + c.get("id"), 0.0));
        return json;
    }

    static String authorName(String authorId, String fixed) {
        User u = users.get(authorId);
        return u != null ? u.displayName : fixed;
    }

    static Map<String, Object> commentJson(User me, Comment c) {
        return obj("id", c.id(), "author_name", authorName(c.authorId(), c.authorName()), "content", c.content(),
                "created_at", c.createdAt(), "is_mine", c.authorId().equals(me.id));
    }

    static Map<String, Object> workJson(User me, Work w) {
        return obj("id", w.id, "author_name", authorName(w.authorId, w.authorName), "title", w.title, "category", w.category,
                "description", w.description, "audio_url", w.audioUrl, "duration_seconds", w.duration, "status", w.status,
                "review_note", w.reviewNote, "encouragement_count", w.encouragedBy.size(), "comment_count", w.comments.size(),
                "encouraged_by_me", w.encouragedBy.contains(me.id), "created_at", w.createdAt,
                "comments", w.comments.stream().map(c -> commentJson(me, c)).toList());
    }

    // ---- seed data ----

    static void seed() throws IOException {
        course("speech-101", "一分钟自信演讲", "speech", "张老师", "基础", "从自我介绍到主题表达，练习开头、结构和语速。", "/media/courses/speech-101.mp4", "结构表达", "语速控制");
        course("speech-201", "故事讲述与主题演讲", "speech", "张老师", "提高", "围绕一个主题组织内容，完整讲好一个故事。", null, "内容组织", "表达感染力");
        course("broadcast-101", "播音朗读与普通话", "broadcast", "李老师", "进阶", "训练发音清晰度、停顿、重音与气息。", "/media/courses/broadcast-101.mp4", "发音清晰", "重音处理");
        course("dubbing-101", "动画角色配音入门", "dubbing", "王老师", "兴趣", "模仿角色台词，练习声音变化和情绪表达。", null, "角色语气", "情绪切换");
        course("music-101", "节奏与听辨", "music", "陈老师", "基础", "通过节拍与旋律听辨建立音乐表达能力。", null, "节奏稳定", "旋律听辨");
        material("m-1", "春晓", "孟浩然", "春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。", "古诗", "简单", "五言绝句，每句二三停顿，语调舒缓。");
        material("m-2", "匆匆（节选）", "朱自清", "燕子去了，有再来的时候；杨柳枯了，有再青的时候；桃花谢了，有再开的时候。但是，聪明的，你告诉我，我们的日子为什么一去不复返呢？", "散文", "中等", "排比句逐层推进，末句问句语调上扬。");
        material("m-3", "少年中国说（节选）", "梁启超", "少年智则国智，少年富则国富，少年强则国强，少年独立则国独立，少年自由则国自由，少年进步则国进步。", "演讲", "较难", "气息饱满，层层递进，重音落在“智、富、强”等字上。");
        Work a = work("w-1", "小雨", "我的一分钟演讲：我的家乡", "speech", "介绍家乡的小河和老街。", 3, 330.0);
        seedComment(a, "乐乐", "讲得很清楚，喜欢你的家乡！");
        seedComment(a, "王老师", "开头很自然，结尾可以再有力一些。");
        Work b = work("w-2", "晨晨", "朗读《春晓》", "broadcast", "第一次尝试播音腔朗读古诗。", 5, 220.0);
        seedComment(b, "小雨", "停顿很到位！");
        Work c = work("w-3", "阳阳", "小猪佩奇片段配音", "dubbing", "一人分饰两角。", 2, 440.0);
        seedComment(c, "晨晨", "声音变化好有趣。");
        work("w-4", "乐乐", "节拍练习：四四拍", "music", "跟着节拍器拍手和哼唱。", 1, 523.25);
        packageFile = makePackage();
    }

    static void course(String id, String name, String category, String teacher, String level, String desc, String video, String... focus) {
        courses.put(id, obj("id", id, "name", name, "category", category, "teacher", teacher, "level", level, "desc", desc,
                "focus", List.of(focus), "video_url", video));
        if (video != null) {
            byte[] mp4 = new byte[4096]; // an ftyp box, then filler bytes
            byte[] head = "\0\0\0\u0018ftypisom\0\0\u0002\0isommp41".getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(head, 0, mp4, 0, head.length);
            media.put(video, new Media("video/mp4", mp4));
        }
    }

    static void material(String id, String title, String author, String content, String category, String difficulty, String tip) {
        materials.put(id, obj("id", id, "title", title, "author", author, "content", content, "category", category,
                "difficulty", difficulty, "reading_tip", tip));
    }

    static Work work(String id, String author, String title, String category, String description, int encouragements, double hz) {
        Work w = new Work();
        w.id = id; w.authorId = "seed-" + author; w.authorName = author; w.title = title; w.category = category;
        w.description = description; w.status = "approved"; w.reviewNote = ""; w.duration = 2.0;
        w.createdAt = "2025-05-" + (10 + works.size()) + "T19:30:00+08:00";
        w.audioUrl = "/media/works/" + id + ".wav";
        for (int i = 0; i < encouragements; i++) w.encouragedBy.add("seed-fan-" + i);
        media.put(w.audioUrl, new Media("audio/wav", tone(hz, 2.0)));
        works.put(id, w);
        return w;
    }

    static void seedComment(Work w, String author, String content) {
        w.comments.add(new Comment(w.id + "-c" + (w.comments.size() + 1), "seed-" + author, author, content,
                w.createdAt.replace("19:30", "20:0" + w.comments.size())));
    }

    /** A mono 16 kHz 16-bit PCM WAV holding a sine tone. */
    static byte[] tone(double hz, double seconds) {
        int rate = 16000, n = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    /** A zip (an APK is one) of about 3 MB with fixed content and times, so its bytes and hash are the same at every start. */
    static byte[] makePackage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            Random random = new Random(5);
            byte[] filler = new byte[3 * 1024 * 1024];
            random.nextBytes(filler);
            for (String[] e : new String[][] {{"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nVersion-Name: 0.5.0\nVersion-Code: 5\n"}, {"classes.dex", null}}) {
                ZipEntry entry = new ZipEntry(e[0]);
                entry.setTimeLocal(LocalDateTime.of(2025, 6, 1, 9, 0));
                zip.putNextEntry(entry);
                zip.write(e[1] != null ? e[1].getBytes(StandardCharsets.UTF_8) : filler);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---- small helpers: JSON, multipart, query ----

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(toJson(k) + ":" + toJson(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(x -> j.add(toJson(x)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '\n') b.append("\\n");
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** Reads a JSON object; values become Map, List, String, Double, Boolean or null. */
    static Map<String, Object> jsonBody(byte[] body) {
        try {
            int[] at = {0};
            String s = new String(body, StandardCharsets.UTF_8);
            Object v = parse(s, at);
            skipWs(s, at);
            if (!(v instanceof Map) || at[0] != s.length()) throw new IllegalArgumentException();
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) v;
            return m;
        } catch (RuntimeException e) {
            throw new ApiError(400, "请求格式错误");
        }
    }

    static Object parse(String s, int[] at) {
        skipWs(s, at);
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean isObject = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            at[0]++;
            skipWs(s, at);
            if (s.charAt(at[0]) == (isObject ? '}' : ']')) { at[0]++; return isObject ? m : l; }
            while (true) {
                if (isObject) {
                    String key = (String) parse(s, at);
                    skipWs(s, at);
                    if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException();
                    m.put(key, parse(s, at));
                } else l.add(parse(s, at));
                skipWs(s, at);
                char next = s.charAt(at[0]++);
                if (next == (isObject ? '}' : ']')) return isObject ? m : l;
                if (next != ',') throw new IllegalArgumentException();
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; (c = s.charAt(at[0]++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(at[0]++);
                switch (c) {
                    case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; }
                    default -> b.append(c);
                }
            }
            return b.toString();
        }
        for (String word : new String[] {"true", "false", "null"})
            if (s.startsWith(word, at[0])) { at[0] += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        return Double.valueOf(s.substring(start, at[0]));
    }

    static void skipWs(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    static String str(Map<String, Object> b, String key) {
        Object v = b.get(key);
        if (v != null && !(v instanceof String)) throw new ApiError(400, "字段 " + key + " 需要是文本");
        return (String) v;
    }

    static String trimmed(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    static String field(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : new String(p.data, StandardCharsets.UTF_8);
    }

    static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) throw new ApiError(400, "请求格式错误");
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2]; // a leading CRLF lets the first delimiter match like the others
        data[0] = '\r'; data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= data.length && data[start] == '-' && data[start + 1] == '-') break;
            int next = indexOf(data, delimiter, start);
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) throw new ApiError(400, "请求格式错误");
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename"), partType = null;
            for (String line : headers.split("\r\n"))
                if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) partType = line.substring(13).trim();
            if (name != null) parts.put(name, new Part(fileName, partType, Arrays.copyOfRange(data, headerEnd + 4, next)));
            pos = next;
        }
        return parts;
    }

    static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String sha256Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static double clamp(double v) { return Math.max(0, Math.min(100, v)); }

    static double round1(double v) { return Math.round(v * 10) / 10.0; }
}
