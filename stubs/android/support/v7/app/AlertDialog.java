/*
 * Stand-in for the Android Support Library class android.support.v7.app.AlertDialog.
 * The support library is not served to this build: only com.google.android:support-v4:r7 (2012) is,
 * which has no v7 classes at all. This class has only the members the project calls; its Builder
 * delegates to the framework's android.app.AlertDialog.Builder and creates a framework dialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

	private AlertDialog() {
	}

	public static class Builder {

		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context) {
			this.builder = new android.app.AlertDialog.Builder(context);
		}

		public Builder setTitle(int titleId) {
			this.builder.setTitle(titleId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.builder.setMessage(message);
			return this;
		}

		public Builder setView(View view) {
			this.builder.setView(view);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			this.builder.setPositiveButton(textId, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			this.builder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			this.builder.setOnCancelListener(onCancelListener);
			return this;
		}

		public android.app.AlertDialog create() {
			return this.builder.create();
		}
	}
}
