// Stand-in for the Facebook Android SDK 3.x (sign-in and sharing are a service, not rebuilt):
// the "me" request answers, for an open session, with the account in the settings file
// stubs/facebook-me.json (or the file the system property facebook.me names).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	@SuppressWarnings("unchecked")
	public void executeAsync() {
		GraphUser user = null;
		if (session != null && session.isOpened()) {
			try {
				InputStreamReader in = new InputStreamReader(new FileInputStream(System.getProperty("facebook.me", "stubs/facebook-me.json")), "UTF-8");
				user = new GraphUser(new Gson().fromJson(in, Map.class));
				in.close();
			} catch (Exception e) {
			}
		}
		final GraphUser me = user;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(me, new Response(me));
			}
		});
	}
}
