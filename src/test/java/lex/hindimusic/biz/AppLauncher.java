/*
 * Runs the host's start-up once and reads the finished screen back as text. Rows are rebuilt
 * through the adapter rather than taken from the RecyclerView's children, and texts flattens any
 * view tree into one line. The screenshot is drawn from the decor view after start() has settled,
 * so layout has already run.
 */
package lex.hindimusic.biz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host (README: mvn test -Dtest=AppLauncher): opens the screen, lets the
 * playlist load, prints the title, the rows and the controls, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void launch() throws Exception {
		Audio47594 activity = AppHost.start();
		System.out.println("Title: " + activity.getActionBar().getTitle());
		RecyclerView recyclerView = activity.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// A fresh holder is created and bound for each index, so every playlist item prints even
		// when the RecyclerView has laid out only some rows; a missing adapter prints none.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(recyclerView, 0);
			adapter.onBindViewHolder(holder, i);
			System.out.println("Row " + i + ": " + texts(holder.itemView));
		}
		System.out.println("Track: " + texts(activity.findViewById(R.id.track_title)));
		System.out.println("Time: " + texts(activity.findViewById(R.id.time_current)) + " / "
				+ texts(activity.findViewById(R.id.time_total)));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		System.out.println("Seek bar: " + seekBar.getProgress() + " of " + seekBar.getMax());
		System.out.println("Play button shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
				+ ", pause button shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
		// The same instance the host bound to the screen, since service() returns the one it
		// created.
		AudioService service = AppHost.service(AudioService.class);
		System.out.println("Player: " + service.getState());
		View decor = activity.getWindow().getDecorView();
		// Needs a laid-out decor view: Bitmap.createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Depth first: a TextView yields its own text, even when empty; a ViewGroup joins its
	 * children's non-empty texts with " | "; any other view yields "". For example a group holding
	 * TextViews "1:15" and "" and a nested group with "x" gives "1:15 | x".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = texts(group.getChildAt(i));
				if (child.length() > 0) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}
}
