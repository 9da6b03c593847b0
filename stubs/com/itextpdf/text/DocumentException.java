// Replacement for the iText 5 DocumentException, handing on to openpdf (com.lowagie.text): a
// checked exception that the openpdf document errors (unchecked there) are converted to.
package com.itextpdf.text;

public class DocumentException extends Exception {
    public DocumentException(Exception cause) {
        super(cause);
    }
}
