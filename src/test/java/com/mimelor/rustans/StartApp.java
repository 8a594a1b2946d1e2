package com.mimelor.rustans;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import com.mimelor.SClientManager;

import backend.Backend;

/**
 * Starts the app in its host, as the launcher would: the backend stand-in, then
 * MimelorHomeActivity. Writes target/start.png and prints the texts on screen.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Backend.ensureStarted();
		// The device stands near the first mall.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(14.5550);
		here.setLongitude(121.0240);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MimelorHomeActivity> controller = Robolectric.buildActivity(MimelorHomeActivity.class, launcher).setup();
		MimelorHomeActivity home = controller.get();
		// The first run opens the sign-in prompt over the home screen while the content loads.
		System.out.println("Opened over the home screen: " + shadowOf(home).getNextStartedActivity().getStringExtra("fclass"));
		for (int i = 0; i < 200 && SClientManager.getInstance().getAllLocations(home).isEmpty(); i++)
			idle();
		// The user closes the prompt and is back on the home screen.
		controller.pause().stop().restart().resume();
		for (int i = 0; i < 40; i++)
			idle();
		View root = home.getWindow().getDecorView().getRootView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		printTexts(root);
	}

	static void idle() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}

	static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
