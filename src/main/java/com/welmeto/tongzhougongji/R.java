package com.welmeto.tongzhougongji;

public final class R {

  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2130837508;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2130968582;

    private drawable() {
    }
  }

  public static final class font {
    public static int noto_sans_sc_bold = 2131034112;
    public static int noto_sans_sc_regular = 2131034113;
    public static int noto_serif_sc_variable = 2131034114;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131361793;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_TongZhouGongJi = 2131427337;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131558400;

    private xml() {
    }
  }
}
