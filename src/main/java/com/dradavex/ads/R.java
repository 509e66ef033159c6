package com.dradavex.ads;

public final class R {
  public static final class color {
    public static final int bg_black = 0x7f0a0012;
    public static final int bg_lblue = 0x7f0a0013;
    public static final int bg_white = 0x7f0a0014;
    public static final int colorAccent = 0x7f0a0021;
    public static final int colorPrimary = 0x7f0a0022;
    public static final int colorPrimaryDark = 0x7f0a0023;
  }
  public static final class drawable {
    public static final int closebutton = 0x7f02004f;
    public static final int gamesmenu_footer_logo = 0x7f02007d;
    public static final int gradient_bottom_to_top = 0x7f020080;
    public static final int gradient_top_to_bottom = 0x7f020081;
  }
  public static final class id {
    public static final int ad_layout = 0x7f0b007d;
    public static final int ad_placement_title = 0x7f0b0077;
    public static final int ad_test_back = 0x7f0b0074;
    public static final int ad_test_delete = 0x7f0b006d;
    public static final int ad_test_flush_reports = 0x7f0b007a;
    public static final int ad_test_grid = 0x7f0b006a;
    public static final int ad_test_hide = 0x7f0b006c;
    public static final int ad_test_load = 0x7f0b0075;
    public static final int ad_test_log_level_grid = 0x7f0b0070;
    public static final int ad_test_logs = 0x7f0b0072;
    public static final int ad_test_logs_scroll = 0x7f0b006f;
    public static final int ad_test_placement = 0x7f0b0073;
    public static final int ad_test_placement_grid = 0x7f0b007c;
    public static final int ad_test_placment_scroll = 0x7f0b007b;
    public static final int ad_test_show = 0x7f0b0071;
    public static final int ad_test_show_keys = 0x7f0b0079;
    public static final int ad_test_show_nopreload = 0x7f0b0076;
    public static final int ad_text_log = 0x7f0b0078;
    public static final int call_to_action_text = 0x7f0b00ac;
    public static final int close_button = 0x7f0b007e;
    public static final int featureview_landscape_actionBtn = 0x7f0b0095;
    public static final int featureview_landscape_backdrop = 0x7f0b0090;
    public static final int featureview_landscape_closeBtn = 0x7f0b0096;
    public static final int featureview_landscape_description = 0x7f0b0094;
    public static final int featureview_landscape_iconImg = 0x7f0b0092;
    public static final int featureview_landscape_mainImg = 0x7f0b0091;
    public static final int featureview_landscape_native = 0x7f0b008f;
    public static final int featureview_landscape_title = 0x7f0b0093;
    public static final int featureview_portrait_actionBtn = 0x7f0b009d;
    public static final int featureview_portrait_backdrop = 0x7f0b0098;
    public static final int featureview_portrait_closeBtn = 0x7f0b009e;
    public static final int featureview_portrait_description = 0x7f0b009c;
    public static final int featureview_portrait_iconImg = 0x7f0b0099;
    public static final int featureview_portrait_mainImg = 0x7f0b009b;
    public static final int featureview_portrait_native = 0x7f0b0097;
    public static final int featureview_portrait_title = 0x7f0b009a;
    public static final int fullscreenview_landscape_actionBtn = 0x7f0b00a2;
    public static final int fullscreenview_landscape_closeBtn = 0x7f0b00a3;
    public static final int fullscreenview_landscape_mainImg = 0x7f0b00a1;
    public static final int fullscreenview_landscape_mainImgFrame = 0x7f0b00a0;
    public static final int fullscreenview_landscape_mainImgFrame1 = 0x7f0b00a4;
    public static final int fullscreenview_landscape_native = 0x7f0b009f;
    public static final int fullscreenview_portrait_actionBtn = 0x7f0b00a7;
    public static final int fullscreenview_portrait_closeBtn = 0x7f0b00a8;
    public static final int fullscreenview_portrait_mainImg = 0x7f0b00a6;
    public static final int fullscreenview_portrait_native = 0x7f0b00a5;
    public static final int icon_image = 0x7f0b00ae;
    public static final int log_levels_title = 0x7f0b006e;
    public static final int main_image = 0x7f0b00ad;
    public static final int newsflash_adview = 0x7f0b00af;
    public static final int newsflash_loading_indicator = 0x7f0b00b1;
    public static final int pbHeaderProgress = 0x7f0b00b2;
    public static final int progressBar = 0x7f0b00b0;
    public static final int progress_bar = 0x7f0b0081;
    public static final int scrollviewwithfeature_landscape_actionBtn = 0x7f0b00c5;
    public static final int scrollviewwithfeature_landscape_backdrop = 0x7f0b00c3;
    public static final int scrollviewwithfeature_landscape_closeBtn = 0x7f0b00c7;
    public static final int scrollviewwithfeature_landscape_listItem_gameBtn = 0x7f0b00c1;
    public static final int scrollviewwithfeature_landscape_listItem_gameIcon = 0x7f0b00bf;
    public static final int scrollviewwithfeature_landscape_listItem_titleText = 0x7f0b00c0;
    public static final int scrollviewwithfeature_landscape_listView = 0x7f0b00c6;
    public static final int scrollviewwithfeature_landscape_mainImg = 0x7f0b00c4;
    public static final int scrollviewwithfeature_landscape_native = 0x7f0b00c2;
    public static final int scrollviewwithfeature_portrait_actionBtn = 0x7f0b00ce;
    public static final int scrollviewwithfeature_portrait_backdrop = 0x7f0b00cc;
    public static final int scrollviewwithfeature_portrait_closeBtn = 0x7f0b00cf;
    public static final int scrollviewwithfeature_portrait_listItem_gameBtn = 0x7f0b00ca;
    public static final int scrollviewwithfeature_portrait_listItem_gameIcon = 0x7f0b00c8;
    public static final int scrollviewwithfeature_portrait_listItem_titleText = 0x7f0b00c9;
    public static final int scrollviewwithfeature_portrait_listView = 0x7f0b00d0;
    public static final int scrollviewwithfeature_portrait_mainImg = 0x7f0b00cd;
    public static final int scrollviewwithfeature_portrait_native = 0x7f0b00cb;
    public static final int tableRow1 = 0x7f0b006b;
    public static final int text = 0x7f0b00ab;
    public static final int title = 0x7f0b0043;
    public static final int webview = 0x7f0b00a9;
  }
  public static final class layout {
    public static final int adtestlogselect = 0x7f03001a;
    public static final int adtestmain = 0x7f03001b;
    public static final int adtestplacementbutton = 0x7f03001c;
    public static final int adtestplacementinspect = 0x7f03001d;
    public static final int adtestplacements = 0x7f03001e;
    public static final int amazonadview = 0x7f03001f;
    public static final int featureview_landscape_native = 0x7f030025;
    public static final int featureview_portrait_native = 0x7f030026;
    public static final int fullscreenview_landscape_native = 0x7f030027;
    public static final int fullscreenview_portrait_native = 0x7f030028;
    public static final int houseadview = 0x7f030029;
    public static final int mopubnativeview = 0x7f030030;
    public static final int newsflash = 0x7f030031;
    public static final int newsflashloadingindicator = 0x7f030032;
    public static final int scrollviewwithfeature_landscape_listitem = 0x7f03003b;
    public static final int scrollviewwithfeature_landscape_native = 0x7f03003c;
    public static final int scrollviewwithfeature_portrait_listitem = 0x7f03003d;
    public static final int scrollviewwithfeature_portrait_native = 0x7f03003e;
  }
  public static final class raw {
    public static final int settings = 0x7f050000;
  }
  public static final class string {
    public static final int app_name = 0x7f060049;
  }
}
