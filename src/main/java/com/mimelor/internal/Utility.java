/*
 * Static helpers shared by the SDK's model and network code. Dates travel as "yyyy-MM-dd HH:mm:ss"
 * text from the server and as epoch milliseconds in database columns, while arrays and objects are
 * stored as Gson JSON text. The file helpers all copy through one private loop that closes both
 * streams. makeHttpsPOSTRequest sends a JSON body with time and publicKey headers and returns the
 * answer as UTF-8 text.
 */
package com.mimelor.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.mimelor.SClientManager;
import com.mimelor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers of the SDK layer: resources, JSON, MD5, dates, database files and the HTTP POST.
 */
public class Utility
{
	private static final String TAG = "Utility";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getStringResourceByName(Context context, String name)
	{
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier returns 0 when no string resource has that name, which becomes null here.
		return id == 0 ? null : context.getString(id);
	}

	public static String getUniqueID(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// When the platform gives no ANDROID_ID, a random UUID is made once and stored under "id"
		// in the private "SDEVICE" preferences, so later calls return the same value.
		if (id == null)
		{
			android.content.SharedPreferences prefs = context.getSharedPreferences("SDEVICE", Context.MODE_PRIVATE);
			id = prefs.getString("id", null);
			if (id == null)
			{
				id = UUID.randomUUID().toString();
				prefs.edit().putString("id", id).commit();
			}
		}
		return id;
	}

	public static Float distance(Double lat1, Double lng1, Double lat2, Double lng2)
	{
		return Utils.distance(lat1, lng1, lat2, lng2);
	}

	public static String getJson(Object object)
	{
		return new Gson().toJson(object);
	}

	public static String getMD5String(String string)
	{
		if (string == null)
			return null;
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as positive and %032x pads leading zeros, so the
			// result always has 32 hex digits even when the first byte is below 0x10.
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean isConnectedToInternet(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getDateAsString(Date date)
	{
		return getDateAsString(date, DATE_FORMAT);
	}

	public static String getDateAsString(Date date, String pattern)
	{
		// A fresh formatter on each call keeps SimpleDateFormat's mutable state out of shared use;
		// a null date gives null.
		return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static Date getDate(String string)
	{
		try
		{
			// Null input or text not in the pattern is caught and yields null; parsing is lenient,
			// as SimpleDateFormat is by default.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(string);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Date getDate(Cursor cursor, int column)
	{
		// Columns hold epoch milliseconds as setDate writes them; SQL NULL reads back as a null
		// Date.
		return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
	}

	public static void setDate(ContentValues values, String key, Date date)
	{
		// A null date stores a null column rather than zero, so getDate(Cursor) can tell the two
		// apart.
		values.put(key, date == null ? null : date.getTime());
	}

	public static Integer[] getIntegerArray(Cursor cursor, int column)
	{
		try
		{
			// The column holds the JSON array getJson wrote, such as "[3,7]"; a malformed value is
			// caught and yields null.
			return new Gson().fromJson(cursor.getString(column), Integer[].class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String getCommaSepratedString(Integer[] ints)
	{
		// Stripping the brackets from Arrays.toString turns {1, 2, 3} into "1, 2, 3"; an empty
		// array gives "".
		return ints == null ? null : Arrays.toString(ints).replace("[", "").replace("]", "");
	}

	public static boolean checkDataBase(String path)
	{
		return new File(path).exists();
	}

	public static void copyDataBase(Context context, String dbName, String dbDir) throws Exception
	{
		InputStream in = context.getAssets().open(dbName);
		// dbDir is joined to dbName as is, so it must end with a path separator.
		copy(in, new FileOutputStream(dbDir + dbName));
	}

	public static boolean copyFile(String from, String to)
	{
		try
		{
			new File(to).getParentFile().mkdirs();
			copy(new FileInputStream(from), new FileOutputStream(to));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	public static void debugNotification(Context context, String message)
	{
		try
		{
			// Any exception while checking the debugging mode is swallowed, so logging never
			// breaks the caller.
			if (SClientManager.getInstance().isDebuggingMode(context))
				Log.d(TAG, message);
		}
		catch (Exception e)
		{
		}
	}

	public static String getAppName(Context context)
	{
		return Utils.getAppName(context);
	}

	/**
	 * POSTs the body and returns the answer. The time and public key that signed it travel in
	 * headers, beside the body.
	 */
	public static String makeHttpsPOSTRequest(Context context, String url, String body, String timeStr, String publicKey, int timeout)
			throws SocketTimeoutException, UnknownHostException
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("time", timeStr);
			connection.setRequestProperty("publicKey", publicKey);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Status 400 and above is read from the error stream, so the server's error body comes
			// back as text just as a success body does.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			copy(in, answer);
			return answer.toString("UTF-8");
		}
		catch (SocketTimeoutException e)
		{
			// Timeouts and unknown hosts are rethrown with their own types so
			// Response.errorResponseFor can map them to codes 1002 and 1005; every other failure
			// is logged and returns null.
			throw e;
		}
		catch (UnknownHostException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			Log.e(TAG, "POST failed", e);
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
