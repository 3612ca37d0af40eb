/*
 * Sends a mail through WelvirelMailHandler to an in-process SMTP server and checks the subject,
 * recipients, sender and decoded HTML body that arrive. The handler reads subject, sender and body
 * from XML mail configurations imported into the site. Macros such as %(name) in those texts are
 * filled from addMacro and addMacroList.
 */
package com.welvirel.opencms.mail;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.opencms.file.CmsObject;
import org.springframework.mock.web.MockPageContext;

import com.dumbster.smtp.SimpleSmtpServer;
import com.dumbster.smtp.SmtpMessage;

import stubs.opencms.OpenCmsStandIn;

public class WelvirelMailHandlerTest {

    @Test
    public void sendsTheConfiguredMail() throws Exception {
        OpenCmsStandIn.boot(OpenCmsStandIn.MODULE);
        OpenCmsStandIn.importFolder(new File("src/test/resources/site"), "/sites/default/");
        // Binding port 0 and closing at once yields a free port number for the server.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // SimpleSmtpServer.start can miss the server's start signal and wait for ever
        SimpleSmtpServer smtp = new SimpleSmtpServer(port);
        // The server runs on its own thread instead of through start.
        new Thread(smtp).start();
        OpenCmsStandIn.mailServer("localhost", String.valueOf(port));
        CmsObject cms = OpenCmsStandIn.cms("Admin", "Online", "/sites/default");

        // The CmsObject-only constructor is enough to read a configuration's subject and sender.
        WelvirelMailHandler handler = new WelvirelMailHandler(cms);
        handler.setMailConfiguration("/mails/notice.xml");
        assertEquals("通知", handler.getMailSubject());
        assertEquals("notice@localhost", handler.getConfigFromMail());

        MockPageContext page = OpenCmsStandIn.page(cms);
        handler = new WelvirelMailHandler(page, (HttpServletRequest)page.getRequest(), (HttpServletResponse)page.getResponse());
        handler.setMailConfiguration("/mails/welcome.xml");
        handler.addMacro("name", "王小明");
        // addMacroList takes a JSON object and adds each key as a macro, so code becomes 4321.
        handler.addMacroList("{\"code\":\"4321\"}");
        handler.addMailTo("a@localhost");
        handler.addMailTo("b@localhost");
        assertEquals("歡迎 王小明", handler.getMailSubject());
        assertEquals("<p>王小明 您好，驗證碼 4321</p>", handler.getMailBody());
        handler.sendHtmlMail();
        // The received mail is read only after the server is stopped.
        smtp.stop();

        assertEquals(1, smtp.getReceivedEmailSize());
        SmtpMessage mail = (SmtpMessage)smtp.getReceivedEmail().next();
        assertEquals("歡迎 王小明", MimeUtility.decodeText(mail.getHeaderValue("Subject")));
        // Each address is also used as its own display name.
        assertEquals("[\"a@localhost\" <a@localhost>, \"b@localhost\" <b@localhost>]", Arrays.toString(mail.getHeaderValues("To")));
        assertTrue(MimeUtility.decodeText(mail.getHeaderValue("From")).contains("服務中心 <service@localhost>"));
        // Strips everything up to the word base64 and from the closing part boundary on, leaving
        // only the base64 body to decode as UTF-8.
        String html = mail.getBody().replaceAll("(?s)^.*base64|-{6}=_Part.*$", "");
        assertEquals("<p>王小明 您好，驗證碼 4321</p>", new String(Base64.getMimeDecoder().decode(html), "UTF-8"));
    }
}
