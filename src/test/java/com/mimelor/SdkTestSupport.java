package com.mimelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Test helpers: a fresh SClientManager for each test's application, and waiting for work that
 * ends on the main looper.
 */
public class SdkTestSupport
{
	/**
	 * Forgets what the singleton cached, as a new process would, once the app's background work
	 * has ended: work still running would bind the singleton to its own, older application.
	 */
	public static void resetClientManager() throws Exception
	{
		waitForAppWork();
		SClientManager manager = SClientManager.getInstance();
		for (Class<?> c = manager.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive())
				{
					f.setAccessible(true);
					f.set(manager, null);
				}
	}

	/**
	 * A first start: no database yet, and a client that knows nothing. The client is bound to this
	 * test's application at once, before work left over from an earlier test can bind it to its own.
	 */
	public static void freshApp() throws Exception
	{
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		app.deleteDatabase("mimelor.sqlite");
		resetClientManager();
		SClientManager.getInstance().isSignedIn(app);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!holds(condition))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Lets the app's background work end, and what it hands on to the main looper, for at most 20
	 * seconds: it has ended when none has run for ten turns of the looper in a row.
	 */
	public static void waitForAppWork() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; quiet = appWorkRunning() ? 0 : quiet + 1)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static boolean appWorkRunning()
	{
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("com.mimelor."))
						return true;
		return false;
	}

	/** A list that the backend is writing to at the same moment is read again on the next turn. */
	private static boolean holds(Callable<Boolean> condition) throws Exception
	{
		try
		{
			return condition.call();
		}
		catch (java.util.ConcurrentModificationException e)
		{
			return false;
		}
	}
}
