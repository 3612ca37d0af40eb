/*
 * Reads mail settings (body, subject, sender name and sender address) from an XML content resource
 * through a CmsObject, gathers macro key/value pairs and recipient addresses, then builds and
 * sends one HTML mail. The body and subject are only resolved against the shared macro resolver
 * when they are read, so macros may be added before or after setMailConfiguration. Recipients and
 * macros build up in instance state across calls, and nothing here clears them.
 */
package com.welvirel.opencms.mail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.json.JSONObject;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.mail.CmsHtmlMail;
import org.opencms.util.CmsMacroResolver;
import org.opencms.xml.content.CmsXmlContent;
import org.opencms.xml.content.CmsXmlContentFactory;

public class WelvirelMailHandler {

    /**
     * One logger named "MAIL" is shared by all instances, and sendHtmlMail writes each recipient,
     * the subject and the body to it at info level.
     */
    public final static Logger LOG = Logger.getLogger("MAIL");

    /**
     * Macros from addMacro and addMacroList collect in this resolver, and setMacroResolver
     * replaces it, discarding every macro added so far.
     */
    CmsMacroResolver macroResolver = CmsMacroResolver.newInstance();
    private String configBody;
    private String configSubject;
    private String configFromName;
    private String configFromMail;
    private List<String> mailToList = new ArrayList<String>();
    private CmsObject cmsObject;

    public WelvirelMailHandler(CmsObject cmso) {
        setCmsObject(cmso);
    }

    /**
     * The action element is built only to obtain the CmsObject of the current request.
     */
    public WelvirelMailHandler(PageContext context, HttpServletRequest req, HttpServletResponse res) throws Exception {
        CmsJspActionElement cms = new CmsJspActionElement(context, req, res);
        setCmsObject(cms.getCmsObject());
    }

    /**
     * Each value is read in the request context's locale, and a later call overwrites all four
     * fields.
     */
    public void setMailConfiguration(String path) throws Exception {
        CmsFile file = getCmsObject().readFile(path);
        CmsXmlContent xml = CmsXmlContentFactory.unmarshal(getCmsObject(), file);
        configBody = xml.getStringValue(getCmsObject(), "/Body", getCmsObject().getRequestContext().getLocale());
        configSubject = xml.getStringValue(getCmsObject(), "/Subject", getCmsObject().getRequestContext().getLocale());
        configFromName = xml.getStringValue(getCmsObject(), "/MailFromName",
                getCmsObject().getRequestContext().getLocale());
        configFromMail = xml.getStringValue(getCmsObject(), "/MailFrom", getCmsObject().getRequestContext().getLocale());
    }

    public void addMacro(String key, String value) {
        macroResolver.addMacro(key, value);
    }

    /**
     * Macros are resolved again on every call, so a macro added after configuration still takes
     * effect here.
     */
    public String getMailBody() {
        return macroResolver.resolveMacros(configBody);
    }

    public String getMailSubject() {
        return macroResolver.resolveMacros(configSubject);
    }

    public void addMailTo(String mail) {
        mailToList.add(mail);
    }

    /**
     * The charset follows the request encoding, and exceptions from send propagate to the caller.
     */
    public void sendHtmlMail() throws Exception {
        CmsHtmlMail theMail = new CmsHtmlMail();
        theMail.setCharset(getCmsObject().getRequestContext().getEncoding());
        theMail.setFrom(configFromMail, configFromName);
        // Each address is logged after its addTo. An empty list adds no recipient and logs nothing;
        // duplicates are passed on as repeated addTo calls.
        for (Iterator<String> it = mailToList.iterator(); it.hasNext();) {
            String mailTo = it.next();
            theMail.addTo(mailTo);
            LOG.info("\u767c\u9001\u4fe1\u4ef6-\u6536\u4ef6\u4eba\uff1a" + mailTo + "\r\n");
        }

        // The subject and body are resolved twice, once for the mail and once for the log, which
        // gives the same text because nothing changes the resolver in between.
        theMail.setSubject(getMailSubject());
        LOG.info("\u767c\u9001\u4fe1\u4ef6-\u4e3b\u3000\u65e8\uff1a" + getMailSubject() + "\r\n");
        theMail.setHtmlMsg(getMailBody());
        LOG.info("\u767c\u9001\u4fe1\u4ef6-\u5167\u3000\u5bb9\uff1a" + getMailBody() + "\r\n");
        theMail.send();
    }

    /**
     * For example, {"name":"Ann"} adds the macro key name with the value Ann, and text that is not
     * a JSON object makes the constructor throw.
     */
    public void addMacroList(String jsonText) throws Exception {
        JSONObject jsonObj = new JSONObject(jsonText);
        addMacroList(jsonObj);
    }

    /**
     * Each value is read with getString, so non-string JSON values are added in their string form.
     */
    public void addMacroList(JSONObject jsonObj) throws Exception {
        Iterator<String> it = jsonObj.keys();
        while (it.hasNext()) {
            String key = it.next();
            addMacro(key, jsonObj.getString(key));
        }
    }

    public CmsMacroResolver getMacroResolver() {
        return macroResolver;
    }

    public void setMacroResolver(CmsMacroResolver macroResolver) {
        this.macroResolver = macroResolver;
    }

    public String getConfigBody() {
        return configBody;
    }

    public void setConfigBody(String configBody) {
        this.configBody = configBody;
    }

    public String getConfigSubject() {
        return configSubject;
    }

    public void setConfigSubject(String configSubject) {
        this.configSubject = configSubject;
    }

    public String getConfigFromName() {
        return configFromName;
    }

    public void setConfigFromName(String configFromName) {
        this.configFromName = configFromName;
    }

    public String getConfigFromMail() {
        return configFromMail;
    }

    public void setConfigFromMail(String configFromMail) {
        this.configFromMail = configFromMail;
    }

    /**
     * The live list is returned, so a caller's edits change who receives the mail.
     */
    public List getMailToList() {
        return mailToList;
    }

    /**
     * The elements must be Strings, because sendHtmlMail casts each one as it iterates.
     */
    public void setMailToList(List mailToList) {
        this.mailToList = mailToList;
    }

    public CmsObject getCmsObject() {
        return cmsObject;
    }

    public void setCmsObject(CmsObject cmsObject) {
        this.cmsObject = cmsObject;
    }
}
