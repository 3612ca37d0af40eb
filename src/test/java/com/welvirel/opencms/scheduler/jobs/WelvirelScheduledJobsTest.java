/*
 * Runs two scheduled jobs against a small VFS. The deleted-publish job must publish deletions
 * whoever holds the lock, while leaving other offline changes unpublished. The workplace job must
 * reinitialise the workplace and clear caches only when a listed folder holds a recent entry.
 */
package com.welvirel.opencms.scheduler.jobs;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.Collections;

import org.junit.Test;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.main.CmsEvent;
import org.opencms.main.I_CmsEventListener;
import org.opencms.main.OpenCms;

import stubs.opencms.OpenCmsStandIn;

public class WelvirelScheduledJobsTest {

    @Test
    public void publishesDeletedFiles() throws Exception {
        OpenCmsStandIn.boot();
        OpenCmsStandIn.vfs.addUser("editor", "editor@localhost");
        for (String name : new String[] { "a", "b", "c" }) {
            OpenCmsStandIn.vfs.put("/sites/default/x/" + name + ".html", 1, new byte[0], 0, null);
        }
        CmsObject admin = OpenCmsStandIn.cms("Admin", "Offline", "");
        CmsObject editor = OpenCmsStandIn.cms("editor", "Offline", "");
        // c gets a changed release date, so it is changed but not deleted.
        admin.lockResource("/sites/default/x/c.html");
        admin.setDateReleased("/sites/default/x/c.html", 1000, false);
        new WelvirelDeletedPublishJob().launch(admin, Collections.emptyMap());
        // With nothing deleted, the run leaves c's change unpublished.
        assertTrue(admin.readResource("/sites/default/x/c.html").getState().isChanged());

        admin.lockResource("/sites/default/x/a.html");
        admin.deleteResource("/sites/default/x/a.html", CmsResource.DELETE_PRESERVE_SIBLINGS);
        // b is deleted and locked by a user other than the one running the job.
        editor.lockResource("/sites/default/x/b.html");
        editor.deleteResource("/sites/default/x/b.html", CmsResource.DELETE_PRESERVE_SIBLINGS);
        new WelvirelDeletedPublishJob().launch(admin, Collections.emptyMap());
        CmsObject online = OpenCmsStandIn.cms("Admin", "Online", "");
        // Both deletions were published, so only c is left, offline and online, and it is still
        // changed.
        assertEquals(1, admin.readResources("/sites/default/x/", CmsResourceFilter.ALL).size());
        assertEquals(1, online.readResources("/sites/default/x/", CmsResourceFilter.ALL).size());
        assertTrue(admin.readResource("/sites/default/x/c.html").getState().isChanged());
    }

    @Test
    public void initialisesTheWorkplaceAfterRecentPublishing() throws Exception {
        OpenCmsStandIn.boot();
        long now = System.currentTimeMillis();
        // The fourth argument is a time: 10 minutes ago for news and 120 minutes ago for old. Only
        // the newer one makes the job act.
        OpenCmsStandIn.vfs.put("/sites/default/news/new.html", 1, new byte[0], now - 10 * 60000, null);
        OpenCmsStandIn.vfs.put("/sites/default/old/old.html", 1, new byte[0], now - 120 * 60000, null);
        // A one-element array lets the anonymous listener count clear-caches events.
        final int[] clears = new int[1];
        OpenCms.addCmsEventListener(new I_CmsEventListener() {

            public void cmsEvent(CmsEvent event) {
                clears[0]++;
            }
        }, new int[] { I_CmsEventListener.EVENT_CLEAR_CACHES });
        CmsObject cms = OpenCmsStandIn.cms("Admin", "Offline", "");

        // The folder parameter is a comma-separated list. With only old, the workplace manager (a
        // Mockito mock, hence verify) is not initialised and no caches are cleared.
        new WelvirelInitWorkplaceJob().launch(cms, Collections.singletonMap("folder", "/sites/default/old/"));
        verify(OpenCms.getWorkplaceManager(), never()).initialize(cms);
        assertEquals(0, clears[0]);

        // Adding news, with its 10-minute-old entry, triggers one initialisation and one
        // clear-caches event.
        new WelvirelInitWorkplaceJob().launch(cms, Collections.singletonMap("folder", "/sites/default/old/,/sites/default/news/"));
        verify(OpenCms.getWorkplaceManager()).initialize(cms);
        assertEquals(1, clears[0]);
    }
}
