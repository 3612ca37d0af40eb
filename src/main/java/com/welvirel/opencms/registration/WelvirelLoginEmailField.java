/*
 * Email form field that also acts as its own dynamic-value resolver, so the form generator can
 * resolve it like a computed field.
 */
package com.welvirel.opencms.registration;

import com.alkacon.opencms.formgenerator.CmsDynamicField;
import com.alkacon.opencms.formgenerator.CmsEmailField;
import com.alkacon.opencms.formgenerator.CmsForm;
import com.alkacon.opencms.formgenerator.I_CmsDynamicFieldResolver;

public class WelvirelLoginEmailField  extends CmsEmailField implements I_CmsDynamicFieldResolver
{        
        /**
         * Returns the email value.<p>
         *
         * @see com.alkacon.opencms.formgenerator.I_CmsDynamicFieldResolver#resolveValue(CmsDynamicField, CmsForm)
         */
        public String resolveValue(CmsDynamicField field, CmsForm form) {
            // Ignores the passed field and form and returns this field's current value.
            return super.getValue();
        }
}
