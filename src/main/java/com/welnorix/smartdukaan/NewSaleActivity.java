/*
 * Runs a point-of-sale screen that loads in-stock products from the server, lets the user pick
 * quantities, previews the bill totals and submits the sale. Product JSON objects and their chosen
 * quantities sit in two parallel lists whose indexes must stay aligned; every row, quantity button
 * and total is keyed by that shared index. Network calls, barcode photo decoding and bill saving
 * all run one at a time on a single background executor and post their results back to the UI
 * thread. After a bill is saved, the form is cleared and the product list is reloaded so stock
 * counts are current.
 */
package com.welnorix.smartdukaan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewSaleActivity extends AppCompatActivity {
    /**
     * A single-thread executor queues product loads, photo decodes and bill saves in the order
     * they are submitted, so they never run in parallel; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Products with stock above zero from the last load; position i here is the same product as
     * position i in quantities.
     */
    private final ArrayList<JSONObject> products = new ArrayList<>();
    /**
     * Chosen quantity per product, zero-filled in setProducts to match the size of products and
     * clamped between 0 and that product's stock by changeQuantity.
     */
    private final ArrayList<Integer> quantities = new ArrayList<>();
    /**
     * Registered as a field initializer so the launcher exists before the activity starts. The
     * TakePicture result only reports success, and the photo itself is read back from
     * barcodeCameraUri.
     */
    private final ActivityResultLauncher<Uri> barcodeCamera = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            success -> {
                // A successful capture is decoded from the file the camera wrote into. A cancelled
                // one only updates the message, which is null-checked because the callback may run
                // before buildUi has assigned it.
                if (success && this.barcodeCameraUri != null) decodeBarcodePhoto(this.barcodeCameraUri);
                else if (!success && this.message != null) this.message.setText("Barcode camera cancelled");
            });
    /**
     * Content URI of the scan photo, set in launchBarcodeCamera just before the camera launches
     * and read back when the result arrives.
     */
    private Uri barcodeCameraUri;

    private EditText customerName, customerPhone, dueDate, paid, discount, search;
    private Spinner payment, priceMode;
    private Switch gstSwitch;
    private Button save;
    private TextView itemCountValue, subtotalValue, taxValue, grandValue, message;
    private LinearLayout productsBox;
    /**
     * The shop-level GST flag from the products response; when false, updateTotals adds no tax at
     * all.
     */
    private boolean gstEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session check comes before buildUi, and the return skips the UI build and product
        // load entirely for a user who has to log in first.
        super.onCreate(savedInstanceState);
        Ui.configureWindow(this);
        if (!ApiClient.hasSession(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // buildUi must run before loadProducts, because loading writes to message and toggles the
        // save button.
        buildUi();
        UpdateManager.check(this);
        loadProducts();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BACKGROUND);
        page.addView(homeHeader(), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 68)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,14)); scroll.addView(body);

        LinearLayout sale = Ui.card(this); sale.setPadding(Ui.dp(this,11), Ui.dp(this,9), Ui.dp(this,11), Ui.dp(this,10)); body.addView(sale);
        sale.addView(Ui.label(this,"CUSTOMER & PAYMENT",12,Ui.NAVY,true));
        customerName = compactField(sale,"Customer name (optional)", InputType.TYPE_CLASS_TEXT, R.drawable.ic_person, Ui.MUTED);
        customerPhone = compactField(sale,"Mobile - WhatsApp bill ke liye", InputType.TYPE_CLASS_PHONE, R.drawable.ic_chat, Ui.GREEN);
        dueDate = compactField(sale,"Due date YYYY-MM-DD (optional)", InputType.TYPE_CLASS_DATETIME, R.drawable.ic_description, Ui.ORANGE);
        LinearLayout money = new LinearLayout(this); money.setOrientation(LinearLayout.HORIZONTAL);
        paid = Ui.field(this,"Paid amount", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        discount = Ui.field(this,"Discount", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        decorateField(paid, R.drawable.ic_wallet, Ui.BLUE); decorateField(discount, R.drawable.ic_percent, Ui.ORANGE);
        money.addView(paid,new LinearLayout.LayoutParams(0,Ui.dp(this,48),1)); LinearLayout.LayoutParams discountLp=new LinearLayout.LayoutParams(0,Ui.dp(this,48),1); discountLp.setMargins(Ui.dp(this,7),0,0,0); money.addView(discount,discountLp);
        LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); mp.setMargins(0,Ui.dp(this,7),0,Ui.dp(this,7)); sale.addView(money,mp);
        LinearLayout paymentRow = new LinearLayout(this); paymentRow.setOrientation(LinearLayout.HORIZONTAL); paymentRow.setGravity(Gravity.CENTER_VERTICAL);
        payment = new Spinner(this); payment.setBackground(Ui.outlined(Color.WHITE, Ui.BORDER, 10, this)); payment.setPadding(Ui.dp(this,10),0,Ui.dp(this,8),0);
        payment.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Unpaid / Due","Cash","UPI","Other"}));
        paymentRow.addView(payment,new LinearLayout.LayoutParams(0,Ui.dp(this,48),1));
        // The switch is disabled, so it only displays the server's GST setting and never changes
        // gstEnabled.
        gstSwitch = new Switch(this); gstSwitch.setText("GST"); gstSwitch.setTextColor(Ui.TEXT); gstSwitch.setEnabled(false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT,Ui.dp(this,48)); sp.setMargins(Ui.dp(this,8),0,0,0); paymentRow.addView(gstSwitch,sp);
        sale.addView(paymentRow);
        LinearLayout priceRow = new LinearLayout(this); priceRow.setOrientation(LinearLayout.HORIZONTAL); priceRow.setGravity(Gravity.CENTER_VERTICAL);
        priceRow.setPadding(0,Ui.dp(this,7),0,0);
        TextView priceLabel=Ui.label(this,"PRICE MODE",11,Ui.NAVY,true);
        priceRow.addView(priceLabel,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        priceMode=new Spinner(this); priceMode.setBackground(Ui.outlined(Color.WHITE, Ui.BORDER, 10, this)); priceMode.setPadding(Ui.dp(this,10),0,Ui.dp(this,8),0);
        priceMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Retail","Wholesale"}));
        priceRow.addView(priceMode,new LinearLayout.LayoutParams(Ui.dp(this,170),Ui.dp(this,46)));
        sale.addView(priceRow);
        LinearLayout taxRow=new LinearLayout(this); taxRow.setPadding(0,Ui.dp(this,7),0,0);
        // Subtotal and GST labels start at zero and are rewritten by updateTotals whenever
        // quantities, discount or price mode change.
        subtotalValue=Ui.label(this,"Subtotal ₹0.00",12,Ui.MUTED,true); taxValue=Ui.label(this,"GST ₹0.00",12,Ui.MUTED,true); taxValue.setGravity(Gravity.END);
        taxRow.addView(subtotalValue,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); taxRow.addView(taxValue,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); sale.addView(taxRow);

        LinearLayout searchRow=new LinearLayout(this); searchRow.setOrientation(LinearLayout.HORIZONTAL); searchRow.setGravity(Gravity.CENTER_VERTICAL);
        search=Ui.field(this,"Search product / barcode",InputType.TYPE_CLASS_TEXT); decorateField(search, R.drawable.ic_search, Ui.MUTED); searchRow.addView(search,new LinearLayout.LayoutParams(0,Ui.dp(this,50),1));
        ImageView barcodeScan=Ui.icon(this,R.drawable.ic_barcode,Ui.BLUE,48); barcodeScan.setContentDescription("Barcode search");
        barcodeScan.setOnClickListener(v -> showBarcodeOptions());
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,48)); bp.setMargins(Ui.dp(this,7),0,0,0); searchRow.addView(barcodeScan,bp);
        LinearLayout.LayoutParams srp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); srp.setMargins(0,Ui.dp(this,9),0,Ui.dp(this,6)); body.addView(searchRow,srp);
        LinearLayout rowHeader=new LinearLayout(this); rowHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading=Ui.label(this,"PRODUCTS",12,Ui.NAVY,true); rowHeader.addView(heading,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        TextView hint=Ui.label(this,"Image  •  Price  •  Stock",11,Ui.MUTED,false); rowHeader.addView(hint); rowHeader.setPadding(Ui.dp(this,2),Ui.dp(this,3),Ui.dp(this,2),Ui.dp(this,6)); body.addView(rowHeader);
        message = Ui.message(this); message.setPadding(Ui.dp(this,2),0,Ui.dp(this,2),Ui.dp(this,5)); body.addView(message);
        productsBox = new LinearLayout(this); productsBox.setOrientation(LinearLayout.VERTICAL); body.addView(productsBox);

        page.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        page.addView(checkoutBar(),new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,67)));
        page.addView(AppBottomNav.create(this,"sale"),new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,58)));
        setContentView(page);
        // Typing in search, including text set by barcode scans or resetForm, re-filters the
        // visible product rows on every change.
        search.addTextChangedListener(new SimpleWatcher(){ @Override public void afterTextChanged(Editable editable){ renderProductsList(editable.toString()); } });
        // The discount field only affects the grand total, so it refreshes totals without
        // re-rendering rows.
        discount.addTextChangedListener(new SimpleWatcher(){ @Override public void afterTextChanged(Editable editable){ updateTotals(); } });
        priceMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Switching between retail and wholesale changes both the price shown on each row and
            // the line totals, so both are refreshed.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { renderProductsList(search.getText().toString()); updateTotals(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private LinearLayout homeHeader() {
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(Ui.dp(this,16),0,Ui.dp(this,14),0); header.setBackgroundColor(Ui.NAVY);
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.ic_cart); logo.setImageTintList(ColorStateList.valueOf(Color.WHITE)); logo.setPadding(Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Ui.dp(this,36),Ui.dp(this,36)); lp.setMargins(0,0,Ui.dp(this,12),0); header.addView(logo,lp);
        LinearLayout brand=new LinearLayout(this); brand.setOrientation(LinearLayout.VERTICAL);
        brand.addView(Ui.label(this,"Quick Sale",21,Color.WHITE,true));
        brand.addView(Ui.label(this,ApiClient.shopName(this),11,Color.rgb(190,211,230),false));
        header.addView(brand,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        String n = ApiClient.userName(this).trim();
        // The avatar shows the first letter of the trimmed user name in upper case, falling back
        // to "S" when the name is blank.
        TextView avatar=Ui.label(this,n.isEmpty()?"S":n.substring(0,1).toUpperCase(Locale.ROOT),18,Color.WHITE,true);
        avatar.setGravity(Gravity.CENTER); avatar.setBackground(Ui.background(Ui.BLUE,22,this)); avatar.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        header.addView(avatar,new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44)));
        return header;
    }

    private LinearLayout checkoutBar(){
        LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.HORIZONTAL); b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(Ui.dp(this,14),Ui.dp(this,5),Ui.dp(this,10),Ui.dp(this,5)); b.setBackgroundColor(Color.WHITE); b.setElevation(Ui.dp(this,7));
        LinearLayout totals=new LinearLayout(this); totals.setOrientation(LinearLayout.VERTICAL);
        itemCountValue=Ui.label(this,"0 items",11,Ui.MUTED,false); grandValue=Ui.label(this,"₹0.00",20,Ui.NAVY,true); totals.addView(itemCountValue); totals.addView(grandValue);
        b.addView(totals,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // The save button doubles as the loading indicator through Ui.loading while products load
        // or a bill is saved.
        save=Ui.button(this,"CREATE BILL",Ui.GREEN); save.setGravity(Gravity.CENTER); save.setOnClickListener(v->saveBill());
        b.addView(save,new LinearLayout.LayoutParams(Ui.dp(this,154),Ui.dp(this,54)));
        return b;
    }

    /**
     * Creates a full-width, 48dp field with a tinted leading icon, adds it to the parent with a
     * top margin and returns it so the caller can keep a reference.
     */
    private EditText compactField(LinearLayout parent,String hint,int type,int iconResource,int color){ EditText e=Ui.field(this,hint,type); decorateField(e,iconResource,color); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,48)); p.setMargins(0,Ui.dp(this,7),0,0); parent.addView(e,p); return e; }
    /**
     * Places the icon at the start of the field and tints it with the given colour through
     * TextViewCompat.
     */
    private void decorateField(EditText field,int iconResource,int color){ field.setCompoundDrawablesWithIntrinsicBounds(iconResource,0,0,0); field.setCompoundDrawablePadding(Ui.dp(this,9)); TextViewCompat.setCompoundDrawableTintList(field,ColorStateList.valueOf(color)); }


    private void showBarcodeSearch() {
        EditText barcode = Ui.field(this,"Enter barcode / SKU number",InputType.TYPE_CLASS_TEXT);
        LinearLayout box=new LinearLayout(this); box.setPadding(Ui.dp(this,18),Ui.dp(this,8),Ui.dp(this,18),0);
        box.addView(barcode,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,54)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Barcode Search")
                .setMessage("Product ka barcode ya SKU number dalein.")
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Search", null)
                .create();
        // Replace the positive button handler so an empty entry keeps the dialog open
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Surrounding spaces are trimmed before the empty check, so an entry of only spaces is
            // rejected as well.
            String value = barcode.getText().toString().trim();
            if (value.isEmpty()) { barcode.setError("Barcode required"); return; }
            // Writing the code into the main search field runs the search watcher, which filters
            // the rows by name, SKU or variant.
            search.setText(value);
            // Moves the cursor to the end of the inserted text so the user can keep editing it.
            search.setSelection(search.length());
            dialog.dismiss();
        }));
        dialog.show();
    }

    private void showBarcodeOptions() {
        new AlertDialog.Builder(this)
                .setTitle("Barcode Search")
                .setItems(new String[]{"Scan with Camera", "Enter Barcode / SKU"}, (dialog, which) -> {
                    // Item 0 starts the camera scan; the only other item opens the manual entry
                    // dialog.
                    if (which == 0) launchBarcodeCamera();
                    else showBarcodeSearch();
                })
                .show();
    }

    private void launchBarcodeCamera() {
        try {
            // The photo lives in a camera folder under the app cache directory, so it needs no
            // storage permission.
            File dir = new File(getCacheDir(), "camera");
            // mkdirs is attempted only when the folder is missing; a failure goes to the catch and
            // is shown in the message line.
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("Camera folder nahi bana");
            // The same file name is used every time, so each new scan overwrites the previous
            // photo.
            File photo = new File(dir, "barcode-scan.jpg");
            // The camera app writes through a FileProvider content URI rather than a raw file
            // path.
            barcodeCameraUri = FileProvider.getUriForFile(this, "com.welnorix.smartdukaan.fileprovider", photo);
            message.setText("Barcode ko camera ke beech mein rakhein");
            barcodeCamera.launch(barcodeCameraUri);
        } catch (Exception e) { message.setText("Camera open nahi hua: " + e.getMessage()); }
    }

    /**
     * Decodes on the background executor in two passes: it reads the image size first, then
     * decodes a downsampled bitmap. Any failure message, including the ones thrown here, becomes
     * the on-screen message.
     */
    private void decodeBarcodePhoto(Uri uri) {
        message.setText("Barcode scan ho raha hai...");
        executor.execute(() -> {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this first pass only fills outWidth and outHeight
                // and allocates no pixels, which lets the sample size be picked before the full
                // decode.
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                // Downsample until both sides fit within 1800 px
                int sample = 1;
                while (bounds.outWidth / sample > 1800 || bounds.outHeight / sample > 1800) sample *= 2;
                // For example, a 4000x3000 photo tries sample 1 (4000 is over 1800), then 2 (2000
                // is still over), then 4 (1000x750 fits). It is then decoded at 4 with
                // inSampleSize.
                BitmapFactory.Options normal = new BitmapFactory.Options();
                normal.inSampleSize = sample;
                Bitmap bitmap;
                // The stream is opened again because the first pass already consumed the previous
                // one.
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(input, null, normal);
                }
                // decodeStream returns null when the data cannot be decoded as an image.
                if (bitmap == null) throw new Exception("Photo read nahi hui");
                String barcode = decodeBarcode(bitmap);
                // An empty string is how decodeBarcode reports that no orientation could be read.
                if (barcode.isEmpty()) throw new Exception("Barcode clear nahi mila, dobara photo lein");
                // Views may only be touched on the UI thread, so the result is posted there;
                // setting the search text also filters the list to the scanned code.
                runOnUiThread(() -> {
                    search.setText(barcode);
                    search.setSelection(search.length());
                    message.setText("Barcode: " + barcode);
                });
            } catch (Exception e) {
                // Exception messages are shown as they are, so the messages thrown above reach the
                // user directly.
                runOnUiThread(() -> message.setText(e.getMessage()));
            }
        });
    }

    /**
     * Returns the decoded text, or an empty string when every orientation fails to decode.
     */
    private String decodeBarcode(Bitmap bitmap) {
        Bitmap rotated = bitmap;
        // Try all four 90-degree orientations before giving up
        for (int attempt = 0; attempt < 4; attempt++) {
            try {
                // ZXing's RGBLuminanceSource takes packed ARGB ints, so the whole bitmap is copied
                // row by row with the stride equal to its width.
                int[] pixels = new int[rotated.getWidth() * rotated.getHeight()];
                rotated.getPixels(pixels, 0, rotated.getWidth(), 0, 0, rotated.getWidth(), rotated.getHeight());
                RGBLuminanceSource source = new RGBLuminanceSource(rotated.getWidth(), rotated.getHeight(), pixels);
                BinaryBitmap zxingBitmap = new BinaryBitmap(new HybridBinarizer(source));
                // MultiFormatReader tries all its supported formats and throws when it finds none,
                // which moves control to the rotation branch.
                return new MultiFormatReader().decode(zxingBitmap).getText();
            } catch (Exception ignored) {
                // After a failed attempt the bitmap is turned 90 degrees. Each turn builds on the
                // last, covering 0, 90, 180 and 270 degrees across the attempts, and the width and
                // height swap with each turn.
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
            }
        }
        return "";
    }

    private void loadProducts() {
        // The save button is disabled in loading state until setProducts or the error path turns
        // it back off.
        message.setText("Products loading..."); Ui.loading(save,true);
        // Only items with stock greater than zero are kept, so a product missing a stock value is
        // dropped. gst_enabled counts as on when it is boolean true or the number 1, since
        // optBoolean does not read 1 as true. Results are passed back on the UI thread.
        executor.execute(() -> { try { JSONObject resp = ApiClient.call(this,"products",new JSONObject()); JSONArray list = resp.getJSONArray("products"); ArrayList<JSONObject> items = new ArrayList<>(); for (int i=0;i<list.length();i++){ JSONObject item=list.getJSONObject(i); if (item.optInt("stock")>0) items.add(item); } boolean gst=resp.optBoolean("gst_enabled",false)||resp.optInt("gst_enabled",0)==1; runOnUiThread(() -> setProducts(items,gst)); } catch(Exception e){ runOnUiThread(() -> {message.setText(e.getMessage()); Ui.loading(save,false);});} });
    }

    /**
     * Replaces both parallel lists together and zero-fills quantities to the new size, so every
     * earlier selection is lost on reload. Rows are rendered before the totals are recomputed and
     * loading ends.
     */
    private void setProducts(ArrayList<JSONObject> items,boolean gst){ products.clear(); products.addAll(items); quantities.clear(); for(int i=0;i<products.size();i++) quantities.add(0); gstEnabled=gst; gstSwitch.setChecked(gstEnabled); gstSwitch.setText(gstEnabled?"GST ON":"GST OFF"); renderProductsList(search.getText().toString()); message.setText(items.isEmpty()?"Stock wala product nahi mila":""); Ui.loading(save,false); updateTotals(); }

    private void renderProductsList(String rawQ) {
        // The query is trimmed and lower-cased with Locale.ROOT so matching ignores case. The null
        // productsBox guard covers calls made before buildUi has created it.
        if (productsBox == null) return; productsBox.removeAllViews(); String q = rawQ==null?"":rawQ.trim().toLowerCase(Locale.ROOT); int shown=0;
        // Rendering stops after 100 matching rows, and each row receives its index in the full
        // product list, not its position among the shown rows.
        for (int i=0;i<products.size()&&shown<100;i++) { JSONObject p=products.get(i); String name=p.optString("name"),sku=p.optString("sku"),variant=p.optString("variant_name");
            // A product matches when the query is a substring of its name, SKU or variant name; an
            // empty query matches every product.
            if (q.isEmpty()||name.toLowerCase(Locale.ROOT).contains(q)||sku.toLowerCase(Locale.ROOT).contains(q)||variant.toLowerCase(Locale.ROOT).contains(q)) { productsBox.addView(productRow(i,p),rowParams()); shown++; } }
        // With no matches, one centred label is shown instead, and its text depends on whether a
        // query was typed.
        if(shown==0) { TextView empty=Ui.label(this,q.isEmpty()?"Sale ke liye available product nahi hai":"Is barcode/name ka product nahi mila",14,Ui.MUTED,false); empty.setGravity(Gravity.CENTER); empty.setPadding(0,Ui.dp(this,25),0,Ui.dp(this,25)); productsBox.addView(empty); }
        else if(shown==100){ TextView note=Ui.label(this,"Aur product ke liye search use karein",12,Ui.MUTED,false); note.setGravity(Gravity.CENTER); note.setPadding(0,Ui.dp(this,7),0,Ui.dp(this,7)); productsBox.addView(note); }
    }

    /**
     * Builds one product card. The green outline marks a product with quantity above zero, and the
     * price label follows the same per-unit rule as effectivePrice.
     */
    private LinearLayout productRow(int index,JSONObject item){ int qty=quantities.get(index); LinearLayout row=Ui.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this,9),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8)); if(qty>0) row.setBackground(Ui.outlined(Color.WHITE,Ui.GREEN,12,this)); row.addView(productThumbnail(item),new LinearLayout.LayoutParams(Ui.dp(this,62),Ui.dp(this,62)));
        LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(Ui.dp(this,10),0,Ui.dp(this,5),0);
        // wholesaleActive repeats the condition in effectivePrice so the label says wholesale only
        // when that price is actually applied. Because optDouble gives NaN for a missing
        // wholesale_price, the check is false then. The orange minimum note appears only in
        // wholesale mode while the quantity is below the minimum.
        info.addView(Ui.label(this,item.optString("name"),14,Ui.TEXT,true)); double effectivePrice = effectivePrice(item, qty); boolean wholesaleActive=isWholesale()&&item.optDouble("wholesale_price")>0&&qty>=Math.max(1,item.optInt("wholesale_min_qty",1)); TextView price=Ui.label(this,String.format(Locale.getDefault(),"₹%,.2f %s",effectivePrice,wholesaleActive?"wholesale":"retail"),15,Ui.BLUE,true); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); pp.setMargins(0,Ui.dp(this,2),0,0); info.addView(price,pp); info.addView(Ui.label(this,"Stock "+item.optInt("stock"),12,Ui.MUTED,false)); if(isWholesale()&&item.optDouble("wholesale_price")>0&&!wholesaleActive) info.addView(Ui.label(this,"Wholesale min "+Math.max(1,item.optInt("wholesale_min_qty",1)),11,Ui.ORANGE,true));
        // The cost warning compares the applied unit price with purchase_price, and only for
        // products that have a quantity.
        if(qty>0&&effectivePrice<item.optDouble("purchase_price")) info.addView(Ui.label(this,"WARNING: below cost",11,Ui.RED,true)); row.addView(info,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        LinearLayout actions=new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        // Minus is disabled and dimmed at zero, while plus is always enabled because
        // changeQuantity enforces the stock cap.
        TextView minus=smallAction("−",Ui.NAVY); minus.setEnabled(qty>0); minus.setAlpha(qty<=0?0.35f:1f); minus.setOnClickListener(v->changeQuantity(index,-1)); actions.addView(minus,new LinearLayout.LayoutParams(Ui.dp(this,32),Ui.dp(this,36))); TextView value=Ui.label(this,String.valueOf(qty),15,Ui.TEXT,true); value.setGravity(Gravity.CENTER); actions.addView(value,new LinearLayout.LayoutParams(Ui.dp(this,29),Ui.dp(this,36))); TextView plus=smallAction("+",Ui.GREEN); plus.setOnClickListener(v->changeQuantity(index,1)); actions.addView(plus,new LinearLayout.LayoutParams(Ui.dp(this,32),Ui.dp(this,36))); row.addView(actions); return row; }
    private LinearLayout.LayoutParams rowParams(){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(0,0,0,Ui.dp(this,6)); return p; }
    /**
     * The new quantity is clamped to the range 0 to stock. For example, with stock 3 and quantity
     * 3, pressing plus gives min(3, 4) = 3, which equals the old value, so the stock notice
     * appears; any other change clears the message.
     */
    private void changeQuantity(int index,int delta){ int qty=quantities.get(index); int stock=products.get(index).optInt("stock"); int newQty=Math.max(0,Math.min(stock,qty+delta)); quantities.set(index,newQty); message.setText(delta>0&&newQty==qty?"Available stock "+stock+" hai":""); renderProductsList(search.getText().toString()); updateTotals(); }
    private TextView smallAction(String text,int color){ TextView b=Ui.label(this,text,20,Color.WHITE,true); b.setGravity(Gravity.CENTER); b.setBackground(Ui.background(color,8,this)); return b; }
    /**
     * The thumbnail stacks a letter tile under an optional image. The letter is the upper-cased
     * first character of the name, or "P" when the name is empty. An image view is added only when
     * image_url is non-empty, starts invisible above the tile, and is handed to RemoteImages.load
     * along with the URL.
     */
    private FrameLayout productThumbnail(JSONObject item){ FrameLayout frame=new FrameLayout(this); String name=item.optString("name","P"); TextView fallback=Ui.label(this,name.isEmpty()?"P":name.substring(0,1).toUpperCase(Locale.ROOT),17,Color.WHITE,true); fallback.setGravity(Gravity.CENTER); fallback.setBackground(Ui.background(Ui.NAVY,9,this)); frame.addView(fallback,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); String url=item.optString("image_url"); if(!url.isEmpty()){ ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setVisibility(View.INVISIBLE); frame.addView(image,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); RemoteImages.load(this,image,url); } return frame; }

    private void updateTotals() {
        // This returns early if called before checkoutBar has created the total labels.
        if (grandValue == null) return;
        double subtotal = 0, tax = 0; int units = 0;
        for (int i = 0; i < products.size(); i++) {
            int qty = quantities.get(i);
            if (qty <= 0) continue;
            // The whole line uses one unit price chosen by its quantity. For example, with
            // wholesale_price 45, a minimum of 10 and sale_price 50 in wholesale mode, 9 units
            // cost 450 but 10 units cost 450 as well.
            units += qty; JSONObject p = products.get(i); double line = qty * effectivePrice(p,qty); subtotal += line;
            // GST is charged per line on the amount before any discount, using that product's
            // gst_rate percentage.
            if (gstEnabled) tax += line * p.optDouble("gst_rate") / 100.0;
        }
        // The discount is capped at the subtotal and never reduces tax. For example, a subtotal of
        // 500 with 90 tax and a discount of 600 gives 500 + 90 - 500 = 90. A blank discount counts
        // as 0.
        double grand = Math.max(0, subtotal + tax - Math.min(number(discount), subtotal));
        // The item count is total units across all products, not the number of distinct products.
        subtotalValue.setText("Subtotal " + money(subtotal)); taxValue.setText("GST " + money(tax)); grandValue.setText(money(grand)); itemCountValue.setText(units + (units == 1 ? " item" : " items"));
    }

    private void saveBill() {
        // Only products with a quantity above zero are sent, each as its id and qty; prices are
        // not included.
        JSONArray items = new JSONArray(); for (int i = 0; i < products.size(); i++) { int qty = quantities.get(i); if (qty > 0) try { items.put(new JSONObject().put("product_id", products.get(i).optInt("id")).put("qty", qty)); } catch (Exception ignored) {} }
        // A bill with no selected products is refused before any network call is made.
        if (items.length() == 0) { message.setText("Kam se kam ek product select karein"); return; }
        // Spinner positions map to Cash, UPI and Other, while position 0 (unpaid or due) sends an
        // empty method.
        String method = payment.getSelectedItemPosition() == 1 ? "CASH" : payment.getSelectedItemPosition() == 2 ? "UPI" : payment.getSelectedItemPosition()==3 ? "OTHER" : "";
        // Blank or non-numeric discount and paid fields go as 0, and price_mode tells the server
        // which price rule the user chose.
        JSONObject body = new JSONObject(); try { body.put("customer_name", customerName.getText().toString().trim()).put("customer_phone", customerPhone.getText().toString().trim()).put("due_date", dueDate.getText().toString().trim()).put("discount_amount", number(discount)).put("paid_amount", number(paid)).put("payment_method", method).put("price_mode",isWholesale()?"WHOLESALE":"RETAIL").put("items", items); } catch (Exception ignored) {}
        message.setText("Bill save ho raha hai..."); Ui.loading(save, true);
        // The invoice number and grand total shown come from the server response, not the local
        // preview. If the activity is finishing or destroyed, the UI step is skipped. Otherwise
        // the form is cleared and products reloaded before the dialog offers to open the invoice,
        // with or without auto_whatsapp.
        executor.execute(() -> { try { JSONObject resp = ApiClient.call(this, "sale_create", body); int id = resp.optInt("sale_id"); String summary = resp.optString("invoice_no") + "\nTotal " + money(resp.optDouble("grand_total")); runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; Ui.loading(save,false); resetForm(); loadProducts(); new AlertDialog.Builder(this).setTitle("Bill Created").setMessage(summary).setPositiveButton("WhatsApp Bill", (d,w)->startActivity(new Intent(this,InvoiceActivity.class).putExtra("sale_id",id).putExtra("auto_whatsapp",true))).setNegativeButton("View Bill", (d,w)->startActivity(new Intent(this,InvoiceActivity.class).putExtra("sale_id",id))).setNeutralButton("New Bill",null).setCancelable(false).show(); }); } catch(Exception e){ runOnUiThread(()->{message.setText(e.getMessage());Ui.loading(save,false);}); } });
    }

    /**
     * Clearing the search text already re-renders rows, but that happens before the quantities are
     * zeroed. The explicit updateTotals and renderProductsList at the end are what show the
     * cleared state.
     */
    private void resetForm(){ customerName.setText(""); customerPhone.setText(""); dueDate.setText(""); paid.setText(""); discount.setText(""); payment.setSelection(0);priceMode.setSelection(0); search.setText(""); for(int i=0;i<quantities.size();i++) quantities.set(i,0); updateTotals(); renderProductsList(""); }
    /**
     * Formats with the device locale's grouping and two decimals, for example 1234.5 as ₹1,234.50
     * in an English locale.
     */
    private String money(double amount){ return String.format(Locale.getDefault(),"₹%,.2f",amount); }
    /**
     * The null check covers calls that arrive before the price spinner has been built.
     */
    private boolean isWholesale(){ return priceMode!=null&&priceMode.getSelectedItemPosition()==1; }
    /**
     * Wholesale applies only in wholesale mode, with a positive wholesale_price, and once qty
     * reaches the minimum; a missing or zero minimum is treated as 1. Otherwise sale_price is
     * used.
     */
    private double effectivePrice(JSONObject item,int qty){ double w=item.optDouble("wholesale_price"); int min=Math.max(1,item.optInt("wholesale_min_qty",1)); return isWholesale()&&w>0&&qty>=min?w:item.optDouble("sale_price"); }
    /**
     * Blank or unparseable input yields 0 instead of throwing.
     */
    private double number(EditText input){ try { return Double.parseDouble(input.getText().toString().trim()); } catch (Exception e) { return 0; } }
    /**
     * shutdownNow interrupts a running task and drops queued ones, so no late results come back
     * after the activity is destroyed.
     */
    @Override protected void onDestroy(){ executor.shutdownNow(); super.onDestroy(); }
    /**
     * Empty implementations of the two unused callbacks let each listener override only
     * afterTextChanged.
     */
    private static abstract class SimpleWatcher implements TextWatcher { @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void onTextChanged(CharSequence s,int a,int b,int c){} }
}
