// Replacement for the iText 5 Image, handing on to openpdf's com.lowagie.text.Image.
package com.itextpdf.text;

import java.io.IOException;

public class Image {
    public static final int ALIGN_CENTER = com.lowagie.text.Element.ALIGN_CENTER;

    // A wrapper, not a subclass: a subclass's static getInstance could not declare the checked
    // DocumentException.
    final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    /**
     * Reads an image from its encoded bytes (JPEG, PNG, ...). openpdf's unchecked
     * BadElementException becomes a DocumentException.
     */
    public static Image getInstance(byte[] imgb) throws DocumentException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(imgb));
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    /** Scales to fit in fitWidth x fitHeight points, keeping the aspect ratio. */
    public void scaleToFit(float fitWidth, float fitHeight) {
        image.scaleToFit(fitWidth, fitHeight);
    }

    public void setAlignment(int alignment) {
        image.setAlignment(alignment);
    }

    /** Places the lower left corner at (absoluteX, absoluteY) points on the page. */
    public void setAbsolutePosition(float absoluteX, float absoluteY) {
        image.setAbsolutePosition(absoluteX, absoluteY);
    }

    public float getScaledHeight() {
        return image.getScaledHeight();
    }
}
