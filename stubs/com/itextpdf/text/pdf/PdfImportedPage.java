// Replacement for the iText 5 PdfImportedPage, handing on to openpdf's
// com.lowagie.text.pdf.PdfImportedPage.
package com.itextpdf.text.pdf;

public class PdfImportedPage {
    final com.lowagie.text.pdf.PdfImportedPage page;

    PdfImportedPage(com.lowagie.text.pdf.PdfImportedPage page) {
        this.page = page;
    }
}
