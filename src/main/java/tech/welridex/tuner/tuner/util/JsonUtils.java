package tech.welridex.tuner.tuner.util;

import b.d.b.f_2;
import b.d.b.g;

public class JsonUtils {

  private static final f_2 gson;

  static {
    g gsonBuilder = new g();
    gsonBuilder.c();
    gsonBuilder.d();
    gson = gsonBuilder.b();
  }

  public static <T> T fromJson(String json, Class<T> clazz) {
    return gson.i(json, clazz);
  }

}
