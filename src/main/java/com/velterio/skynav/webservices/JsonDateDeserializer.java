/*
 * Gson adapter that reads strings in the form /Date(millis±offset)/ into a Date built from the
 * millisecond count alone.
 */
package com.velterio.skynav.webservices;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonDateDeserializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
		
		String data = element.getAsJsonPrimitive().getAsString();
		
		Pattern pattern = Pattern.compile("\\/(Date\\((.*?)(\\+.*)?\\))\\/");
		Matcher matcher = pattern.matcher(data);
		data = matcher.replaceAll("$2");
		// The search starts at index 1 so that a leading minus sign of a pre-1970 value survives.
		// For example, "1234-0500" is cut to "1234".
		int cut = data.indexOf("-", 1);
		if (cut >= 0) {
			data = data.substring(0, cut);
		}
		return new Date(new Long(data));
	}
}
