/*
 * Turns rare-character markup of the form <page>..</page><number>..</number> into either an image
 * tag whose URL carries the page, number, font size and colors, or a placeholder square.
 */
package com.welvirel.opencms.util;

/**
 * cnsj 全文檢索的工具, 罕見字的轉換
 *
 */
public class CNSJTextHelper {
	
	public static String convertHardwordToImage(String txt, int fontSize, String bgcolor, String fgcolor){
			txt = txt.replaceAll("<page>", "<IMG style=\"VERTICAL-ALIGN: text-bottom\" alt=\"Hardword\" src=\"http://www.cns11643.gov.tw/cgi-bin/bmp2png?page=");
			txt = txt.replaceAll("</page><number>", "&number=");
			txt = txt.replaceAll("</number>", "&fontsize=" + fontSize + "&bgcolor=" + bgcolor + "&fgcolor=" + fgcolor + "\" border=0>");
			return txt;
	}
	
	public static String convertHardwordToEmpty(String txt){
		txt = txt.replaceAll("<page>[a-zA-Z0-9]{1,2}</page><number>[a-zA-Z0-9]{4}</number>", "□");
		return txt;
	}
	
}
