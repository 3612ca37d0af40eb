package com.welvirel.opencms.file.collectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.opencms.db.CmsResourceState;
import org.opencms.file.CmsDataAccessException;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.file.collectors.A_CmsResourceCollector;
import org.opencms.file.collectors.CmsCollectorData;
import org.opencms.file.collectors.Messages;
import org.opencms.jsp.CmsJspNavBuilder;
import org.opencms.jsp.CmsJspNavElement;
import org.opencms.main.CmsException;
import org.opencms.main.CmsIllegalArgumentException;
import org.opencms.main.CmsLog;

/**
 * <p>
 * OpenCms resource collectors trace resources based on different input parameters.
 * <p>
 * 
 *  
 */

public class WelvirelDefaultResourceCollector extends A_CmsResourceCollector {

    /** The names of the resource collectors provided by this class */
    private static final String[] COLLECTORS = {
        "welvirelSingleFile",
        "welvirelAllInFolder",
        "welvirelAllInFolderDateReleasedDesc",
        "welvirelAllInFolderNavPos",
        "welvirelAllInSubTree",
        "welvirelAllInSubTreeDateReleasedDesc",
        "welvirelAllInSubTreeNavPos",
        "welvirelUnpublishInFolder",
        "welvirelUnpublishInSubTree",
        "welvirelAllInFolderRequireDeleted",
        "welvirelAllInSubTreeRequireDeleted" };

    /** A unmodifiable list of the resource collector names provided by this class */
    private static final List COLLECTORS_LIST = Collections.unmodifiableList(Arrays.asList(COLLECTORS));

    /**
     * Public constructor.<p>
     */
    public WelvirelDefaultResourceCollector() {

        super();
    }

    /** The log object for this class. */
    private static final Log LOG = CmsLog.getLog(WelvirelDefaultResourceCollector.class);

    /**
     * @see org.opencms.file.collectors.I_CmsResourceCollector#getCollectorNames()
     */
    public List getCollectorNames() {

        return COLLECTORS_LIST;
    }

    /**
     * @see org.opencms.file.collectors.I_CmsResourceCollector#getCreateLink(org.opencms.file.CmsObject, String, String)
     */
    public String getCreateLink(CmsObject cms, String collectorName, String param)
    throws CmsDataAccessException, CmsException {

        // A null collector name is treated as "welvirelSingleFile".
        if (collectorName == null) {
            collectorName = COLLECTORS[0];
        }
        // Dispatch relies on each name's index in COLLECTORS. Reordering or inserting names
        // changes the behaviour of getCreateLink, getCreateParam and getResults together.
        switch (COLLECTORS_LIST.indexOf(collectorName)) {

            case 0:
                //"welvirelSingleFile"
                return null;
            // Only the single-folder listings (indexes 1 to 3) offer a create link. All other
            // known collectors return null.
            case 1:
                //"welvirelAllInFolder"
            case 2:
                //"welvirelAllInFolderDateReleasedDesc"
            case 3:
                //"welvirelAllInFolderNavPos"
                return getCreateInFolder(cms, param);
            case 4:
                //"welvirelAllInSubTree"
            case 5:
                //"welvirelAllInSubTreeDateReleasedDesc"
            case 6:
                //"welvirelAllInSubTreeNavPos"
            case 7:
                //"welvirelUnpublishInFolder"
            case 8:
                //"welvirelUnpublishInSubTree"
            case 9:
                //"welvirelAllInFolderRequireDeleted"
            case 10:
                //"welvirelAllInSubTreeRequireDeleted"
                return null;
            default:
                // Names not in COLLECTORS raise an error rather than returning null.
                throw new CmsDataAccessException(Messages.get().container(Messages.ERR_COLLECTOR_NAME_INVALID_1, collectorName));
        }
    }

    /**
     * @see org.opencms.file.collectors.I_CmsResourceCollector#getCreateParam(org.opencms.file.CmsObject, String, String)
     */
    public String getCreateParam(CmsObject cms, String collectorName, String param) throws CmsDataAccessException {

        if (collectorName == null) {
            collectorName = COLLECTORS[0];
        }
        switch (COLLECTORS_LIST.indexOf(collectorName)) {

            case 0:
                //"welvirelSingleFile"
                return null;
            // The folder listings pass the collector parameter through unchanged as the create
            // parameter.
            case 1:
                //"welvirelAllInFolder"
            case 2:
                //"welvirelAllInFolderDateReleasedDesc"
            case 3:
                //"welvirelAllInFolderNavPos"
                return param;
            case 4:
                //"welvirelAllInSubTree"
            case 5:
                //"welvirelAllInSubTreeDateReleasedDesc"
            case 6:
                //"welvirelAllInSubTreeNavPos"
            case 7:
                //"welvirelUnpublishInFolder"
            case 8:
                //"welvirelUnpublishInSubTree"
            case 9:
                //"welvirelAllInFolderRequireDeleted"
            case 10:
                //"welvirelAllInSubTreeRequireDeleted"
                return null;
            default:
                throw new CmsDataAccessException(Messages.get().container(Messages.ERR_COLLECTOR_NAME_INVALID_1, collectorName));
        }
    }

