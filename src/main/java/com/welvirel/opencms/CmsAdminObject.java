/*
 * Builds a second CmsObject when the module is initialized, starting from the admin context that
 * OpenCms passes in. It applies the project, site root, encoding and user named by the module's
 * parameters, falling back to defaults where a parameter is missing. The result is kept in a
 * static field that getAdminCms returns. That field is null until initialize succeeds.
 */
package com.welvirel.opencms;

import java.util.Locale;

import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsContextInfo;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;

public class CmsAdminObject  extends A_CmsModuleAction{
	
	private static CmsObject m_cms;
	
	
	public static CmsObject getAdminCms() {
		return m_cms;
	}

	@Override
	public void initialize(CmsObject adminCms, CmsConfigurationManager configurationManager, CmsModule module) {
		super.initialize(adminCms, configurationManager, module);
		
		try {
			
			String user = module.getParameter("user", "Admin");
			String site = module.getParameter("site", "/sites/default/");
			String ouFqn = module.getParameter("oufqn", "/");
			String encoding = module.getParameter("encoding", "UTF-8");
			String project = module.getParameter("project", "Offline");

			// initialize a new admin CmsObject for the configured project
			CmsContextInfo cmsInfo = new CmsContextInfo();
			cmsInfo.setProjectName(project);
			cmsInfo.setSiteRoot(site);
			cmsInfo.setEncoding(encoding);
			// The organizational unit is a prefix of the user name, so the defaults "/" and
			// "Admin" give "/Admin".
			cmsInfo.setUserName(ouFqn + user);
			cmsInfo.setLocale(Locale.TRADITIONAL_CHINESE);

			m_cms = OpenCms.initCmsObject(OpenCms.initCmsObject(adminCms), cmsInfo);
		} catch (CmsException e) {
			// A failure is only printed, and m_cms keeps its previous value.
			e.printStackTrace();
		}
		
		
		
	}

}
