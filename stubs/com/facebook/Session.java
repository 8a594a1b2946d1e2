// Stand-in for the Facebook Android SDK 3.x (sign-in and sharing are a service, not rebuilt):
// a session opens when asked, as if the user had signed in.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Holds a static active session whose state goes CREATED, then OPENED by openForRead, then CLOSED.
 */
public class Session {
	private static Session active;
	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/**
	 * Opens at once, with no sign-in step as in the SDK, and posts the callback to the main
	 * thread.
	 */
	public void openForRead(final OpenRequest request) {
		state = SessionState.OPENED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (request.callback != null)
					request.callback.call(Session.this, state, null);
			}
		});
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}
}
