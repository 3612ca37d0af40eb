/*
 * Builds a two-page PDF whose second page is landscape and runs it through PdfEncryptor with a 200
 * by 100 PNG watermark. It checks the encryption, permissions, page rotation and watermark
 * placement; the read-only variant must also set viewer preferences.
 */
package com.welvirel.opencms.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfBoolean;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

public class PdfEncryptorTest {

    private static PdfReader check(boolean onlyRead) throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, pdf);
        doc.open();
        doc.add(new Paragraph("page one"));
        // A4.rotate on the next page shows up as a rotation of 90 in the output.
        doc.setPageSize(PageSize.A4.rotate());
        doc.newPage();
        doc.add(new Paragraph("page two, landscape"));
        doc.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (onlyRead) {
            PdfEncryptor.encryptOnlyRead(pdf.toByteArray(), out, png.toByteArray());
        } else {
            PdfEncryptor.encrypt(pdf.toByteArray(), out, png.toByteArray());
        }
        PdfReader reader = new PdfReader(out.toByteArray());
        assertTrue(reader.isEncrypted());
        // AES 128 encryption, where only screen readers are allowed and printing, copying and
        // content changes are not.
        assertEquals(PdfWriter.ENCRYPTION_AES_128, reader.getCryptoMode());
        int perms = reader.getPermissions();
        assertTrue((perms & PdfWriter.ALLOW_SCREENREADERS) != 0);
        assertEquals(0, perms & (PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_MODIFY_CONTENTS));
        assertEquals(2, reader.getNumberOfPages());
        assertEquals(90, reader.getPageRotation(2));
        // Image origins for a centred 200 by 100 image: page 1 is 595 by 842, giving (297.5 − 100,
        // 421 − 50) = (197.5, 371). Page 2 shows as 842 by 595, giving (421 − 100, 297.5 − 50) =
        // (321, 247.5).
        String[] centre = { "197.5 371", "321 247.5" };
        for (int i = 1; i <= 2; i++) {
            PdfDictionary images = reader.getPageResources(i).getAsDict(PdfName.XOBJECT);
            // The watermark is each page's only XObject.
            assertEquals(1, images.size());
            // the watermark is drawn under the page's own content, centred on the page as shown
            assertTrue(new String(reader.getPageContent(i), "ISO-8859-1").contains("200 0 0 100 " + centre[i - 1] + " cm"));
        }
        return reader;
    }

    @Test
    public void encrypts() throws Exception {
        // encrypt adds no viewer preferences, while encryptOnlyRead hides the toolbar and menu
        // bar.
        assertNull(check(false).getCatalog().get(PdfName.VIEWERPREFERENCES));
        PdfDictionary prefs = check(true).getCatalog().getAsDict(PdfName.VIEWERPREFERENCES);
        assertEquals(PdfBoolean.PDFTRUE, prefs.get(PdfName.HIDETOOLBAR));
        assertEquals(PdfBoolean.PDFTRUE, prefs.get(PdfName.HIDEMENUBAR));
    }
}
