// Replacement for the iText 5 Document, handing on to openpdf's com.lowagie.text.Document.
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {
    /** An A4 document. */
    public Document() {
        super();
    }

    public Document(com.lowagie.text.Rectangle pageSize) {
        super(pageSize);
    }

    /** Sets the size of the next page to the image's original (unscaled) size. */
    public boolean setPageSize(Image image) {
        return super.setPageSize(image.image);
    }

    /** Adds an image to the current page; openpdf's errors become a DocumentException. */
    public boolean add(Image image) throws DocumentException {
        try {
            return super.add(image.image);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }
}
