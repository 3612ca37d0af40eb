/*
 * Stand-in for the dynamic field resolver of the OpenCms form generator module, which no package
 * registry serves. Not part of the module's jar.
 */
package com.alkacon.opencms.formgenerator;

public interface I_CmsDynamicFieldResolver {

    String resolveValue(CmsDynamicField field, CmsForm form);
}
