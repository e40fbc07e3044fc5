/*
 * Shared Gson that writes nulls when serializing and leaves HTML characters unescaped; fromJson
 * maps JSON keys onto same-named fields.
 */
package tech.welridex.tuner.tuner.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtils {

  private static final Gson gson;

  static {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.serializeNulls();
    gsonBuilder.disableHtmlEscaping();
    gson = gsonBuilder.create();
  }

  public static <T> T fromJson(String json, Class<T> clazz) {
    return gson.fromJson(json, clazz);
  }

}
