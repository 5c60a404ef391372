/*
 * PortalStub: a small stand-in for the ERP portal's server (https://portal.example), for running and
 * testing the app on this machine. It is not the real server: it answers only the native API calls
 * the app makes, working on an in-memory state loaded from a JSON data file (stubs/data.json).
 *
 * Run:  java stubs/PortalStub.java [port] [data.json] [keystore.p12]
 *   port defaults to 8443, data to stubs/data.json, the keystore to <tmp>/portal-stub/portal.p12.
 *   The app's base setting is then https://portal.example:<port>, and portal.example must resolve
 *   to this machine (a hosts file line, or -Djdk.net.hosts.file=... in the app's JVM).
 *   A missing keystore is made with the JDK's keytool (CN and SAN portal.example), with a trust
 *   store beside it, trust.p12 (password changeit), for the app's JVM:
 *   -Djavax.net.ssl.trustStore=<dir>/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * In a test: PortalStub.start(0, "stubs/data.json", keystore), then port(), data(), state(), stop().
 * GET /stub/state shows the whole state as JSON, so a run can see what the app sent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class PortalStub {
    public static final String PASS = "changeit", ALIAS = "portal", HOST = "portal.example";
    private static final Set<String> REPEATS = Set.of("once", "daily", "monsat");
    private static final Set<String> DONE = Set.of("delivered", "cancelled");

    private final Map<String, Object> st;
    private final HttpsServer server;
    private final ExecutorService pool;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String data = args.length > 1 ? args[1] : "stubs/data.json";
        String ks = args.length > 2 ? args[2]
                : Path.of(System.getProperty("java.io.tmpdir"), "portal-stub", "portal.p12").toString();
        PortalStub s = start(port, data, ks);
        String base = "https://" + HOST + ":" + s.port();
        System.out.println("Portal stub at " + base + "  (state: " + base + "/stub/state)");
        System.out.println(HOST + " must resolve to this machine (hosts file or -Djdk.net.hosts.file=...).");
        System.out.println("App JVM: -Djavax.net.ssl.trustStore=" + trustStore(ks)
                + " -Djavax.net.ssl.trustStorePassword=" + PASS);
        Thread.currentThread().join();
    }

    /** Starts a stub on port (0 = any free port); dataJson is a file path or the JSON text itself. */
    public static PortalStub start(int port, String dataJson, String keystore) throws Exception {
        return new PortalStub(port, dataJson, keystore);
    }

    /** The trust store made beside the keystore, for the app's javax.net.ssl.trustStore. */
    public static Path trustStore(String keystore) {
        return Path.of(keystore).toAbsolutePath().resolveSibling("trust.p12");
    }

    private PortalStub(int port, String dataJson, String keystore) throws Exception {
        String text = dataJson.trim().startsWith("{") ? dataJson : Files.readString(Path.of(dataJson));
        st = m(parse(text));
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now();
        // Due times and order days are kept relative to now in the data, so late orders stay late.
        for (Object o : list("orders")) {
            Map<String, Object> order = m(o);
            Object in = order.remove("dueInMin"), age = order.remove("ageDays");
            if (in != null) order.put("due", now + num(in) * 60000);
            if (age != null) order.put("day", today.minusDays(num(age)).toString());
        }
        for (String k : List.of("alarms", "notes", "track")) st.putIfAbsent(k, new ArrayList<>());
        st.putIfAbsent("threads", new LinkedHashMap<>());
        st.putIfAbsent("got", 0L);

        Path ks = Path.of(keystore).toAbsolutePath();
        keys(ks);
        // In a JVM where Conscrypt is the first security provider (Robolectric installs it), the
        // JDK's own TLS server fails to start, so the context and key managers come from Conscrypt.
        Provider cp = Security.getProvider("Conscrypt");
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { k.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf;
        try {
            kmf = cp == null ? KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                    : KeyManagerFactory.getInstance("PKIX", cp);
        } catch (Exception e) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        }
        kmf.init(k, PASS.toCharArray());
        SSLContext ssl = cp == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", cp);
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The live state; hold the stub's lock (synchronized (stub)) while changing it. */
    public Map<String, Object> data() { return st; }

    public synchronized String state() { return json(st); }

    /* ---------- key pair and trust store, made once with the JDK's keytool ---------- */

    private static synchronized void keys(Path ks) throws Exception {
        Path trust = ks.resolveSibling("trust.p12"), cer = ks.resolveSibling("portal.cer");
        Files.createDirectories(ks.getParent());
        if (!Files.exists(ks))
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", PASS, "-keypass", PASS);
        if (!Files.exists(trust)) {
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", ks.toString(), "-storepass", PASS,
                    "-file", cer.toString());
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cer.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    /* ---------- requests ---------- */

    /** An error answer: the HTTP code and {"error": text}. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String text) { super(text); this.code = code; }
    }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        String out;
        try {
            Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), UTF_8));
            f.putAll(form(x.getRequestURI().getRawQuery()));
            String path = x.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/stub/state")) out = json(st);
                else {
                    if (!list("devices").contains(x.getRequestHeaders().getFirst("X-GD-Device")))
                        throw new Fail(401, "Unknown device");
                    out = json(route(path, f.getOrDefault("a", ""), f));
                }
            }
        } catch (Fail e) {
            code = e.code;
            out = json(map("error", e.getMessage()));
        } catch (Exception e) {
            code = 500;
            out = json(map("error", String.valueOf(e)));
        }
        byte[] b = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> f = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return f;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            f.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return f;
    }

    private Object route(String path, String a, Map<String, String> f) {
        long now = System.currentTimeMillis();
        if (path.equals("/api/chat.php") && a.equals("swdecline")) {
            Map<String, Object> call = find("calls", f.get("id"), "No such call");
            if (!String.valueOf(call.get("dk")).equals(f.get("k"))) throw new Fail(403, "Wrong key");
            call.put("status", "declined");
            return ok("status", "declined");
        }
        if (!path.equals("/api/native.php")) throw new Fail(404, "Not found");
        switch (a) {
            case "widget":
                return widget(now);
            case "walarmadd":
                return alarmAdd(f, now);
            case "alarmstate":
                return ok("status", find("alarms", f.get("id"), "No such alarm").get("status"));
            case "alarm": {
                Map<String, Object> al = find("alarms", f.get("id"), "No such alarm");
                String what = f.getOrDefault("do", "");
                String status = switch (what) {
                    case "snooze" -> "snoozed";
                    case "done" -> "done";
                    case "dismiss" -> "dismissed";
                    default -> throw new Fail(422, "Unknown alarm action");
                };
                al.put("status", status);
                al.put("via", f.getOrDefault("via", ""));
                if (what.equals("snooze")) {
                    long mins = f.getOrDefault("mins", "").matches("\\d+") ? Long.parseLong(f.get("mins")) : 10;
                    al.put("mins", mins);
                    al.put("until", now + mins * 60000);
                }
                return ok("status", status);
            }
            case "answer":
            case "decline": {
                Map<String, Object> call = find("calls", f.get("id"), "No such call");
                call.put("status", a.equals("answer") ? "answered" : "declined");
                return ok("status", call.get("status"));
            }
            case "callstate":
                return ok("status", find("calls", f.get("id"), "No such call").get("status"));
            case "got":
                st.put("got", num(st.get("got")) + 1);
                return ok("got", st.get("got"));
            case "reply": {
                String text = f.getOrDefault("text", "").trim();
                if (text.isEmpty()) throw new Fail(422, "Empty message");
                List<Object> msgs = l(thread(f).get("messages"));
                msgs.add(map("id", (long) msgs.size() + 1, "text", text, "at", now));
                return ok("id", (long) msgs.size());
            }
            case "read":
                thread(f).put("read", true);
                return ok("read", true);
            case "ringnote":
                list("notes").add(map("what", f.getOrDefault("what", ""), "why", f.getOrDefault("why", ""), "at", now));
                return ok("notes", (long) list("notes").size());
            case "track": {
                Object pts;
                try { pts = parse(f.getOrDefault("pts", "")); } catch (RuntimeException e) { pts = null; }
                if (!(pts instanceof List)) throw new Fail(422, "pts must be a JSON array");
                list("track").addAll(l(pts));
                return ok("on", Boolean.TRUE.equals(m(st.get("user")).get("duty")));
            }
            default:
                throw new Fail(404, "Unknown action");
        }
    }

    private Map<String, Object> alarmAdd(Map<String, String> f, long now) {
        String title = f.getOrDefault("title", "").trim(), repeat = f.getOrDefault("repeat", "");
        if (title.isEmpty()) throw new Fail(422, "Say what to remind");
        LocalDateTime at;
        try {
            at = LocalDateTime.parse(f.getOrDefault("when", "").trim().replace('T', ' '),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (Exception e) {
            throw new Fail(422, "Pick a valid time");
        }
        // The app sends whole minutes, so the current minute still counts as now.
        if (at.isBefore(LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)))
            throw new Fail(422, "That time has already passed");
        if (!REPEATS.contains(repeat)) throw new Fail(422, "Unknown repeat");
        long id = 1;
        for (Object o : list("alarms")) id = Math.max(id, num(m(o).get("id")) + 1);
        list("alarms").add(map("id", id, "title", title, "when", at.toString().replace('T', ' '),
                "repeat", repeat, "status", "set", "made", now));
        return ok("id", id);
    }

    /* ---------- the widget snapshot, computed from the orders ---------- */

    private Map<String, Object> widget(long now) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        long endOfDay = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        String cur = String.valueOf(st.getOrDefault("cur", ""));
        List<Map<String, Object>> open = new ArrayList<>();
        long[] sales = new long[7];
        for (Object o : list("orders")) {
            Map<String, Object> order = m(o);
            if (!DONE.contains(order.get("status"))) open.add(order);
            if (order.get("day") != null) {
                long back = ChronoUnit.DAYS.between(LocalDate.parse((String) order.get("day")), today);
                if (back >= 0 && back < 7) sales[6 - (int) back] += num(order.get("value"));
            }
        }
        open.sort(Comparator.comparingLong(o -> num(o.get("due"))));
        long dueN = 0, dueV = 0, lateN = 0, openV = 0;
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> o : open) {
            long due = num(o.get("due")), v = num(o.get("value"));
            boolean late = due < now;
            if (due < endOfDay) { dueN++; dueV += v; }
            if (late) lateN++;
            openV += v;
            rows.add(map("party", o.get("party"), "no", o.get("no"), "n", o.get("n"), "status", o.get("status"),
                    "when", when(due, today, zone), "value", money(cur, v), "late", late, "url", o.get("url")));
        }
        List<Object> tiles = List.of(
                tile("Due today", "" + dueN, lateN > 0 ? lateN + " late" : "on time", lateN > 0 ? "amber" : "green",
                        "/index.php?r=orders&due=today"),
                tile("Today's value", money(cur, dueV), dueN + (dueN == 1 ? " order" : " orders"), "blue",
                        "/index.php?r=orders&due=today"),
                tile("Late", "" + lateN, lateN > 0 ? "past due" : "none", lateN > 0 ? "rose" : "green",
                        "/index.php?r=orders&late=1"),
                tile("Open", "" + open.size(), money(cur, openV), "violet", "/index.php?r=orders"));
        List<Object> v = new ArrayList<>(), labels = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < 7; i++) {
            v.add(sales[i]);
            total += sales[i];
            labels.add(i == 6 ? "Today" : today.minusDays(6 - i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US));
        }
        Map<String, Object> user = m(st.get("user"));
        return map("ok", true, "biz", st.get("biz"), "who", map("name", user.get("name"), "role", user.get("role")),
                "wx", st.get("wx"), "tiles", tiles, "events", st.getOrDefault("events", List.of()),
                "spark", map("label", "Sales · last 7 days", "total", money(cur, total), "v", v, "l", labels),
                "actions", st.getOrDefault("actions", List.of()), "orders", rows);
    }

    private static Map<String, Object> tile(String label, String value, String note, String tone, String url) {
        return map("label", label, "value", value, "note", note, "tone", tone, "url", url);
    }

    private static String money(String cur, long v) { return cur + String.format(Locale.US, "%,d", v); }

    /** "4:30 pm", "Tmrw 9:00 am", "Yest 6:15 pm" or "Mon 2 Jun 9:00 am". */
    private static String when(long due, LocalDate today, ZoneId zone) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(due), zone);
        long d = ChronoUnit.DAYS.between(today, t.toLocalDate());
        String day = d == 0 ? "" : d == 1 ? "Tmrw " : d == -1 ? "Yest "
                : t.format(DateTimeFormatter.ofPattern("EEE d MMM ", Locale.US));
        return day + t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)).toLowerCase(Locale.US);
    }

    /* ---------- state helpers ---------- */

    private List<Object> list(String key) { return l(st.get(key)); }

    private Map<String, Object> find(String key, String id, String missing) {
        for (Object o : list(key)) if (String.valueOf(m(o).get("id")).equals(id)) return m(o);
        throw new Fail(404, missing);
    }

    private Map<String, Object> thread(Map<String, String> f) {
        String id = f.getOrDefault("thread", "");
        if (id.isEmpty()) throw new Fail(422, "No thread");
        return m(m(st.get("threads")).computeIfAbsent(id, k -> map("messages", new ArrayList<>(), "read", false)));
    }

    private static Map<String, Object> ok(String key, Object value) { return map("ok", true, key, value); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> m(Object o) { return (Map<String, Object>) o; }
    private static List<Object> l(Object o) { return (List<Object>) o; }
    private static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0; }

    /* ---------- a small JSON reader and writer (Map, List, String, Long, Double, Boolean, null) ---------- */

    public static Object parse(String s) {
        int[] i = {0};
        Object v = value(s, i);
        skip(s, i);
        if (i[0] != s.length()) throw new IllegalArgumentException("JSON: extra text at " + i[0]);
        return v;
    }

    private static void skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
    }

    private static char next(String s, int[] i) {
        skip(s, i);
        if (i[0] >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
        return s.charAt(i[0]);
    }

    private static Object value(String s, int[] i) {
        char c = next(s, i);
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i[0]++;
            if (next(s, i) == (obj ? '}' : ']')) { i[0]++; return obj ? m : l; }
            while (true) {
                if (obj) {
                    if (next(s, i) != '"') throw new IllegalArgumentException("JSON: key expected at " + i[0]);
                    String k = string(s, i);
                    if (next(s, i) != ':') throw new IllegalArgumentException("JSON: ':' expected at " + i[0]);
                    i[0]++;
                    m.put(k, value(s, i));
                } else l.add(value(s, i));
                char e = next(s, i);
                i[0]++;
                if (e == (obj ? '}' : ']')) return obj ? m : l;
                if (e != ',') throw new IllegalArgumentException("JSON: ',' expected at " + (i[0] - 1));
            }
        }
        if (c == '"') return string(s, i);
        for (Object w : new Object[]{true, false, null})
            if (s.startsWith(String.valueOf(w), i[0])) { i[0] += String.valueOf(w).length(); return w; }
        int from = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String n = s.substring(from, i[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + from);
        return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    private static String string(String s, int[] i) {
        StringBuilder b = new StringBuilder();
        for (i[0]++; ; i[0]++) {
            char c = s.charAt(i[0]);
            if (c == '"') { i[0]++; return b.toString(); }
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(++i[0]);
            switch (c) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16)); i[0] += 4; }
                default -> b.append(c);
            }
        }
    }

    public static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object v : (Collection<?>) o) { b.append(sep); write(b, v); sep = ","; }
            b.append(']');
        } else if (o instanceof Double && !Double.isFinite((Double) o)) b.append("null");
        else if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
        else quote(b, o.toString());
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
