/*
 * Base class for JSP beans that answer requests with JSON or XML status replies and look up the
 * current OpenCms user and site. Subclasses are either built with the three-argument constructor
 * or created empty and initialized later, and every accessor reads from the bean's CmsObject
 * request context. Results are reported as a success flag plus a message. convertOperatedResult
 * produces JSON, and generateResponseXml builds a RESPONSE document with a HEADER and an optional
 * DATA section. Both catch every exception and return a fixed failure reply instead of throwing.
 */
package com.welvirel.opencms.modules;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsUser;
import org.opencms.json.JSONObject;
import org.opencms.jsp.CmsJspBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WelvirelAbstractHandler extends CmsJspBean {
    /*
     * PUBLIC FIELD
     */
    public static final Logger LOG = Logger.getLogger("EC");
    
    /*
     * PUBLIC CONSTANT
     */
    public static final String JSON_RESULT_CODE = "code";
    public static final String JSON_RESULT_MESSAGE = "msg";
    
    public static final String RESULT_CODE_SUCCESS = "S";
    public static final String RESULT_CODE_FAILURE = "F";
    public static final String RESULT_MESSAGE_FAILURE = "系統發生錯誤，請稍後再試，或與系統管理者聯絡";
    
    /*
     * CONSTRUCTOR
     */
    public WelvirelAbstractHandler() {
    }
    
    public WelvirelAbstractHandler(final PageContext context, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
        // init binds the page, request and response, and accessors such as getCmsObject depend on
        // it, so a bean made with the no-argument constructor must be initialized before use.
        this.init(context, req, res);
    }
    
    public String getSiteId() {
        return this.getCmsObject().getRequestContext().getSiteRoot();
    }
    
    public String getUserId() {
        return this.getCmsObject().getRequestContext().currentUser().getSimpleName();
    }
    
    public CmsUser getWebUser(final String userId) throws Exception {
        return WelvirelAbstractHandler.getWebUser(this.getCmsObject(), this.getCmsObject().getRequestContext().getSiteRoot(), userId);
    }
    
    public static CmsUser getWebUser(final CmsObject cmso, final String siteId, final String userId) throws Exception {
        // Maps a site root to the organizational unit holding its members by deleting every
        // "/sites" substring; for example, "/sites/default" with user "ann" reads
        // "/default/members/ann".
        final String ou = siteId.replaceAll("/sites", "") + "/members/";
        return cmso.readUser(ou + userId);
    }
    
    public String getUserEmail() {
        return this.getCmsObject().getRequestContext().currentUser().getEmail();
    }
    
    public String getSessionId() {
        return this.getJspContext().getSession().getId();
    }
    
    protected String convertOperatedResult(final boolean result, final String message) {
        try {
        JSONObject jsonObj = new JSONObject();
        // The code field holds the boolean itself, not the S/F letters used in the XML reply.
        return jsonObj.put(JSON_RESULT_CODE, result).put(JSON_RESULT_MESSAGE, message).toString();
        } catch(Exception ex) {
            return "{code:false,msg:" + RESULT_MESSAGE_FAILURE + "}";
        }
    }
    
    protected String generateResponseXml(final boolean responseCode, final String responseMsg)
    {
        // Delegates with no data object, so the reply carries only the header.
        return generateResponseXml(responseCode, responseMsg, null);
    }
    
    protected String generateResponseXml(final boolean responseCode, final String responseMsg, JSONObject jsonObj)
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc =  builder.newDocument();

            Element root = doc.createElement("RESPONSE");
            doc.appendChild(root);

            Element header = doc.createElement("HEADER");
            root.appendChild(header);

            Element codeElem = doc.createElement("CODE");
            // true becomes "S" and false becomes "F" in the CODE element.
            String code = (responseCode) ? RESULT_CODE_SUCCESS : RESULT_CODE_FAILURE;
            codeElem.appendChild(doc.createTextNode(code));
            header.appendChild(codeElem);

            Element msgElem = doc.createElement("MESSAGE");
            msgElem.appendChild(doc.createTextNode(responseMsg));
            header.appendChild(msgElem);
            
            // Each key of the JSON object becomes a child of DATA named after the key and holding
            // getString of its value. A key that is not a legal XML element name makes
            // createElement throw, which lands in the catch and yields the fixed failure XML.
            if(jsonObj != null) {
                Element data = doc.createElement("DATA");
                root.appendChild(data);
                
                Iterator<String> it = jsonObj.keys();
                while(it.hasNext()) {
                    String key= it.next();
                    String val = jsonObj.getString(key);
                    
                    Element elem = doc.createElement(key);
                    elem.appendChild(doc.createTextNode(val));
                    data.appendChild(elem);
                }
            }

            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            DOMSource source = new DOMSource(doc);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(out);
            transformer.transform(source, result);
            // The output bytes are decoded as UTF-8, the transformer's default encoding for XML
            // output.
            return new String(out.toByteArray(), "UTF-8");
        } catch(Exception ex) {
            // The error is logged, then a fixed failure document is returned so callers still
            // receive XML text.
            WelvirelAbstractHandler.LOG.error(ex);
            return "<RESPONSE><HEADER><CODE>F</CODE><MESSAGE>系統發生錯誤</MESSAGE></HEADER></RESPONSE>";
        }
    }
}
