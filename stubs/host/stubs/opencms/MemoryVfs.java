/*
 * Stand-in for the OpenCms host's database: the data that the security manager serves, kept in
 * memory. Users, the Online and Offline projects, and a VFS of resources with their contents,
 * properties and locks, an offline and an online view. Its public methods have the signatures of
 * the CmsSecurityManager methods they answer (OpenCmsStandIn hands each call on by name).
 */
package stubs.opencms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.opencms.db.CmsDbEntryNotFoundException;
import org.opencms.db.CmsResourceState;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsProject;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsRequestContext;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.file.CmsUser;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.i18n.CmsMessageContainer;
import org.opencms.lock.CmsLock;
import org.opencms.lock.CmsLockException;
import org.opencms.lock.CmsLockType;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;
import org.opencms.security.I_CmsPrincipal;
import org.opencms.util.CmsUUID;

public class MemoryVfs {

    /** One resource: its record, contents, properties and (offline) lock. */
    static class Entry {

        CmsResource res;
        byte[] content = new byte[0];
        Map<String, CmsProperty> props = new LinkedHashMap<String, CmsProperty>();
        CmsLock lock = CmsLock.getNullLock();

        Entry copy() {
            Entry copy = new Entry();
            copy.res = res.getCopy();
            copy.content = content.clone();
            for (CmsProperty prop : props.values()) {
                copy.props.put(prop.getName(), prop.cloneAsProperty());
            }
            return copy;
        }
    }

    private final Map<String, Entry> m_offline = new TreeMap<String, Entry>();
    private final Map<String, Entry> m_online = new TreeMap<String, Entry>();
    private final Map<String, CmsUser> m_users = new HashMap<String, CmsUser>();
    private final Map<String, CmsProject> m_projects = new HashMap<String, CmsProject>();

    public MemoryVfs() {
        addProject(CmsProject.ONLINE_PROJECT_ID, "Online");
        addProject(new CmsUUID(), "Offline");
        addUser("Admin", "admin@localhost");
        addUser("Guest", "");
    }

    private void addProject(CmsUUID id, String name) {
        m_projects.put(name, new CmsProject(id, name, name, null, null, null, 0, 0, null));
    }

    /** Adds a user; a name such as "default/members/joe" puts it in that organizational unit. */
    public CmsUser addUser(String name, String email) {
        CmsUser user = new CmsUser(new CmsUUID(), name, "", "", "", email, 0, I_CmsPrincipal.FLAG_ENABLED, 0, null);
        m_users.put(name, user);
        return user;
    }

    private static CmsException error(String key, Object arg) {
        return new CmsException(new CmsMessageContainer(org.opencms.db.Messages.get(), key, arg));
    }

    private static CmsException notFound(Object path) {
        return new CmsVfsResourceNotFoundException(new CmsMessageContainer(
            org.opencms.db.Messages.get(), org.opencms.db.Messages.ERR_READ_RESOURCE_1, path));
    }

    private Map<String, Entry> view(CmsRequestContext context) {
        return context.getCurrentProject().isOnlineProject() ? m_online : m_offline;
    }

    private Entry entry(Map<String, Entry> view, String rootPath) throws CmsException {
        Entry entry = view.get(rootPath);
        if (entry == null) {
            entry = view.get(rootPath + "/");
        }
        if (entry == null) {
            throw notFound(rootPath);
        }
        return entry;
    }

    /** The offline entry of a resource that the current user has locked, for writing. */
    private Entry locked(CmsRequestContext context, CmsResource resource) throws CmsException {
        Entry entry = entry(m_offline, resource.getRootPath());
        if (context.getCurrentProject().isOnlineProject() || !entry.lock.isOwnedBy(context.getCurrentUser())) {
            throw new CmsLockException(new CmsMessageContainer(
                org.opencms.file.Messages.get(), org.opencms.file.Messages.ERR_LOCK_RESOURCE_1, resource.getRootPath()));
        }
        return entry;
    }

