/*
 * Stand-in for the form of the OpenCms form generator module, which no package registry serves:
 * it gives its fields their values. Not part of the module's jar.
 */
package com.alkacon.opencms.formgenerator;

public class CmsForm {

    public void addField(CmsEmailField field, String value) {

        field.setValue(value);
    }
}
