/*
 * Stand-in for the e-mail field of the OpenCms form generator module, which no package registry
 * serves: only the members that this module calls. Not part of the module's jar.
 */
package com.alkacon.opencms.formgenerator;

public class CmsEmailField {

    private String m_value;

    public String getValue() {

        return m_value;
    }

    public void setValue(String value) {

        m_value = value;
    }
}
