// Stand-in for a page of the device's PDF renderer: its size in points, and render draws it through Apache PDFBox
// scaled to the destination Bitmap's width.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.renderer = Shadow.extract(renderer);
        this.index = index;
    }

    private PDRectangle box() { return renderer.document.getPage(index).getMediaBox(); }

    @Implementation
    protected int getWidth() { return Math.round(box().getWidth()); }

    @Implementation
    protected int getHeight() { return Math.round(box().getHeight()); }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
        // Clip, transform and mode are ignored here, unlike Android, which applies them; the page
        // is scaled by width alone and cropped to the bitmap.
        BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, destination.getWidth() / box().getWidth(), ImageType.ARGB);
        int width = Math.min(image.getWidth(), destination.getWidth()), height = Math.min(image.getHeight(), destination.getHeight());
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
}
