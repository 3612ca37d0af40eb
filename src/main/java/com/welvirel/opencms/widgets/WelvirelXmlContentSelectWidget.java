package com.welvirel.opencms.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsResourceFilter;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.main.CmsException;
import org.opencms.main.CmsIllegalArgumentException;
import org.opencms.main.CmsLog;
import org.opencms.main.OpenCms;
import org.opencms.util.CmsStringUtil;
import org.opencms.widgets.CmsSelectWidget;
import org.opencms.widgets.CmsSelectWidgetOption;
import org.opencms.widgets.I_CmsWidget;
import org.opencms.widgets.I_CmsWidgetDialog;
import org.opencms.widgets.I_CmsWidgetParameter;
import org.opencms.xml.content.CmsXmlContent;
import org.opencms.xml.content.CmsXmlContentFactory;
import org.opencms.xml.types.I_CmsXmlContentValue;

/**
 * Select widget built from every XML content of one resource type in a folder. Each file yields
 * one option, with its text taken from the textTag element and its value from the valueTag
 * element.
 */
public class WelvirelXmlContentSelectWidget extends CmsSelectWidget {
	private static final Log LOG = CmsLog.getLog(WelvirelXmlContentSelectWidget.class);
	
	static {
		LOG.info(WelvirelXmlContentSelectWidget.class + " loaded");
	}

	/**
	 * Configuration parameter for accessing the xml folder path.<p>
	 */
	public static final String CONFIGURATION_XML_FOLDER_PATH = "folderPath";
	
	/**
	 * Configuration parameter for accessing the resource type.<p>
	 */
	public static final String CONFIGURATION_XML_RESOURCE_TYPE = "resourceType";

	/**
	 * Configuration parameter for accessing the tree property indicating if to include sub-folders.<p>
	 */
	public static final String CONFIGURATION_XML_TREE = "tree";

	/**
	 * Configuration parameter for accessing the tag that should be used for displaying the option text.<p>
	 */
	public static final String CONFIGURATION_TEXT_TAG = "textTag";

	/**
	 * Configuration parameter for accessing the tag that should be used for displaying the option value.<p>
	 */
	public static final String CONFIGURATION_VALUE_TAG = "valueTag";

	/**
	 * Configuration parameter for accessing the value visible property indicating if to include the value in the option text.<p>
	 */
	public static final String CONFIGURATION_VALUE_VISIBLE = "valueVisible";


	// The configuration fields have no initializers: the super constructor already sets them
	// through setConfiguration, and an initializer would reset them afterwards.

	/** Path of the folder the XML files are read from. */
	private String m_folderPath;
	
	/** Resource type name of the XML files. */
	private String m_resourceType;

	/** The textTag of the currently configured widget. */
	private String m_textTag;
	
	/** The valueTag of the currently configured widget. */
	private String m_valueTag;

	/** The tree property of the currently configured widget. */
	private boolean m_tree;

	/** The value visible property of the currently configured widget. */
	private boolean m_valueVisible;
	
	/**
     * Default constructor.<p>
     */
    public WelvirelXmlContentSelectWidget() {

        super();
    }

    /**
     * Creates a new widget with the given configuration.<p>
     * 
     * @param configuration the configuration to use
     */
    public WelvirelXmlContentSelectWidget(String configuration) {

        super(configuration);
    }
    
    /*
	* @see org.opencms.widgets.A_CmsWidget#getConfiguration()
 	*/
    @Override
    public String getConfiguration() {

        // Rebuilt from the parsed fields rather than the stored string. Unset string keys are left
        // out, while tree and valueVisible are always written, e.g.
        // "folderPath=/x/|textTag=Title|valueTag=Id|resourceType=t|tree=false|valueVisible=false".
        StringBuffer result = new StringBuffer(8);
        if (m_folderPath != null) {
            if (result.length() > 0) {
                result.append("|");
            }
            result.append(CONFIGURATION_XML_FOLDER_PATH);
            result.append("=");
            result.append(m_folderPath);
        }
        if (m_textTag != null) {
            if (result.length() > 0) {
                result.append("|");
            }
            result.append(CONFIGURATION_TEXT_TAG);
            result.append("=");
            result.append(m_textTag);
        }
        if (m_valueTag != null) {
            if (result.length() > 0) {
                result.append("|");
            }
            result.append(CONFIGURATION_VALUE_TAG);
            result.append("=");
            result.append(m_valueTag);
        }
        if (m_resourceType != null) {
            if (result.length() > 0) {
                result.append("|");
            }
            result.append(CONFIGURATION_XML_RESOURCE_TYPE);
            result.append("=");
            result.append(m_resourceType);
        }
        if (result.length() > 0) {
            result.append("|");
        }
        result.append(CONFIGURATION_XML_TREE);
        result.append("=");
        result.append(m_tree);
        result.append("|");
        result.append(CONFIGURATION_VALUE_VISIBLE);
        result.append("=");
        result.append(m_valueVisible);
        return result.toString();
    }

