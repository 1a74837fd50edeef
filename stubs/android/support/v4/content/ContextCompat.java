/*
 * Stand-in for the Android Support Library class android.support.v4.content.ContextCompat.
 * The support library is not served to this build: only com.google.android:support-v4:r7 (2012) is,
 * which lacks the members called here and would clash with these stand-ins. This class has only the
 * members the project calls, and does the work through the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

	protected ContextCompat() {
	}

	/** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process. */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	/** Context.startForegroundService from API 26, startService before it. */
	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
