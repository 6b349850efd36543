/*
 * Builds a one-page invoice PDF from a JSON payload holding "sale", "shop", "settings" and
 * "items", and can turn that PDF into a PNG for sharing. create() sizes the page from the item
 * count and whether paymentQr() returns a code. It then draws top to bottom while threading a
 * running y value through draw(), divider() and total(), each of which returns the next vertical
 * position. Both output files go into the same "shared_invoices" cache folder, and createImage()
 * expects a PDF such as the one create() writes there.
 */
package com.welnorix.smartdukaan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class InvoicePdf {
    /**
     * Page width in PDF points; every horizontal position and centring calculation below is
     * measured against it.
     */
    private static final int PAGE_WIDTH = 560;

    private InvoicePdf() {}

    /**
     * Returns the written PDF file and throws if "sale", "shop" or "settings" is missing, or if
     * the folder cannot be created or the file cannot be written.
     */
    static File create(Activity activity, JSONObject payload, Bitmap logo) throws Exception {
        JSONObject sale = payload.getJSONObject("sale");
        JSONObject shop = payload.getJSONObject("shop");
        JSONObject settings = payload.getJSONObject("settings");
        JSONArray items = payload.optJSONArray("items");
        if (items == null) items = new JSONArray();

        double grandTotal = sale.optDouble("grand_total");
        double paidAmount = sale.optDouble("paid_amount");
        // Clamped at zero so overpayment never shows a negative due or triggers the QR.
        double dueAmount = Math.max(0, grandTotal - paidAmount);
        // Built before the page is started because its presence adds 280 points to the page
        // height; for example, 3 items with a QR give 900 + 138 + 280 = 1318.
        Bitmap qr = paymentQr(payload, 210);
        // Page grows with the number of items and the optional payment QR block
        int height = 900 + items.length() * 46 + (qr == null ? 0 : 280);

        PdfDocument document = new PdfDocument();
        PdfDocument.Page page = document.startPage(
            new PdfDocument.PageInfo.Builder(PAGE_WIDTH, height, 1).create()
        );
        Canvas canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Running top position of the next element; each draw call returns a baseline, and callers
        // add their own gap.
        float y = 26;

        if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
            float maxSize = 72;
            // Fits the logo inside a 72-point square without distortion; for example, a 144x72
            // logo scales by 0.5 to 72x36 and is centred at left = (560 - 72) / 2 = 244.
            float scale = Math.min(maxSize / logo.getWidth(), maxSize / logo.getHeight());
            float width = logo.getWidth() * scale;
            float imageHeight = logo.getHeight() * scale;
            float left = (PAGE_WIDTH - width) / 2;
            RectF target = new RectF(left, y, left + width, y + imageHeight);
            canvas.drawBitmap(logo, null, target, paint);
            y += imageHeight + 14;
        }

        y = draw(canvas, paint, shop.optString("shop_name", "SmartDukaan"), PAGE_WIDTH / 2f, y, 22, Ui.NAVY, true, Paint.Align.CENTER);
        y = drawOptional(canvas, paint, shop.optString("shop_address"), y + 8, 13);
        String phone = shop.optString("shop_phone").trim();
        if (!phone.isEmpty()) y = draw(canvas, paint, "Phone: " + phone, PAGE_WIDTH / 2f, y, 13, Color.DKGRAY, false, Paint.Align.CENTER) + 5;
        // GSTIN is printed only when GST is enabled and a non-blank GSTIN exists.
        if (shop.optInt("gst_enabled") == 1 && !shop.optString("gstin").trim().isEmpty()) {
            y = draw(canvas, paint, "GSTIN: " + shop.optString("gstin"), PAGE_WIDTH / 2f, y, 12, Color.DKGRAY, false, Paint.Align.CENTER) + 5;
        }

        y = divider(canvas, paint, y + 7);
        y = draw(canvas, paint, settings.optString("invoice_title", "TAX INVOICE").toUpperCase(Locale.ROOT), PAGE_WIDTH / 2f, y + 12, 19, Color.BLACK, true, Paint.Align.CENTER) + 10;
        y = draw(canvas, paint, "Invoice No: " + sale.optString("invoice_no"), 28, y, 13, Color.DKGRAY, false, Paint.Align.LEFT) + 5;
        y = draw(canvas, paint, "Date: " + sale.optString("sale_date"), 28, y, 13, Color.DKGRAY, false, Paint.Align.LEFT) + 5;
        if (!sale.optString("due_date").trim().isEmpty()) {
            y = draw(canvas, paint, "Due Date: " + sale.optString("due_date"), 28, y, 13, Ui.ORANGE, true, Paint.Align.LEFT) + 5;
        }
        String customer = sale.optString("customer_name").trim();
        y = draw(canvas, paint, "Customer: " + (customer.isEmpty() ? "Walk-in customer" : customer), 28, y, 13, Color.BLACK, true, Paint.Align.LEFT) + 5;
        String customerPhone = sale.optString("customer_phone").trim();
        if (!customerPhone.isEmpty()) {
            y = draw(canvas, paint, "Mobile: " + customerPhone, 28, y, 13, Color.DKGRAY, false, Paint.Align.LEFT) + 5;
        }

        y = divider(canvas, paint, y + 8);
        paint.setColor(Ui.NAVY);
        canvas.drawRect(24, y, PAGE_WIDTH - 24, y + 34, paint);
        // Header labels share their x positions with the item rows below so the columns line up;
        // their return values are ignored because y advances by a fixed 46 afterwards.
        draw(canvas, paint, "Item", 32, y + 8, 13, Color.WHITE, true, Paint.Align.LEFT);
        draw(canvas, paint, "Qty", 410, y + 8, 13, Color.WHITE, true, Paint.Align.CENTER);
        draw(canvas, paint, "Amount", PAGE_WIDTH - 31, y + 8, 13, Color.WHITE, true, Paint.Align.RIGHT);
        y += 46;

        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Entries that are not JSON objects are skipped, but the page height was already
            // reserved for them.
            if (item == null) continue;
            // Configure the paint first so fit() measures with the item font
            setPaint(paint, 13, Color.BLACK, true, Paint.Align.LEFT);
            // Long names are cut to 335 points so they do not run into the quantity column at x =
            // 410.
            draw(canvas, paint, fit(item.optString("name", "Product"), paint, 335), 31, y, 13, Color.BLACK, true, Paint.Align.LEFT);
            draw(canvas, paint, String.valueOf(item.optInt("qty")), 410, y, 13, Color.DKGRAY, false, Paint.Align.CENTER);
            draw(canvas, paint, money(item.optDouble("line_total")), PAGE_WIDTH - 31, y, 13, Color.BLACK, true, Paint.Align.RIGHT);
            y += 25;
            String detail = money(item.optDouble("price")) + " x " + item.optInt("qty")
                + (item.optString("unit").trim().isEmpty() ? "" : " " + item.optString("unit"));
            draw(canvas, paint, detail, 31, y, 11, Color.GRAY, false, Paint.Align.LEFT);
            y += 20;
            paint.setColor(Color.rgb(225, 225, 225));
            // The separator is drawn 7 points above the next row's top, just under the detail
            // line.
            canvas.drawLine(28, y - 7, PAGE_WIDTH - 28, y - 7, paint);
        }

        y = divider(canvas, paint, y + 3);
        y = total(canvas, paint, "Subtotal", sale.optDouble("subtotal"), y, false);
        // Discount and tax rows appear only when positive; the discount is passed negated so
        // total() prints it with a leading "- ".
        if (sale.optDouble("discount_amount") > 0) y = total(canvas, paint, "Discount", -sale.optDouble("discount_amount"), y, false);
        if (sale.optDouble("tax_amount") > 0) y = total(canvas, paint, "GST / Tax", sale.optDouble("tax_amount"), y, false);
        y = total(canvas, paint, "TOTAL", grandTotal, y + 3, true);
        y = total(canvas, paint, "Paid", paidAmount, y + 3, false);
        y = total(canvas, paint, "Due", dueAmount, y, false);

        // A 0.005 tolerance absorbs floating-point remainders; for example, 100 total and 99.996
        // paid leave 0.004 due, which counts as PAID, matching the rule in paymentQr().
        boolean paid = dueAmount <= 0.005;
        int statusColor = paid ? Ui.GREEN : Ui.ORANGE;
        String status = paid ? "PAID" : "UNPAID / DUE";
        // The box width is fixed per label, wider for the longer "UNPAID / DUE" text, and is
        // centred on the page.
        float statusWidth = paid ? 126 : 190;
        float statusLeft = (PAGE_WIDTH - statusWidth) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(statusColor);
        canvas.drawRoundRect(new RectF(statusLeft, y + 12, statusLeft + statusWidth, y + 58), 8, 8, paint);
        // The paint is returned to FILL because draw() and later shapes share this paint.
        paint.setStyle(Paint.Style.FILL);
        draw(canvas, paint, status, PAGE_WIDTH / 2f, y + 21, 21, statusColor, true, Paint.Align.CENTER);
        y += 77;

        if (qr != null) {
            y = draw(canvas, paint, "Scan & Pay " + money(dueAmount), PAGE_WIDTH / 2f, y, 15, Ui.GREEN, true, Paint.Align.CENTER) + 8;
            canvas.drawBitmap(qr, (PAGE_WIDTH - qr.getWidth()) / 2f, y, paint);
            y += qr.getHeight() + 8;
            y = draw(canvas, paint, "UPI: " + settings.optString("upi_id"), PAGE_WIDTH / 2f, y, 12, Color.DKGRAY, false, Paint.Align.CENTER) + 6;
        }

        y = divider(canvas, paint, y + 8);
        String message = settings.optString("thank_you_message", "Thanks for Shopping With Us").trim();
        if (!message.isEmpty()) y = draw(canvas, paint, message, PAGE_WIDTH / 2f, y + 10, 13, Color.DKGRAY, true, Paint.Align.CENTER) + 6;
        String terms = settings.optString("invoice_terms").trim();
        // The paint is set before fit() so the terms are measured at the 11-point size they are
        // drawn with.
        setPaint(paint, 11, Color.GRAY, false, Paint.Align.CENTER);
        if (!terms.isEmpty()) draw(canvas, paint, fit(terms, paint, PAGE_WIDTH - 56), PAGE_WIDTH / 2f, y, 11, Color.GRAY, false, Paint.Align.CENTER);

        document.finishPage(page);
        File directory = new File(activity.getCacheDir(), "shared_invoices");
        if (!directory.exists() && !directory.mkdirs()) throw new Exception("Invoice folder create nahi hua");
        // Characters outside letters, digits, dot, underscore and hyphen become "-", so "INV/7 A"
        // is saved as "INV-7-A.pdf"; a later invoice with the same number overwrites the file.
        String safeName = sale.optString("invoice_no", "Invoice").replaceAll("[^A-Za-z0-9._-]", "-") + ".pdf";
        File file = new File(directory, safeName);
        try (FileOutputStream output = new FileOutputStream(file)) {
            document.writeTo(output);
        } finally {
            document.close();
        }
        return file;
    }

    /**
     * Encodes a UPI payment link for the outstanding amount as a size x size QR bitmap. It returns
     * null when nothing is due, the UPI id is blank or "show_upi_qr" is not 1 (default 1). Any
     * exception, including a missing "sale", "settings" or "shop" object, is also turned into
     * null.
     */
    static Bitmap paymentQr(JSONObject payload, int size) {
        try {
            JSONObject sale = payload.getJSONObject("sale");
            JSONObject settings = payload.getJSONObject("settings");
            double dueAmount = Math.max(0, sale.optDouble("grand_total") - sale.optDouble("paid_amount"));
            String upiId = settings.optString("upi_id").trim();
            if (dueAmount <= 0.005 || upiId.isEmpty() || settings.optInt("show_upi_qr", 1) != 1) return null;
            String payee = settings.optString("payee_name").trim();
            // When no payee name is set, the shop name is the fallback.
            if (payee.isEmpty()) payee = payload.optJSONObject("shop").optString("shop_name", "SmartDukaan");
            String uri = new Uri.Builder()
                .scheme("upi").authority("pay")
                .appendQueryParameter("pa", upiId)
                .appendQueryParameter("pn", payee)
                .appendQueryParameter("am", String.format(Locale.US, "%.2f", dueAmount))
                .appendQueryParameter("cu", "INR")
                .appendQueryParameter("tn", "Invoice " + sale.optString("invoice_no"))
                .build().toString();
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A one-module quiet zone keeps the code large within the fixed bitmap size.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new MultiFormatWriter().encode(uri, BarcodeFormat.QR_CODE, size, size, hints);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Copies the module matrix pixel by pixel; setPixel is called size squared times,
            // 44,100 for the 210 used by create().
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Renders only page 0 of the given PDF to a PNG with the same base name, replacing a ".pdf"
     * suffix in any letter case.
     */
    static File createImage(Activity activity, File pdfFile) throws Exception {
        File directory = new File(activity.getCacheDir(), "shared_invoices");
        if (!directory.exists() && !directory.mkdirs()) throw new Exception("Invoice folder create nahi hua");
        File imageFile = new File(directory, pdfFile.getName().replaceFirst("(?i)\\.pdf$", "") + ".png");
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            PdfRenderer.Page pdfPage = renderer.openPage(0);
            // Render the first page at a fixed 1080px width, keeping its aspect ratio
            Bitmap bitmap = Bitmap.createBitmap(1080, Math.max(1, Math.round(1080f * pdfPage.getHeight() / pdfPage.getWidth())), Bitmap.Config.ARGB_8888);
            // The bitmap is filled with white first because the page render leaves unpainted areas
            // transparent.
            bitmap.eraseColor(Color.WHITE);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfPage.close();
            try (FileOutputStream output = new FileOutputStream(imageFile)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new Exception("Bill image save nahi hui");
            } finally {
                // The bitmap is recycled whether or not compression succeeds; the returned file is
                // the only output.
                bitmap.recycle();
            }
        }
        return imageFile;
    }

    /**
     * Skips blank text and returns y unchanged, so no gap is added for absent fields.
     */
    private static float drawOptional(Canvas canvas, Paint paint, String text, float y, int size) {
        if (text == null || text.trim().isEmpty()) return y;
        return draw(canvas, paint, text.trim(), PAGE_WIDTH / 2f, y, size, Color.DKGRAY, false, Paint.Align.CENTER) + 5;
    }

    /**
     * Treats y as the top of the text: the baseline is y plus the font size, and that baseline is
     * returned for the caller to add spacing.
     */
    private static float draw(Canvas canvas, Paint paint, String text, float x, float y, float size, int color, boolean bold, Paint.Align align) {
        setPaint(paint, size, color, bold, align);
        float baseline = y + size;
        canvas.drawText(text == null ? "" : text, x, baseline, paint);
        return baseline;
    }

    private static void setPaint(Paint paint, float size, int color, boolean bold, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextAlign(align);
    }

    /**
     * Leaves the paint in FILL style and returns 8 points below the line as the next position.
     */
    private static float divider(Canvas canvas, Paint paint, float y) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        paint.setColor(Color.rgb(120, 120, 120));
        canvas.drawLine(25, y, PAGE_WIDTH - 25, y, paint);
        paint.setStyle(Paint.Style.FILL);
        return y + 8;
    }

    /**
     * The emphasised TOTAL row moves its label left to x = 280 and uses larger type and a 27-point
     * step instead of 22.
     */
    private static float total(Canvas canvas, Paint paint, String label, double amount, float y, boolean emphasis) {
        String value = (amount < 0 ? "- " : "") + money(Math.abs(amount));
        draw(canvas, paint, label, emphasis ? 280 : PAGE_WIDTH - 240, y, emphasis ? 17 : 13, emphasis ? Color.BLACK : Color.DKGRAY, emphasis, Paint.Align.LEFT);
        draw(canvas, paint, value, PAGE_WIDTH - 30, y, emphasis ? 18 : 13, emphasis ? Ui.NAVY : Color.DKGRAY, true, Paint.Align.RIGHT);
        return y + (emphasis ? 27 : 22);
    }

    /**
     * Measures with the paint's current settings, so callers must configure it first. Characters
     * are removed from the end until text plus "..." fits, stopping at 3 characters, so very
     * narrow widths can still overflow.
     */
    private static String fit(String text, Paint paint, float maxWidth) {
        if (text == null) text = "";
        if (paint.measureText(text) <= maxWidth) return text;
        String value = text;
        while (value.length() > 3 && paint.measureText(value + "...") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    private static String money(double value) {
        // Locale.US grouping gives, for example, 1234.5 as "₹1,234.50".
        return String.format(Locale.US, "\u20b9%,.2f", value);
    }
}
