/*
 * Checks that WelvirelLoginEmailField resolves to the value the form holds for this field itself,
 * not for the dynamic field passed to resolveValue.
 */
package com.welvirel.opencms.registration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alkacon.opencms.formgenerator.CmsDynamicField;
import com.alkacon.opencms.formgenerator.CmsForm;

public class WelvirelLoginEmailFieldTest {

    @Test
    public void resolvesItsOwnValue() {
        WelvirelLoginEmailField field = new WelvirelLoginEmailField();
        CmsForm form = new CmsForm();
        form.addField(field, "member@example.org");
        assertEquals("member@example.org", field.resolveValue(new CmsDynamicField(), form));
    }
}
