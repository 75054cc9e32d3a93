// Local stand-in for the outside servers the app calls (quizbank.example, mpimg.cn, gstatic.com,
// q1.qlogo.cn), used by the tests and by the start command. One HTTPS server on 127.0.0.1:443
// answers by the Host header; question pages are rendered from stubs/quizbank.txt.
// Run: java Stub.java <stubs dir> [port]   (stubs/start does this; it needs run/server.p12)
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class Stub {
    static final String QB = "https://quizbank.example";
    static final int PER_PAGE = 5;
    static final String EXTRA = "/down.php/7b64abc310291b09d61e516e6e3f88eb.txt";
    static final String APK = "/down.php/5c0e7b1d9a3f4e6b8d2a1c3e5f7a9b0d.apk";

    record Q(int id, String kind, String imgs, String stem, List<String> opts, String expl) {}
    record Ch(String slug, int no, String name, List<Q> qs) {}
    record Res(int code, String type, byte[] body, Map<String, String> extra) {
        Res(int code, String type, byte[] body) { this(code, type, body, Map.of()); }
    }

    static final List<Ch> chapters = new ArrayList<>();
    static Path dir;

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = Path.of(a.length > 0 ? a[0] : "stubs");
        int port = a.length > 1 ? Integer.parseInt(a[1]) : 443;
        Ch ch = null;
        Q q = null;
        for (String l : Files.readAllLines(dir.resolve("quizbank.txt"))) {
            if (l.isBlank() || l.startsWith("#")) continue;
            String[] f = l.split(" ", 5);
            switch (f[0]) {
                case "C" -> chapters.add(ch = new Ch(f[1], Integer.parseInt(f[2]), l.split(" ", 4)[3], new ArrayList<>()));
                case "Q" -> ch.qs().add(q = new Q(Integer.parseInt(f[1]), f[2], f[3], f[4], new ArrayList<>(), ""));
                case "O" -> q.opts().addAll(List.of(l.substring(2).split(" / ")));
                case "E" -> ch.qs().set(ch.qs().size() - 1, q = new Q(q.id(), q.kind(), q.imgs(), q.stem(), q.opts(), l.substring(2)));
                default -> throw new IllegalArgumentException("bad line: " + l);
            }
        }
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("run/server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newFixedThreadPool(4));
        s.createContext("/", Stub::handle);
        s.start();
        System.out.println("stub listening on 127.0.0.1:" + port + ", " + chapters.size() + " chapters");
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("")
                .replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        String query = Optional.ofNullable(ex.getRequestURI().getQuery()).orElse("");
        Res r;
        try {
            r = switch (host) {
                case "quizbank.example" -> quizbank(path);
                case "mpimg.cn" -> mpimg(path);
                case "gstatic.com" -> path.equals("/generate_204") ? new Res(204, null, null) : null;
                // Any request to /g whose query contains nk= gets the same green 64×64 circle
                // here, whatever number is asked for, while the real avatar service returns the
                // picture belonging to that number.
                case "q1.qlogo.cn" -> path.equals("/g") && query.contains("nk=") ? new Res(200, "image/png", png(64, 64, new Color(0x2e7d32), true)) : null;
                default -> null;
            };
        } catch (Exception e) {
            e.printStackTrace();
            r = new Res(500, "text/plain", "error".getBytes());
        }
        if (r == null) r = new Res(404, "text/plain; charset=utf-8", "not found\n".getBytes());
        Headers h = ex.getResponseHeaders();
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (r.type() != null) h.set("Content-Type", r.type());
        r.extra().forEach(h::set);
        if (r.body() == null) {
            ex.sendResponseHeaders(r.code(), -1);
        } else if (head) {
            h.set("Content-Length", String.valueOf(r.body().length));
            ex.sendResponseHeaders(r.code(), -1);
        } else {
            ex.sendResponseHeaders(r.code(), r.body().length);
            try (OutputStream o = ex.getResponseBody()) { o.write(r.body()); }
        }
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + r.code()
                + " " + (r.body() == null ? 0 : r.body().length));
    }

    static Res mpimg(String path) throws IOException {
        if (path.equals(EXTRA))
            return new Res(200, "text/plain; charset=utf-8", Files.readAllBytes(dir.resolve("extension.txt")));
        if (path.equals(APK))
            return new Res(200, "application/vnd.android.package-archive", Files.readAllBytes(dir.resolve("run/update.apk")),
                    Map.of("Content-Disposition", "attachment; filename=\"jiakao-1.5.0.apk\""));
        return null;
    }

    static final Pattern LIST = Pattern.compile("/questions/([\\w-]+)/");
    static final Pattern CHAPTER = Pattern.compile("/questions/([\\w-]+)/chapter-(\\d+)/(?:page/(\\d+)/)?");
    static final Pattern QUESTION = Pattern.compile("/questions/([\\w-]+)/chapter-(\\d+)/q-(\\d+)/");
    static final Pattern IMG = Pattern.compile("/img/(\\d+)-([se])\\.png");

    static Res quizbank(String path) throws IOException {
        Matcher m;
        if ((m = LIST.matcher(path)).matches()) {
            String slug = m.group(1);
            StringBuilder b = new StringBuilder("<ul class=\"qb-chapters\">\n");
            for (Ch c : chapters) if (c.slug().equals(slug))
                b.append("<li><a class=\"qb-chapter\" href=\"").append(chUrl(c)).append("\"><strong>").append(esc(c.name()))
                        .append("</strong><span>共 ").append(c.qs().size()).append(" 题</span></a></li>\n");
            if (b.indexOf("<li>") < 0) return null;
            return html(subjectName(slug) + " 章节练习", b.append("</ul>").toString());
        }
        if ((m = CHAPTER.matcher(path)).matches()) {
            Ch c = chapter(m.group(1), m.group(2));
            int page = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
            if (c == null || page < 1 || (page - 1) * PER_PAGE >= c.qs().size()) return null;
            StringBuilder b = new StringBuilder("<h2>" + esc(c.name()) + "</h2>\n<ul class=\"qb-list\">\n");
            for (int i = (page - 1) * PER_PAGE; i < Math.min(c.qs().size(), page * PER_PAGE); i++) {
                Q q = c.qs().get(i);
                b.append("<li><a href=\"").append(qUrl(c, q)).append("\"><span>").append(i + 1).append("</span><strong>")
                        .append(esc(q.stem())).append("</strong><em>答案：").append(answer(q)).append("</em></a></li>\n");
            }
            b.append("</ul>\n<nav class=\"qb-pager\">第 ").append(page).append(" 页");
            if (page * PER_PAGE < c.qs().size())
                b.append(" <a href=\"").append(chUrl(c)).append("page/").append(page + 1).append("/\">下一页</a>");
            return html(c.name(), b.append("</nav>").toString());
        }
        if ((m = QUESTION.matcher(path)).matches()) {
            Ch c = chapter(m.group(1), m.group(2));
            int id = Integer.parseInt(m.group(3));
            Q q = c == null ? null : c.qs().stream().filter(x -> x.id() == id).findFirst().orElse(null);
            if (q == null) return null;
            StringBuilder b = new StringBuilder("<article class=\"qb-question\">\n<p class=\"qb-kicker\">")
                    .append(subjectName(c.slug())).append(" · ").append(q.kind()).append("</p>\n")
                    .append("<header class=\"qb-question-header\"><span class=\"qb-no\">第 ").append(c.qs().indexOf(q) + 1)
                    .append(" 题</span><h1>").append(esc(q.stem())).append("</h1></header>\n");
            if (q.imgs().contains("s")) b.append("<figure class=\"qb-figure\"><img src=\"").append(imgUrl(q, 's')).append("\" alt=\"题图\"></figure>\n");
            b.append("<ol class=\"qb-options\">\n");
            for (int i = 0; i < q.opts().size(); i++) {
                String o = q.opts().get(i);
                b.append(o.startsWith("*") ? "<li class=\"is-correct\">" : "<li>").append("<span>").append((char) ('A' + i))
                        .append("</span><p>").append(esc(o.replaceFirst("^\\*", ""))).append("</p></li>\n");
            }
            b.append("</ol>\n<p class=\"qb-correct-answer\">").append(answer(q)).append("</p>\n")
                    .append("<section class=\"qb-explanation\"><h2>解析</h2><p>").append(esc(q.expl())).append("</p>");
            if (q.imgs().contains("e")) b.append("<img src=\"").append(imgUrl(q, 'e')).append("\" alt=\"解析图\">");
            return html(q.stem(), b.append("</section>\n</article>").toString());
        }
        if ((m = IMG.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            String k = m.group(2);
            boolean known = chapters.stream().flatMap(c -> c.qs().stream()).anyMatch(q -> q.id() == id && q.imgs().contains(k));
            if (!known) return null;
            return k.equals("s") ? new Res(200, "image/png", png(160, 120, new Color(0xd32f2f), true))
                    : new Res(200, "image/png", png(160, 120, new Color(0x1565c0), false));
        }
        return null;
    }

    static Ch chapter(String slug, String no) {
        return chapters.stream().filter(c -> c.slug().equals(slug) && c.no() == Integer.parseInt(no)).findFirst().orElse(null);
    }

    static String chUrl(Ch c) { return QB + "/questions/" + c.slug() + "/chapter-" + c.no() + "/"; }
    // question links and images are site-relative paths, chapter links full URLs
    static String qUrl(Ch c, Q q) { return chUrl(c).substring(QB.length()) + "q-" + q.id() + "/"; }
    static String imgUrl(Q q, char k) { return "/img/" + q.id() + "-" + k + ".png"; }
    static String subjectName(String slug) { return slug.startsWith("subject4") ? "科目四" : "科目一"; }

    static String answer(Q q) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < q.opts().size(); i++) if (q.opts().get(i).startsWith("*")) b.append((char) ('A' + i));
        return b.toString();
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static Res html(String title, String main) {
        String page = "<!DOCTYPE html>\n<html lang=\"zh-CN\">\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + esc(title) + " - 题库</title>\n"
                + "<style>body{font-family:sans-serif;margin:0 auto;max-width:720px;padding:16px;color:#222}"
                + "a{color:#1565c0;text-decoration:none}li{margin:6px 0}.is-correct{color:#2e7d32}</style>\n"
                + "</head>\n<body>\n<nav class=\"qb-nav\">驾驶人考试题库 · 本地测试站点</nav>\n<main>\n" + main
                + "\n</main>\n<footer class=\"qb-footer\">题目内容仅供练习使用。</footer>\n</body>\n</html>\n";
        return new Res(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] png(int w, int h, Color c, boolean circle) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        if (circle) g.fillOval(0, 0, w, h); else g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
