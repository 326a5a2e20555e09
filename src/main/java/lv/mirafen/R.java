package lv.mirafen;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int bg = 2130837506;
    public static int brand = 2130837507;
    public static int dark = 2130837510;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_fg = 2130968582;
    public static int ic_notify = 2130968583;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131296257;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131361792;
  }
}
