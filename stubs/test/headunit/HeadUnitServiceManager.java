/*
 * Stand-in for the head unit's service registry (the hidden android.os.ServiceManager). The
 * launcher finds the vendor binder services by name through checkService and getService; the
 * stand-ins register their binders here, and every other name goes on to Robolectric's registry.
 */
package headunit;

import android.os.IBinder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
public class HeadUnitServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> vendor = new ConcurrentHashMap<>();

    /** Registers a vendor service, or removes it when binder is null. */
    public static void register(String name, IBinder binder) {
        if (binder == null) vendor.remove(name);
        else vendor.put(name, binder);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = vendor.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder binder = vendor.get(name);
        return binder != null ? binder : ShadowServiceManager.checkService(name);
    }

    @Resetter
    public static void reset() {
        vendor.clear();
        ShadowServiceManager.reset();
    }
}
