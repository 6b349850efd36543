/*
 * Robolectric test helpers that run the app against a local ShopServer. The server address is
 * written into the app's preferences, a real session is stored by logging in from the test thread,
 * and started intents are followed the way the system would follow them. Screens are read and
 * driven by visible text: helpers walk the decor view's tree, match a clickable TextView by its
 * label or an EditText by its hint, click it, then idle the main looper so posted UI work runs.
 * Polling also idles that looper between checks, because the app's executors post their results
 * there.
 */
package com.welnorix.smartdukaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import shopserver.ShopServer;

/** Starts the stand-in server, logs in, and drives screens the way a user does. */
final class AppHarness {
    private AppHarness() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static ShopServer startServer() throws Exception {
        // Port 0 is passed; the app uses whatever address the server then reports.
        ShopServer server = new ShopServer(0);
        // commit writes synchronously, so the next ApiClient call already sees the address.
        app().getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit().putString("server_url", server.address()).commit();
        return server;
    }

    static void login(boolean owner) throws Exception {
        // Runs on the test thread rather than through a screen, so the session is stored before
        // any screen starts; the flag picks the owner or the staff account.
        ApiClient.saveSession(app(), ApiClient.call(app(), "login", new JSONObject().put("mobile", owner ? "9810000001" : "9810000002").put("password", owner ? "owner123" : "staff123")));
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as a device does. */
    static Activity launch() throws Exception {
        // Resolving through the package manager checks the manifest's launcher entry instead of
        // naming a class.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * setup drives create, start, postCreate, resume and visible in turn.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) { return Robolectric.buildActivity(screen, intent).setup().get(); }

    /** Starts the activity that from asked for last, after checking it is the expected screen. */
    static <T extends Activity> T next(Activity from, Class<T> screen) { return opened(from, screen).get(); }

    /** Like next, but hands back the screen's controller, so that a test can close it. */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Taps text while the server is held and closes the screen once the request waits there, out of the screen's queue but unanswered; then runs the reply. */
    static void tapAndClose(ShopServer server, ActivityController<?> screen, String text) throws Exception {
        // The server's handler locks this same object, so while the block holds it the request
        // stops there unanswered.
        synchronized (server) {
            tap(screen.get(), text);
            // Waits until some thread reports it is waiting for the server's monitor, matched by
            // identity hash code; that shows the task has left the screen's executor queue.
            await(() -> Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(true, false)).anyMatch(t -> t.getLockInfo() != null && t.getLockInfo().getIdentityHashCode() == System.identityHashCode(server)));
            // onDestroy calls shutdownNow, but a thread blocked on a monitor ignores interrupts,
            // so the task carries on once the lock is released.
            screen.pause().stop().destroy();
        }
        // Leaving the block lets the server answer; awaitTermination then waits for the task to
        // end and post its UI work.
        assertTrue("no reply", ReflectionHelpers.<ExecutorService>getField(screen.get(), "executor").awaitTermination(15, TimeUnit.SECONDS));
        // Runs what the app posted for a reply that arrived after its screen was destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition may assert, for example through view, while the screen is still
            // building; that counts as not yet.
            try { if (condition.getAsBoolean()) return; } catch (AssertionError notYet) { /* the view is not there yet */ }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
        }
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        // Depth-first with each parent before its children, so results follow the view tree's
        // child order.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static List<TextView> texts(View root) { return all(root, TextView.class); }

    static String screen(View root) {
        StringBuilder all = new StringBuilder();
        for (TextView t : texts(root)) all.append(t.getText()).append('\n');
        return all.toString();
    }

    static String screen(Activity activity) { return screen(activity.getWindow().getDecorView()); }

    static boolean shows(Activity activity, String text) { return screen(activity).contains(text); }

    static TextView view(Activity activity, String text) {
        // A clickable TextView with the exact text is preferred over an EditText with that hint;
        // buttons are TextViews, so they match here.
        for (TextView t : texts(activity.getWindow().getDecorView())) if (t.getText().toString().equals(text) && t.hasOnClickListeners()) return t;
        for (TextView t : texts(activity.getWindow().getDecorView())) if (t instanceof EditText && text.equals(String.valueOf(t.getHint()))) return t;
        throw new AssertionError("no view " + text + " on " + activity.getClass().getSimpleName());
    }

    static void tap(Activity activity, String text) { click(view(activity, text)); }

    static void click(View view) { view.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Taps the button labelled button in the row whose text contains row. */
    static void tapIn(Activity activity, String row, String button) {
        for (TextView t : texts(activity.getWindow().getDecorView())) {
            if (!t.getText().toString().contains(row)) continue;
            // Climbs from the matching text and searches each ancestor's whole subtree, so the
            // nearest enclosing group holding the button wins; near the root that can reach a
            // button outside the row.
            for (View parent = (View) t.getParent(); parent instanceof ViewGroup; parent = (View) parent.getParent())
                for (TextView b : texts(parent)) if (b.getText().toString().equals(button) && b.hasOnClickListeners()) { click(b); return; }
        }
        throw new AssertionError("no " + button + " by " + row);
    }

    /** The launcher with a saved session: it hands on to the sale screen, which this returns once products load. */
    static NewSaleActivity home() throws Exception {
        NewSaleActivity sale = next(launch(), NewSaleActivity.class);
        // Waits on the button's enabled state rather than a fixed delay.
        await(() -> view(sale, "CREATE BILL").isEnabled());
        return sale;
    }

    /**
     * setText fires any text watchers; idling then runs whatever they posted.
     */
    static void type(Activity activity, String hint, String value) { view(activity, hint).setText(value); shadowOf(Looper.getMainLooper()).idle(); }
}
