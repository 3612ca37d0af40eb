/*
 * Checks the accessors and response builders that every WelvirelAbstractHandler subclass inherits,
 * using an empty anonymous subclass on a page for a member user.
 */
package com.welvirel.opencms.modules;

import static org.junit.Assert.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.opencms.json.JSONObject;
import org.springframework.mock.web.MockPageContext;

import stubs.opencms.OpenCmsStandIn;

public class WelvirelAbstractHandlerTest {

    @Test
    public void givesSiteUserAndResults() throws Exception {
        OpenCmsStandIn.boot();
        OpenCmsStandIn.vfs.put("/sites/default/", 0, null, 0, null);
        OpenCmsStandIn.vfs.addUser("default/members/joe", "joe@localhost");
        MockPageContext page = OpenCmsStandIn.page(OpenCmsStandIn.cms("default/members/joe", "Online", "/sites/default"));
        // The class is abstract, hence the empty body.
        WelvirelAbstractHandler handler = new WelvirelAbstractHandler(page, (HttpServletRequest)page.getRequest(),
            (HttpServletResponse)page.getResponse()) {
        };
        assertEquals("/sites/default", handler.getSiteId());
        // The user id is the last part of the name default/members/joe.
        assertEquals("joe", handler.getUserId());
        assertEquals("joe@localhost", handler.getUserEmail());
        assertEquals(page.getSession().getId(), handler.getSessionId());
        assertEquals("joe@localhost", handler.getWebUser("joe").getEmail());

        // The JSON result has exactly two keys: a boolean code and the message.
        JSONObject result = new JSONObject(handler.convertOperatedResult(true, "完成"));
        assertEquals(2, result.length());
        assertTrue(result.getBoolean("code"));
        assertEquals("完成", result.getString("msg"));
        // Only the tail is checked; failure is coded F and success S.
        assertTrue(handler.generateResponseXml(false, "失敗").endsWith(
            "<RESPONSE><HEADER><CODE>F</CODE><MESSAGE>失敗</MESSAGE></HEADER></RESPONSE>"));
        // Each key of the data object becomes an element inside DATA.
        assertTrue(handler.generateResponseXml(true, "完成", new JSONObject("{\"NAME\":\"joe\"}")).endsWith(
            "<RESPONSE><HEADER><CODE>S</CODE><MESSAGE>完成</MESSAGE></HEADER><DATA><NAME>joe</NAME></DATA></RESPONSE>"));
        // "1 bad" cannot be an XML element name, so the whole response is swapped for a fixed
        // error with code F. This time the string matches exactly.
        assertEquals("<RESPONSE><HEADER><CODE>F</CODE><MESSAGE>系統發生錯誤</MESSAGE></HEADER></RESPONSE>",
            handler.generateResponseXml(true, "完成", new JSONObject("{\"1 bad\":\"x\"}")));
    }
}
