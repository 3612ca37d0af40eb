/*
 * Builds a small in-memory Lucene index and checks the Sort objects SearchHelper returns for
 * string, integer and score order. It then tests the keyword helpers: splitting a keyword into
 * overlapping pairs, highlighting terms in escaped HTML, and cutting an excerpt around a match.
 */
package com.welvirel.opencms.search;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class SearchHelperTest {

    /**
     * Runs a single-term query on text and returns the titles of at most ten hits in the sort's
     * order.
     */
    private static List<String> search(IndexSearcher searcher, String term, Sort sort) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (ScoreDoc hit : searcher.search(new TermQuery(new Term("text", term)), null, 10, sort).scoreDocs) {
            titles.add(searcher.doc(hit.doc).get("title"));
        }
        return titles;
    }

    @Test
    public void sortsRealHits() throws Exception {
        RAMDirectory dir = new RAMDirectory();
        IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_34, new StandardAnalyzer(Version.LUCENE_34)));
        String[][] docs = { { "龍", "3", "lucene x" }, { "丁", "20", "lucene lucene lucene" }, { "山", "100", "lucene other more text" }, { "乙", "7", "other" } };
        for (String[] d : docs) {
            Document doc = new Document();
            // Title and num are indexed unanalysed, so each sorts on its whole value.
            doc.add(new Field("title", d[0], Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("num", d[1], Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("text", d[2], Field.Store.NO, Field.Index.ANALYZED));
            writer.addDocument(doc);
        }
        writer.close();
        IndexSearcher searcher = new IndexSearcher(dir);
        // Chinese collation (stroke order), not code point order (丁 乙 山 龍)
        assertEquals("[丁, 山, 龍]", search(searcher, "lucene", SearchHelper.getStringSort("title", false)).toString());
        assertEquals("[龍, 山, 丁]", search(searcher, "lucene", SearchHelper.getStringSort("title", true)).toString());
        assertEquals("[乙, 山]", search(searcher, "other", SearchHelper.getStringSort("title", false)).toString());
        // num sorts as numbers: 3, 20, 100. String order would give 100, 20, 3 instead.
        assertEquals("[龍, 丁, 山]", search(searcher, "lucene", SearchHelper.getIntSort("num", false)).toString());
        assertEquals("[山, 丁, 龍]", search(searcher, "lucene", SearchHelper.getIntSort("num", true)).toString());
        // Score order puts the best hit first when not reversed. 丁 repeats lucene three times, 龍
        // has it once in two words, and 山 once in four.
        assertEquals("[丁, 龍, 山]", search(searcher, "lucene", SearchHelper.getScopeSort(false)).toString());
        assertEquals("[山, 龍, 丁]", search(searcher, "lucene", SearchHelper.getScopeSort(true)).toString());
    }

    @Test
    public void keywordHelpers() {
        // Three characters give two overlapping pairs; two characters or null give null.
        assertArrayEquals(new String[] { "文學", "學研" }, SearchHelper.splitBlurredKeyword("文學研"));
        assertNull(SearchHelper.splitBlurredKeyword("文學"));
        assertNull(SearchHelper.splitBlurredKeyword(null));

        String[] terms = { "文學", null, "", "a&b" };
        // Null and empty terms are skipped, the text is HTML-escaped, and every match is wrapped
        // in a span of the given class.
        assertEquals("<span class='hl'>文學</span>館 <span class='hl'>a&amp;b</span>",
            SearchHelper.markKeyword("文學館 a&b", terms, "hl"));
        assertEquals("", SearchHelper.markKeyword("", terms, "hl"));
        assertNull(SearchHelper.markKeyword(null, null, "hl"));

        StringBuilder text = new StringBuilder("key");
        for (int i = 0; i < 300; i++) {
            text.append(i % 10);
        }
        // The content is 3 + 300 + 8 = 311 characters, with key at 0 and key-late at 303.
        String content = text.append("key-late").toString();
        // The excerpt passes over the match at the very start and runs from the later key to the
        // end, which is short of 100 characters.
        assertEquals("key-late", SearchHelper.substringExcerpt(content, new String[] { null, "key" }));
        // A match gives 100 characters from its position, here 3 to 103. No match gives the first
        // 200, and text shorter than that comes back whole.
        assertEquals(content.substring(3, 103), SearchHelper.substringExcerpt(content, new String[] { "0123" }));
        assertEquals(content.substring(0, 200), SearchHelper.substringExcerpt(content, new String[] { "none" }));
        assertEquals("short", SearchHelper.substringExcerpt("short", new String[] { "none" }));
        assertNull(SearchHelper.substringExcerpt(null, null));
    }
}
