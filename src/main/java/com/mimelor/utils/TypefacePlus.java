package com.mimelor.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces by family name, made once and kept, since list rows ask for them on every getView.
 */
public class TypefacePlus
{
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static synchronized Typeface getTypeface(Context context, String name)
	{
		Typeface typeface = cache.get(name);
		if (typeface == null)
		{
			typeface = Typeface.create(name, Typeface.NORMAL);
			cache.put(name, typeface);
		}
		return typeface;
	}
}
