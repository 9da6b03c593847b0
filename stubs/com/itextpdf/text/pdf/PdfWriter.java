// Replacement for the iText 5 PdfWriter, handing on to openpdf's com.lowagie.text.pdf.PdfWriter.
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;

import java.io.OutputStream;

public class PdfWriter {
    private final com.lowagie.text.pdf.PdfWriter writer;

    private PdfWriter(com.lowagie.text.pdf.PdfWriter writer) {
        this.writer = writer;
    }

    /** Makes the document write its PDF to os; openpdf's errors become a DocumentException. */
    public static PdfWriter getInstance(com.lowagie.text.Document document, OutputStream os)
            throws DocumentException {
        try {
            return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document, os));
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    /** The content of the current page, drawn over the document's own content. */
    public PdfContentByte getDirectContent() {
        return new PdfContentByte(writer.getDirectContent());
    }

    /** Page pageNumber (1-based) of reader, to be drawn with PdfContentByte.addTemplate. */
    public PdfImportedPage getImportedPage(PdfReader reader, int pageNumber) {
        return new PdfImportedPage(writer.getImportedPage(reader, pageNumber));
    }
}
