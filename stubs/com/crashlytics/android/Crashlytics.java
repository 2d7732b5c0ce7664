// Stand-in for Crashlytics (a crash-report service, not served): it records no crash.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
