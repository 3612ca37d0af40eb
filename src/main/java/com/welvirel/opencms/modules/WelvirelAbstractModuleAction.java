/*
 * Abstract base for this package's module actions. It adds only a logger over OpenCms's
 * A_CmsModuleAction, and subclasses supply any lifecycle behavior.
 */
package com.welvirel.opencms.modules;

import org.apache.commons.logging.Log;
import org.opencms.main.CmsLog;
import org.opencms.module.A_CmsModuleAction;

public abstract class WelvirelAbstractModuleAction extends A_CmsModuleAction {
    /*
     * PRIVATE FIELD
     */
    private static final Log LOG = CmsLog.getLog(WelvirelAbstractModuleAction.class);

    /*
     * CONSTRUCTOR
     */
    public WelvirelAbstractModuleAction() {
    }
}
