// Replacement for the iText 5 Rectangle, handing on to openpdf's com.lowagie.text.Rectangle.
package com.itextpdf.text;

public class Rectangle extends com.lowagie.text.Rectangle {
    /** A rectangle from (0, 0) to (width, height), in points. */
    public Rectangle(float width, float height) {
        super(width, height);
    }
}
