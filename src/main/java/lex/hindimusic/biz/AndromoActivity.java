package lex.hindimusic.biz;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook and
 * sets up the framework action bar: hidden when the screen has no toolbar, with home-as-up when a
 * parent screen can be reached.
 */
public abstract class AndromoActivity extends Activity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView();
		ActionBar actionBar = getActionBar();
		// getActionBar() is null for a window without an action bar; then neither the hiding nor
		// the up arrow below applies.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The up arrow is set either way, so it is turned off when no parent can be
				// reached.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names, relative to the package, of the screens that can be this screen's parent.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's color and its text color; -1 means no color.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/**
	 * Finishes the options menu a screen has filled. The menu is shown unless hideMenu is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hideMenu) {
		// hideMenu can only turn a true result false; it never shows a menu the base declined.
		return super.onCreateOptionsMenu(menu) && !hideMenu;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The framework hook forwards here, so subclasses override
		// onRetainCustomNonConfigurationInstance instead; the default keeps nothing.
		return onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called during a configuration change; the object returned is kept for the new instance.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public static class ParentChecker {

		/**
		 * True when a screen named in the activity's getParentClassNamesArray(), other than the
		 * activity itself, exists in this app. The toolbar style does not change the answer.
		 */
		public static boolean isReachable(Activity activity, String toolbarStyle) {
			if (activity instanceof AndromoActivity) {
				String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
				if (classNames != null) {
					String name = activity.getClass().getName();
					String prefix = activity.getPackageName() + ".";
					for (String className : classNames) {
						String parentName = prefix + className;
						// A screen naming itself among its parents is skipped, so it never offers
						// up to itself.
						if (!parentName.equals(name)
								&& activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, parentName), 0) != null) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
}
