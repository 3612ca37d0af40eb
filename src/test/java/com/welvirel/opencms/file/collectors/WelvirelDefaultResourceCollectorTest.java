/*
 * Runs the module's registered resource collectors over a small news folder and checks which files
 * each returns, and in which order, before and after a deletion and a new file. The setup gives a,
 * b and c release dates and NavPos values that fix the orders. It leaves sub/d.html untouched and
 * flags ~t.html as temporary, so that file appears in no result.
 */
package com.welvirel.opencms.file.collectors;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencms.file.CmsDataAccessException;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.file.collectors.I_CmsResourceCollector;
import org.opencms.main.CmsIllegalArgumentException;
import org.opencms.main.OpenCms;

import stubs.opencms.OpenCmsStandIn;

public class WelvirelDefaultResourceCollectorTest {

    private static CmsObject cms;

    @BeforeClass
    public static void site() throws Exception {
        OpenCmsStandIn.boot(OpenCmsStandIn.MODULE);
        // Each row is a name under /news/ and its NavPos, or null for no navigation properties.
        String[][] files = { { "a.html", null }, { "b.html", "2" }, { "c.html", "1" }, { "sub/d.html", null },
            { "~t.html", null } };
        for (String[] file : files) {
            Map<String, String> props = new HashMap<String, String>();
            if (file[1] != null) {
                props.put("NavText", file[0]);
                props.put("NavPos", file[1]);
            }
            OpenCmsStandIn.vfs.put("/sites/default/news/" + file[0], 1, new byte[0], 0, props);
        }
        cms = OpenCmsStandIn.cms("Admin", "Offline", "/sites/default");
        // Only a, b and c get release dates: a 3000, b 2000, c 1000. Each is locked first and
        // unlocked after, which also leaves them changed in the Offline project.
        for (int i = 0; i < 3; i++) {
            String path = "/news/" + files[i][0];
            cms.lockResource(path);
            cms.setDateReleased(path, 3000 - i * 1000, false);
            cms.unlockResource(path);
        }
        cms.lockResource("/news/~t.html");
        cms.chflags("/news/~t.html", CmsResource.FLAG_TEMPFILE);
    }

    private static List<String> names(String collector, String param) throws Exception {
        return names(cms, collector, param);
    }

    /**
     * Looks the collector up by name in the resource manager, so the module's registration is
     * tested along with the collector.
     */
    private static List<String> names(CmsObject cms, String collector, String param) throws Exception {
        List<String> names = new ArrayList<String>();
        I_CmsResourceCollector registered = OpenCms.getResourceManager().getContentCollector(collector);
        for (Object res : registered.getResults(cms, collector, param)) {
            names.add(((CmsResource)res).getName());
        }
        return names;
    }

    @Test
    public void collectsFromTheVfs() throws Exception {
        // Folder results are [c, b, a], the reverse of the DateReleasedDesc order below; the
        // trailing "|2" on the next line caps the list at two.
        assertEquals("[c.html, b.html, a.html]", names("welvirelAllInFolder", "/news/|plain").toString());
        assertEquals("[c.html, b.html]", names("welvirelAllInFolder", "/news/|plain|2").toString());
        assertEquals("[d.html, c.html, b.html, a.html]", names("welvirelAllInSubTree", "/news/|plain").toString());
        assertEquals("[a.html, b.html, c.html]", names("welvirelAllInFolderDateReleasedDesc", "/news/|plain").toString());
        assertEquals("[a.html, b.html, c.html, d.html]", names("welvirelAllInSubTreeDateReleasedDesc", "/news/|plain").toString());
        // Only b and c carry NavPos, so a drops out, and c (1) comes before b (2).
        assertEquals("[c.html, b.html]", names("welvirelAllInFolderNavPos", "/news/|plain").toString());
        // d is missing because the setup never changed it, while a, b and c were edited in
        // Offline.
        assertEquals("[c.html, b.html, a.html]", names("welvirelUnpublishInSubTree", "/news/|plain").toString());
        // In the Online project nothing counts as unpublished.
        assertEquals(Collections.emptyList(), names(OpenCmsStandIn.cms("Admin", "Online", "/sites/default"),
            "welvirelUnpublishInFolder", "/news/|plain"));
        assertEquals("[a.html]", names("welvirelSingleFile", "/news/a.html").toString());

        cms.lockResource("/news/a.html");
        cms.deleteResource("/news/a.html", CmsResource.DELETE_PRESERVE_SIBLINGS);
        cms.createResource("/news/sub/e.html", 1);
        assertEquals("[c.html, b.html]", names("welvirelAllInFolder", "/news/|plain").toString());
        assertEquals("[c.html, b.html]", names("welvirelUnpublishInFolder", "/news/|plain").toString());
        assertEquals("[e.html, c.html, b.html]", names("welvirelUnpublishInSubTree", "/news/|plain").toString());
        assertEquals("[a.html, b.html, c.html]", names("welvirelAllInFolderRequireDeleted", "/news/|plain").toString());
        assertEquals("[a.html, b.html, c.html, d.html, e.html]", names("welvirelAllInSubTreeRequireDeleted", "/news/|plain").toString());

        WelvirelDefaultResourceCollector collector = new WelvirelDefaultResourceCollector();
        assertEquals(11, collector.getCollectorNames().size());
        // %(number) in the create pattern becomes a four-digit number, 0001 while the folder holds
        // no page_ files.
        assertEquals("/news/page_0001.html", collector.getCreateLink(cms, "welvirelAllInFolder", "/news/page_%(number).html|plain"));
        // For the NavPos collector the create parameter is the collector parameter unchanged.
        assertEquals("/news/|plain", collector.getCreateParam(cms, "welvirelAllInFolderNavPos", "/news/|plain"));
        // The subtree collector gives no create link.
        assertNull(collector.getCreateLink(cms, "welvirelAllInSubTree", "/news/|plain"));
        // An unknown collector name fails with CmsDataAccessException, and a null parameter fails
        // with CmsIllegalArgumentException.
        try {
            collector.getResults(cms, "unknownCollector", "/news/|plain");
            fail();
        } catch (CmsDataAccessException e) {
            // expected
        }
        try {
            collector.getResults(cms, "welvirelSingleFile", null);
            fail();
        } catch (CmsIllegalArgumentException e) {
            // expected
        }
    }
}