    /**
     * @see org.opencms.file.collectors.I_CmsResourceCollector#getResults(org.opencms.file.CmsObject, String, String)
     */
    public List getResults(CmsObject cms, String collectorName, String param)
    throws CmsDataAccessException, CmsException {

        if (collectorName == null) {
            collectorName = COLLECTORS[0];
        }
        switch (COLLECTORS_LIST.indexOf(collectorName)) {

            case 0:
                //"welvirelSingleFile"
                return getSingleFile(cms, param);
            case 1:
                //"welvirelAllInFolder"
                return getAllInFolder(cms, param, false);
            case 2:
                //"welvirelAllInFolderDateReleasedDesc"
                return allInFolderDateReleasedDesc(cms, param, false);

            case 3:
                //"welvirelAllInFolderNavPos"
                return allInFolderNavPos(cms, param, false);
            case 4:
                //"welvirelAllInSubTree"
                return getAllInFolder(cms, param, true);
            case 5:
                //"welvirelAllInSubTreeDateReleasedDesc"
                return allInFolderDateReleasedDesc(cms, param, true);
            case 6:
                //"welvirelAllInSubTreeNavPos"
                return allInFolderNavPos(cms, param, true);
            case 7:
                //"welvirelUnpublishInFolder"
                return getUnpublishInFolder(cms, param, false);
            case 8:
                //"welvirelUnpublishInSubTree"
                return getUnpublishInFolder(cms, param, true);
            case 9:
                //"welvirelAllInFolderRequireDeleted"
                return getAllInFolderRequireDeleted(cms, param, false);
            case 10:
                //"welvirelAllInSubTreeRequireDeleted"
                return getAllInFolderRequireDeleted(cms, param, true);
            default:
                throw new CmsDataAccessException(Messages.get().container(Messages.ERR_COLLECTOR_NAME_INVALID_1, collectorName));
        }
    }

    /**
     * 回傳時間倒敘列表.
     * @param cms the current users OpenCms context
     * @param param the collector parameter
     * @param tree if true, reads all subfolders of the folder, otherwise only the current folder
     * @return the resources sorted by release date
     * @throws CmsException if something goes wrong
     */
    protected List allInFolderDateReleasedDesc(CmsObject cms, String param, boolean tree)
    throws CmsException {

        CmsCollectorData data = new CmsCollectorData(param);
        String foldername = CmsResource.getFolderPath(data.getFileName());
        CmsResourceFilter filter = CmsResourceFilter.DEFAULT.addRequireType(data.getType()).addExcludeFlags(
            CmsResource.FLAG_TEMPFILE);
        // In an offline project, filter ALL also returns resources hidden by the default filter,
        // but deleted ones are still dropped. Online uses DEFAULT.
        if (!cms.getRequestContext().currentProject().isOnlineProject()) {
            filter = CmsResourceFilter.ALL.addRequireType(data.getType()).addExcludeFlags(CmsResource.FLAG_TEMPFILE).addExcludeState(
                CmsResourceState.STATE_DELETED);
        }
        List result = cms.readResources(foldername, filter, tree);
        // The order comes from CmsResource.COMPARE_DATE_RELEASED. No further reversal is applied
        // here.
        Collections.sort(result, CmsResource.COMPARE_DATE_RELEASED);

        // The list is cut to the count given in the collector parameter.
        return shrinkToFit(result, data.getCount());
    }

