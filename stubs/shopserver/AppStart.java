// The start run, not a test: starts the stand-in shop server, points the app's server setting at it, starts the
// manifest's MAIN/LAUNCHER activity under Robolectric (the Android host here) and prints what the screen shows.
package shopserver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        ShopServer server = new ShopServer(Integer.getInteger("port", 0));
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("smartdukaan", Context.MODE_PRIVATE).edit().putString("server_url", server.address()).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Shop server on " + server.address() + "\nStarted " + screen.getClass().getSimpleName() + ":" + text(screen.getWindow().getDecorView()));
        server.stop();
    }

    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append("\n  ").append(((TextView) view).getText()).append(((TextView) view).getHint() == null ? "" : "[" + ((TextView) view).getHint() + "]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
