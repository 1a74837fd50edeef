package lex.hindimusic.biz;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Each lookup reads a single attribute and recycles its TypedArray before returning.
 */
public final class ThemeUtils {

	/**
	 * The color the context's theme sets for attr, or 0 when it sets none.
	 */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	/**
	 * The resource id (a style, for example) the context's theme sets for attr, or 0.
	 */
	public static int getThemeResId(Context context, int attr) {
		// When the attribute is unset or is not a reference, the default 0 is returned.
		TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
		int resId = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		// The given context's own theme is left as it is.
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's android:colorPrimary.
	 */
	public static int getPrimaryColor(Context context) {
		return resolveColor(context, android.R.attr.colorPrimary);
	}

	/**
	 * The theme's android:textColorSecondary, or defaultColor when it sets none.
	 */
	public static int getSecondaryColor(Context context, int defaultColor) {
		return getColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	/**
	 * A default of 0 is transparent black, so it cannot be told apart from a theme that sets
	 * exactly that color.
	 */
	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
		int color = typedArray.getColor(0, defaultColor);
		typedArray.recycle();
		return color;
	}
}
