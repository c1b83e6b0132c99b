package it.jalririo.controlloingressi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for PdfDocument's native part, absent under Robolectric: pages get a page-wide
 * recording canvas, and writeTo writes "%PDF-1.4" and then the text drawn, one piece a line.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject
    private PdfDocument real;
    private PdfDocument.Page page;
    private final StringBuilder text = new StringBuilder("%PDF-1.4\n");

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        page = reflector(PdfDocumentReflector.class, real).startPage(info);
        ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
        canvas.setWidth(info.getPageWidth());
        canvas.setHeight(info.getPageHeight());
        return page;
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
        ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent event = canvas.getDrawnTextEvent(i);
            text.append(event.text).append('\n');
        }
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void nativeClose(long doc) {
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }
}
