/*
 * Runs the hot-keyword and site-visit controllers on a guest page against the database from
 * ConnectionFactory, reading the tables back with plain SQL to check the counts. The visit test
 * ends with four threads adding visits at once through the shared connection factory, and every
 * increment must be kept.
 */
package com.welvirel.opencms.web;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencms.jsp.CmsJspActionElement;
import org.springframework.mock.web.MockPageContext;

import com.welvirel.opencms.db.ConnectionFactory;

import stubs.opencms.OpenCmsStandIn;

public class WebControllersTest {

    private static CmsJspActionElement jsp;

    @BeforeClass
    public static void page() throws Exception {
        OpenCmsStandIn.boot();
        OpenCmsStandIn.vfs.put("/sites/default/", 0, null, 0, null);
        MockPageContext page = OpenCmsStandIn.page(OpenCmsStandIn.cms("Guest", "Online", "/sites/default"));
        jsp = new CmsJspActionElement(page, (HttpServletRequest)page.getRequest(), (HttpServletResponse)page.getResponse());
    }

    /** Runs one statement; for a query, returns its first column of the first row (or null). */
    private static String sql(String sql) throws Exception {
        // A fresh factory per call, closed in finally, so each call ends the connection this
        // thread opened.
        ConnectionFactory db = new ConnectionFactory();
        Connection conn = db.open();
        try {
            // Anything not starting with SELECT is run as an update.
            if (!sql.startsWith("SELECT")) {
                conn.createStatement().executeUpdate(sql);
                return null;
            }
            ResultSet rs = conn.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void countsHotKeywords() throws Exception {
        sql("DELETE FROM DEFAULT_HOT_KEYWORDS");
        // A repeated keyword counts twice, while null and empty ones are skipped, leaving two
        // rows.
        new HotKeywordController().insertHotKeyword(jsp, new String[] { "詩", "小說", null, "", "詩" });
        assertEquals("2", sql("SELECT SEARCH_COUNT FROM DEFAULT_HOT_KEYWORDS WHERE KEYWORD = '詩'"));
        assertEquals("1", sql("SELECT SEARCH_COUNT FROM DEFAULT_HOT_KEYWORDS WHERE KEYWORD = '小說'"));
        assertEquals("2", sql("SELECT COUNT(*) FROM DEFAULT_HOT_KEYWORDS"));
    }

    @Test
    public void countsSiteVisits() throws Exception {
        String row = "FROM WELVIREL_OPENCMS_PARAMETER WHERE SITE_ID = '/sites/default' AND PARAM_ID = 'SITE_VISIT_COUNT'";
        sql("DELETE " + row);
        // With no row, reading the count creates it at 1 and pads it to four digits.
        assertEquals("0001", SiteVisitController.getSiteVisitCount(jsp, 4));
        assertEquals("1", sql("SELECT PARAM_VAL_I " + row));
        SiteVisitController.addSiteVisitCount(jsp);
        // After one add the count is 2, padded to six digits.
        assertEquals("000002", SiteVisitController.getSiteVisitCount(jsp, 6));

        sql("DELETE " + row);
        // Adding on a missing row also creates it at 1.
        SiteVisitController.addSiteVisitCount(jsp);
        assertEquals("1", sql("SELECT PARAM_VAL_I " + row));

        // pages in parallel threads share the controller's connection factory
        Thread[] pages = new Thread[4];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new Thread(() -> {
                for (int n = 0; n < 15; n++) {
                    SiteVisitController.addSiteVisitCount(jsp);
                }
            });
            pages[i].start();
        }
        for (Thread page : pages) {
            page.join();
        }
        // 1 + 4 threads × 15 adds = 61.
        assertEquals("61", sql("SELECT PARAM_VAL_I " + row));
    }
}
