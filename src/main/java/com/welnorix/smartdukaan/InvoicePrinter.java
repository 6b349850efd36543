/*
 * Sends the payload's plain "share_text" to the Android print framework as a one-page PDF, with an
 * optional logo on top. print() chooses media attributes from the invoice format setting and hands
 * a TextAdapter to PrintManager. The framework then calls onLayout, which records the chosen
 * attributes, and then onWrite, which lays out monospace lines with wrap() on a page built from
 * those attributes.
 */
package com.welnorix.smartdukaan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class InvoicePrinter {
    private InvoicePrinter() {}

    static void print(Activity activity, JSONObject payload) {
        print(activity, payload, null);
    }

    /**
     * The job is quietly dropped when no PrintManager is available; missing settings default to
     * thermal format, and a missing "share_text" prints a test message.
     */
    static void print(Activity activity, JSONObject payload, Bitmap shopLogo) {
        JSONObject settings = payload.optJSONObject("settings");
        String format = settings == null ? "THERMAL" : settings.optString("default_invoice_format", "THERMAL");
        String text = payload.optString("share_text", "SmartDukaan\nPrinter test successful");
        String invoice = payload.optJSONObject("sale") == null ? "Test" : payload.optJSONObject("sale").optString("invoice_no", "Invoice");
        PrintAttributes attributes = attributesFor(format, text, shopLogo != null);
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) return;
        printManager.print("SmartDukaan " + invoice, new TextAdapter(activity, text, shopLogo), attributes);
    }

    /**
     * MediaSize dimensions are in mils (thousandths of an inch): 2283 is about 58 mm and 3149
     * about 80 mm. Any format other than "A4" or "THERMAL_58" uses 80 mm.
     */
    private static PrintAttributes attributesFor(String format, String text, boolean hasLogo) {
        boolean a4 = "A4".equalsIgnoreCase(format);
        int width = "THERMAL_58".equalsIgnoreCase(format) ? 2283 : 3149;
        // Roll height is estimated from the line count, clamped to a sane range
        int charsPerLine = a4 ? 80 : (width < 2500 ? 25 : 36);
        int estimatedLines = Math.max(18, text.split("\n", -1).length + (text.length() / charsPerLine) + (hasLogo ? 7 : 0));
        // For an 80 mm roll with 40 lines and 1200 characters and no logo: 40 + 1200 / 36 = 73
        // lines, so 73 * 230 = 16790 mils, within the 5000 to 30000 clamp.
        int estimatedHeight = Math.max(5000, estimatedLines * 230);
        estimatedHeight = Math.min(30000, estimatedHeight);
        PrintAttributes.MediaSize size = a4
            ? PrintAttributes.MediaSize.ISO_A4
            : new PrintAttributes.MediaSize(
                "SMARTDUKAAN_" + width,
                width < 2500 ? "58mm Thermal" : "80mm Thermal",
                width,
                estimatedHeight
            );
        return new PrintAttributes.Builder()
            .setMediaSize(size)
            .setResolution(new PrintAttributes.Resolution("smartdukaan", "SmartDukaan", 72, 72))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .build();
    }

    /**
     * Splits on newlines, keeping empty lines, and wraps each one to at most width characters.
     */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String part : text.replace("\r", "").split("\n", -1)) {
            String line = part;
            if (line.isEmpty()) {
                lines.add("");
                continue;
            }
            while (line.length() > width) {
                // Break at the last space, or hard-break if it sits too early in the line
                int split = line.lastIndexOf(' ', width);
                // lastIndexOf returns -1 when there is no space, which also falls below width / 2
                // and forces a hard break. With width 10, "hello world again" becomes "hello",
                // "world", "again".
                if (split < width / 2) split = width;
                lines.add(line.substring(0, split).trim());
                line = line.substring(split).trim();
            }
            lines.add(line);
        }
        return lines;
    }

    private static final class TextAdapter extends PrintDocumentAdapter {
        private final Activity activity;
        private final String text;
        private final Bitmap shopLogo;
        /**
         * Set in onLayout and read in onWrite, so writing depends on a layout call having happened
         * first.
         */
        private PrintAttributes attributes;

        TextAdapter(Activity activity, String text, Bitmap shopLogo) {
            this.activity = activity;
            this.text = text;
            this.shopLogo = shopLogo;
        }

        @Override
        public void onLayout(
            PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal,
            LayoutResultCallback callback,
            Bundle metadata
        ) {
            attributes = newAttributes;
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // Always reports a single page, and passes true to mark the content as changed so the
            // framework asks for a fresh write.
            callback.onLayoutFinished(
                new PrintDocumentInfo.Builder("SmartDukaan-Invoice.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build(),
                true
            );
        }

        @Override
        public void onWrite(
            PageRange[] pages,
            ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal,
            WriteResultCallback callback
        ) {
            PrintedPdfDocument document = new PrintedPdfDocument(activity, attributes);
            try {
                PdfDocument.Page page = document.startPage(0);
                Canvas canvas = page.getCanvas();
                int width = canvas.getWidth();
                // Canvas width is in points, so about 595 for A4 versus about 164 or 227 for
                // thermal rolls; 400 separates the two kinds.
                boolean a4 = width > 400;
                float margin = a4 ? 34f : 10f;
                float textSize = a4 ? 11f : (width < 190 ? 7.5f : 8.5f);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTypeface(Typeface.MONOSPACE);
                paint.setTextSize(textSize);
                // The width of "M" is the monospace cell width; lineLimit is the number of cells
                // that fit between the margins, never fewer than 18.
                float charWidth = Math.max(4f, paint.measureText("M"));
                int lineLimit = Math.max(18, (int) ((width - margin * 2f) / charWidth));
                List<String> lines = wrap(text, lineLimit);
                float y = margin + textSize;
                float spacing = textSize * 1.38f;
                if (shopLogo != null && shopLogo.getWidth() > 0 && shopLogo.getHeight() > 0) {
                    float maxLogo = a4 ? 72f : (width < 190 ? 42f : 56f);
                    float scale = Math.min(maxLogo / shopLogo.getWidth(), maxLogo / shopLogo.getHeight());
                    float logoWidth = shopLogo.getWidth() * scale;
                    float logoHeight = shopLogo.getHeight() * scale;
                    float logoLeft = (width - logoWidth) / 2f;
                    RectF target = new RectF(logoLeft, margin, logoLeft + logoWidth, margin + logoHeight);
                    canvas.drawBitmap(shopLogo, null, target, paint);
                    // Text starts below the scaled logo, with its first baseline one text size
                    // plus 5 points under it.
                    y = margin + logoHeight + textSize + 5f;
                }
                for (String line : lines) {
                    // Lines that would pass the bottom margin are dropped, because only one page
                    // is ever produced.
                    if (y > canvas.getHeight() - margin) break;
                    canvas.drawText(line, margin, y, paint);
                    y += spacing;
                }
                document.finishPage(page);
                document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception exception) {
                // Any drawing or write failure is reported through the callback with the exception
                // message, and the document is still closed in finally.
                callback.onWriteFailed(exception.getMessage());
            } finally {
                document.close();
            }
        }
    }
}
