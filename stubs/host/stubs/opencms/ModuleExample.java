/*
 * Example start of the module on the OpenCms host stand-in: does the host's part and no more.
 * Arguments: <content folder> <collector> <collector parameter> <folder parameter of the workplace job>
 *            <CategorySelectWidget configuration> <WelvirelXmlContentSelectWidget configuration>
 * The content folder goes into the VFS as the site /sites/default/.
 */
package stubs.opencms;

import java.io.File;
import java.util.Collections;

import org.mockito.Mockito;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.main.I_CmsEventListener;
import org.opencms.main.OpenCms;
import org.opencms.widgets.CmsSelectWidgetOption;

import com.welvirel.opencms.CmsAdminObject;
import com.welvirel.opencms.scheduler.jobs.WelvirelDeletedPublishJob;
import com.welvirel.opencms.scheduler.jobs.WelvirelInitWorkplaceJob;
import com.welvirel.opencms.widgets.CategorySelectWidget;
import com.welvirel.opencms.widgets.WelvirelXmlContentSelectWidget;

public final class ModuleExample {

    private ModuleExample() {
    }

    public static void main(String[] args) throws Exception {
        OpenCmsStandIn.start(OpenCmsStandIn.boot(OpenCmsStandIn.MODULE).get(0));
        OpenCmsStandIn.importFolder(new File(args[0]), "/sites/default/");
        CmsObject cms = CmsAdminObject.getAdminCms();
        System.out.println("admin cms: " + cms.getRequestContext().getCurrentUser().getName() + ", site "
            + cms.getRequestContext().getSiteRoot() + ", project " + cms.getRequestContext().getCurrentProject().getName());

        System.out.println("collector " + args[1] + " " + args[2] + ":");
        for (Object res : OpenCms.getResourceManager().getContentCollector(args[1]).getResults(cms, args[1], args[2])) {
            System.out.println("  " + ((CmsResource)res).getRootPath());
        }

        CmsResourceFilter deleted = CmsResourceFilter.ALL.addRequireState(CmsResource.STATE_DELETED);
        System.out.println("deleted files before the publish job: " + cms.readResources("/", deleted).size());
        new WelvirelDeletedPublishJob().launch(cms, Collections.emptyMap());
        System.out.println("deleted files after the publish job: " + cms.readResources("/", deleted).size());

        final int[] clears = new int[1];
        OpenCms.addCmsEventListener(event -> clears[0]++, new int[] {I_CmsEventListener.EVENT_CLEAR_CACHES});
        new WelvirelInitWorkplaceJob().launch(cms, Collections.singletonMap(WelvirelInitWorkplaceJob.PARAM_FOLDER, args[3]));
        System.out.println("workplace job: workplace initialised "
            + Mockito.mockingDetails(OpenCms.getWorkplaceManager()).getInvocations().stream().filter(
                call -> call.getMethod().getName().equals("initialize")).count() + " time(s), caches cleared " + clears[0] + " time(s)");

        System.out.println("CategorySelectWidget " + args[4] + ":");
        for (CmsSelectWidgetOption option : new CategorySelectWidget(args[4]).getSelectOptions(cms)) {
            System.out.println("  " + option.getValue() + " = " + option.getOption());
        }
        System.out.println("WelvirelXmlContentSelectWidget " + args[5] + ":");
        for (CmsSelectWidgetOption option : new WelvirelXmlContentSelectWidget(args[5]).getSelectOptions(cms)) {
            System.out.println("  " + option.getValue() + " = " + option.getOption());
        }
    }
}
