// Stand-in for Fabric: with() keeps the kits it was given (the latest call wins);
// getKit(Class) gives one of them back, or null.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits = new Kit[0];

    /**
     * Context is ignored and each call replaces the kits; real Fabric returns an instance and
     * ignores later calls.
     */
    public static void with(Context context, Kit... kits) {
        Fabric.kits = kits.clone();
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit))
                return type.cast(kit);
        }
        // Before with(), real Fabric throws instead of giving null.
        return null;
    }
}
