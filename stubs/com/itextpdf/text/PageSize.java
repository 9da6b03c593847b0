// Replacement for the iText 5 PageSize, handing on to openpdf's com.lowagie.text.PageSize.
package com.itextpdf.text;

public class PageSize {
    /** A4 portrait in points (595 x 842), as openpdf gives it. */
    public static final Rectangle A4 = new Rectangle(com.lowagie.text.PageSize.A4.getWidth(),
            com.lowagie.text.PageSize.A4.getHeight());

    private PageSize() {
    }
}
