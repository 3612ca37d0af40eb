package com.welvirel.opencms.scheduler.jobs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.opencms.db.CmsResourceState;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.lock.CmsLock;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.publish.CmsPublishManager;
import org.opencms.report.CmsLogReport;
import org.opencms.report.I_CmsReport;
import org.opencms.scheduler.I_CmsScheduledJob;
import org.opencms.scheduler.jobs.Messages;

/**
 * Locks and publishes the offline resources having the status deleted.<p>
 */
public class WelvirelDeletedPublishJob implements I_CmsScheduledJob {

    /** The name of the "folder" parameter. */
    public static final String PARAM_FOLDER = "folder";

    /** The log object for this class. */
    private static final Log LOG = CmsLog.getLog(WelvirelDeletedPublishJob.class);

    /**
     * @see org.opencms.scheduler.I_CmsScheduledJob#launch(org.opencms.file.CmsObject, java.util.Map)
     */
    public synchronized String launch(CmsObject cms, Map parameters) throws Exception {
        // create a report
        I_CmsReport report = new CmsLogReport(cms.getRequestContext().getLocale(), WelvirelDeletedPublishJob.class);

        // The scan always starts at the site root, and the recursive read below covers every
        // folder beneath it.
        String[] topFoldersArr = new String[] { "/" };

        report.println(Messages.get().container(Messages.RPT_DELETE_EXPIRED_START_0), I_CmsReport.FORMAT_HEADLINE);

        List<CmsResource> deleted = new ArrayList<CmsResource>();

        // Only resources in the deleted state pass; adding addRequireFile below keeps folders out
        // of both the locking and the publish list.
        CmsResourceFilter filter = CmsResourceFilter.ALL.addRequireState(CmsResourceState.STATE_DELETED);

        filter = filter.addRequireFile();
        for (int j = topFoldersArr.length - 1; j >= 0; j--) {
            List<CmsResource> resources = cms.readResources(topFoldersArr[j], filter, true);
            for (Iterator<CmsResource> it = resources.iterator(); it.hasNext();) {
                CmsResource resource = it.next();
                CmsLock lock = cms.getLock(resource);
                // Lock calls take site-relative paths, so the site root is removed from the root
                // path first.
                String resourcePath = cms.getRequestContext().removeSiteRoot(resource.getRootPath());
                // An existing lock is moved to the current user with changeLock, and an unlocked
                // resource is locked directly. Either way, every deleted file is locked by this
                // user before publishing.
                if (!lock.isNullLock()) {
                    cms.changeLock(resourcePath);
                } else {
                    cms.lockResource(resourcePath);
                }
            }
            deleted.addAll(resources);
        }

        // Nothing is published when no deleted file was found. Only the deleted files locked above
        // are published, not the other changes in the current project.
        if (!deleted.isEmpty()) {
            CmsPublishManager publishManager = OpenCms.getPublishManager();
            publishManager.publishProject(cms, report, publishManager.getPublishList(cms, deleted, false));
            // Blocks until the publish queue is idle, so the end message follows the publish.
            publishManager.waitWhileRunning();
        }

        report.println(Messages.get().container(Messages.RPT_DELETE_EXPIRED_END_0), I_CmsReport.FORMAT_HEADLINE);
        // returning null indicates no user interaction is required
        return null;

    }

}
