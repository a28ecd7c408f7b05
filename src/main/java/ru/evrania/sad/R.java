package ru.evrania.sad;

public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int launcher_background = 0x7f03000f;
  }

  public static final class drawable {
    private drawable() { }

    public static int ic_notification = 0x7f05001b;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_foreground = 0x7f090000;
    public static int ic_launcher = 0x7f090001;
  }

  public static final class string {
    private string() { }

    public static int gcm_defaultSenderId = 0x7f0b001b;
    public static int google_api_key = 0x7f0b001c;
    public static int google_app_id = 0x7f0b001d;
    public static int project_id = 0x7f0b001e;
  }

  public static final class style {
    private style() { }

    public static int AppTheme = 0x7f0c0000;
    public static int AppTheme_Base = 0x7f0c0001;
  }

  public static final class xml {
    private xml() { }

    public static int update_files = 0x7f0e0000;
  }
}
