/*
 * Stands in for the phone that runs the app, under Robolectric: starts the app's server and the
 * licence server stand-ins, registers the keystore stand-in, points both base URLs at them, and
 * starts the app as Android does in a new process: the manifest's provider first, then the
 * launcher activity. Run it with
 *   mvn -B test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 * It prints the texts on the screen and saves a screenshot to target/phone.png.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.Security;

import online.talvero.readyapp.ReadyAppInitProvider;
import online.talvero.readyapp.ReadyAppRuntime;
import online.velmerio.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    @Test
    public void start() throws Exception {
        Activity app = launch().get();
        print(app.getWindow().getDecorView(), "");
        View screen = app.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target/phone.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts the stand-ins once for the JVM and points the app and the library at them. */
    public static synchronized void hosts() throws Exception {
        if (Security.getProvider("AndroidKeyStore") != null) return;
        Security.addProvider(new AndroidKeyStoreProvider());
        System.setProperty("online.velmerio.app.API_BASE_URL", AppServer.start());
        System.setProperty("online.talvero.readyapp.API_BASE_URL", LicenseServer.start());
    }

    /** Starts the app in a new process: the provider from the manifest, then the launcher activity. */
    public static ActivityController<MainActivity> launch() throws Exception {
        hosts();
        newProcess();
        Robolectric.setupContentProvider(ReadyAppInitProvider.class, "online.velmerio.app.readyapp-init");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return app;
    }

    /**
     * A phone starts each process with fresh statics; Robolectric keeps them for the JVM, so the
     * runtime's are put back as a new process has them.
     */
    public static void newProcess() throws Exception {
        ((Handler) field("handler").get(null)).removeCallbacksAndMessages(null);
        Application old = (Application) field("application").get(null);
        if (old != null) old.unregisterActivityLifecycleCallbacks(ReadyAppRuntime.INSTANCE);
        field("application").set(null, null);
        field("coordinator").set(null, null);
        field("started").set(null, 0);
        field("expiryShown").set(null, false);
        field("lastWarning").set(null, null);
        field("resumedActivity").set(null, new WeakReference<Activity>(null));
    }

    private static Field field(String name) throws Exception {
        Field f = ReadyAppRuntime.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Lets the app's background calls finish and runs what they post to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            Thread.sleep(10);
        }
        throw new IllegalStateException("The app's background calls did not finish");
    }

    /** The app's background calls run on threads it starts unnamed. */
    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Thread-") && thread.isAlive()) return true;
        return false;
    }

    /** Prints the text of each shown view, indented by depth. */
    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
