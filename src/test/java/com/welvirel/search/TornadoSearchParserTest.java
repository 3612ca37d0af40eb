/*
 * Runs TornadoSearchParser and URLConnectionReader against a local search server that start()
 * fills from files it writes into a class-wide temporary folder. One test pages, sorts and filters
 * the hits for a term, and reads the term's related, homonym and synonym words. It then stops the
 * server and checks that a search gives null and a word lookup gives an empty array. The other
 * test reads a result page served in Big5 through the reader.
 */
package com.welvirel.search;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welvirel.net.URLConnectionReader;

import stubs.search.SearchServer;

public class TornadoSearchParserTest {

    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();

    private static void write(String path, String text, String day) throws Exception {
        File file = new File(data.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // java.sql.Date.valueOf needs yyyy-mm-dd. The modification times set here are what the
        // advanced search's date range is tested against.
        file.setLastModified(java.sql.Date.valueOf(day).getTime());
    }

    /** Index "lib" with three documents and a term list; returns the started server. */
    private static SearchServer start(String charset, int[] port) throws Exception {
        write("lib/a.html", "詩集\n張三\n新詩 索引 索引", "2020-06-01");
        write("lib/b.txt", "小說\n李四\n索引", "2020-07-01");
        write("lib/sub/c.html", "散文\n王五\n無關", "2021-01-01");
        write("terms.properties", "related.索引=目錄,檢索\nhomonym.索引=所引\nsynonym.索引=目錄", "2020-01-01");
        SearchServer server = new SearchServer(data.getRoot(), charset);
        port[0] = server.start(0);
        return server;
    }

    @Test
    public void searchesTheServer() throws Exception {
        int[] port = new int[1];
        SearchServer server = start("UTF-8", port);
        TornadoSearchParser parser = new TornadoSearchParser("localhost", String.valueOf(port[0]));
        String page1 = parser.getSearchResult("lib", "索引", 1, 1, TornadoSearchParser.SORT_COLUMN_DEFAULT, true);
        // 索引 occurs in a.html and b.txt but not in sub/c.html, so the total is 2. With one hit per
        // page, page 1 holds a.html's first line and page 2 holds b.txt's.
        assertTrue(page1.contains("<p class=\"total\">2</p>") && page1.contains("詩集") && !page1.contains("小說"));
        assertTrue(parser.getSearchResult("lib", "索引", 1, 2, TornadoSearchParser.SORT_COLUMN_DEFAULT, true).contains("小說"));
        String byName = parser.getSearchResult("lib", "索引", 10, 1, TornadoSearchParser.SORT_COLUMN_FILE_NAME, false);
        assertTrue(byName.indexOf("詩集") < byName.indexOf("小說"));

        String advanced = parser.getAdvancedSearchResult("lib", null, "詩", null, null, null, null, "html", "2020/01/01",
            "2020/12/31", 10, 1, TornadoSearchParser.SORT_COLUMN_FILE_DATE, true);
        // Only a.html passes: b.txt is not html, and sub/c.html is html but dated 2021-01-01,
        // after the range's end of 2020/12/31.
        assertTrue(advanced.contains("<p class=\"total\">1</p>") && advanced.contains("詩集"));

        assertEquals(Arrays.asList("目錄", "檢索"), Arrays.asList(parser.getRelatedWord("索引")));
        assertEquals(Arrays.asList("所引"), Arrays.asList(parser.getHomonymWord("索引")));
        assertEquals(Arrays.asList("目錄"), Arrays.asList(parser.getSynonymWord("索引")));
        // A word with no entry in terms.properties gives an empty array, not null.
        assertEquals(0, parser.getRelatedWord("未知").length);

        server.stop();
        // With nothing listening any more, a search gives null and a lookup gives an empty array
        // rather than throwing.
        assertNull(parser.getSearchResult("lib", "索引", 1, 1, TornadoSearchParser.SORT_COLUMN_DEFAULT, true));
        assertEquals(0, parser.getRelatedWord("索引").length);
    }

    @Test
    public void readerGivesHtmlInItsCharset() throws Exception {
        int[] port = new int[1];
        SearchServer server = start("Big5", port);
        String page = URLConnectionReader.getContent(new URL("http://localhost:" + port[0]
            + "/TS50Search/WelvirelSearchResult.asp?ST=basic&KW=%E5%B0%8F&DBL=lib&PR=5&PIDX=1&SO=1&SF=(1)"));
        server.stop();
        // The Chinese text survives only if the reader decodes the body as Big5, the charset this
        // server was started with.
        assertTrue(page.contains("<a href=\"b.txt\">小說</a> 李四"));
        assertTrue(page.endsWith("</ol>\n</body></html>\n"));
        // A file URL gives null from getContent, not the file's text.
        assertNull(URLConnectionReader.getContent(new File(data.getRoot(), "lib/b.txt").toURI().toURL()));
    }
}