    private static void changed(CmsRequestContext context, Entry entry) {
        if (entry.res.getState().isUnchanged()) {
            entry.res.setState(CmsResource.STATE_CHANGED);
        }
        entry.res.setDateLastModified(System.currentTimeMillis());
        entry.res.setUserLastModified(context.getCurrentUser().getId());
    }

    /** Whether a root path is the given one or, when that is a folder, lies below it. */
    private static boolean atOrBelow(String path, String rootPath) {
        return path.equals(rootPath) || (rootPath.endsWith("/") && path.startsWith(rootPath));
    }

    /** Puts a resource in both views as published, creating missing parent folders. */
    public void put(String rootPath, int type, byte[] content, long lastModified, Map<String, String> props) {
        String parent = CmsResource.getParentFolder(rootPath);
        if ((parent != null) && !m_offline.containsKey(parent)) {
            put(parent, 0, null, lastModified, null);
        }
        boolean folder = content == null;
        Entry entry = new Entry();
        entry.res = new CmsResource(new CmsUUID(), new CmsUUID(), rootPath, type, folder, 0,
            CmsProject.ONLINE_PROJECT_ID, CmsResource.STATE_UNCHANGED, lastModified, null, lastModified, null,
            CmsResource.DATE_RELEASED_DEFAULT, CmsResource.DATE_EXPIRED_DEFAULT, 1, folder ? -1 : content.length,
            lastModified, 1);
        if (!folder) {
            entry.content = content;
        }
        if (props != null) {
            for (Map.Entry<String, String> prop : props.entrySet()) {
                entry.props.put(prop.getKey(), new CmsProperty(prop.getKey(), prop.getValue(), null));
            }
        }
        m_offline.put(rootPath, entry);
        m_online.put(rootPath, entry.copy());
    }

    /** Publishes the offline changes at and below a root path. */
    public synchronized void publish(String rootPath) {
        for (Entry entry : new ArrayList<Entry>(m_offline.values())) {
            String path = entry.res.getRootPath();
            if (!atOrBelow(path, rootPath)) {
                continue;
            }
            entry.lock = CmsLock.getNullLock();
            if (entry.res.getState().isDeleted()) {
                m_offline.remove(path);
                m_online.remove(path);
            } else if (!entry.res.getState().isUnchanged()) {
                entry.res.setState(CmsResource.STATE_UNCHANGED);
                m_online.put(path, entry.copy());
            }
        }
    }

    public CmsUser readUser(CmsRequestContext context, String username) throws CmsException {
        CmsUser user = m_users.get(username.startsWith("/") ? username.substring(1) : username);
        if (user == null) {
            throw new CmsDbEntryNotFoundException(new CmsMessageContainer(
                org.opencms.db.Messages.get(), org.opencms.db.Messages.ERR_UNKNOWN_USER_1, username));
        }
        return user;
    }

    public CmsProject readProject(String name) throws CmsException {
        CmsProject project = m_projects.get(name);
        if (project == null) {
            throw new CmsDbEntryNotFoundException(new CmsMessageContainer(
                org.opencms.db.Messages.get(), org.opencms.db.Messages.ERR_READ_PROJECT_FOR_NAME_1, name));
        }
        return project;
    }

    /**
     * Any id but the Online project's gives the Offline project here, unlike OpenCms, which reads
     * the project with that id and throws when there is none.
     */
    public CmsProject readProject(CmsUUID id) throws CmsException {
        return readProject(CmsProject.ONLINE_PROJECT_ID.equals(id) ? "Online" : "Offline");
    }

    /**
     * No permission is checked here, unlike OpenCms, which also requires read permission on the
     * resource before returning it.
     */
    public CmsResource readResource(CmsRequestContext context, String resourcePath, CmsResourceFilter filter)
    throws CmsException {
        Entry entry = entry(view(context), resourcePath);
        if (!filter.isValid(context, entry.res)) {
            throw notFound(resourcePath);
        }
        return entry.res.getCopy();
    }

