// Replacement for the iText 5 PdfReader, handing on to openpdf's com.lowagie.text.pdf.PdfReader.
package com.itextpdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader extends com.lowagie.text.pdf.PdfReader {
    /** Reads the whole PDF from the stream (the stream is read to its end, not closed). */
    public PdfReader(InputStream is) throws IOException {
        super(is);
    }
}
