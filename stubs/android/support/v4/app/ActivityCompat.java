/*
 * Stand-in for the Android Support Library class android.support.v4.app.ActivityCompat.
 * The support library is not served to this build: only com.google.android:support-v4:r7 (2012) is,
 * which lacks the members called here and would clash with these stand-ins. This class has only the
 * members the project calls, and does the work through the framework.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

	protected ActivityCompat() {
	}

	/** Runtime permissions exist from API 23; before it there is never a rationale to show. */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			return activity.shouldShowRequestPermissionRationale(permission);
		}
		return false;
	}

	/**
	 * Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult.
	 * Before API 23 permissions are granted at install, so checkSelfPermission never leads here.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Below API 23 no result is delivered; the library posts one.
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
		}
	}
}
