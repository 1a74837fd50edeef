/*
 * Tests two features of the app: setting a track as ringtone, notification sound or alarm through
 * the activity's private setRingtone, and the sizing rules of AspectRatioImageView. Ringtone tests
 * mount simulated external storage, start the screen, and record the SetRingtoneService broadcast
 * suffixes RINGTONE_SET and ERROR. They then check the copied file's bytes, the media rows
 * AppHost.Media holds, the default URI stored for each type, and any refusal toasts. Image tests
 * build views from attribute sets with a 100x50 drawable, measure them with exact specs, and
 * compare the result as "WxH".
 */
package lex.hindimusic.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndImageViewTest {
	private static final String RS = "lex.hindimusic.biz.SetRingtoneService.";

	private final List<String> broadcasts = new ArrayList<>();

	private Audio47594 startWithStorage() {
		// Storage must be mounted before launch; the receiver is registered after launch, so
		// broadcasts sent while starting up are not recorded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio47594 activity = AppHost.start();
		IntentFilter filter = new IntentFilter(RS + "RINGTONE_SET");
		filter.addAction(RS + "ERROR");
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(RS.length()));
			}
		}, filter);
		return activity;
	}

	private static void setRingtone(Audio47594 activity, int track, int type) {
		// setRingtone is private, so it is called by reflection with a track index and a
		// RingtoneManager type.
		ReflectionHelpers.callInstanceMethod(activity, "setRingtone",
				ClassParameter.from(int.class, track), ClassParameter.from(int.class, type));
		AppHost.settle();
	}

	@Test
	public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
		Audio47594 activity = startWithStorage();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] files = activity.getResources().getStringArray(R.array.Audio47594_track_files);
		for (int i = 0; i < 3; i++) {
			// Track i goes to type i's public directory; the copy must equal the asset byte for
			// byte, media row i must hold its path, and the default URI for the type must end in
			// id i + 1.
			setRingtone(activity, i, types[i]);
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), files[i]);
			try (InputStream in = activity.getAssets().open(files[i])) {
				assertArrayEquals(dirs[i], in.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
			assertEquals(file.getAbsolutePath(), AppHost.Media.rows.get(i).getAsString("_data"));
			Uri set = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
			assertEquals(i + 1, ContentUris.parseId(set));
		}
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void itemThatCannotBeCopiedBroadcastsError() throws Exception {
		Audio47594 activity = startWithStorage();
		// A directory at the alarm file's path blocks the copy, so the service broadcasts ERROR
		// and inserts no media row.
		new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "raag_yaman.wav").mkdirs();
		setRingtone(activity, 0, RingtoneManager.TYPE_ALARM);
		assertEquals(List.of("ERROR"), broadcasts);
		assertEquals(0, AppHost.Media.rows.size());
	}

	@Test
	public void refusesRingtoneWithoutPhoneOrStorage() {
		Audio47594 activity = startWithStorage();
		// Without a phone only the ringtone type is refused; the notification sound is still set,
		// which is the single RINGTONE_SET recorded, and read-only storage then refuses the alarm.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		setRingtone(activity, 0, RingtoneManager.TYPE_RINGTONE);
		assertEquals("Unable to set a ringtone over Wi-Fi", ShadowToast.getTextOfLatestToast());
		setRingtone(activity, 0, RingtoneManager.TYPE_NOTIFICATION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		setRingtone(activity, 0, RingtoneManager.TYPE_ALARM);
		assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("RINGTONE_SET"), broadcasts);
	}

	/**
	 * match picks which measured side drives the size; parentId names an ancestor; widthRatio and
	 * heightRatio are fractions of that ancestor's size.
	 */
	private static AspectRatioImageView view(String match, String parentId, String widthRatio, String heightRatio) {
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
		attrs.addAttribute(R.attr.match, match);
		if (parentId != null) {
			attrs.addAttribute(R.attr.parentId, parentId);
		}
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio);
			attrs.addAttribute(R.attr.heightRatio, heightRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(AppHost.app(), attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		// Intrinsic size 100x50, a 2:1 ratio used in every measurement below.
		drawable.setSize(100, 50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void imageViewSizesFromDrawableRatio() {
		// Matching width keeps the exact width 400 and derives height 200, ignoring the 900
		// offered; matching height does the reverse, 300 high by 600 wide.
		assertEquals("400x200", measure(view("width", null, null, null), 400, 900));
		assertEquals("600x300", measure(view("height", null, null, null), 900, 300));
		// Matching both fits 2:1 inside 300x300, giving 300x150.
		assertEquals("300x150", measure(view("width|height", null, null, null), 300, 300));
		AspectRatioImageView view = view("width|height", null, null, null);
		view.setPadding(10, 10, 10, 10);
		// Padding of 10 on each side leaves 280 of content width, so height is 140 plus 20 of
		// padding.
		assertEquals("300x160", measure(view, 300, 300));
		view.setImageDrawable(null);
		// Without a drawable the exact spec is kept as given.
		assertEquals("300x300", measure(view, 300, 300));
	}

	@Test
	public void imageViewIsCappedByAncestor() {
		FrameLayout outer = new FrameLayout(AppHost.app());
		// The named ancestor is 400x300 and sits one level above the measured views' direct
		// parent.
		outer.setId(R.id.music_controls);
		outer.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		FrameLayout inner = new FrameLayout(AppHost.app());
		outer.addView(inner);
		AspectRatioImageView capped = view("width|height", "@id/music_controls", "0.5", "0.25");
		inner.addView(capped);
		// Ratios 0.5 and 0.25 cap the box at 200x75, and 2:1 fitted inside it is 150x75.
		assertEquals("150x75", measure(capped, 1000, 1000));
		AspectRatioImageView uncapped = view("width|height", "@id/music_controls", "1.0", "1.0");
		inner.addView(uncapped);
		// With both ratios at 1.0 the expected size is 1000x500, the spec-limited 2:1 size, with
		// no cap from the 400x300 ancestor.
		assertEquals("1000x500", measure(uncapped, 1000, 1000));
		AspectRatioImageView wide = view("width", "@id/music_controls", "0.5", "1.0");
		inner.addView(wide);
		// Matching width, the cap is 0.5 × 400 = 200 wide, giving 200x100.
		assertEquals("200x100", measure(wide, 1000, 1000));
		AspectRatioImageView tall = view("height", "@id/music_controls", "1.0", "0.25");
		inner.addView(tall);
		// Matching height, the cap is 0.25 × 300 = 75 high, giving 150x75.
		assertEquals("150x75", measure(tall, 1000, 1000));
	}
}
