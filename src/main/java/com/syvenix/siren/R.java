package com.syvenix.siren;

/** Application-wide resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    /** 深色背景。 */
    public static int bg_deep = 2131034145;
  }

  public static final class mipmap {
    private mipmap() {}

    /** 启动器图标。 */
    public static int ic_launcher = 2131492864;
  }

  public static final class string {
    private string() {}

    /** 应用名。 */
    public static int app_name = 2131558428;
  }

  public static final class style {
    private style() {}

    /** 应用主题。 */
    public static int Theme_Siren = 2131624202;
  }
}
