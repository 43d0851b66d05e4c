// Host-side stand-in for the My Land game engine's native library (game), as a Robolectric shadow of
// CCMyLandActivity's native methods: no scene runs, so the game saves nothing new and answers nothing.
// System.loadLibrary in the class's static initializer is a no-op under Robolectric's instrumentation.
package com.briratec.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.briratec.app.android.CCMyLandActivity", isInAndroidSdk = false)
public class ShadowCCMyLandActivity extends ShadowActivity {
	@Implementation protected static void writeMyLand() {}
	@Implementation protected static void activityUpdated() {}
	@Implementation protected static void gemsReceived(boolean status) {}
	@Implementation protected static void dataSynced(boolean status) {}
}
