package stubpdf;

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
import org.robolectric.util.reflector.Static;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for PdfDocument's native part (the PDF renderer), absent under Robolectric: each page
 * gets a page-wide recording canvas of its own, and writeTo writes "%PDF-1.4" and then the text
 * drawn in that document, one piece a line. Tests register it with {@code @Config(shadows = ...)}.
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

    /** A new native canvas, which the page's Canvas.release() removes again. */
    @Implementation
    protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
        return reflector(LegacyCanvasReflector.class).nInitRaster(0L);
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

    @ForType(ShadowLegacyCanvas.class)
    interface LegacyCanvasReflector {
        @Static
        long nInitRaster(long bitmapHandle);
    }
}
