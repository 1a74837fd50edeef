/*
 * Stand-in for the ad service helper the screen calls. No ad service is part of this build, so
 * there is never an ad to show: the ad container is hidden and a restart has nothing to refresh.
 */
package lex.hindimusic.biz;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	/** Shows no ad: the container stays empty and is hidden, so it takes no room. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Nothing was loaded, so there is nothing to reload. */
	public static void onRestart() {
	}
}
