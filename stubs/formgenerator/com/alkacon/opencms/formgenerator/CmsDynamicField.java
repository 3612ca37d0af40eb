/*
 * Stand-in for the dynamic field of the OpenCms form generator module, which no package registry
 * serves: a field whose value a resolver gives. Not part of the module's jar.
 */
package com.alkacon.opencms.formgenerator;

public class CmsDynamicField extends CmsEmailField {
}
