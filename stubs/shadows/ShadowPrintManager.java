// Stand-in for the device's print service, which Robolectric lacks (its PrintManager.print does nothing): print does
// what a save-to-PDF print service does, running the adapter's layout and write with the given attributes into a PDF
// file, and keeps each job's name, attributes and file.
package shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static final class Job {
        public final String name;
        public final PrintAttributes attributes;
        public final File file;

        Job(String name, PrintAttributes attributes, File file) { this.name = name; this.attributes = attributes; this.file = file; }
    }

    private static final List<Job> jobs = new ArrayList<>();

    public static List<Job> jobs() { return jobs; }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) throws IOException {
        File file = File.createTempFile("print-job-", ".pdf");
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {}, new Bundle());
        try (ParcelFileDescriptor output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
        }
        adapter.onFinish();
        jobs.add(new Job(name, attributes, file));
        return null;
    }
}
