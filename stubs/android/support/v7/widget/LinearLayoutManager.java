/*
 * Stand-in for the Android Support Library class android.support.v7.widget.LinearLayoutManager.
 * The support library is not served to this build: only com.google.android:support-v4:r7 (2012) is,
 * which has no v7 classes at all. This class has only the members the project calls; it scrolls
 * and reads the vertical list inside the RecyclerView stand-in it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	/** RecyclerView.NO_POSITION. */
	private static final int NO_POSITION = -1;

	public LinearLayoutManager(Context context) {
	}

	/** Brings the row at the position to the top of the list, on the next layout. */
	public void scrollToPosition(int position) {
		if (this.recyclerView != null) {
			this.recyclerView.listView.setSelection(position);
		}
	}

	/** Adapter position of the first row shown whole, or -1 (NO_POSITION) when there is none. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (this.recyclerView == null) {
			return NO_POSITION;
		}
		ListView listView = this.recyclerView.listView;
		int top = listView.getPaddingTop();
		int bottom = listView.getHeight() - listView.getPaddingBottom();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			if (child.getTop() >= top && child.getBottom() <= bottom) {
				return listView.getFirstVisiblePosition() + i;
			}
		}
		return NO_POSITION;
	}
}
