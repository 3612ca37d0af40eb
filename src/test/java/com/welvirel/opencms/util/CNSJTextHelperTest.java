/*
 * Checks the two ways CNSJTextHelper replaces a hard-word marker, a page and number tag pair. It
 * either becomes an image tag whose query carries the page, number, font size and colours, or a □
 * box.
 */
package com.welvirel.opencms.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CNSJTextHelperTest {

    @Test
    public void convertsHardwords() {
        String txt = "甲<page>1</page><number>4E2A</number>乙";
        assertEquals("甲<IMG style=\"VERTICAL-ALIGN: text-bottom\" alt=\"Hardword\" src=\"http://www.cns11643.gov.tw/cgi-bin/bmp2png?page=1&number=4E2A&fontsize=12&bgcolor=FFFFFF&fgcolor=000000\" border=0>乙",
            CNSJTextHelper.convertHardwordToImage(txt, 12, "FFFFFF", "000000"));
        assertEquals("甲□乙", CNSJTextHelper.convertHardwordToEmpty(txt));
        String longPage = "<page>123</page><number>4E2A</number>";
        // A three-digit page is not treated as a marker and is left as it is.
        assertEquals(longPage, CNSJTextHelper.convertHardwordToEmpty(longPage));
    }
}
