/*
 * Builds an OpenCms select widget whose options are the CategoryName values of a single XML
 * content file. The configuration is a VFS path that may hold "%(attribute.name)" placeholders.
 * parseSelectOptions replaces these with request context attributes, reads and unmarshals the
 * file, and makes one option per value, using the same string as value and text. getSelectOptions
 * runs that method with no dialog or parameter, and newInstance passes the raw configuration on.
 */
package com.welvirel.opencms.widgets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsException;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.widgets.CmsSelectWidget;
import org.opencms.widgets.CmsSelectWidgetOption;
import org.opencms.widgets.I_CmsWidget;
import org.opencms.widgets.I_CmsWidgetDialog;
import org.opencms.widgets.I_CmsWidgetParameter;
import org.opencms.xml.content.CmsXmlContent;
import org.opencms.xml.content.CmsXmlContentFactory;
import org.opencms.xml.types.I_CmsXmlContentValue;

public class CategorySelectWidget extends CmsSelectWidget {
	private static final Log LOG = CmsLog.getLog(CategorySelectWidget.class);
	
	static {
		LOG.info(CategorySelectWidget.class + " loaded");
	}
	
	public CategorySelectWidget() {
		
	}

	public CategorySelectWidget(String configuration) {
		super(configuration);
	}
	
	/**
	 * Runs the same substitution loop on a fixed path and prints each key, the stripped attribute
	 * name and the result, with the fixed value 20 given to every attribute key.
	 */
	public static void main(String[] args) {
		String path = "/nmtl_search_data/NewsletterOthers/NewsletterCategory_Volume_%(attribute.session.newsletterVolume).html";
		int count = 0;
		String val = "";
		while (path.indexOf("%(") > -1) {
			int stIdx = path.indexOf("%(") + 2;
			int endIdx = path.indexOf(")", stIdx);
			String key = path.substring(stIdx, endIdx);
			val = "";
			if(key.startsWith("attribute.")) {
				String tmpKey = key.replaceAll("attribute.", "");
				
				System.out.println(tmpKey);
				
				val = "20";
			}
			System.out.println("%(" + key + ")");
			path = path.replaceAll("\\%\\(" + key + "\\)", val);
		
			count++;
			if (count > 10) {
				break;
			}
		}
		
		System.out.println(path);
	}

	/**
	* Reads the category names from the XML content at the configured path,
	* after replacing "%(attribute.xxx)" placeholders with request context attributes.
	*/
	protected List<CmsSelectWidgetOption> parseSelectOptions(CmsObject cms, I_CmsWidgetDialog widgetDialog, I_CmsWidgetParameter param) {
		
		// The workplace default locale is used, not the request locale, so CategoryName values are
		// read only in that locale.
		Locale locale = OpenCms.getWorkplaceManager().getDefaultLocale();
		
		LOG.debug("Entered parseSelectOptions()");
		LOG.debug("getConfiguration() contains: " + getConfiguration());
		
		List<CmsSelectWidgetOption> options = new ArrayList<CmsSelectWidgetOption>();
		String path = getConfiguration();
		int count = 0;
		String val = "";
		// Each pass substitutes every occurrence of the first remaining "%(key)". Keys without the
		// "attribute." prefix, and attributes that are not set, become empty. The loop stops after
		// 11 passes. For example,
		// "..._Volume_%(attribute.session.newsletterVolume).html" becomes "..._Volume_20.html"
		// when that attribute holds "20".
		while (path.indexOf("%(") > -1) {
			int stIdx = path.indexOf("%(") + 2;
			// If no ")" follows "%(", this is -1 and the substring below throws
			// StringIndexOutOfBoundsException.
			int endIdx = path.indexOf(")", stIdx);
			String key = path.substring(stIdx, endIdx);
			val = "";
			if(key.startsWith("attribute.")) {
				String tmpKey = key.replaceAll("attribute.", "");
				// The attribute must be a String or null, since any other type fails this cast
				// with ClassCastException.
				val = (String)cms.getRequestContext().getAttribute(tmpKey);
				if (val == null) {
					val = "";
				}
			}
			
			path = path.replaceAll("\\%\\(" + key + "\\)", val);
		
			count++;
			if (count > 10) {
				break;
			}
		}
		
		try {
			// Fails with CmsException if the substituted path does not exist or cannot be read,
			// which leads to the error option below.
			CmsFile xmlfile = cms.readFile(cms.readResource(path));
			
			CmsXmlContent xmlcontent = CmsXmlContentFactory.unmarshal(cms, xmlfile);
	
			List<I_CmsXmlContentValue> list = xmlcontent.getValues("CategoryName", locale);
			
			Iterator<I_CmsXmlContentValue> it = list.iterator();
			
			while(it.hasNext()) {
				I_CmsXmlContentValue value = it.next();
				String category = value.getStringValue(cms);
				
				CmsSelectWidgetOption option = new CmsSelectWidgetOption(category, false, category);
				
				options.add(option);
			}
		} catch (CmsException e) {
			// The error option is flagged as default and quotes getConfiguration(), which still
			// holds the unresolved placeholders, not the substituted path.
			CmsSelectWidgetOption option = new CmsSelectWidgetOption("error", true,
						"Error: Could not load the options from '" + getConfiguration() + "'");
				options.add(option);
		}
			
		
		LOG.debug("Returning: " + options.toString());
		
		return options;
	}
	
	public List<CmsSelectWidgetOption> getSelectOptions(CmsObject cms) {
		// Passing null is safe here because parseSelectOptions reads neither the dialog nor the
		// parameter.
		return parseSelectOptions(cms, null, null);
	}

	@Override
    public I_CmsWidget newInstance() {

        // The copy gets the placeholder form of the path, so each instance substitutes again on
        // every call.
        return new CategorySelectWidget(getConfiguration());
    }

}