    /*
	* @see org.opencms.widgets.A_CmsWidget#setConfiguration(java.lang.String)
 	*/
	@Override
    public void setConfiguration(String configuration) {

        int idx;
        String tmp;
        // Each key is found by plain indexOf anywhere in the string, so order does not matter. The
        // value starts one character after the key name, skipping the "=", and runs to the next
        // '|' or the end. Keys that are absent, or an empty configuration, leave earlier field
        // values unchanged.
        if (CmsStringUtil.isNotEmptyOrWhitespaceOnly(configuration)) {
            
        	idx = configuration.indexOf(CONFIGURATION_XML_FOLDER_PATH);
            if (idx != -1) {
                tmp = configuration.substring(idx + CONFIGURATION_XML_FOLDER_PATH.length() + 1);
                if (tmp.indexOf('|') != -1) {
                    tmp = tmp.substring(0, tmp.indexOf('|'));
                }
                // found a "folderPath" parameter
                m_folderPath = tmp;
            }
            idx = configuration.indexOf(CONFIGURATION_TEXT_TAG);
            if (idx != -1) {
                tmp = configuration.substring(idx + CONFIGURATION_TEXT_TAG.length() + 1);
                if (tmp.indexOf('|') != -1) {
                    tmp = tmp.substring(0, tmp.indexOf('|'));
                }
                // found a "textTag" parameter
                m_textTag = tmp;
            }
            idx = configuration.indexOf(CONFIGURATION_VALUE_TAG);
            if (idx != -1) {
                tmp = configuration.substring(idx + CONFIGURATION_VALUE_TAG.length() + 1);
                if (tmp.indexOf('|') != -1) {
                    tmp = tmp.substring(0, tmp.indexOf('|'));
                }
                // found a "valueTag" parameter
                m_valueTag = tmp;
            }
            idx = configuration.indexOf(CONFIGURATION_XML_RESOURCE_TYPE);
            if (idx != -1) {
                tmp = configuration.substring(idx + CONFIGURATION_XML_RESOURCE_TYPE.length() + 1);
                if (tmp.indexOf('|') != -1) {
                    tmp = tmp.substring(0, tmp.indexOf('|'));
                }
                // found a "resourceType" parameter
                m_resourceType = tmp;
            }
            idx = configuration.indexOf(CONFIGURATION_XML_TREE);
            if (idx != -1) {
                tmp = configuration.substring(idx + CONFIGURATION_XML_TREE.length() + 1);
                if (tmp.indexOf('|') != -1) {
                    tmp = tmp.substring(0, tmp.indexOf('|'));
                }
                // found a "tree" parameter
                m_tree = Boolean.parseBoolean(tmp);
            }
            idx = configuration.indexOf(CONFIGURATION_VALUE_VISIBLE);
            if (idx != -1) {
                tmp = configuration.substring(idx + CONFIGURATION_VALUE_VISIBLE.length() + 1);
                if (tmp.indexOf('|') != -1) {
                    tmp = tmp.substring(0, tmp.indexOf('|'));
                }
                // found a "valueVisible" parameter
                m_valueVisible = Boolean.parseBoolean(tmp);
            }
        }

        // set the super configuration to the value of stored configuration
        super.setConfiguration(configuration);
    }

