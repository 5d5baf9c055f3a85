// ScmServer: a small stand-in for the mainframe source repository server that the plug-in talks to.
// JDK only (com.sun.net.httpserver); all state is in memory, seeded at start from DIR.
// Run: java stubs/ScmServer.java PORT DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves an in-memory repository of versioned elements over HTTP on the loopback address: main
 * loads a stage map, element sources, data set members and path files from the given folder, then
 * sends every request to handle. handle lowercases query keys, uppercases the values of keys in
 * UPPER, turns the URL path into an action name and passes it with the body to run, mapping a Fail
 * to its status code and other runtime exceptions to 400. run is synchronized, so the shared
 * static maps change one action at a time even though four threads serve requests. Elements are
 * keyed by environment, stage, system, subsystem, type and name; searches and base levels look at
 * later rows of the map, and MOVE shifts an element to the next row. PRINT reports rebuild
 * per-line insert and delete levels by diffing each level against the lines still present from the
 * levels before it.
 */
public class ScmServer {
    record Lvl(String vvll, String date, String user, String ccid, String comment, String content) {}

    static final class Elem {
        String env, stg, sys, sub, type, name, signout = "", baseV = "", baseD = "", listing;
        List<Lvl> levels = new ArrayList<>(), comps = new ArrayList<>();
        List<String> pkg = new ArrayList<>(); // "PACKAGE P: ACTION"

        Elem(String[] loc, String sys, String sub, String type, String name) {
            env = loc[0]; stg = loc[1]; this.sys = sys; this.sub = sub; this.type = type; this.name = name;
        }
        String loc() { return env + "/" + stg + "/" + sys + "/" + sub + "/" + type; }
        String key() { return loc() + "/" + name; }
        Lvl last() { return levels.get(levels.size() - 1); }
    }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final class Ln { // one line of a level history
        final String text, ins; String del;
        Ln(String text, String ins) { this.text = text; this.ins = ins; }
    }