    /**
     * Returns the list of navigation position VFS resources.<p>
     *  
     * @param cms the current users OpenCms context
     * @param param the collector parameter
     * @param readSubTree if true, reads all subfolders of the folder, otherwise only the current folder
     * 
     * @return the list of visible resources
     * @throws CmsException if something goes wrong

     */
    protected List allInFolderNavPos(CmsObject cms, String param, boolean readSubTree) throws CmsException {

        CmsCollectorData data = new CmsCollectorData(param);
        String foldername = CmsResource.getFolderPath(data.getFileName());
        CmsResourceFilter filter = CmsResourceFilter.DEFAULT.addRequireType(data.getType()).addExcludeFlags(
            CmsResource.FLAG_TEMPFILE);
        if (!cms.getRequestContext().currentProject().isOnlineProject()) {
            filter = CmsResourceFilter.ALL.addRequireType(data.getType()).addExcludeFlags(CmsResource.FLAG_TEMPFILE).addExcludeState(
                CmsResourceState.STATE_DELETED);
        }

        List foundResources = cms.readResources(foldername, filter, readSubTree);
        Map navElementMap = new HashMap();

        // loop through all resources found in the VFS 
        int n = foundResources.size();
        for (int i = 0; i < n; i++) {
            CmsResource resource = (CmsResource)foundResources.get(i);

            // get navigation information from resource
            CmsJspNavElement navElement = CmsJspNavBuilder.getNavigationForResource(cms, cms.getSitePath(resource));
            // Resources without navigation info, or whose position is Float.MAX_VALUE, are left
            // out of the result rather than placed last.
            if ((navElement == null) || (navElement.getNavPosition() == Float.MAX_VALUE)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(Messages.get().getBundle().key(
                        Messages.LOG_RESOURCE_WITHOUT_NAVPROP_1,
                        cms.getSitePath(resource)));
                }
                continue;
            } else {
                // The map links each navigation element back to its resource, so the resources can
                // follow the navigation sort.
                navElementMap.put(navElement, resource);
            }
        }
        // get all navigation elements as list
        List navElementList = new ArrayList(navElementMap.keySet());
        List result = new ArrayList();
        // sort navigation elements according to navPos
        Collections.sort(navElementList);
        int navCount = navElementList.size();
        for (int i = 0; i < navCount; i++) {
            CmsJspNavElement navElement = (CmsJspNavElement)navElementList.get(i);
            result.add(navElementMap.get(navElement));
        }
        return shrinkToFit(result, data.getCount());
    }

    protected List getAllInFolder(CmsObject cms, String param, boolean tree)
    throws CmsException, CmsIllegalArgumentException {

        CmsCollectorData data = new CmsCollectorData(param);
        String foldername = CmsResource.getFolderPath(data.getFileName());
        CmsResourceFilter filter = CmsResourceFilter.DEFAULT.addRequireType(data.getType()).addExcludeFlags(
            CmsResource.FLAG_TEMPFILE);
        if (!cms.getRequestContext().currentProject().isOnlineProject()) {
            filter = CmsResourceFilter.ALL.addRequireType(data.getType()).addExcludeFlags(CmsResource.FLAG_TEMPFILE).addExcludeState(
                CmsResourceState.STATE_DELETED);
        }
        List result = cms.readResources(foldername, filter, tree);
        // Sorting by root path and then reversing gives descending path order. For example,
        // /news/b.html comes before /news/a.html.
        Collections.sort(result, CmsResource.COMPARE_ROOT_PATH);
        Collections.reverse(result);

        return shrinkToFit(result, data.getCount());
    }

    /**
     * Returns a list with this single file in it.<p>
     * 
     * @param cms the current users OpenCms context
     * @param param the collector parameter
     * 
     * @return a list with this single file in it
     * @throws CmsException if something goes wrong
     */
    protected List getSingleFile(CmsObject cms, String param) throws CmsException {

        // Both a file path parameter and a context are required. A null for either raises
        // CmsIllegalArgumentException.
        if ((param == null) || (cms == null)) {
            throw new CmsIllegalArgumentException(Messages.get().container(Messages.ERR_COLLECTOR_PARAM_SINGLE_FILE_0));
        }
        // Online reads use the default filter. Offline reads use ALL, so a file outside its
        // release window can still be read.
        if (cms.getRequestContext().currentProject().isOnlineProject()) {
            ArrayList result = new ArrayList(1);
            result.add(cms.readFile(param));
            return result;
        } else {
            ArrayList result = new ArrayList(1);
            result.add(cms.readFile(param, CmsResourceFilter.ALL));
            return result;
        }
    }

    protected List getUnpublishInFolder(CmsObject cms, String param, boolean tree)
    throws CmsException, CmsIllegalArgumentException {

        List result = new ArrayList();
        CmsCollectorData data = new CmsCollectorData(param);
        String foldername = CmsResource.getFolderPath(data.getFileName());

        // In the online project this collector always returns an empty list.
        if (!cms.getRequestContext().currentProject().isOnlineProject()) {
            // Only new or changed resources. A filter takes one state, so each is read on its own.
            CmsResourceFilter filter = CmsResourceFilter.ALL.addRequireType(data.getType()).addExcludeFlags(
                CmsResource.FLAG_TEMPFILE);
            result = cms.readResources(foldername, filter.addRequireState(CmsResourceState.STATE_NEW), tree);
            result.addAll(cms.readResources(foldername, filter.addRequireState(CmsResourceState.STATE_CHANGED), tree));
        }

        // The order is descending by root path, the same as getAllInFolder.
        Collections.sort(result, CmsResource.COMPARE_ROOT_PATH);
        Collections.reverse(result);

        return shrinkToFit(result, data.getCount());
    }

    protected List getAllInFolderRequireDeleted(CmsObject cms, String param, boolean tree)
    throws CmsException, CmsIllegalArgumentException {

        // The online project always yields an empty list here.
        List result = new ArrayList();
        CmsCollectorData data = new CmsCollectorData(param);
        String foldername = CmsResource.getFolderPath(data.getFileName());

        if (!cms.getRequestContext().currentProject().isOnlineProject()) {
            CmsResourceFilter filter = CmsResourceFilter.ALL.addRequireType(data.getType()).addExcludeFlags(
                CmsResource.FLAG_TEMPFILE | CmsResource.FLAG_INTERNAL);
            result = cms.readResources(foldername, filter, tree);
        }

        // Unlike the other folder listings, this result is not reversed, so it stays in ascending
        // root-path order.
        Collections.sort(result, CmsResource.COMPARE_ROOT_PATH);

        return shrinkToFit(result, data.getCount());
    }

}
