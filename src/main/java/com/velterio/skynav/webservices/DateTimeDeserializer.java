/*
 * Gson adapter that turns a JSON string primitive into a Joda DateTime, or into null when the
 * string is empty.
 */
package com.velterio.skynav.webservices;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeDeserializer implements JsonDeserializer<DateTime> {

	@Override
	public DateTime deserialize(JsonElement element, Type type,
			JsonDeserializationContext context) {
		String time = element.getAsJsonPrimitive().getAsString();
		// Empty strings become null and never reach the DateTime parser. A non-primitive element
		// makes getAsJsonPrimitive throw.
		if (time.compareTo("") != 0) {
			DateTime dt = new DateTime(time);
			return dt;
		}
		else {
			return null;
		}
	}
}
