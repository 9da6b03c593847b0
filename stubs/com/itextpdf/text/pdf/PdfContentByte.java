// Replacement for the iText 5 PdfContentByte, handing on to openpdf's
// com.lowagie.text.pdf.PdfContentByte.
package com.itextpdf.text.pdf;

public class PdfContentByte {
    private final com.lowagie.text.pdf.PdfContentByte cb;

    PdfContentByte(com.lowagie.text.pdf.PdfContentByte cb) {
        this.cb = cb;
    }

    /** Draws an imported page with its lower left corner at (x, y), in points. */
    public void addTemplate(PdfImportedPage page, float x, float y) {
        cb.addTemplate(page.page, x, y);
    }
}
