/*
 * Encrypts a PDF with AES-128 that grants only the screen-reader permission. When an image is
 * given, it is drawn centered beneath the content of every page. The second method also asks
 * viewers to hide the toolbar and menu bar. Both write to the given stream and print any failure
 * instead of throwing it.
 */
package com.welvirel.opencms.util;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.OutputStream;

public class PdfEncryptor {

	/**
	 * 加密PDF檔案，並在每頁置中加入浮水印圖片
	 */
	public static void encrypt(byte[] pdfContent, OutputStream outStream, byte[] watermarkImg) {
		try {
			PdfReader reader = new PdfReader(pdfContent);
			int n = reader.getNumberOfPages(); 
		    PdfStamper stamp = new PdfStamper(reader, outStream); 
		    stamp.setEncryption(PdfWriter.ENCRYPTION_AES_128, null, null, PdfWriter.ALLOW_SCREENREADERS); 
		    if(watermarkImg != null) {
			    // Pages are numbered from one, so the loop runs through n inclusive.
			    for(int i = 1; i <= n; i++) {
			        // The rotated size is used so width and height match the page as it is
			        // displayed.
			        Rectangle rec = reader.getPageSizeWithRotation(i);			        
					float width = rec.getWidth();
					float height = rec.getHeight();
					Image img = Image.getInstance(watermarkImg);
					// Centering example: a 595 by 842 page and a 200 by 100 image give x 197.5 and
					// y 371.
					float x = (width - img.getWidth()) / 2;
					float y = (height - img.getHeight()) / 2;
					img.setAbsolutePosition(x, y);												
					// The under-content layer places the watermark behind the existing page text.
					PdfContentByte under = stamp.getUnderContent(i);
					under.addImage(img);
			    }
		    }
		    // Closing the stamper writes the encrypted document to the stream.
		    stamp.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加密PDF檔案並隱藏工具列與選單列，並在每頁置中加入浮水印圖片
	 */
	public static void encryptOnlyRead(byte[] pdfContent, OutputStream outStream, byte[] watermarkImg) {
		try {
			PdfReader reader = new PdfReader(pdfContent);
			int n = reader.getNumberOfPages(); 
		    PdfStamper stamp = new PdfStamper(reader, outStream); 
		    stamp.setEncryption(PdfWriter.ENCRYPTION_AES_128, null, null, PdfWriter.ALLOW_SCREENREADERS); 
		    stamp.setViewerPreferences(PdfWriter.HideToolbar | PdfWriter.HideMenubar);    // 隱藏工具列與選單列
		    if(watermarkImg != null) {
			    for(int i = 1; i <= n; i++) {
			        Rectangle rec = reader.getPageSizeWithRotation(i);			        
					float width = rec.getWidth(); 
					float height = rec.getHeight();
					Image img = Image.getInstance(watermarkImg);
					float x = (width - img.getWidth()) / 2;
					float y = (height - img.getHeight()) / 2;
					img.setAbsolutePosition(x, y);
					PdfContentByte under = stamp.getUnderContent(i);
					under.addImage(img);
			    }
		    }
		    stamp.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
