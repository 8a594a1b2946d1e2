/*
 * Gson deserializer that turns a JSON string into a Date through Utility.getDate, so text that
 * doesn't match "yyyy-MM-dd HH:mm:ss" becomes a null date rather than failing the whole parse.
 */
package com.mimelor.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads the server's dates, written as Utility.getDateAsString writes them.
 */
public class DateTimeSerializer implements JsonDeserializer<Date>
{
	@Override
	public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		return Utility.getDate(json.getAsString());
	}
}
