package lex.hindimusic.biz;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {

	/**
	 * The label of the index-th screen of activity_000_classes, or the app's label when the index
	 * names no screen of this app.
	 */
	public static String getTitle(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			try {
				// Entries of the array are relative to the package, so an entry "Main" names the
				// package followed by ".Main". A name with no declared activity ends in the catch.
				ComponentName componentName = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				return packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
