package com.talvolix.tvhome;

public final class R {
  private R() {}

  public static final class drawable {
    public static int autumn_valley = 0x7f010000;
    public static int clear_sky = 0x7f010001;
    public static int forest_morning = 0x7f010002;
    public static int grassland_sky = 0x7f010003;
    public static int lake_reflection = 0x7f010004;
    public static int night_sky = 0x7f010005;
    public static int ocean_sky = 0x7f010006;
    public static int talvolix = 0x7f010007;
    public static int talvolix_icon = 0x7f010008;
    public static int snow_mountain_sky = 0x7f010009;
    public static int waterfall_coast = 0x7f01000a;

    private drawable() {}
  }

  public static final class string {
    public static int app_name_en = 0x7f020000;
    public static int app_name_zh = 0x7f020001;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f030000;

    private style() {}
  }
}
