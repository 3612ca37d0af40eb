/*
 * Creates, edits, locks, publishes and deletes structured XML contents in an OpenCms repository,
 * acting as the user held in the CmsObject. Most editing methods follow one path: readFile unlocks
 * and relocks the resource and reads it, CmsXmlContentFactory parses it, getXmlElement finds or
 * creates each value, and saveFile writes the marshalled bytes and properties and then unlocks.
 * Every value lookup uses the locale of the CmsObject's request context, so replacing the
 * CmsObject between calls changes whose rights apply and which locale is read and written.
 */
package com.welvirel.opencms.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProperty;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.json.JSONArray;
import org.opencms.json.JSONObject;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.publish.CmsPublishManager;
import org.opencms.xml.CmsXmlContentDefinition;
import org.opencms.xml.content.CmsXmlContent;
import org.opencms.xml.content.CmsXmlContentFactory;
import org.opencms.xml.types.I_CmsXmlContentValue;

/**
 * This handler can edit existing opencms xml based file.
 *
 */
public class WelvirelCmsXmlHandler {

	/**
	 * Source of the user, project and request locale for every repository call; setCmsObject can
	 * replace it between operations.
	 */
	private CmsObject cmsObject;
	private static final Log LOG = CmsLog.getLog(WelvirelCmsXmlHandler.class);
	
	public WelvirelCmsXmlHandler(PageContext context, HttpServletRequest req, HttpServletResponse res)
	{
		// The action element is built only to obtain the CmsObject of the current JSP request;
		// nothing else from it is kept.
		CmsJspActionElement cms = new CmsJspActionElement(context, req, res);
		this.cmsObject = cms.getCmsObject();
	}
	
	public WelvirelCmsXmlHandler(CmsObject cmsObj)
	{
		this.cmsObject = cmsObj;
	}
	
	public void createFile(String xmlPath, String resourceTypeName, JSONObject contents, JSONObject properties) throws Exception
	{
		LOG.error("readXmlFile");
		
	
		// create xml content.
		I_CmsResourceType resourceType = OpenCms
				.getResourceManager().getResourceType(resourceTypeName);

		// The schema location is read from the resource type's configuration under the key
		// "schema", and the new document is created empty in the request locale with UTF8
		// encoding.
		String schema = resourceType.getConfiguration().get("schema");
	    CmsXmlContentDefinition contentDefinition = CmsXmlContentDefinition.unmarshal(this.getCmsObject(), schema);
	    CmsXmlContent xmlContent = CmsXmlContentFactory.createDocument(
	    		this.getCmsObject(), this.getCmsObject().getRequestContext().getLocale(), "UTF8", contentDefinition);
		
	    if(contents != null)
	    {
			Iterator<String> keys = contents.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				
				// Array values become repeated nested elements through addTag, each entry a JSON
				// object of child fields; any other value is written as text to "/" + key at index
				// 0, which is created when missing. For example, {"Title":"A"} sets the first
				// Title element to "A".
				if(contents.get(key) instanceof JSONArray)
				{
					addTag(xmlContent, "", key, (JSONArray)contents.get(key));
				}
				else
				{
					String val = contents.getString(key);
					I_CmsXmlContentValue elem = getXmlElement(xmlContent, "/" + key, 0);
					elem.setStringValue(this.getCmsObject(), val);
				}
			}
	    }
		List<CmsProperty> propertyList = this.generateProperties(properties);
		byte[] content = xmlContent.marshal();
		
