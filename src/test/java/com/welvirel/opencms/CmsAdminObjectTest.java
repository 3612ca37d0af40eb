/*
 * Checks that CmsAdminObject builds its admin CmsObject from the module's parameters, and that
 * starting the module again with new parameters changes the project and site it uses.
 */
package com.welvirel.opencms;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TreeMap;

import org.junit.Test;
import org.opencms.file.CmsRequestContext;
import org.opencms.module.CmsModule;

import stubs.opencms.OpenCmsStandIn;

public class CmsAdminObjectTest {

    @Test
    public void buildsTheAdminCmsFromTheModuleParameters() throws Exception {
        // Only the first module the boot returns is started and given parameters below.
        CmsModule module = OpenCmsStandIn.boot(OpenCmsStandIn.MODULE).get(0);
        OpenCmsStandIn.start(module);
        CmsRequestContext context = CmsAdminObject.getAdminCms().getRequestContext();
        assertEquals("Admin", context.getCurrentUser().getName());
        assertEquals("/sites/default", context.getSiteRoot());
        assertEquals("Offline", context.getCurrentProject().getName());
        assertEquals("UTF-8", context.getEncoding());
        assertEquals(Locale.TRADITIONAL_CHINESE, context.getLocale());

        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("project", "Online");
        params.put("site", "/sites/other/");
        module.setParameters(params);
        // The asserts that follow are made only after a fresh start with the new parameters.
        OpenCmsStandIn.start(module);
        context = CmsAdminObject.getAdminCms().getRequestContext();
        assertEquals("Online", context.getCurrentProject().getName());
        // The site "/sites/other/" comes back without its trailing slash.
        assertEquals("/sites/other", context.getSiteRoot());
    }
}