    protected List<CmsSelectWidgetOption> parseSelectOptions(CmsObject cmsObj, I_CmsWidgetDialog widgetDialog, I_CmsWidgetParameter param) {
		// Values are read in the request locale.
		Locale locale = cmsObj.getRequestContext().getLocale();
		
		LOG.debug("Entered parseSelectOptions()");
		LOG.debug("getConfiguration() contains: " + getConfiguration());
		
		List<CmsSelectWidgetOption> options = new ArrayList<CmsSelectWidgetOption>();
		String config = getConfiguration();
		int count = 0;
		String val = "";
		while (config.indexOf("%(") > -1) {
			int stIdx = config.indexOf("%(") + 2;
			int endIdx = config.indexOf(")", stIdx);
			String key = config.substring(stIdx, endIdx);
			val = "";
			if(key.startsWith("attribute.")) {
				String tmpKey = key.replaceAll("attribute.", "");
				val = (String)cmsObj.getRequestContext().getAttribute(tmpKey);
				if (val == null) {
					val = "";
				}
			}
			
			// Same substitution as the category widget: every occurrence of the first placeholder
			// per pass, non-"attribute." keys and attributes that are not set become empty, and at
			// most 11 passes are made.
			config = config.replaceAll("\\%\\(" + key + "\\)", val);
		
			count++;
			if (count > 10) {
				break;
			}
		}
		
		// The substituted values go to a copy, so this widget keeps its placeholders for the next
		// request, and requests in parallel do not share them.
		WelvirelXmlContentSelectWidget resolved = new WelvirelXmlContentSelectWidget(config);
		
		try {
			I_CmsResourceType resourceTypeObj = OpenCms.getResourceManager().getResourceType(resolved.m_resourceType);
			List xmlList = getAllInFolder(cmsObj, resolved.m_folderPath, resourceTypeObj.getTypeId(), resolved.m_tree);
			if(xmlList != null){
				Iterator it = xmlList.iterator();
				while(it.hasNext()) {
					CmsFile xmlfile = cmsObj.readFile((CmsResource)it.next());
					CmsXmlContent xmlcontent = CmsXmlContentFactory.unmarshal(cmsObj, xmlfile);
					String optionText = "";
					String optionValue = "";
					
					// Only the first value of each tag is used; a missing tag leaves the text or
					// value empty.
					List list = xmlcontent.getValues(resolved.m_textTag, locale);
					Iterator tmpIt = list.iterator();
					if(tmpIt.hasNext()) {
						I_CmsXmlContentValue value = (I_CmsXmlContentValue)tmpIt.next();
						optionText = value.getStringValue(cmsObj);
					}
					
					list = xmlcontent.getValues(resolved.m_valueTag, locale);
					tmpIt = list.iterator();
					if(tmpIt.hasNext()) {
						I_CmsXmlContentValue value = (I_CmsXmlContentValue)tmpIt.next();
						optionValue = value.getStringValue(cmsObj);
					}
					
					// With value "42" and text "Poetry", the displayed text is "[42]Poetry".
					if(resolved.m_valueVisible){
						optionText = "[" + optionValue + "]"+ optionText;
					}
					
					CmsSelectWidgetOption option = new CmsSelectWidgetOption(optionValue, false, optionText);
					
					options.add(option);
				}
			}
		} catch (CmsException e) {
			// Appended after any options already built, so a failure partway through keeps the
			// earlier files' options.
			CmsSelectWidgetOption option = new CmsSelectWidgetOption("error", true,
							"Error: Could not load the options from '" + getConfiguration() + "'");
			options.add(option);
		}
		LOG.debug("Returning: " + options.toString());
		return options;
	}
	
	public List<CmsSelectWidgetOption> getSelectOptions(CmsObject cmso) {
		return parseSelectOptions(cmso, null, null);
	}

	/**
     * Creates a new instance of this widget with the current configuration.<p>
     * 
     * @return a new instance of this widget
     */
    public I_CmsWidget newInstance() {

        return new WelvirelXmlContentSelectWidget(getConfiguration());
    }

    private List getAllInFolder(CmsObject cmsObj, String folderPath, int resourceType, boolean tree) throws CmsException, CmsIllegalArgumentException{
    	// Reduced to its folder part, so "/a/b/file.xml" reads from "/a/b/".
    	String foldername = CmsResource.getFolderPath(folderPath);
		// Temporary files are excluded; when tree is true, subfolders are included.
		CmsResourceFilter filter = CmsResourceFilter.DEFAULT.addRequireType(resourceType).addExcludeFlags(CmsResource.FLAG_TEMPFILE);
		List result = cmsObj.readResources(foldername, filter, tree);

		// Sorted by root path and then reversed, so options appear in descending root-path order.
		Collections.sort(result, CmsResource.COMPARE_ROOT_PATH);

		// reverse the order
		Collections.reverse(result);

		return result;
    }
}