    static final List<String[]> map = new ArrayList<>(); // {ENV, STAGENUM, STAGENAME}
    static final Map<String, Elem> elems = new HashMap<>(); // by key()
    static final Map<String, TreeMap<String, String[]>> dsns = new HashMap<>(); // dsn -> member -> {content, footprint}
    static final TreeMap<String, String> uss = new TreeMap<>(); // "/path/file" -> content
    static final Set<String> UPPER = Set.of("env", "sys", "sub", "type", "ele", "dsn", "member", "user", "ccid", "comment");
    static final Pattern COPY = Pattern.compile("(?i)\\s*COPY\\s+([^\\s.]+)\\.?\\s*");
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        Path dir = Path.of(a[1]);
        for (String l : Files.readAllLines(dir.resolve("map"), UTF_8))
            if (!l.isBlank()) map.add(l.trim().split("\\s+"));
        for (Path f : files(dir.resolve("elements"))) {
            String[] p = f.toString().split("/");
            if (p.length != 6) continue;
            Elem e = new Elem(loc(p[0], p[1]), p[2], p[3], p[4], p[5]);
            e.levels.add(new Lvl("0100", "2026-01-05 10:00:00", "SEED", "SEED", "INITIAL", read(dir.resolve("elements").resolve(f))));
            elems.put(e.key(), e);
        }
        for (Elem e : elems.values()) // a seed element found up the map was taken from there: that is its base
            for (int j = idx(e.env, e.stg) + 1; j < map.size() && e.baseV.isEmpty(); j++) {
                Elem up = elems.get(String.join("/", map.get(j)[0], map.get(j)[1], e.sys, e.sub, e.type, e.name));
                if (up != null) { e.baseV = up.last().vvll(); e.baseD = up.last().date(); }
            }
        for (Path f : files(dir.resolve("dsn"))) {
            String[] p = f.toString().split("/");
            if (p.length == 2)
                dsns.computeIfAbsent(p[0], k -> new TreeMap<>()).put(p[1], new String[] {read(dir.resolve("dsn").resolve(f)), ""});
        }
        for (Path f : files(dir.resolve("uss"))) uss.put("/" + f, read(dir.resolve("uss").resolve(f)));
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ScmServer::handle);
        s.setExecutor(Executors.newFixedThreadPool(4));
        s.start();
        System.out.println("ScmServer listening on " + port);
        System.out.flush();
    }

    // regular files under d, as paths relative to d (hidden files skipped)
    static List<Path> files(Path d) throws IOException {
        if (!Files.isDirectory(d)) return List.of();
        try (var s = Files.walk(d)) {
            return s.filter(Files::isRegularFile).filter(f -> !f.getFileName().toString().startsWith("."))
                    .map(d::relativize).sorted().toList();
        }
    }

    static String read(Path f) throws IOException { return Files.readString(f, UTF_8); }

    static void handle(HttpExchange x) throws IOException {
        int code = 200;
        String out;
        try {
            Map<String, String> p = new HashMap<>();
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8).toLowerCase();
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8);
                p.put(k, UPPER.contains(k) ? v.toUpperCase() : v);
            }
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            String act = x.getRequestURI().getPath().replaceAll("^/+|/+$", "").toUpperCase();
            out = run(act, p, body);
        } catch (Fail f) {
            code = f.code; out = f.getMessage();
        } catch (RuntimeException e) {
            code = 400; out = String.valueOf(e.getMessage());
        }
        byte[] b = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static synchronized String run(String act, Map<String, String> p, String body) {
        switch (act) {
            case "DIR": return dir(req(p, "path"));
            case "LIST": return list(p);
            case "RETRIEVE": return retrieve(p);
            case "ADD": return add(p, body);
            case "SIGNIN": { Elem e = at(p); e.signout = ""; return "Element " + e.name + " signed in"; }
            case "DELETE": {
                Elem e = at(p);
                if (has(p, "package")) return record(e, p, act);
                elems.remove(e.key());
                return "Element " + e.name + " deleted from " + e.loc();
            }
            case "GENERATE": return generate(p);
            case "MOVE": return move(p);
            case "PRINT": return print(p);
            default: throw new Fail(400, "Unknown action " + act);
        }
    }

    // ---- parameters, map and lookup helpers
    static boolean has(Map<String, String> p, String k) { return p.get(k) != null && !p.get(k).isEmpty(); }
    static boolean yes(Map<String, String> p, String k) { return "Y".equalsIgnoreCase(p.get(k)); }
    static String req(Map<String, String> p, String k) {
        if (!has(p, k)) throw new Fail(400, "Missing parameter " + k);
        return p.get(k);
    }
    static String text(Map<String, String> p, String k) { return p.getOrDefault(k, "").replaceAll("[\\t\\r\\n]", " "); }
    static String now() { return LocalDateTime.now().format(FMT); }
    static String next(List<Lvl> lv) {
        return lv.isEmpty() ? "0100" : String.format("%04d", Integer.parseInt(lv.get(lv.size() - 1).vvll()) + 1);
    }
    static List<String> lines(String s) {
        List<String> l = new ArrayList<>(Arrays.asList(s.split("\r?\n", -1)));
        if (l.get(l.size() - 1).isEmpty()) l.remove(l.size() - 1);
        return l;
    }

    static int idx(String env, String stg) {
        for (int i = 0; i < map.size(); i++)
            if (map.get(i)[0].equals(env) && map.get(i)[1].equals(stg)) return i;
        throw new Fail(400, "Location " + env + "/" + stg + " is not on the map");
    }
    static String[] loc(String env, String stg) { return map.get(idx(env, stg)); }
    static int idx(Map<String, String> p) { return idx(req(p, "env"), req(p, "stage")); }
    static String key(int i, Map<String, String> p) {
        return map.get(i)[0] + "/" + map.get(i)[1] + "/" + req(p, "sys") + "/" + req(p, "sub") + "/" + req(p, "type") + "/" + req(p, "ele");
    }
    static Fail notFound(Map<String, String> p) {
        return new Fail(404, "Element " + p.get("ele") + " not found at " + p.get("env") + "/" + p.get("stage") + "/"
                + p.get("sys") + "/" + p.get("sub") + "/" + p.get("type"));
    }
    // the element at the location, or (search) its first occurrence from the location up the map
    static Elem find(Map<String, String> p, boolean search) {
        int i = idx(p);
        for (int j = i; j < (search ? map.size() : i + 1); j++) {
            Elem e = elems.get(key(j, p));
            if (e != null) return e;
        }
        throw notFound(p);
    }
    static Elem at(Map<String, String> p) { return find(p, false); }
    static void free(Elem e, String user) {
        if (!e.signout.isEmpty() && !e.signout.equals(user))
            throw new Fail(400, "Element " + e.name + " is signed out to " + e.signout);
    }
    static String record(Elem e, Map<String, String> p, String act) {
        e.pkg.add("PACKAGE " + p.get("package") + ": " + act);
        return act + " of " + e.name + " recorded in package " + p.get("package");
    }
    static String[] member(String dsn, String mem) {
        TreeMap<String, String[]> d = dsns.get(dsn);
        if (d == null) throw new Fail(404, "Data set " + dsn + " not found");
        if (!d.containsKey(mem)) throw new Fail(404, "Member " + mem + " not found in data set " + dsn);
        return d.get(mem);
    }

    static String bas(Elem e) {
        Lvl l = e.last();
        return String.join("\t", e.env, e.stg, loc(e.env, e.stg)[2], e.sys, e.sub, e.type, e.name, l.vvll(), l.date(),
                e.baseV, e.baseD, e.signout, e.comps.isEmpty() ? "N" : "Y") + "\n";
    }

    // ---- actions
    static String dir(String path) {
        StringBuilder sb = new StringBuilder();
        if (!path.startsWith("/")) {
            String dsn = path.toUpperCase();
            if (!dsns.containsKey(dsn)) throw new Fail(404, "Data set " + dsn + " not found");
            dsns.get(dsn).forEach((m, v) -> sb.append(m).append("\tM\t").append(v[1]).append("\n"));
            return sb.toString();
        }
        String pre = path.replaceAll("/+$", "") + "/";
        TreeMap<String, String> ent = new TreeMap<>();
        for (String f : uss.keySet())
            if (f.startsWith(pre)) {
                String rest = f.substring(pre.length());
                int s = rest.indexOf('/');
                ent.put(s < 0 ? rest : rest.substring(0, s), s < 0 ? "M" : "F");
            }
        if (!pre.equals("/")) {
            if (ent.isEmpty()) throw new Fail(404, "Directory " + path + " not found");
            sb.append("..\tF\t\n");
        }
        ent.forEach((n, t) -> sb.append(n).append("\t").append(t).append("\t\n"));
        return sb.toString();
    }

    static String list(Map<String, String> p) {
        String data = p.getOrDefault("data", "BAS").toUpperCase();
        boolean search = yes(p, "search");
        StringBuilder sb = new StringBuilder();
        if (data.equals("BAS")) {
            int i = idx(p);
            String t = p.getOrDefault("type", "*"), n = p.getOrDefault("ele", "*");
            for (int j = i; j < (search ? map.size() : i + 1); j++) {
                String pre = map.get(j)[0] + "/" + map.get(j)[1] + "/" + req(p, "sys") + "/" + req(p, "sub") + "/";
                elems.values().stream()
                        .filter(e -> e.key().startsWith(pre) && (t.equals("*") || t.equals(e.type)) && (n.equals("*") || n.equals(e.name)))
                        .sorted(Comparator.comparing((Elem e) -> e.type).thenComparing(e -> e.name))
                        .forEach(e -> sb.append(bas(e)));
            }
            return sb.toString();
        }
        if (!data.equals("ELE") && !data.equals("COMP")) throw new Fail(400, "Unknown data " + data);
        Elem e = find(p, search);
        List<Lvl> lv = data.equals("ELE") ? e.levels : e.comps;
        String c = p.get("ccid");
        for (int k = lv.size() - 1; k >= 0; k--) {
            Lvl l = lv.get(k);
            if (c == null || c.isEmpty() || c.equalsIgnoreCase(l.ccid()))
                sb.append(String.join("\t", l.vvll(), l.date(), l.user(), l.ccid(), l.comment(), e.last().vvll())).append("\n");
        }
        return sb.toString();
    }

    static String retrieve(Map<String, String> p) {
        Elem e = find(p, yes(p, "search"));
        List<Lvl> lv = yes(p, "comp") ? e.comps : e.levels;
        if (lv.isEmpty()) throw new Fail(404, "No component list for element " + e.name);
        String v = p.get("level");
        Lvl l = v == null || v.isEmpty() ? lv.get(lv.size() - 1)
                : lv.stream().filter(x -> x.vvll().equals(v)).findFirst()
                        .orElseThrow(() -> new Fail(404, "Level " + v + " of element " + e.name + " not found"));
        if (yes(p, "signout")) {
            String u = req(p, "user");
            free(e, u);
            e.signout = u;
        }
        if (!has(p, "dsn")) return l.content();
        String dsn = p.get("dsn"), mem = req(p, "member");
        dsns.computeIfAbsent(dsn, k -> new TreeMap<>()).put(mem, new String[] {l.content(), e.key() + "/" + l.vvll()});
        return e.name + " retrieved to " + dsn + "(" + mem + ")";
    }

    static String add(Map<String, String> p, String body) {
        String u = req(p, "user"), content = body;
        if (has(p, "dsn")) content = member(p.get("dsn"), req(p, "member"))[0];
        else if (has(p, "path")) {
            String f = p.get("path").replaceAll("/+$", "") + "/" + req(p, "file");
            content = uss.get(f);
            if (content == null) throw new Fail(404, "File " + f + " not found");
        }
        int i = idx(p);
        Elem e = elems.get(key(i, p));
        if (e != null) free(e, u);
        else {
            e = new Elem(map.get(i), req(p, "sys"), req(p, "sub"), req(p, "type"), req(p, "ele"));
            for (int j = i + 1; j < map.size(); j++) {
                Elem up = elems.get(key(j, p));
                if (up != null) { e.baseV = up.last().vvll(); e.baseD = up.last().date(); break; }
            }
            elems.put(e.key(), e);
        }
        e.levels.add(new Lvl(next(e.levels), now(), u, text(p, "ccid"), text(p, "comment"), content));
        e.signout = u;
        return bas(e);
    }

    static String generate(Map<String, String> p) {
        Elem e = at(p);
        if (has(p, "package")) return record(e, p, "GENERATE");
        Lvl l = e.last();
        StringBuilder sb = new StringBuilder("LISTING OF " + e.key() + " LEVEL " + l.vvll() + " " + l.date() + "\n");
        StringBuilder cs = new StringBuilder();
        List<String> ls = lines(l.content());
        for (int k = 0; k < ls.size(); k++) {
            sb.append(String.format("%05d ", k + 1)).append(ls.get(k)).append("\n");
            Matcher m = COPY.matcher(ls.get(k));
            if (m.matches()) cs.append(m.group(1).toUpperCase()).append("\n");
        }
        e.listing = sb.toString();
        String v = next(e.comps);
        e.comps.add(new Lvl(v, now(), p.getOrDefault("user", ""), text(p, "ccid"), text(p, "comment"), cs.toString()));
        return "Element " + e.name + " generated at " + e.loc() + ", component list level " + v;
    }

    static String move(Map<String, String> p) {
        Elem e = at(p);
        if (has(p, "package")) return record(e, p, "MOVE");
        int i = idx(p);
        if (i + 1 >= map.size()) throw new Fail(400, "No next map location after " + e.env + "/" + e.stg);
        String from = e.env + "/" + e.stg;
        elems.remove(e.key());
        e.env = map.get(i + 1)[0];
        e.stg = map.get(i + 1)[1];
        e.signout = e.baseV = e.baseD = "";
        e.pkg.clear();
        elems.put(e.key(), e); // replaces any element already there
        return "Element " + e.name + " moved from " + from + " to " + e.env + "/" + e.stg;
    }

    // line identity across levels: LCS diff of each level against the lines still present
    static List<Ln> history(List<Lvl> lv) {
        List<Ln> all = new ArrayList<>();
        for (Lvl l : lv) {
            List<Ln> a = all.stream().filter(x -> x.del == null).toList(), ops = new ArrayList<>(), gone = new ArrayList<>();
            List<String> b = lines(l.content());
            int n = a.size(), m = b.size(), i = 0, j = 0;
            int[][] dp = new int[n + 1][m + 1];
            for (int r = n - 1; r >= 0; r--)
                for (int c = m - 1; c >= 0; c--)
                    dp[r][c] = a.get(r).text.equals(b.get(c)) ? dp[r + 1][c + 1] + 1 : Math.max(dp[r + 1][c], dp[r][c + 1]);
            while (i < n || j < m) {
                if (i < n && j < m && a.get(i).text.equals(b.get(j))) { ops.add(a.get(i++)); j++; }
                else if (j >= m || (i < n && dp[i + 1][j] >= dp[i][j + 1])) { gone.add(a.get(i)); ops.add(a.get(i++)); }
                else ops.add(new Ln(b.get(j++), l.vvll()));
            }
            List<Ln> out = new ArrayList<>();
            int k = 0;
            for (Ln x : all) {
                if (x.del == null) while (true) { Ln o = ops.get(k++); out.add(o); if (o == x) break; }
                else out.add(x);
            }
            out.addAll(ops.subList(k, ops.size()));
            for (Ln x : gone) x.del = l.vvll();
            all = out;
        }
        return all;
    }

    static String print(Map<String, String> p) {
        Elem e = at(p);
        String r = req(p, "report").toUpperCase();
        if (r.equals("LISTING")) {
            if (e.listing == null) throw new Fail(404, "No listing for element " + e.name);
            return e.listing;
        }
        List<Lvl> lv = yes(p, "comp") ? e.comps : e.levels;
        if (lv.isEmpty()) throw new Fail(404, "No component list for element " + e.name);
        Lvl last = lv.get(lv.size() - 1);
        List<Ln> h = history(lv);
        StringBuilder sb = new StringBuilder();
        switch (r) {
            case "BROWSE" -> h.stream().filter(x -> x.del == null).forEach(x -> sb.append(x.ins).append("  ").append(x.text).append("\n"));
            case "HISTORY" -> h.forEach(x -> sb.append(x.ins).append(" ").append(x.del == null ? "    " : x.del).append("  ").append(x.text).append("\n"));
            case "CHANGES" -> {
                sb.append("CHANGES OF ").append(e.name).append(" LEVEL ").append(last.vvll())
                        .append(lv.size() > 1 ? " AGAINST LEVEL " + lv.get(lv.size() - 2).vvll() : " (FIRST LEVEL)").append("\n");
                for (Ln x : h) {
                    if (x.ins.equals(last.vvll())) sb.append("+ ").append(x.text).append("\n");
                    if (last.vvll().equals(x.del)) sb.append("- ").append(x.text).append("\n");
                }
            }
            case "SUMMARY" -> {
                for (Lvl l : lv) {
                    long ins = h.stream().filter(x -> x.ins.equals(l.vvll())).count();
                    long del = h.stream().filter(x -> l.vvll().equals(x.del)).count();
                    sb.append(String.join("\t", l.vvll(), l.date(), l.user(), l.ccid(), l.comment(), "" + ins, "" + del)).append("\n");
                }
            }
            case "MASTER" -> {
                String[] kv = {"ELEMENT", e.name, "LOCATION", e.loc(), "STAGE NAME", loc(e.env, e.stg)[2],
                        "CURRENT LEVEL", last.vvll(), "LAST DATE", last.date(), "LAST USER", last.user(),
                        "LAST CCID", last.ccid(), "LAST COMMENT", last.comment(), "BASE LEVEL", e.baseV,
                        "BASE DATE", e.baseD, "SIGNOUT", e.signout, "LEVELS", "" + e.levels.size(),
                        "COMPONENT LEVELS", "" + e.comps.size()};
                for (int k = 0; k < kv.length; k += 2) sb.append(kv[k]).append(": ").append(kv[k + 1]).append("\n");
                e.pkg.forEach(s -> sb.append(s).append("\n"));
            }
            default -> throw new Fail(400, "Unknown report " + r);
        }
        return sb.toString();
    }
}
