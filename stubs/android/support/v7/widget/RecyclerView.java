/*
 * Stand-in for the Android Support Library class android.support.v7.widget.RecyclerView.
 * The support library is not served to this build: only com.google.android:support-v4:r7 (2012) is,
 * which has no v7 classes at all. This class has only the members the project calls. It is a real
 * ViewGroup (made from XML with the (Context, AttributeSet) constructor) that shows one row per item
 * through a framework ListView whose list adapter asks the RecyclerView.Adapter for its rows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

	// The vertical list that holds the rows; LinearLayoutManager scrolls it.
	final ListView listView;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.listView = new ListView(context);
		// Rows touch as in a RecyclerView: no dividers between them.
		this.listView.setDivider(null);
		addView(this.listView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		// A second RecyclerView given this adapter takes over its change notices; the library
		// notifies both.
		adapter.listAdapter = new ListAdapterBridge(adapter);
		this.listView.setAdapter(adapter.listAdapter);
	}

	public Adapter getAdapter() {
		return this.adapter;
	}

	/** Rows are measured by the ListView either way, so the hint changes nothing here. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		// The list adapter of the RecyclerView showing this adapter, told of every change.
		BaseAdapter listAdapter;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (this.listAdapter != null) {
				this.listAdapter.notifyDataSetChanged();
			}
		}
	}

	/** Serves the ListView's rows from a RecyclerView.Adapter, one ViewHolder per row view. */
	private static final class ListAdapterBridge extends BaseAdapter {
		private final Adapter adapter;

		ListAdapterBridge(Adapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return this.adapter.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view carries its holder in its tag, so it is rebound.
			ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : null;
			if (holder == null) {
				// View type is always 0 here; the library passes getItemViewType(position).
				holder = this.adapter.onCreateViewHolder(parent, 0);
				holder.itemView.setTag(holder);
			}
			this.adapter.onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}
}
