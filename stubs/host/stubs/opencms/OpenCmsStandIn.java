/*
 * Stand-in for the OpenCms host, which cannot run here (no database, configuration or servlet
 * container). It boots the real OpenCmsCore of opencms-core at runlevel 1 and puts in what a
 * configured OpenCms has: a site manager, a real resource manager with the modules' resource
 * types and the configured collectors, a role manager, a publish manager, a workplace manager,
 * mail settings, and a security manager whose data is the in-memory MemoryVfs. Every CmsObject
 * is a real one over that security manager.
 */
package stubs.opencms;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mockito.Mockito;
import org.opencms.db.CmsPublishList;
import org.opencms.db.CmsSecurityManager;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsRequestContext;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.file.CmsUser;
import org.opencms.file.types.CmsResourceTypeFolder;
import org.opencms.flex.CmsFlexController;
import org.opencms.file.types.CmsResourceTypePlain;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.loader.CmsResourceManager;
import org.opencms.mail.CmsMailSettings;
import org.opencms.main.CmsSystemInfo;
import org.opencms.main.OpenCms;
import org.opencms.main.OpenCmsCore;
import org.opencms.module.CmsModule;
import org.opencms.module.CmsModuleImportExportHandler;
import org.opencms.module.I_CmsModuleAction;
import org.opencms.publish.CmsPublishManager;
import org.opencms.report.I_CmsReport;
import org.opencms.security.CmsRole;
import org.opencms.security.CmsRoleManager;
import org.opencms.site.CmsSiteManagerImpl;
import org.opencms.util.CmsResourceTranslator;
import org.opencms.util.CmsUUID;
import org.opencms.workplace.CmsWorkplaceManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public final class OpenCmsStandIn {

    /** The module's own folder: its manifest.xml and its VFS files. */
    public static final String MODULE = "src/main/module";

    /** The content collectors of the host's configuration (opencms-vfs.xml). */
    public static final String[] COLLECTORS = {"com.welvirel.opencms.file.collectors.WelvirelDefaultResourceCollector"};

    /** The host's workplace default locale. */
    public static final Locale LOCALE = Locale.TRADITIONAL_CHINESE;

    private static final Pattern SCHEMA = Pattern.compile("noNamespaceSchemaLocation=\"opencms:/(/[^\"]+)\"");

    public static MemoryVfs vfs;
    public static CmsSecurityManager securityManager;

    private OpenCmsStandIn() {
    }

    /**
     * Boots a new host with the modules in the given folders: their resource types are registered
     * and their files put in the VFS. Returns the modules, not yet started.
     */
    public static List<CmsModule> boot(String... moduleFolders) throws Exception {
        final MemoryVfs data = new MemoryVfs();
        vfs = data;
        securityManager = Mockito.mock(CmsSecurityManager.class, Mockito.withSettings().defaultAnswer(call -> {
            try {
                Method method = call.getMethod();
                return MemoryVfs.class.getMethod(method.getName(), method.getParameterTypes()).invoke(data, call.getArguments());
            } catch (NoSuchMethodException e) {
                // Any security manager method that MemoryVfs has no public method for gives
                // Mockito's default answer (null, zero, false or an empty collection) and does
                // nothing, unlike OpenCms.
                return Mockito.RETURNS_DEFAULTS.answer(call);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));

        CmsSystemInfo info = OpenCms.getSystemInfo();
        Method getInstance = OpenCmsCore.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Object core = getInstance.invoke(null);
        set(core, "m_securityManager", securityManager);
        set(core, "m_siteManager", new CmsSiteManagerImpl());

        CmsResourceManager resources = new CmsResourceManager();
        CmsResourceTranslator none = new CmsResourceTranslator(new String[0], false);
        resources.setTranslators(none, none, none);
        addType(resources, new CmsResourceTypeFolder(), "folder", 0);
        addType(resources, new CmsResourceTypePlain(), "plain", 1);
        List<CmsModule> modules = new ArrayList<CmsModule>();
        for (String folder : moduleFolders) {
            CmsModule module = CmsModuleImportExportHandler.readModuleFromImport(folder);
            for (I_CmsResourceType type : module.getResourceTypes()) {
                resources.addResourceType(type);
            }
            modules.add(module);
        }
        for (String collector : COLLECTORS) {
            resources.addContentCollector(collector, "1");
        }
        resources.initConfiguration();
        set(core, "m_resourceManager", resources);

        set(core, "m_roleManager", new CmsRoleManager(securityManager) {

            /** The Admin user has every role, other users none. */
            @Override
            public boolean hasRole(CmsObject cms, CmsRole role) {
                return cms.getRequestContext().getCurrentUser().getName().equals("Admin");
            }
        });
        set(core, "m_publishManager", new CmsPublishManager() {

            @Override
            public CmsUUID publishProject(CmsObject cms, I_CmsReport report) {
                // Publishing finishes in the calling thread before this returns, and the returned
                // id belongs to no publish job, unlike OpenCms, which queues the publish and
                // returns its job's id.
                data.publish("/");
                return new CmsUUID();
            }

            @Override
            public CmsPublishList getPublishList(CmsObject cms, List<CmsResource> resources, boolean siblings) {
                return new CmsPublishList(resources, siblings);
            }

            /** Publishes the resources of a direct publish list. */
            @Override
            public CmsUUID publishProject(CmsObject cms, I_CmsReport report, CmsPublishList publishList) {
                for (CmsResource resource : publishList.getDirectPublishResources()) {
                    data.publish(resource.getRootPath());
                }
                return new CmsUUID();
            }

            @Override
            public CmsUUID publishResource(CmsObject cms, String resourcename) throws Exception {
                return publishResource(cms, resourcename, false, null);
            }

            @Override
            public CmsUUID publishResource(CmsObject cms, String resourcename, boolean siblings, I_CmsReport report)
            throws Exception {
                // The siblings flag and the report are ignored here. Only the resource itself is
                // published, plus what lies below it when it is a folder, since folder root paths
                // end in "/".
                data.publish(cms.readResource(resourcename, CmsResourceFilter.ALL).getRootPath());
                return new CmsUUID();
            }

            @Override
            public void waitWhileRunning() {
                // publishing here is done when the publish call returns
            }
        });
        // initialize(cms) is recorded by the mock: there is no workplace configuration to re-read
        CmsWorkplaceManager workplace = Mockito.mock(CmsWorkplaceManager.class);
        // Only the default locale is answered. Every other call on this workplace manager gives
        // Mockito's defaults, unlike a configured OpenCms.
        Mockito.when(workplace.getDefaultLocale()).thenReturn(LOCALE);
        set(core, "m_workplaceManager", workplace);
        mailServer(System.getProperty("smtp.host", "localhost"), System.getProperty("smtp.port", "25"));

        for (String folder : moduleFolders) {
            importFolder(new File(folder), "/");
        }
        return modules;
    }

    /** Points the host's mail settings at an SMTP server. */
    public static void mailServer(String host, String port) throws Exception {
        CmsMailSettings mail = new CmsMailSettings();
        mail.addMailHost(host, port, "0", "smtp", null, null);
        mail.setMailFromDefault("opencms@localhost");
        Method setter = CmsSystemInfo.class.getDeclaredMethod("setMailSettings", CmsMailSettings.class);
        setter.setAccessible(true);
        setter.invoke(OpenCms.getSystemInfo(), mail);
    }

    /** Starts a module as OpenCms does: its action class is created and initialized. */
    public static I_CmsModuleAction start(CmsModule module) throws Exception {
        I_CmsModuleAction action = (I_CmsModuleAction)Class.forName(module.getActionClass()).newInstance();
        action.initialize(cms("Admin", "Online", ""), null, module);
        return action;
    }

    /** A CmsObject for a user (for example "Admin", "default/members/joe") in a project and site. */
    public static CmsObject cms(String user, String project, String siteRoot) throws Exception {
        CmsUser cmsUser = vfs.readUser(null, user);
        CmsResourceManager resources = OpenCms.getResourceManager();
        return new CmsObject(securityManager, new CmsRequestContext(cmsUser, vfs.readProject(project), "/", siteRoot,
            LOCALE, "UTF-8", "127.0.0.1", System.currentTimeMillis(), resources.getFolderTranslator(),
            resources.getFileTranslator(), cmsUser.getOuFqn()));
    }

    /**
     * A JSP page of the site for a CmsObject, as OpenCms runs one: its request carries a flex
     * controller around the CmsObject and the page's resource (the request context's URI).
     */
    public static MockPageContext page(CmsObject cms) throws Exception {
        MockServletContext servletContext = new MockServletContext();
        MockHttpServletRequest req = new MockHttpServletRequest(servletContext);
        req.setSession(new MockHttpSession(servletContext));
        MockHttpServletResponse res = new MockHttpServletResponse();
        CmsResource resource = cms.readResource(cms.getRequestContext().getUri(), CmsResourceFilter.ALL);
        CmsFlexController.setController(req, new CmsFlexController(cms, resource, null, req, res, false, true));
        return new MockPageContext(servletContext, req, res);
    }

    /**
     * Puts the files of a folder on disk into the VFS below a root path, as published resources.
     * A file "x.properties" beside a file "x" holds the properties of "x". An XML content gets the
     * resource type whose schema it names; other files are plain.
     */
    public static void importFolder(File dir, String rootPath) throws Exception {
        for (File file : dir.listFiles()) {
            String path = rootPath + file.getName();
            if (file.isDirectory()) {
                vfs.put(path + "/", 0, null, file.lastModified(), properties(file));
                importFolder(file, path + "/");
            } else if (!(rootPath.equals("/") && file.getName().equals("manifest.xml"))
                && !(file.getName().endsWith(".properties") && new File(file.getPath().replaceAll("\\.properties$", "")).exists())) {
                byte[] content = Files.readAllBytes(file.toPath());
                int type = 1;
                Matcher schema = SCHEMA.matcher(new String(content, StandardCharsets.UTF_8));
                String schemaPath = schema.find() ? schema.group(1) : null;
                for (I_CmsResourceType resourceType : OpenCms.getResourceManager().getResourceTypes()) {
                    if ((schemaPath != null) && schemaPath.equals(resourceType.getConfiguration().get("schema"))) {
                        type = resourceType.getTypeId();
                    }
                }
                vfs.put(path, type, content, file.lastModified(), properties(file));
            }
        }
    }

    private static Map<String, String> properties(File file) throws Exception {
        File sidecar = new File(file.getPath() + ".properties");
        Properties props = new Properties();
        if (sidecar.exists()) {
            try (Reader in = Files.newBufferedReader(sidecar.toPath(), StandardCharsets.UTF_8)) {
                props.load(in);
            }
        }
        Map<String, String> result = new HashMap<String, String>();
        for (String name : props.stringPropertyNames()) {
            result.put(name, props.getProperty(name));
        }
        return result;
    }

    private static void addType(CmsResourceManager resources, I_CmsResourceType type, String name, int id) throws Exception {
        type.initConfiguration(name, String.valueOf(id), type.getClass().getName());
        resources.addResourceType(type);
    }

    private static void set(Object core, String field, Object value) throws Exception {
        Field f = OpenCmsCore.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(core, value);
    }
}
