package com.example.deviceinfo;

public final class R {

  private R() {}

  public static final class color {
    public static int black = 0x7f030002;

    public static int ic_launcher_background = 0x7f030014;

    public static int purple_200 = 0x7f030017;

    public static int purple_500 = 0x7f030018;

    public static int purple_700 = 0x7f030019;

    public static int teal_200 = 0x7f03001a;

    public static int teal_700 = 0x7f03001b;

    public static int white = 0x7f03001e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f05001f;

    public static int ic_launcher_foreground = 0x7f050020;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_DeviceInfo = 0x7f0b0008;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    public static int provider_paths = 0x7f0d0004;

    private xml() {}
  }
}
