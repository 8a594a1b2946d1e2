// Stand-in for the Facebook Android SDK 3.x (sign-in and sharing are a service, not rebuilt):
// the share dialog is an activity started for a result, which UiLifecycleHelper hands back.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Builds an intent for the share action from the builder's fields and starts it for a result under
 * one fixed request code, which is returned in the PendingCall.
 */
public class FacebookDialog {
	public static final String ACTION_SHARE = "com.facebook.platform.PLATFORM_ACTIVITY";
	private static final int REQUEST_CODE = 0xface;

	public static class PendingCall {
		public final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private Fragment fragment;
		private final Intent intent = new Intent(ACTION_SHARE);

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setFragment(Fragment fragment) {
			this.fragment = fragment;
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			intent.putExtra("link", link);
			return this;
		}

		public ShareDialogBuilder setApplicationName(String name) {
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			intent.putExtra("name", name);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			intent.putExtra("caption", caption);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			intent.putExtra("description", description);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			intent.putExtra("picture", picture);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(this);
		}
	}

	private final ShareDialogBuilder builder;

	private FacebookDialog(ShareDialogBuilder builder) {
		this.builder = builder;
	}

	public PendingCall present() {
		if (builder.fragment != null)
			builder.fragment.startActivityForResult(builder.intent, REQUEST_CODE);
		else
			builder.activity.startActivityForResult(builder.intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}
}
