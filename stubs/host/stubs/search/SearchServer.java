/*
 * Stand-in for the external full-text search server (its TS50Search pages), which cannot be had
 * here: a small HTTP server on localhost answering only the pages that TornadoSearchParser calls,
 * over data it is given.
 *   <data>/<index>/...      the documents of an index; a document's first line is its title, the
 *                           second its author, its category the sub-folder of the index it lies in
 *   <data>/terms.properties (UTF-8) related.<kw>, homonym.<kw>, synonym.<kw> = comma-separated terms
 * Start: SearchServer <data folder> <port> [charset, default UTF-8]
 */
package stubs.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SearchServer {

    private final File m_data;
    private final String m_charset;
    private HttpServer m_server;

    public SearchServer(File data, String charset) {
        m_data = data;
        m_charset = charset;
    }

    public static void main(String[] args) throws IOException {
        int port = new SearchServer(new File(args[0]), args.length > 2 ? args[2] : "UTF-8").start(Integer.parseInt(args[1]));
        System.out.println("search server stand-in on http://localhost:" + port + "/TS50Search/");
    }

    /** Starts on localhost (port 0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        m_server.createContext("/TS50Search/", this::handle);
        m_server.start();
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String page = exchange.getRequestURI().getPath().substring("/TS50Search/".length());
        String body;
        if (page.equals("WelvirelSearchResult.asp")) {
            body = search(params);
        } else if (page.equals("TSRelTerm.asp")) {
            body = terms("related", params.get("KW"));
        } else if (page.equals("TSHomoTerm.asp")) {
            body = terms("homonym", params.get("KW"));
        } else if (page.equals("TSSynonymTerm.asp")) {
            body = terms("synonym", params.get("KW"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = body.getBytes(m_charset);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=" + m_charset);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String terms(String kind, String keyword) throws IOException {
        Properties terms = new Properties();
        Reader in = new InputStreamReader(new FileInputStream(new File(m_data, "terms.properties")), StandardCharsets.UTF_8);
        try {
            terms.load(in);
        } finally {
            in.close();
        }
        return terms.getProperty(kind + "." + keyword, "");
    }

    /** One hit: the document's file, path, title, author, extension and relevance. */
    private static class Hit {
        File file;
        String path, title, author, ext;
        int score;
    }

    private String search(Map<String, String> p) throws IOException {
        boolean basic = "basic".equals(p.get("ST"));
        File index = new File(m_data, basic ? p.get("DBL") : p.get("DB"));
        List<Hit> hits = new ArrayList<Hit>();
        collect(index, index, p, basic, hits);
        Comparator<Hit> order = comparator(p.get("SF"));
        if ("1".equals(p.get("SO"))) {
            order = Collections.reverseOrder(order);
        }
        Collections.sort(hits, order);
        int size = Integer.parseInt(p.get("PR"));
        int from = Math.min(hits.size(), (Integer.parseInt(p.get("PIDX")) - 1) * size);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder html = new StringBuilder("<html><head><title>TS50Search</title></head><body>\n");
        html.append("<p class=\"total\">").append(hits.size()).append("</p>\n<ol start=\"").append(from + 1).append("\">\n");
        for (Hit hit : hits.subList(from, Math.min(hits.size(), from + size))) {
            html.append("<li><a href=\"").append(escape(hit.path)).append("\">").append(escape(hit.title)).append("</a> ");
            html.append(escape(hit.author)).append(' ').append(hit.file.length()).append(' ');
            html.append(date.format(hit.file.lastModified())).append("</li>\n");
        }
        return html.append("</ol>\n</body></html>").toString();
    }

    private void collect(File root, File dir, Map<String, String> p, boolean basic, List<Hit> hits) throws IOException {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                collect(root, file, p, basic, hits);
                continue;
            }
            Hit hit = new Hit();
            hit.file = file;
            hit.path = root.toURI().relativize(file.toURI()).getPath();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String[] lines = text.split("\r?\n", 3);
            hit.title = lines[0];
            hit.author = lines.length > 1 ? lines[1] : "";
            hit.ext = file.getName().indexOf('.') < 0 ? "" : file.getName().substring(file.getName().lastIndexOf('.') + 1);
            String keyword = p.get("KW");
            if (keyword != null && keyword.length() > 0) {
                for (int i = text.indexOf(keyword); i >= 0; i = text.indexOf(keyword, i + 1)) {
                    hit.score++;
                }
                if (hit.score == 0) {
                    continue;
                }
            }
            if (basic || matches(hit, p)) {
                hits.add(hit);
            }
        }
    }

    private static boolean matches(Hit hit, Map<String, String> p) {
        String[] range = p.get("FZ").split("~");
        long size = hit.file.length();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(hit.file.lastModified());
        String from = p.get("DTB").replace('/', '-');
        String to = p.get("DTE").replace('/', '-');
        return hit.title.contains(p.get("TT")) && hit.file.getName().contains(p.get("FN"))
            && hit.author.contains(p.get("AU")) && hit.path.contains(p.get("FP"))
            && size >= Long.parseLong(range[0]) && size <= Long.parseLong(range[1])
            && (p.get("EXT").length() == 0 || hit.ext.equalsIgnoreCase(p.get("EXT")))
            && (from.length() == 0 || day.compareTo(from) >= 0) && (to.length() == 0 || day.compareTo(to) <= 0);
    }

    private static Comparator<Hit> comparator(String column) {
        if ("$FILENAME".equals(column)) {
            return Comparator.comparing((Hit h) -> h.file.getName());
        } else if ("$FILEDATE".equals(column)) {
            return Comparator.comparingLong((Hit h) -> h.file.lastModified());
        } else if ("$FILESIZE".equals(column)) {
            return Comparator.comparingLong((Hit h) -> h.file.length());
        } else if ("$FILEPATH".equals(column)) {
            return Comparator.comparing((Hit h) -> h.path);
        } else if ("$FILETYPE".equals(column)) {
            return Comparator.comparing((Hit h) -> h.ext);
        } else if ("$Author".equals(column)) {
            return Comparator.comparing((Hit h) -> h.author);
        } else if ("$CATEGORY".equals(column)) {
            return Comparator.comparing((Hit h) -> h.path.substring(0, h.path.indexOf('/') + 1));
        }
        // (1): relevance, the keyword's count in the document
        return Comparator.comparingInt((Hit h) -> h.score);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
