/*
 * Checks the module's select widgets on a site imported from test resources. The category widget
 * reads options from a file whose path carries %(attribute.…) macros filled from request-context
 * attributes. The XML-content widget lists files of a type in a folder, taking option text and
 * value from given elements. On a bad path or type, each returns one option whose value is error.
 */
package com.welvirel.opencms.widgets;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencms.file.CmsObject;
import org.opencms.widgets.CmsSelectWidgetOption;

import stubs.opencms.OpenCmsStandIn;

public class SelectWidgetsTest {

    private static CmsObject cms;

    @BeforeClass
    public static void site() throws Exception {
        OpenCmsStandIn.boot(OpenCmsStandIn.MODULE);
        OpenCmsStandIn.importFolder(new File("src/test/resources/site"), "/sites/default/");
        cms = OpenCmsStandIn.cms("Admin", "Offline", "/sites/default");
    }

    private static String options(List<CmsSelectWidgetOption> options) {
        List<String> result = new ArrayList<String>();
        for (CmsSelectWidgetOption option : options) {
            result.add(option.getValue() + "=" + option.getOption());
        }
        return result.toString();
    }

    @Test
    public void categoryOptions() {
        CategorySelectWidget widget = new CategorySelectWidget("/categories/list_%(attribute.volume).xml");
        // volume 20 expands the path to /categories/list_20.xml.
        cms.getRequestContext().setAttribute("volume", "20");
        assertEquals("[詩=詩, 小說=小說]", options(widget.getSelectOptions(cms)));
        cms.getRequestContext().setAttribute("volume", "21");
        // With 21, loading fails, so the single option names the path with its macro still
        // unexpanded.
        assertEquals("[error=Error: Could not load the options from '/categories/list_%(attribute.volume).xml']",
            options(((CategorySelectWidget)widget.newInstance()).getSelectOptions(cms)));
        // An unset attribute also ends in the error option.
        assertEquals("error", new CategorySelectWidget("/categories/list_%(attribute.none).xml").getSelectOptions(cms).get(0).getValue());
    }

    @Test
    public void xmlContentOptions() throws Exception {
        // Settings are key=value pairs split by |, and getConfiguration gives back the string as
        // set.
        String config = "folderPath=/mails/|textTag=Subject|valueTag=MailFrom|resourceType=welvirel_mailconfig|tree=false|valueVisible=false";
        WelvirelXmlContentSelectWidget widget = new WelvirelXmlContentSelectWidget();
        widget.setConfiguration(config);
        assertEquals(config, widget.getConfiguration());
        // Values come from MailFrom and texts from Subject; tree=false keeps to /mails/ itself.
        assertEquals("[service@localhost=歡迎 %(name), notice@localhost=通知]", options(widget.getSelectOptions(cms)));

        widget.setConfiguration(config.replace("false", "true"));
        // tree=true adds the sub folder's file, and valueVisible=true prefixes each text with its
        // value in brackets.
        assertEquals("[service@localhost=[service@localhost]歡迎 %(name), other@localhost=[other@localhost]其他, notice@localhost=[notice@localhost]通知]",
            options(((WelvirelXmlContentSelectWidget)widget.newInstance()).getSelectOptions(cms)));

        widget.setConfiguration("folderPath=/mails/%(attribute.sub)|tree=false|valueVisible=false");
        CmsObject request = OpenCmsStandIn.cms("Admin", "Offline", "/sites/default");
        request.getRequestContext().setAttribute("sub", "sub/");
        // The attribute expands the folder to /mails/sub/. Without it, in the next assert, the
        // path stays /mails/.
        assertEquals("[other@localhost=其他]", options(widget.getSelectOptions(request)));
        assertEquals("[service@localhost=歡迎 %(name), notice@localhost=通知]",
            options(widget.getSelectOptions(OpenCmsStandIn.cms("Admin", "Offline", "/sites/default"))));

        widget.setConfiguration("resourceType=unknown");
        // An unknown resource type gives the error option.
        assertEquals("error", widget.getSelectOptions(cms).get(0).getValue());
    }
}
