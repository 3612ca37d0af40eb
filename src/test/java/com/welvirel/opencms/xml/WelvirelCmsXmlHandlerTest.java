/*
 * Drives WelvirelCmsXmlHandler through the life of one XML file: create it from JSON, edit values
 * and properties, publish, revert, set release and expiry, and delete and undelete. Between steps,
 * the test reads the offline content back and requires each edit to leave the file unlocked.
 */
package com.welvirel.opencms.xml;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.json.JSONObject;
import org.opencms.xml.content.CmsXmlContent;
import org.opencms.xml.content.CmsXmlContentFactory;
import org.springframework.mock.web.MockPageContext;

import stubs.opencms.OpenCmsStandIn;

public class WelvirelCmsXmlHandlerTest {

    private static final String FILE = "/news/a1.xml";

    private static CmsObject cms;

    /** The value at an xpath, after checking that the edit left the file unlocked. */
    private static String value(String xpath) throws Exception {
        // Every handler edit checked through this must have released its lock.
        assertTrue(cms.getLock(FILE).isNullLock());
        CmsXmlContent content = CmsXmlContentFactory.unmarshal(cms, cms.readFile(FILE, CmsResourceFilter.ALL));
        return content.getStringValue(cms, xpath, OpenCmsStandIn.LOCALE);
    }

    private static CmsResource resource() throws Exception {
        return cms.readResource(FILE, CmsResourceFilter.ALL);
    }

    @Test
    public void editsXmlContents() throws Exception {
        OpenCmsStandIn.boot(OpenCmsStandIn.MODULE, "src/test/resources/testmodule");
        OpenCmsStandIn.vfs.put("/sites/default/news/", 0, null, 0, null);
        cms = OpenCmsStandIn.cms("Admin", "Offline", "/sites/default");
        MockPageContext page = OpenCmsStandIn.page(cms);
        WelvirelCmsXmlHandler handler = new WelvirelCmsXmlHandler(page, (HttpServletRequest)page.getRequest(),
            (HttpServletResponse)page.getResponse());
        // JSON arrays become repeated elements, Item[1] and Item[2]; the second object sets
        // properties.
        handler.createFile(FILE, "article", new JSONObject("{\"Title\":\"標題\",\"Item\":[{\"Name\":\"n1\",\"Value\":\"v1\"},"
            + "{\"Name\":\"n2\",\"Value\":\"v2\"}]}"), new JSONObject("{\"Title\":\"標題\"}"));
        // createFile leaves the file locked, so the test unlocks it before reading.
        cms.unlockResource(FILE);
        assertEquals("n2", value("Item[2]/Name"));
        assertEquals("標題", cms.readPropertyObject(FILE, "Title", false).getValue());

        handler = new WelvirelCmsXmlHandler(cms);
        // An empty xpath addresses the root of the content.
        handler.update(FILE, "", new JSONObject("{\"Title\":\"新標題\"}"), null);
        assertEquals("新標題", value("Title"));
        // Each string in the list becomes a new Tag element, so t2 is Tag[2].
        handler.add(FILE, "", "Tag", Arrays.asList("t1", "t2"));
        assertEquals("t2", value("Tag[2]"));
        // Appends a third Item and sets the Description property in the same call.
        handler.add(FILE, "", "Item", new JSONObject("{\"Name\":\"n3\",\"Value\":\"v3\"}"), new JSONObject("{\"Description\":\"d\"}"));
        assertEquals("v3", value("Item[3]/Value"));
        assertEquals("d", cms.readPropertyObject(FILE, "Description", false).getValue());
        // Removing Item 1 shifts n2 to the first position.
        handler.remove(FILE, "Item", 1);
        assertEquals("n2", value("Item[1]/Name"));
        handler.updateProperties(FILE, new JSONObject("{\"Keywords\":\"k\"}"));
        // Read only to check that the lock is released after updateProperties.
        value("Title");
        assertEquals("k", cms.readPropertyObject(FILE, "Keywords", false).getValue());

        handler.publishFile(FILE);
        CmsObject online = OpenCmsStandIn.cms("Admin", "Online", "/sites/default");
        assertTrue(resource().getState().isUnchanged());
        // unchangeFile drops the draft and restores the published state and content. It keeps the
        // lock, hence the unlock.
        handler.update(FILE, "", new JSONObject("{\"Title\":\"草稿\"}"), null);
        handler.unchangeFile(FILE);
        assertTrue(resource().getState().isUnchanged());
        cms.unlockResource(FILE);
        assertEquals("新標題", value("Title"));

        // offlineFile sets the expiry date and onlineFile the release date.
        handler.offlineFile(FILE, 2000);
        handler.onlineFile(FILE, 1000);
        assertEquals(2000, resource().getDateExpired());
        assertEquals(1000, resource().getDateReleased());
        handler.publishFolder("/news/");
        // publishFolder carries the new expiry to Online.
        assertEquals(2000, online.readResource(FILE, CmsResourceFilter.ALL).getDateExpired());

        handler.deleteFile(FILE);
        assertTrue(resource().getState().isDeleted());
        // The deletion was never published, so undelete returns the file to unchanged and Online
        // still has it.
        handler.undeleteFile(FILE);
        assertTrue(resource().getState().isUnchanged());
        assertNotNull(online.readResource(FILE, CmsResourceFilter.ALL));
    }
}
