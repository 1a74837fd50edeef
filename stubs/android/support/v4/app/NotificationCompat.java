/*
 * Stand-in for the Android Support Library class android.support.v4.app.NotificationCompat.
 * The support library is not served to this build: only com.google.android:support-v4:r7 (2012) is,
 * which lacks the members called here (its Builder has no channel id) and would clash with these
 * stand-ins. This class has only the members the project calls; its Builder delegates to the
 * framework's android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

	private NotificationCompat() {
	}

	public static class Builder {

		private final Notification.Builder builder;

		/** The channel id is used from API 26, where notification channels exist. */
		public Builder(Context context, String channelId) {
			this.builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			this.builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			this.builder.setContentText(text);
			return this;
		}

		public Builder setCategory(String category) {
			// Unlike the library, there is no API check; the framework method exists from API 21.
			this.builder.setCategory(category);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			this.builder.setSmallIcon(icon);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			this.builder.setTicker(tickerText);
			return this;
		}

		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			this.builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			this.builder.setOngoing(ongoing);
			return this;
		}

		public Builder setShowWhen(boolean show) {
			this.builder.setShowWhen(show);
			return this;
		}

		public Builder setProgress(int max, int progress, boolean indeterminate) {
			this.builder.setProgress(max, progress, indeterminate);
			return this;
		}

		public Notification build() {
			return this.builder.build();
		}
	}
}
