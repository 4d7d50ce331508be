package com.velrozo.muell;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.velrozo.abfallv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "abfallV";
  public static final int VERSION_CODE = 90295;
  public static final String VERSION_NAME = "2.4.2";
  public static final String BASE_URL = "https://waste-calendar.example/";
  public static final String BASE_URL_ICAL = "https://waste-calendar.example/ical";
}
