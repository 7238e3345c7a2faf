package dev.calnonex.offleash;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837508;
  }

  public static final class drawable {
    private drawable() {}

    public static int calnonex_logo = 2130968577;

    public static int calnonex_logo_alpha = 2130968578;

    public static int ic_launcher_foreground = 2130968585;
  }

  public static final class font {
    private font() {}

    public static int pirata_one_regular = 2131034112;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;
  }

  public static final class raw {
    private raw() {}

    public static int gpl3 = 2131361792;

    public static int pirata_one_ofl = 2131361793;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131427329;

    public static int charts = 2131427337;

    public static int moods_and_genres = 2131427435;

    public static int nav_about = 2131427436;

    public static int nav_home = 2131427437;

    public static int nav_library = 2131427438;

    public static int nav_search = 2131427439;

    public static int now_playing = 2131427442;

    public static int play_all = 2131427443;

    public static int queue = 2131427444;

    public static int shuffle = 2131427448;

    public static int try_again = 2131427458;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131492864;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131623936;

    public static int data_extraction_rules = 2131623937;
  }
}
