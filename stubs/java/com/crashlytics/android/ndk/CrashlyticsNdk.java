// Stand-in for Crashlytics' NDK kit: native crash reporting does nothing here.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
