/*
 * Gson type token that captures Map<String, String>, so generic maps deserialize with their type.
 */
package com.velterio.skynav.webservices.aopa;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class StringMapTypeToken extends TypeToken<Map<String, String>> {};
