/*
 * Counts the files under the configured folders that are in the unchanged state and were last
 * modified within the past hour, and when any match it reinitializes the workplace manager and
 * fires a clear-caches event. The optional "folder" parameter is a comma-separated list that
 * replaces the default root folder. Each folder is read recursively with one filter, and only the
 * total number of matches is kept. The report opens and closes the run with headline lines, and
 * the method returns null.
 */
package com.welvirel.opencms.scheduler.jobs;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.opencms.db.CmsResourceState;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResourceFilter;
import org.opencms.main.CmsLog;
import org.opencms.main.I_CmsEventListener;
import org.opencms.main.OpenCms;
import org.opencms.report.CmsLogReport;
import org.opencms.report.I_CmsReport;
import org.opencms.scheduler.I_CmsScheduledJob;
import org.opencms.scheduler.jobs.Messages;
import org.opencms.util.CmsStringUtil;

/**
 * Initializes Workplace settings when files were modified during the last hour.
 */
public class WelvirelInitWorkplaceJob implements I_CmsScheduledJob {

    /** The name of the "folder" parameter. */
    public static final String PARAM_FOLDER = "folder";

    /** The log object for this class. */
    private static final Log LOG = CmsLog.getLog(WelvirelInitWorkplaceJob.class);

    /**
     * @see org.opencms.scheduler.I_CmsScheduledJob#launch(org.opencms.file.CmsObject, java.util.Map)
     */
    public synchronized String launch(CmsObject cms, Map parameters) throws Exception {
        // create a report
        I_CmsReport report = new CmsLogReport(cms.getRequestContext().getLocale(), WelvirelInitWorkplaceJob.class);

        // The default scope is the whole site, used when the folder parameter is missing or blank.
        String[] topFoldersArr = new String[] { "/" };

        String topfolders = (String) parameters.get(PARAM_FOLDER);
        report.println(new Exception(topfolders));
        if (CmsStringUtil.isNotEmptyOrWhitespaceOnly(topfolders)) {
            // For example "/a/,/b/" gives two folders to search; the loop below walks them in
            // reverse, which doesn't matter because only a sum is kept.
            topFoldersArr = CmsStringUtil.splitAsArray(topfolders, ',');
        }

        report.println(Messages.get().container(Messages.RPT_DELETE_EXPIRED_START_0), I_CmsReport.FORMAT_HEADLINE);

        // The cutoff is now minus sixty minutes, so a run at 10:30 counts files modified after
        // 9:30.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, -60);

        // The unchanged state limits the count to files whose offline version has no pending
        // change.
        CmsResourceFilter filter = CmsResourceFilter.ALL.addRequireLastModifiedAfter(cal.getTimeInMillis())
            .addRequireState(CmsResourceState.STATE_UNCHANGED);

        int changedFiles = 0;

        // Requiring files leaves folders out of the count.
        filter = filter.addRequireFile();
        for (int j = topFoldersArr.length - 1; j >= 0; j--) {
            List resources = cms.readResources(topFoldersArr[j], filter, true);
            // A file under two overlapping folders is counted twice, but only whether the total is
            // above zero matters.
            changedFiles += resources.size();
        }

        // Both steps run at most once per launch, however many files matched.
        if (changedFiles > 0) {
            OpenCms.getWorkplaceManager().initialize(cms);
            OpenCms.fireCmsEvent(I_CmsEventListener.EVENT_CLEAR_CACHES, new HashMap<String, Object>());
        }

        report.println(Messages.get().container(Messages.RPT_DELETE_EXPIRED_END_0), I_CmsReport.FORMAT_HEADLINE);

        // returning null indicates no user interaction is required
        return null;

    }

}
