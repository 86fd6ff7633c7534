/*
 * Stand-in for the head unit as the host that runs the launcher: it points the network clock at
 * this machine, installs the vendor and system service stand-ins, boots init and presents the
 * head unit's identity (Device), creates LauncherService and hands its binder to bindService
 * (Robolectric binds nothing by itself), then takes MainActivity through its lifecycle. The start
 * and the tests boot the launcher through it.
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.minetor.launcher.LauncherService;
import com.minetor.launcher.MainActivity;
import java.time.Duration;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public final class HeadUnit {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The car of this boot; tests may set it before or after the start. */
    public final Car car = new Car();
    /** Service.Input and nativeTboxService of this boot. */
    public final SystemServices system = new SystemServices();
    public ServiceController<LauncherService> service;
    public ActivityController<MainActivity> activity;
    /** The vendor Bluetooth service of this boot. */
    public VendorBluetooth bluetooth;

    /** Boots the head unit: the stand-ins, the launcher's service and its home screen. */
    public static HeadUnit start() {
        HeadUnit unit = new HeadUnit();
        unit.startService();
        unit.activity = Robolectric.buildActivity(MainActivity.class).setup();
        unit.run(Duration.ofSeconds(2));
        return unit;
    }

    public void startService() {
        Settings.Global.putString(app.getContentResolver(), "ntp_server", "127.0.0.1");
        install();
        service = Robolectric.buildService(LauncherService.class).create();
        ComponentName name = new ComponentName(app, LauncherService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent().setComponent(name)));
    }

    /** Installs the head unit's stand-ins, fresh for this boot, before the service is created. */
    public void install() {
        VehicleServices.install(car);
        bluetooth = new VendorBluetooth();
        HeadUnitServiceManager.register(VendorBluetooth.NAME, bluetooth);
        system.install();
        Init.boot();
        Device.presentHeadUnit(app);
    }

    /** Lets simulated time pass on the main looper, one second at a time. */
    public void run(Duration time) {
        for (long s = 0; s < time.getSeconds(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settleWorkers();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the launcher's vehicle, Bluetooth and system workers (real threads on the
     * simulated clock) to finish what is due, then runs what they handed to the main looper.
     */
    private static void settleWorkers() {
        settle(name -> name.startsWith("WeltVehicle") || name.equals("WeltBluetooth")
                || name.equals("WeltSystemControls"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the launcher's worker thread named name finish what is due, without time passing. */
    public static void settle(String name) {
        settle(name::equals);
    }

    private static void settle(Predicate<String> worker) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (looper == Looper.getMainLooper() || !thread.isAlive()
                    || !worker.test(thread.getName())) continue;
            try {
                shadowOf(looper).idle();
            } catch (IllegalStateException quitting) {
                // A worker that stop() is ending has nothing more to hand over.
            }
        }
    }
}