    public CmsResource readResource(CmsRequestContext context, CmsUUID structureID, CmsResourceFilter filter)
    throws CmsException {
        for (Entry entry : view(context).values()) {
            if (entry.res.getStructureId().equals(structureID)) {
                return readResource(context, entry.res.getRootPath(), filter);
            }
        }
        throw notFound(structureID);
    }

    public List<CmsResource> readResources(CmsRequestContext context, CmsResource parent, CmsResourceFilter filter,
        boolean readTree) {
        List<CmsResource> result = new ArrayList<CmsResource>();
        String folder = parent.getRootPath();
        for (Map.Entry<String, Entry> entry : view(context).entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(folder) && !path.equals(folder)
                && (readTree || CmsResource.getParentFolder(path).equals(folder))
                && filter.isValid(context, entry.getValue().res)) {
                result.add(entry.getValue().res.getCopy());
            }
        }
        return result;
    }

    public CmsFile readFile(CmsRequestContext context, CmsResource resource) throws CmsException {
        Entry entry = entry(view(context), resource.getRootPath());
        CmsFile file = new CmsFile(entry.res.getCopy());
        file.setContents(entry.content.clone());
        return file;
    }

    public CmsProperty readPropertyObject(CmsRequestContext context, CmsResource resource, String key, boolean search) {
        for (String path = resource.getRootPath(); path != null; path = search ? CmsResource.getParentFolder(path) : null) {
            Entry entry = view(context).get(path);
            if ((entry != null) && entry.props.containsKey(key)) {
                return entry.props.get(key).cloneAsProperty();
            }
        }
        return CmsProperty.getNullProperty();
    }

    public List<CmsProperty> readPropertyObjects(CmsRequestContext context, CmsResource resource, boolean search) {
        Map<String, CmsProperty> found = new LinkedHashMap<String, CmsProperty>();
        for (String path = resource.getRootPath(); path != null; path = search ? CmsResource.getParentFolder(path) : null) {
            Entry entry = view(context).get(path);
            for (CmsProperty prop : entry == null ? Collections.<CmsProperty> emptyList() : entry.props.values()) {
                if (!found.containsKey(prop.getName())) {
                    found.put(prop.getName(), prop.cloneAsProperty());
                }
            }
        }
        return new ArrayList<CmsProperty>(found.values());
    }

    public CmsLock getLock(CmsRequestContext context, CmsResource resource) throws CmsException {
        return context.getCurrentProject().isOnlineProject() ? CmsLock.getNullLock() : entry(m_offline, resource.getRootPath()).lock;
    }

    /**
     * The lock type argument is ignored, so every lock made here is exclusive, unlike OpenCms,
     * where for example a temporary type gives a temporary lock.
     */
    public void lockResource(CmsRequestContext context, CmsResource resource, CmsLockType type) throws CmsException {
        Entry entry = entry(m_offline, resource.getRootPath());
        if (!entry.lock.isNullLock()) {
            locked(context, resource);
        }
        changeLock(context, resource);
    }

    public void changeLock(CmsRequestContext context, CmsResource resource) throws CmsException {
        Entry entry = entry(m_offline, resource.getRootPath());
        entry.lock = new CmsLock(resource.getRootPath(), context.getCurrentUser().getId(), context.getCurrentProject(),
            CmsLockType.EXCLUSIVE);
    }

    public void unlockResource(CmsRequestContext context, CmsResource resource) throws CmsException {
        locked(context, resource).lock = CmsLock.getNullLock();
    }

    public CmsResource createResource(CmsRequestContext context, String resourcename, int type, byte[] content,
        List<CmsProperty> properties) throws CmsException {
        if (m_offline.containsKey(resourcename) || context.getCurrentProject().isOnlineProject()) {
            throw error(org.opencms.db.Messages.ERR_CREATE_RESOURCE_1, resourcename);
        }
        entry(m_offline, CmsResource.getParentFolder(resourcename));
        boolean folder = OpenCms.getResourceManager().getResourceType(type).isFolder();
        long now = System.currentTimeMillis();
        CmsUUID user = context.getCurrentUser().getId();
        Entry entry = new Entry();
        entry.res = new CmsResource(new CmsUUID(), new CmsUUID(), resourcename, type, folder, 0,
            context.getCurrentProject().getUuid(), CmsResource.STATE_NEW, now, user, now, user,
            CmsResource.DATE_RELEASED_DEFAULT, CmsResource.DATE_EXPIRED_DEFAULT, 1, folder ? -1 : content.length, now, 1);
        entry.content = folder ? new byte[0] : content.clone();
        m_offline.put(resourcename, entry);
        changeLock(context, entry.res);
        writePropertyObjects(context, entry.res, properties);
        return entry.res.getCopy();
    }

    /**
     * The delete mode is ignored here, unlike OpenCms, where it decides whether the resource's
     * siblings are deleted too or kept.
     */
    public void deleteResource(CmsRequestContext context, CmsResource resource, CmsResource.CmsResourceDeleteMode mode)
    throws CmsException {
        Entry entry = locked(context, resource);
        for (Entry sub : new ArrayList<Entry>(m_offline.values())) {
            if (atOrBelow(sub.res.getRootPath(), entry.res.getRootPath())) {
                if (sub.res.getState().isNew()) {
                    m_offline.remove(sub.res.getRootPath());
                } else {
                    sub.res.setState(CmsResource.STATE_DELETED);
                }
            }
        }
    }

    public void undelete(CmsRequestContext context, CmsResource resource) throws CmsException {
        locked(context, resource).res.setState(CmsResource.STATE_CHANGED);
    }

    /**
     * The undo mode is ignored: only this resource gets its online record, contents and properties
     * back, unlike OpenCms, where the mode can also undo subresources or a move.
     */
    public void undoChanges(CmsRequestContext context, CmsResource resource, CmsResource.CmsResourceUndoMode mode)
    throws CmsException {
        Entry entry = locked(context, resource);
        Entry online = entry(m_online, entry.res.getRootPath()).copy();
        online.lock = entry.lock;
        m_offline.put(entry.res.getRootPath(), online);
    }

    public void chflags(CmsRequestContext context, CmsResource resource, int flags) throws CmsException {
        Entry entry = locked(context, resource);
        entry.res.setFlags(flags);
        changed(context, entry);
    }

    public void setDateExpired(CmsRequestContext context, CmsResource resource, long dateExpired) throws CmsException {
        Entry entry = locked(context, resource);
        entry.res.setDateExpired(dateExpired);
        changed(context, entry);
    }

    public void setDateReleased(CmsRequestContext context, CmsResource resource, long dateReleased) throws CmsException {
        Entry entry = locked(context, resource);
        entry.res.setDateReleased(dateReleased);
        changed(context, entry);
    }

    public CmsFile writeFile(CmsRequestContext context, CmsFile resource) throws CmsException {
        Entry entry = locked(context, resource);
        entry.content = resource.getContents().clone();
        changed(context, entry);
        return readFile(context, resource);
    }

    public void writePropertyObjects(CmsRequestContext context, CmsResource resource, List<CmsProperty> properties)
    throws CmsException {
        Entry entry = locked(context, resource);
        for (CmsProperty prop : properties) {
            entry.props.put(prop.getName(), prop.cloneAsProperty());
        }
        changed(context, entry);
    }

    public void writePropertyObject(CmsRequestContext context, CmsResource resource, CmsProperty property)
    throws CmsException {
        writePropertyObjects(context, resource, Collections.singletonList(property));
    }
}