		// The resource is created from the marshalled bytes together with the generated
		// properties; nothing here publishes it.
		this.getCmsObject().createResource(xmlPath, resourceType.getTypeId(), content, propertyList);
	}
	
	
	public void offlineFile(String xmlPath, long dateLong) throws Exception
	{
		LOG.error("offlineFile");
		lockFile(xmlPath);
		// The false flag sets the expiry date on this resource only, not recursively.
		this.getCmsObject().setDateExpired(xmlPath, dateLong, false);
	}
	
	public void onlineFile(String xmlPath, long dateLong) throws Exception
	{
		LOG.error("onlineFile");
		lockFile(xmlPath);
		// Sets only this resource's release date, not recursively.
		this.getCmsObject().setDateReleased(xmlPath, dateLong, false);

	}
	
	public void deleteFile(String xmlPath) throws Exception
	{
		LOG.error("deleteXmlFile");
		lockFile(xmlPath);
		// Siblings are preserved, so only this resource entry is deleted.
		this.getCmsObject().deleteResource(xmlPath, CmsResource.DELETE_PRESERVE_SIBLINGS);
	}
	
	public void undeleteFile(String xmlPath) throws Exception
	{
		LOG.error("deleteXmlFile");

		lockFile(xmlPath);
		// Undeletes only this resource, not recursively, then publishes it at once so the restore
		// goes live in the same call.
		this.getCmsObject().undeleteResource(xmlPath, false);
	
		CmsPublishManager publishManager = OpenCms.getPublishManager();
		publishManager.publishResource(this.getCmsObject(), xmlPath);
	}
	
	public void unchangeFile(String xmlPath) throws Exception
	{
		LOG.error("deleteXmlFile");

		lockFile(xmlPath);

		// Reverts content changes recursively.
		this.getCmsObject().undoChanges(xmlPath, CmsResource.UNDO_CONTENT_RECURSIVE);

	}
	
	public void publishFile(String xmlPath) throws Exception
	{
		LOG.error("publishXmlFile");
		
		lockFile(xmlPath);
		
		CmsPublishManager publishManager = OpenCms.getPublishManager();
		publishManager.publishResource(this.getCmsObject(), xmlPath);
	}

	public void publishFolder(String folderPath) throws Exception
	{
		LOG.error("publishFolder");
		CmsPublishManager publishManager = OpenCms.getPublishManager();
		// Publishes the folder with the siblings flag set and no report; unlike publishFile, no
		// lock is taken first.
		publishManager.publishResource(this.getCmsObject(), folderPath, true, null);
	}
	
	public void lockFile(String xmlPath) throws Exception
	{
		// Unlocking first clears an existing lock so lockResource can take a fresh one; an unlock
		// failure, such as on a resource that is not locked, is ignored, while a lock failure
		// still propagates to the caller.
		try 
		{
			this.getCmsObject().unlockResource(xmlPath);
		}
		catch (Exception e)
		{
			// the resource may not be locked yet
		}
		
		this.getCmsObject().lockResource(xmlPath);
	}
	
	public CmsFile readFile(String xmlPath) throws Exception
	{
		LOG.error("readXmlFile");
		lockFile(xmlPath);
		
		// CmsResourceFilter.ALL also returns deleted, expired or unreleased resources; the lock
		// taken above stays until saveFile or updateProperties unlocks.
		return this.getCmsObject().readFile(xmlPath, CmsResourceFilter.ALL);
	}
	
	public void remove(String xmlPath, String tagName, int index) throws Exception
	{
		CmsFile xmlFile = readFile(xmlPath);
		CmsXmlContent xmlContent = CmsXmlContentFactory.unmarshal(this.getCmsObject(), xmlFile);
		
		Locale locale = this.getCmsObject().getRequestContext().getLocale();
		// The index argument is one-based: remove(path, "Item", 1) removes the value at zero-based
		// index 0.
		xmlContent.removeValue(tagName, locale, index - 1);
		// Null properties produce an empty property list.
		saveFile(xmlPath, xmlFile, xmlContent.marshal(), null);
	}
	
	private void addTag(CmsXmlContent xmlContent, String parentXpath, String tagName, JSONArray jsonArray) throws Exception
	{
		Locale locale = this.getCmsObject().getRequestContext().getLocale();
		int len = jsonArray.length();
		for(int i = 0; i < len; i++)
		{
			// Each array entry must be a JSON object; getJSONObject throws otherwise, which aborts
			// the whole operation.
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			add(xmlContent, locale, parentXpath, tagName, jsonObj);
		}
	}
	
	private void add(CmsXmlContent xmlContent, Locale locale, String parentXpath, String tagName, JSONObject jsonObj) throws Exception
	{
		// The current count is the next free zero-based index, so the new element is appended:
		// with two existing Item elements it becomes index 2. Each key of jsonObj is then written
		// as a child under that element's path at index 0.
		int index = xmlContent.getIndexCount(parentXpath + tagName, locale);
		
		I_CmsXmlContentValue elem = getXmlElement(xmlContent, parentXpath + tagName, index);
		
		Iterator<String> keys = jsonObj.keys();
		while(keys.hasNext())
		{
			String key = keys.next();
			String val = jsonObj.getString(key);
			I_CmsXmlContentValue elem2 = getXmlElement(xmlContent, elem.getPath() + "/" + key, 0);
			elem2.setStringValue(this.getCmsObject(), val);
		}
	}
	
	public void add(String xmlPath, String parentXpath, String tagName, List<String> values) throws Exception
	{
		CmsFile xmlFile = readFile(xmlPath);
		CmsXmlContent xmlContent = CmsXmlContentFactory.unmarshal(this.getCmsObject(), xmlFile);
		
		Locale locale = this.getCmsObject().getRequestContext().getLocale();
		
		int index = xmlContent.getIndexCount(parentXpath + tagName, locale);
		Iterator<String> keys = values.iterator();
		while(keys.hasNext())
		{			
			String val = keys.next();
			// index grows by one per value, so values land in order after the existing ones: with
			// 3 existing and values [a, b], a goes to index 3 and b to index 4.
			I_CmsXmlContentValue elem = getXmlElement(xmlContent, parentXpath + tagName, index);
			elem.setStringValue(this.getCmsObject(), val);
			index++;
		}
		
		saveFile(xmlPath, xmlFile, xmlContent.marshal(), null);
	}
	
	/**
	 * Uses the same append logic as the private add, but on a stored file, and finishes through
	 * saveFile with the given properties.
	 */
	public void add(String xmlPath, String parentXpath, String tagName, JSONObject jsonObj, JSONObject properties) throws Exception
	{
		CmsFile xmlFile = readFile(xmlPath);
		CmsXmlContent xmlContent = CmsXmlContentFactory.unmarshal(this.getCmsObject(), xmlFile);
		
		Locale locale = this.getCmsObject().getRequestContext().getLocale();
		int index = xmlContent.getIndexCount(parentXpath + tagName, locale);
		I_CmsXmlContentValue elem = getXmlElement(xmlContent, parentXpath + tagName, index);
		
		Iterator<String> keys = jsonObj.keys();
		while(keys.hasNext())
		{			
			String key = keys.next();
			String val = jsonObj.getString(key);
			I_CmsXmlContentValue elem2 = getXmlElement(xmlContent, elem.getPath() + "/" + key, 0);
			elem2.setStringValue(this.getCmsObject(), val);
		}
		saveFile(xmlPath, xmlFile, xmlContent.marshal(), properties);
	}
	
	
	public void update(String xmlPath, String rootXpath, JSONObject contents, JSONObject properties) throws Exception
	{
		CmsFile xmlFile = readFile(xmlPath);
		CmsXmlContent xmlContent = CmsXmlContentFactory.unmarshal(this.getCmsObject(), xmlFile);

		Iterator<String> keys = contents.keys();
		while(keys.hasNext())
		{
			String key = keys.next();		
			String val = contents.getString(key);
			// rootXpath is prefixed without a separator: rootXpath "Item/" and key "Title" address
			// "Item/Title". Only index 0 is written, and it is created if missing.
			setXmlContentValue(xmlContent, rootXpath, key, val, 0);
		}
		
		saveFile(xmlPath, xmlFile, xmlContent.marshal(), properties);
	}
	
	
	public void updateProperties(String xmlPath, JSONObject properties) throws Exception
	{
		// readFile is called for the lock it takes; the unlock below releases it.
		readFile(xmlPath);
		this.getCmsObject().writePropertyObjects(xmlPath, generateProperties(properties));
		this.getCmsObject().unlockResource(xmlPath);
	}

	private void saveFile(String xmlPath, CmsFile xmlFile, byte[] content, JSONObject properties) throws Exception
	{
		xmlFile.setContents(content);
		this.getCmsObject().writeFile(xmlFile);
		// Properties are written after the content, then the lock taken in readFile is released.
		this.getCmsObject().writePropertyObjects(xmlPath, generateProperties(properties));
		this.getCmsObject().unlockResource(xmlPath);
	}
	
	private void setXmlContentValue(CmsXmlContent xmlContent, String rootXpath, String tagName, String tagValue, int index)
	{
		
		I_CmsXmlContentValue elem = getXmlElement(xmlContent, rootXpath + tagName, index);
		elem.setStringValue(this.getCmsObject(), tagValue);
		
	}
	
	private I_CmsXmlContentValue getXmlElement(CmsXmlContent xmlContent, String xpath, int index)
	{
		// Returns the existing value at xpath and zero-based index in the request locale, or adds
		// a new value at that position when none exists.
		I_CmsXmlContentValue elem = xmlContent.getValue(xpath, this.getCmsObject().getRequestContext().getLocale(), index);
		if (elem == null)
		{
			elem = xmlContent.addValue(this.getCmsObject(), xpath, this.getCmsObject().getRequestContext().getLocale(), index);
		}
		return elem;
	}
	
	private List<CmsProperty> generateProperties(JSONObject jsonObj) throws Exception
	{
		List<CmsProperty> properties = new ArrayList<CmsProperty>();
		// A null object gives an empty list rather than null.
		if(jsonObj != null)
		{
			Iterator<String> it = jsonObj.keys();
			while(it.hasNext())
			{
				String key = it.next();
				String val = jsonObj.getString(key);
				// The same text is passed as both the structure and the resource value of the
				// property.
				properties.add(new CmsProperty(key, val, val));
			}
		}
		return properties;
	}

	public CmsObject getCmsObject() {
		return cmsObject;
	}

	public void setCmsObject(CmsObject cmsObject) {
		this.cmsObject = cmsObject;
	}
}
