/*
 * The start: runs the launcher on the stand-in head unit (1080×1920 portrait at 420 dpi, native
 * graphics), with two apps in its shortcut slots, the phone connecting and the car driving, for
 * some simulated seconds, writes a PNG of the screen under target/ and prints what the dashboard
 * shows. The edition follows the resource package of the surefire execution.
 */
package headunit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import com.minetor.launcher.MainActivity;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-420dpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    @Test public void run() throws Exception {
        // Two apps on the head unit, held by the first two shortcut slots.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit()
                .putString("app_0", InstalledApps.install("com.example.radio", "Радио",
                        0xff4a90d9).flattenToString())
                .putString("app_1", InstalledApps.install("com.example.navigator", "Навигатор",
                        0xffc8e69a).flattenToString())
                .commit();
        // The phone paired on an earlier drive, which the launcher connects at ignition.
        RuntimeEnvironment.getApplication().getSharedPreferences("welt_media", 0).edit()
                .putString("last_phone", VendorBluetooth.PHONE).commit();
        HeadUnit unit = HeadUnit.start();
        // READY in D after 45 minutes on the road, so the consumption histories are filled; the
        // next history read (every 15 s) brings them to the dashboard.
        unit.car.readyAt(87);
        unit.car.drive(Duration.ofMinutes(45).toMillis());
        unit.car.doors[3] = 1;
        unit.run(Duration.ofSeconds(16));
        MainActivity activity = unit.activity.get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = "target/launcher-" + activity.getPackageName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getPackageName() + ": screen written to " + file);
        print(screen);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence text = view.getContentDescription();
        if (text != null && text.length() > 0) System.out.println("  " + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
