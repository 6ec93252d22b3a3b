package app.calvorio.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f060063;
    public static int splash_background=0x7f0603ad;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f080096;
    public static int ic_launcher_foreground=0x7f080097;
    public static int ic_widget_refresh=0x7f0800a2;
    public static int splash=0x7f0800ed;
    public static int splash_icon=0x7f0800ee;
    public static int widget_preview=0x7f0800f2;
    public static int widget_quick_add_preview=0x7f0800f3;
    private drawable() {}
  }

  public static final class id {
    public static int quick_image=0x7f090170;
    public static int quick_left_0=0x7f090171;
    public static int quick_left_1=0x7f090172;
    public static int quick_right_0=0x7f090173;
    public static int quick_right_1=0x7f090174;
    public static int widget_image=0x7f090206;
    public static int widget_refresh_left=0x7f090207;
    public static int widget_refresh_right=0x7f090208;
    public static int widget_root=0x7f090209;
    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0c001d;
    public static int widget_favorites=0x7f0c0073;
    public static int widget_quick_add=0x7f0c0074;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f10001c;
    public static int custom_url_scheme=0x7f100037;
    public static int package_name=0x7f1000af;
    public static int quick_add_description=0x7f1000b5;
    public static int quick_add_pay=0x7f1000b6;
    public static int quick_add_receive=0x7f1000b7;
    public static int quick_add_title=0x7f1000b8;
    public static int title_activity_main=0x7f1000c1;
    public static int widget_description=0x7f1000c2;
    public static int widget_empty=0x7f1000c3;
    public static int widget_refresh=0x7f1000c4;
    public static int widget_title=0x7f1000c5;
    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f11000b;
    public static int AppTheme_NoActionBar=0x7f11000d;
    public static int AppTheme_NoActionBarLaunch=0x7f11000e;
    private style() {}
  }

  public static final class xml {
    public static int config=0x7f130000;
    public static int favorites_widget_info=0x7f130001;
    public static int file_paths=0x7f130002;
    public static int quick_add_widget_info=0x7f130008;
    private xml() {}
  }
}
