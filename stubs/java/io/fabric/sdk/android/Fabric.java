// Stand-in for Fabric (io.fabric.sdk.android:fabric): not served here; starts the given kits and keeps them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new HashMap<Class<? extends Kit>, Kit>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                singleton.kits.put(kit.getClass(), kit);
                // Kits start one after another on the caller's thread here, while the real Fabric
                // starts them on a background executor.
                kit.onStart(context);
            }
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        return singleton == null ? null : (T) singleton.kits.get(cls);
    }
}
