package com.fenvanor.ai;

public final class R {
  private R() {}

  public static final class anim {
    public static int flip_in = 0x7f01001c;

    public static int flip_out = 0x7f01001d;

    public static int layout_animation_fall_down = 0x7f01001f;

    public static int slide_down = 0x7f01002f;

    public static int slide_in_fade_in = 0x7f010030;

    public static int slide_in_right = 0x7f010031;

    private anim() {}
  }

  public static final class color {
    public static int AppBackgroundColor = 0x7f050000;

    public static int App_Radius_Color = 0x7f050001;

    public static int accent_green = 0x7f05001b;

    public static int accent_orange = 0x7f05001e;

    public static int accent_red_dialog = 0x7f05001f;

    public static int app_text_write_color = 0x7f050022;

    public static int background_dark = 0x7f050023;

    public static int black = 0x7f050028;

    public static int blue = 0x7f050029;

    public static int bubble_black = 0x7f050034;

    public static int bubble_blue = 0x7f050035;

    public static int bubble_gray = 0x7f050036;

    public static int bubble_red_c = 0x7f050037;

    public static int button_grey_dialog = 0x7f050038;

    public static int card_dark = 0x7f05003d;

    public static int colorBackgroundPrimary = 0x7f050042;

    public static int colorBadgeText = 0x7f050043;

    public static int colorBestValueBadgeBackground = 0x7f050044;

    public static int colorButtonContinueBackground = 0x7f050045;

    public static int colorButtonContinueText = 0x7f050046;

    public static int colorDefaultCardBackground = 0x7f050047;

    public static int colorDefaultCardBorder = 0x7f050048;

    public static int colorDivider = 0x7f050049;

    public static int colorDividerSelected = 0x7f05004a;

    public static int colorGlow = 0x7f05004b;

    public static int colorPopularBadgeBackground = 0x7f05004c;

    public static int colorTextCharcoal = 0x7f05004d;

    public static int colorTextDetailUnselected = 0x7f05004e;

    public static int colorTextPriceUnselected = 0x7f05004f;

    public static int colorTextTermsPrivacy = 0x7f050050;

    public static int colorTextTitle = 0x7f050051;

    public static int colorTextTotalUnselected = 0x7f050052;

    public static int colorTextUnlock = 0x7f050053;

    public static int colorTextWhite = 0x7f050054;

    public static int colorVibrantOrangeSelected = 0x7f050055;

    public static int dark_grey_ghost_text = 0x7f050061;

    public static int extra_offer_nav_bar_color = 0x7f05008e;

    public static int green = 0x7f050091;

    public static int grey = 0x7f050092;

    public static int ic_launcher_background = 0x7f050095;

    public static int light_black = 0x7f050096;

    public static int light_blue = 0x7f050097;

    public static int light_gray = 0x7f050098;

    public static int light_grey = 0x7f050099;

    public static int light_red = 0x7f05009a;

    public static int my_nav_bar_color = 0x7f050329;

    public static int my_status_bar_color = 0x7f05032a;

    public static int normal_text_color = 0x7f05032b;

    public static int orange = 0x7f05032f;

    public static int permission_Radius_Color = 0x7f050330;

    public static int popup_btn_color = 0x7f050331;

    public static int purple_200 = 0x7f05033a;

    public static int purple_500 = 0x7f05033b;

    public static int purple_700 = 0x7f05033c;

    public static int red = 0x7f05033d;

    public static int search_hint_color = 0x7f050340;

    public static int search_text_color = 0x7f050341;

    public static int teal_200 = 0x7f05034c;

    public static int teal_700 = 0x7f05034d;

    public static int text_black = 0x7f05034e;

    public static int text_primary_dark = 0x7f05034f;

    public static int text_secondary_dark = 0x7f050350;

    public static int text_white = 0x7f050351;

    public static int timer_progress_background = 0x7f050352;

    public static int toggle_text_active = 0x7f050353;

    public static int toggle_text_hover = 0x7f050354;

    public static int toggle_text_inactive = 0x7f050355;

    public static int toggle_text_selector = 0x7f050356;

    public static int transparent = 0x7f050359;

    public static int white = 0x7f05035a;

    public static int white_fill_text = 0x7f05035b;

    private color() {}
  }

  public static final class dimen {
    public static int widget_margin_extra_small = 0x7f060628;

    public static int widget_margin_medium = 0x7f060629;

    public static int widget_margin_small = 0x7f06062a;

    public static int widget_padding = 0x7f06062b;

    private dimen() {}
  }

  public static final class drawable {
    public static int about_us = 0x7f070089;

    public static int accessibility_perm = 0x7f07008a;

    public static int accessibility_svg = 0x7f07008b;

    public static int add_multiple = 0x7f07008c;

    public static int adult_content_block = 0x7f070090;

    public static int after_img = 0x7f070091;

    public static int ai_assistant_svg = 0x7f070092;

    public static int ai_icon = 0x7f070093;

    public static int angle_down = 0x7f070094;

    public static int angle_expand = 0x7f070095;

    public static int angle_left = 0x7f070096;

    public static int angle_right = 0x7f070097;

    public static int angle_right2 = 0x7f070098;

    public static int app_usage_radius = 0x7f070099;

    public static int arrowleft = 0x7f07009a;

    public static int auto_start_permission_guide = 0x7f07009b;

    public static int badge_background_rounded = 0x7f07009e;

    public static int before_img = 0x7f07009f;

    public static int bg_add_app = 0x7f0700a0;

    public static int bg_card_rounded = 0x7f0700a1;

    public static int bg_dialog = 0x7f0700a2;

    public static int bg_dialog_btn = 0x7f0700a3;

    public static int bg_gradient = 0x7f0700a4;

    public static int bg_home_app_item = 0x7f0700a5;

    public static int bg_task = 0x7f0700a6;

    public static int blocker_adult_content = 0x7f0700a7;

    public static int bot_bubble = 0x7f0700a8;

    public static int bubble = 0x7f0700b2;

    public static int bubble_background = 0x7f0700b3;

    public static int bubble_black = 0x7f0700b4;

    public static int bubble_blue = 0x7f0700b5;

    public static int bubble_gray = 0x7f0700b6;

    public static int bullet_black = 0x7f0700b7;

    public static int bullet_blue = 0x7f0700b8;

    public static int bullet_gray = 0x7f0700b9;

    public static int camera = 0x7f0700ba;

    public static int check_mark = 0x7f0700bb;

    public static int checked = 0x7f0700bc;

    public static int circle_background = 0x7f0700bd;

    public static int circle_bg = 0x7f0700be;

    public static int clock_five = 0x7f0700bf;

    public static int confetti_bright = 0x7f0700d4;

    public static int cross = 0x7f0700d5;

    public static int cross_mark = 0x7f0700d6;

    public static int custom_progress_bg = 0x7f0700d7;

    public static int dashboard_monitor = 0x7f0700d8;

    public static int dashboard_monitor2 = 0x7f0700d9;

    public static int dashed_line = 0x7f0700da;

    public static int day_streak = 0x7f0700db;

    public static int delete = 0x7f0700dc;

    public static int display_overlay_permission_guide = 0x7f0700e2;

    public static int edit_pencil = 0x7f0700e3;

    public static int edit_text_background = 0x7f0700e4;

    public static int emergency_siren = 0x7f0700e5;

    public static int extra_discount = 0x7f0700e6;

    public static int facebook_icon = 0x7f0700e7;

    public static int focus_btn_radius = 0x7f0700e8;

    public static int focus_mode = 0x7f0700e9;

    public static int gmail_icon_c = 0x7f0700ea;

    public static int google = 0x7f0700eb;

    public static int house_chimney = 0x7f0700ee;

    public static int house_chimney2 = 0x7f0700ef;

    public static int ic_add = 0x7f0700f0;

    public static int ic_balloon_purple = 0x7f0700f2;

    public static int ic_balloon_red = 0x7f0700f3;

    public static int ic_balloon_yellow = 0x7f0700f4;

    public static int ic_baseline_timer_24 = 0x7f0700f5;

    public static int ic_clock = 0x7f0700fd;

    public static int ic_launcher_background = 0x7f070100;

    public static int ic_launcher_foreground = 0x7f070101;

    public static int ic_pause = 0x7f070109;

    public static int ic_refresh = 0x7f07010a;

    public static int ic_reload = 0x7f07010b;

    public static int ic_timer = 0x7f07010d;

    public static int image_cover = 0x7f07010e;

    public static int instagram_reel_icon = 0x7f070111;

    public static int launcher_guide = 0x7f070112;

    public static int limit_usage = 0x7f070113;

    public static int logo_fenvanor = 0x7f070114;

    public static int mini_app_info = 0x7f07012a;

    public static int mini_working_app = 0x7f07012b;

    public static int minimalistic_art = 0x7f07012c;

    public static int minimalistic_preview1 = 0x7f07012d;

    public static int minimalistic_preview2 = 0x7f07012e;

    public static int minus_circle = 0x7f07012f;

    public static int miui_battery_permission_guide = 0x7f070130;

    public static int more_app = 0x7f070131;

    public static int nav_menu = 0x7f070157;

    public static int newallsocial = 0x7f070159;

    public static int ninety_offer = 0x7f07015a;

    public static int normal_circle = 0x7f07015b;

    public static int offer_card_background = 0x7f070169;

    public static int offer_disc_bg = 0x7f07016a;

    public static int on_s_screen = 0x7f07016d;

    public static int onboarding_activity_button_1 = 0x7f07016e;

    public static int onboarding_activity_button_2 = 0x7f07016f;

    public static int onboarding_activity_ic_image_1 = 0x7f070170;

    public static int onboarding_activity_ic_image_2 = 0x7f070171;

    public static int onboarding_activity_ic_waves_1 = 0x7f070172;

    public static int onboarding_activity_ic_waves_2 = 0x7f070173;

    public static int outline_radius = 0x7f070174;

    public static int permo_minimalist_bg = 0x7f070175;

    public static int phone_call = 0x7f070176;

    public static int play = 0x7f070177;

    public static int play_store = 0x7f070178;

    public static int plus = 0x7f070179;

    public static int popup_permission_guide = 0x7f07017a;

    public static int premium = 0x7f07017b;

    public static int privacy_policy = 0x7f07017c;

    public static int progress_bar_drawable = 0x7f07017d;

    public static int radius_bar = 0x7f07017e;

    public static int radius_mainback = 0x7f07017f;

    public static int radius_season_blocking = 0x7f070180;

    public static int ranking_star = 0x7f070181;

    public static int ranks = 0x7f070182;

    public static int rate_us = 0x7f070183;

    public static int reddit_icon = 0x7f070184;

    public static int sale = 0x7f070186;

    public static int segmented_thumb = 0x7f070187;

    public static int segmented_track = 0x7f070188;

    public static int send = 0x7f070189;

    public static int settings = 0x7f07018a;

    public static int share = 0x7f07018b;

    public static int shiny_button = 0x7f07018c;

    public static int short_block = 0x7f07018d;

    public static int snapchat_icon = 0x7f07018e;

    public static int star = 0x7f07018f;

    public static int streak = 0x7f070190;

    public static int sub_item_radius = 0x7f070191;

    public static int sub_item_select_radius = 0x7f070192;

    public static int suggested_question_background = 0x7f070193;

    public static int support_us = 0x7f070194;

    public static int task_list = 0x7f070195;

    public static int tasks_status_bg = 0x7f070196;

    public static int text_cursor = 0x7f070198;

    public static int thumb_switch = 0x7f070199;

    public static int timer_box_background = 0x7f07019a;

    public static int to_do = 0x7f07019b;

    public static int toggle_button_selector = 0x7f07019c;

    public static int toggle_container_background = 0x7f07019d;

    public static int top15_rank = 0x7f0701a0;

    public static int track_switch = 0x7f0701a1;

    public static int uninstall = 0x7f0701a2;

    public static int usage_permission_guide = 0x7f0701a3;

    public static int user_bubble = 0x7f0701a4;

    public static int user_profile = 0x7f0701a5;

    public static int user_profile2 = 0x7f0701a6;

    public static int volume = 0x7f0701a7;

    public static int volume_mute = 0x7f0701a8;

    public static int warning = 0x7f0701a9;

    public static int whatsapp = 0x7f0701aa;

    public static int whatsapp_icon_c = 0x7f0701ab;

    public static int widget_background = 0x7f0701ac;

    public static int widget_preview_image = 0x7f0701ad;

    public static int youtube_shorts_icon = 0x7f0701ae;

    private drawable() {}
  }

  public static final class font {
    public static int montserrat_light = 0x7f080000;

    public static int montserrat_regular = 0x7f080001;

    public static int montserrat_semibold = 0x7f080002;

    public static int sarabun_regular = 0x7f080003;

    private font() {}
  }

  public static final class id {
    public static int action_add_to_work = 0x7f090034;

    public static int action_app_info = 0x7f090035;

    public static int active_animation = 0x7f090048;

    public static int addTask = 0x7f09004b;

    public static int after_imageViewIllustration = 0x7f09004e;

    public static int allAppUsageTextView = 0x7f090052;

    public static int all_Complete = 0x7f090054;

    public static int angle_down_img = 0x7f090056;

    public static int animated_text = 0x7f090059;

    public static int appLabel1 = 0x7f09005c;

    public static int appLabel2 = 0x7f09005d;

    public static int appLabel3 = 0x7f09005e;

    public static int app_checkbox = 0x7f09005f;

    public static int app_icon = 0x7f090060;

    public static int app_name = 0x7f090061;

    public static int apps_progress_bar = 0x7f090062;

    public static int apps_recycler_view = 0x7f090063;

    public static int badge_best_value = 0x7f09006c;

    public static int badge_popular = 0x7f09006d;

    public static int balloon_purple = 0x7f09006e;

    public static int balloon_red = 0x7f09006f;

    public static int balloon_yellow = 0x7f090070;

    public static int banner = 0x7f090071;

    public static int batteryView = 0x7f090079;

    public static int before_imageViewIllustration = 0x7f09007a;

    public static int block_linearLayout2 = 0x7f09007e;

    public static int block_linearLayout3 = 0x7f09007f;

    public static int block_mode = 0x7f090080;

    public static int block_mode_text = 0x7f090081;

    public static int block_progressBarLL = 0x7f090082;

    public static int blocking_time_popup_layout = 0x7f090084;

    public static int botMessage = 0x7f090086;

    public static int btmnav = 0x7f090092;

    public static int btnAddBlock = 0x7f090093;

    public static int btnAddUse = 0x7f090094;

    public static int btnAllow = 0x7f090095;

    public static int btnAutoStart = 0x7f090096;

    public static int btnBatteryOptimization = 0x7f090097;

    public static int btnBlockPopupClose = 0x7f090098;

    public static int btnCancel = 0x7f090099;

    public static int btnContinue = 0x7f09009a;

    public static int btnDecreaseUse = 0x7f09009b;

    public static int btnDeleteBlock = 0x7f09009c;

    public static int btnDisplayOverApps = 0x7f09009d;

    public static int btnEndTime = 0x7f09009e;

    public static int btnOk = 0x7f09009f;

    public static int btnPlayPause = 0x7f0900a0;

    public static int btnPopupClose = 0x7f0900a1;

    public static int btnPopupOverride = 0x7f0900a2;

    public static int btnPopupPermission = 0x7f0900a3;

    public static int btnRate = 0x7f0900a4;

    public static int btnReset = 0x7f0900a5;

    public static int btnRestart = 0x7f0900a6;

    public static int btnSaveBlock = 0x7f0900a7;

    public static int btnShare = 0x7f0900a8;

    public static int btnStartTime = 0x7f0900a9;

    public static int btnTemplate1 = 0x7f0900aa;

    public static int btnTemplate2 = 0x7f0900ab;

    public static int btnTemplate3 = 0x7f0900ac;

    public static int btnUsagePermission = 0x7f0900ad;

    public static int btn_about_us = 0x7f0900ae;

    public static int btn_agree_continue = 0x7f0900af;

    public static int btn_cancel = 0x7f0900b0;

    public static int btn_cancel_dia = 0x7f0900b1;

    public static int btn_close = 0x7f0900b2;

    public static int btn_dialog_cancel = 0x7f0900b3;

    public static int btn_dialog_save = 0x7f0900b4;

    public static int btn_five_ads = 0x7f0900b5;

    public static int btn_get_offer = 0x7f0900b6;

    public static int btn_get_pro = 0x7f0900b7;

    public static int btn_help = 0x7f0900b8;

    public static int btn_help_support = 0x7f0900b9;

    public static int btn_privacy_policy = 0x7f0900ba;

    public static int btn_remove = 0x7f0900bb;

    public static int btn_send_uninstall = 0x7f0900bc;

    public static int btn_skip_uninstall = 0x7f0900bd;

    public static int btn_start_resume = 0x7f0900be;

    public static int btn_three_ads = 0x7f0900bf;

    public static int buttonAddUserWebsite = 0x7f0900c1;

    public static int buttonAllApps = 0x7f0900c2;

    public static int buttonContinue = 0x7f0900c3;

    public static int buttonDelete = 0x7f0900c4;

    public static int button_next = 0x7f0900c6;

    public static int card = 0x7f0900cb;

    public static int cardPopup = 0x7f0900cc;

    public static int card_12_months = 0x7f0900cd;

    public static int card_1_month = 0x7f0900ce;

    public static int card_3_months = 0x7f0900cf;

    public static int cbFriday = 0x7f0900d3;

    public static int cbMonday = 0x7f0900d4;

    public static int cbSaturday = 0x7f0900d5;

    public static int cbSunday = 0x7f0900d6;

    public static int cbThursday = 0x7f0900d7;

    public static int cbTuesday = 0x7f0900d8;

    public static int cbWednesday = 0x7f0900d9;

    public static int charCountTextView = 0x7f0900e2;

    public static int chatRecyclerView = 0x7f0900e3;

    public static int circle1 = 0x7f0900e7;

    public static int circle2 = 0x7f0900e8;

    public static int circle3 = 0x7f0900e9;

    public static int circularTimerView = 0x7f0900eb;

    public static int closeBlockPopupAppName = 0x7f0900f0;

    public static int closePopupAppName = 0x7f0900f1;

    public static int closePopupAppName_rl = 0x7f0900f2;

    public static int closePopupButton = 0x7f0900f3;

    public static int closePopupButton_ll = 0x7f0900f4;

    public static int completionBanner = 0x7f0900f8;

    public static int constraintLayout = 0x7f0900fc;

    public static int continueButton = 0x7f090101;

    public static int continue_Onboarding = 0x7f090102;

    public static int cross_mark_ll = 0x7f090108;

    public static int cross_mark_timer_cl = 0x7f090109;

    public static int cross_or_back = 0x7f09010a;

    public static int daily_tasks_ll = 0x7f09010f;

    public static int dateTextView = 0x7f090111;

    public static int delay10MinAD_tv = 0x7f090117;

    public static int delay15MinButton = 0x7f090118;

    public static int delay1MinButton = 0x7f090119;

    public static int delay20MinAD_tv = 0x7f09011a;

    public static int delay20MinButton = 0x7f09011b;

    public static int delay5MinAD_tv = 0x7f09011c;

    public static int delay5MinButton = 0x7f09011d;

    public static int delay_progress_bar = 0x7f09011e;

    public static int deleteTask = 0x7f09011f;

    public static int dialog_header = 0x7f090128;

    public static int dialog_message = 0x7f090129;

    public static int dialog_title = 0x7f09012a;

    public static int dialog_titles = 0x7f09012b;

    public static int disMonthlyPrice_txt = 0x7f09012e;

    public static int disWeeklyPrice_txt = 0x7f09012f;

    public static int disYearlyPrice_txt = 0x7f090130;

    public static int discount50_animation = 0x7f090136;

    public static int distractingUsageTextView = 0x7f090138;

    public static int distractingUsageTimeTextView = 0x7f090139;

    public static int divider_12_months = 0x7f09013a;

    public static int divider_1_month = 0x7f09013b;

    public static int divider_3_months = 0x7f09013c;

    public static int drawerLayout = 0x7f090145;

    public static int durationText = 0x7f090147;

    public static int editTextUserWebsite = 0x7f09014d;

    public static int emoji_animation_bg = 0x7f090152;

    public static int endTime_tv = 0x7f090155;

    public static int etBlockTitle = 0x7f09015b;

    public static int etEmergencyUses = 0x7f09015c;

    public static int etEmoji = 0x7f09015d;

    public static int et_feedback = 0x7f09015e;

    public static int et_offer_code = 0x7f09015f;

    public static int et_task_description = 0x7f090160;

    public static int first_text = 0x7f090169;

    public static int fl_allAppsContainer = 0x7f090170;

    public static int fl_open_app_container = 0x7f090171;

    public static int flip_container = 0x7f090173;

    public static int focus_ll = 0x7f090175;

    public static int fragment_container = 0x7f090177;

    public static int frameLayout = 0x7f090179;

    public static int freeWithAdsLayout = 0x7f09017a;

    public static int front_layout_include = 0x7f09017b;

    public static int glow_12_months = 0x7f090185;

    public static int glow_1_month = 0x7f090186;

    public static int glow_3_months = 0x7f090187;

    public static int gradientBorder = 0x7f090189;

    public static int group_about = 0x7f09018c;

    public static int group_feedback = 0x7f09018e;

    public static int group_main = 0x7f09018f;

    public static int guideImage = 0x7f090192;

    public static int guideImage_aps = 0x7f090193;

    public static int guideline12 = 0x7f090194;

    public static int guideline13 = 0x7f090195;

    public static int guideline14 = 0x7f090196;

    public static int guideline3 = 0x7f090197;

    public static int guideline4 = 0x7f090198;

    public static int guideline5 = 0x7f090199;

    public static int guideline6 = 0x7f09019a;

    public static int guideline7 = 0x7f09019b;

    public static int guideline8 = 0x7f09019c;

    public static int guideline9 = 0x7f09019d;

    public static int guideline_overlap_end = 0x7f09019e;

    public static int guideline_overlap_start = 0x7f09019f;

    public static int help_tv = 0x7f0901a2;

    public static int home_ll = 0x7f0901a7;

    public static int imageButtonCamera = 0x7f0901b1;

    public static int imageButtonGoogle = 0x7f0901b2;

    public static int imageButtonPhone = 0x7f0901b3;

    public static int imageButtonSettings = 0x7f0901b4;

    public static int imageView = 0x7f0901b5;

    public static int imageView2 = 0x7f0901b6;

    public static int imageView3 = 0x7f0901b7;

    public static int imageView4 = 0x7f0901b8;

    public static int imageView5 = 0x7f0901b9;

    public static int img_angle_right = 0x7f0901bd;

    public static int inputContainer = 0x7f0901c2;

    public static int inputLayout = 0x7f0901c3;

    public static int iv50discount = 0x7f0901c8;

    public static int ivClose = 0x7f0901c9;

    public static int ivScreen_usage = 0x7f0901ca;

    public static int ivToggleAllApps = 0x7f0901cb;

    public static int ivToggleOpenApp = 0x7f0901cc;

    public static int iv_close = 0x7f0901cd;

    public static int iv_cross_mark = 0x7f0901ce;

    public static int iv_expand = 0x7f0901cf;

    public static int iv_right_mark = 0x7f0901d0;

    public static int legend = 0x7f0901d9;

    public static int limitTextView = 0x7f0901db;

    public static int linearLayout = 0x7f0901df;

    public static int linearLayout10 = 0x7f0901e0;

    public static int linearLayout11 = 0x7f0901e1;

    public static int linearLayout12 = 0x7f0901e2;

    public static int linearLayout13 = 0x7f0901e3;

    public static int linearLayout14 = 0x7f0901e4;

    public static int linearLayout15 = 0x7f0901e5;

    public static int linearLayout2 = 0x7f0901e6;

    public static int linearLayout3 = 0x7f0901e7;

    public static int linearLayout4 = 0x7f0901e8;

    public static int linearLayout5 = 0x7f0901e9;

    public static int linearLayout6 = 0x7f0901ea;

    public static int linearLayout7 = 0x7f0901eb;

    public static int linearLayout8 = 0x7f0901ec;

    public static int linearLayout9 = 0x7f0901ed;

    public static int linearLayoutPlans = 0x7f0901ee;

    public static int ll_AutoStart = 0x7f0901f1;

    public static int ll_Launcher = 0x7f0901f2;

    public static int ll_UsagePermission = 0x7f0901f3;

    public static int ll_accessibilityPermission = 0x7f0901f4;

    public static int ll_add_app = 0x7f0901f5;

    public static int ll_add_more_app = 0x7f0901f6;

    public static int ll_ai_chat_bot = 0x7f0901f7;

    public static int ll_app_for_selection = 0x7f0901f8;

    public static int ll_apps_block_selected = 0x7f0901f9;

    public static int ll_back = 0x7f0901fa;

    public static int ll_back_focus_mode = 0x7f0901fb;

    public static int ll_background_permission = 0x7f0901fc;

    public static int ll_bottomToggleContainer = 0x7f0901fd;

    public static int ll_btnBatteryOptimization = 0x7f0901fe;

    public static int ll_btnDisplayOverApps = 0x7f0901ff;

    public static int ll_btn_add_taskA = 0x7f090200;

    public static int ll_btn_add_taskB = 0x7f090201;

    public static int ll_btn_add_taskC = 0x7f090202;

    public static int ll_buttonAllApps = 0x7f090203;

    public static int ll_buttonSetDefaultLauncher = 0x7f090204;

    public static int ll_check_permission = 0x7f090205;

    public static int ll_check_tasks_status = 0x7f090206;

    public static int ll_close_un = 0x7f090207;

    public static int ll_day_streak = 0x7f090208;

    public static int ll_display_over_apps = 0x7f090209;

    public static int ll_display_popup = 0x7f09020a;

    public static int ll_distracting_tv = 0x7f09020b;

    public static int ll_feedback_message = 0x7f09020c;

    public static int ll_focus_mode_btn = 0x7f09020d;

    public static int ll_focus_mode_header = 0x7f09020e;

    public static int ll_help_support = 0x7f09020f;

    public static int ll_minimalistic_phone = 0x7f090210;

    public static int ll_most_used = 0x7f090211;

    public static int ll_open_app = 0x7f090212;

    public static int ll_permission = 0x7f090213;

    public static int ll_popup = 0x7f090214;

    public static int ll_screen_usage = 0x7f090215;

    public static int ll_screen_usage_graph = 0x7f090216;

    public static int ll_select_apps = 0x7f090217;

    public static int ll_shorts_blocker_btn = 0x7f090218;

    public static int ll_show_all_apps = 0x7f090219;

    public static int ll_side_nav_menu = 0x7f09021a;

    public static int ll_skip = 0x7f09021b;

    public static int ll_subscription_active = 0x7f09021c;

    public static int ll_subscription_details = 0x7f09021d;

    public static int ll_taskA1 = 0x7f09021e;

    public static int ll_task_header = 0x7f09021f;

    public static int ll_tasks_container = 0x7f090220;

    public static int ll_title = 0x7f090221;

    public static int ll_top_usage = 0x7f090222;

    public static int ll_top_usage_frg = 0x7f090223;

    public static int ll_try_ai = 0x7f090224;

    public static int ll_usage_apps_item = 0x7f090225;

    public static int ll_website_blocker_btn = 0x7f090226;

    public static int lly_top15_rank = 0x7f090227;

    public static int loadingIndicator = 0x7f090228;

    public static int logoImage = 0x7f090229;

    public static int logo_fenvanor = 0x7f09022a;

    public static int logo_img = 0x7f09022b;

    public static int lta_hello_animation = 0x7f09022d;

    public static int main = 0x7f09022f;

    public static int mainf = 0x7f090230;

    public static int mains = 0x7f090231;

    public static int messageEditText = 0x7f09024f;

    public static int min20Not_clickable = 0x7f090253;

    public static int min6AD_tv = 0x7f090254;

    public static int miui_message = 0x7f090256;

    public static int monthlyLayout = 0x7f09025f;

    public static int monthlyPrice_txt = 0x7f090260;

    public static int monthly_CV = 0x7f090261;

    public static int monthly_txt = 0x7f090262;

    public static int more_app_img = 0x7f090263;

    public static int nav_AboutUs = 0x7f09027d;

    public static int nav_SupportUs = 0x7f09027e;

    public static int nav_ai_assistant = 0x7f09027f;

    public static int nav_home = 0x7f090280;

    public static int nav_privacy_policy = 0x7f090281;

    public static int nav_rate_us = 0x7f090282;

    public static int nav_share = 0x7f090283;

    public static int nav_todo_task = 0x7f090284;

    public static int nav_usage = 0x7f090285;

    public static int nav_view = 0x7f090286;

    public static int nestedScrollView = 0x7f09028e;

    public static int nestedScrollView2 = 0x7f09028f;

    public static int nextDayButton = 0x7f090293;

    public static int nextDayButton_not = 0x7f090294;

    public static int next_btn = 0x7f090295;

    public static int not_all_Complete = 0x7f09029b;

    public static int not_circle1 = 0x7f09029c;

    public static int not_circle2 = 0x7f09029d;

    public static int not_time1 = 0x7f09029e;

    public static int not_time2 = 0x7f09029f;

    public static int note_btn = 0x7f0902a0;

    public static int offer_card = 0x7f0902a5;

    public static int offer_fragment_container = 0x7f0902a6;

    public static int openAllApp_AD_tv = 0x7f0902ac;

    public static int option_add_to_work = 0x7f0902bb;

    public static int option_app_info = 0x7f0902bc;

    public static int option_email = 0x7f0902bd;

    public static int option_whatsapp = 0x7f0902be;

    public static int original_price_total_12_month = 0x7f0902bf;

    public static int original_price_total_1_month = 0x7f0902c0;

    public static int original_price_total_3_month = 0x7f0902c1;

    public static int permission_ll = 0x7f0902d0;

    public static int permissions_title = 0x7f0902d1;

    public static int pickerHours = 0x7f0902d2;

    public static int pickerMinutes = 0x7f0902d3;

    public static int pickerSeconds = 0x7f0902d4;

    public static int placeholder = 0x7f0902d6;

    public static int plan_12_months_wrapper = 0x7f0902d7;

    public static int plan_1_month_wrapper = 0x7f0902d8;

    public static int plan_3_months_wrapper = 0x7f0902d9;

    public static int popularLabel = 0x7f0902da;

    public static int popupContainer = 0x7f0902db;

    public static int popupMessageTextView = 0x7f0902dc;

    public static int popup_app_icon = 0x7f0902dd;

    public static int popup_layout = 0x7f0902de;

    public static int prevDayButton = 0x7f0902e2;

    public static int price_total_12_month = 0x7f0902e3;

    public static int price_total_1_month = 0x7f0902e4;

    public static int price_total_3_month = 0x7f0902e5;

    public static int price_week_12_months = 0x7f0902e6;

    public static int price_week_1_month = 0x7f0902e7;

    public static int price_week_3_months = 0x7f0902e8;

    public static int privacyPolicy_tv = 0x7f0902ea;

    public static int progressBar = 0x7f0902eb;

    public static int progressBarLL = 0x7f0902ec;

    public static int progressBar_blockTime = 0x7f0902ed;

    public static int recyclerViewApps = 0x7f0902f4;

    public static int recyclerViewSessions = 0x7f0902f5;

    public static int recyclerViewUser = 0x7f0902f6;

    public static int recycler_suggested_apps = 0x7f0902f7;

    public static int recycler_top_apps = 0x7f0902f8;

    public static int recycler_view = 0x7f0902f9;

    public static int recycler_view_day_groups = 0x7f0902fa;

    public static int recycler_view_taskA = 0x7f0902fb;

    public static int recycler_view_taskB = 0x7f0902fc;

    public static int recycler_view_taskC = 0x7f0902fd;

    public static int referenceMessage = 0x7f0902fe;

    public static int refreshButton = 0x7f0902ff;

    public static int rl_screen_delay = 0x7f090309;

    public static int rvTimeBlocks = 0x7f09030c;

    public static int rv_shorts_content_items = 0x7f09030d;

    public static int screen_usage_ll = 0x7f090313;

    public static int screen_usage_tv = 0x7f090314;

    public static int scrollView2 = 0x7f090319;

    public static int searchViewApps = 0x7f09031b;

    public static int season_apps_block_tv = 0x7f090326;

    public static int selected_recyclerView = 0x7f09032a;

    public static int sendButton = 0x7f09032c;

    public static int sessionText = 0x7f09032d;

    public static int sessionsCard = 0x7f09032e;

    public static int shimmer_app_item = 0x7f090331;

    public static int shimmer_top_usage_frg = 0x7f090332;

    public static int shimmer_usage_fragment = 0x7f090333;

    public static int shimmer_usage_time = 0x7f090334;

    public static int sound_perim_img_btn = 0x7f090342;

    public static int sound_tutorial_img = 0x7f090343;

    public static int sound_tutorial_img_btn = 0x7f090344;

    public static int startTime_tv = 0x7f090354;

    public static int stopwatchButton = 0x7f09035b;

    public static int stopwatchIcon = 0x7f09035c;

    public static int stopwatchText = 0x7f09035d;

    public static int subActive_cross_mark_ll = 0x7f09035f;

    public static int subActive_help_tv = 0x7f090360;

    public static int subActive_ivClose = 0x7f090361;

    public static int subActive_privacyPolicy_tv = 0x7f090362;

    public static int sub_price_week_12_months = 0x7f090363;

    public static int sub_price_week_1_month = 0x7f090364;

    public static int sub_price_week_3_months = 0x7f090365;

    public static int subscription_ll = 0x7f090368;

    public static int suggestedQuestion1 = 0x7f090369;

    public static int suggestedQuestion2 = 0x7f09036a;

    public static int suggestedQuestion3 = 0x7f09036b;

    public static int suggestedQuestionsLayout = 0x7f09036c;

    public static int suggested_title = 0x7f09036d;

    public static int surprizeBoxDiscount_layout = 0x7f09036f;

    public static int surprizeBox_animation = 0x7f090370;

    public static int switchBuiltIn = 0x7f090371;

    public static int switch_button = 0x7f090372;

    public static int taskA = 0x7f090381;

    public static int taskB = 0x7f090382;

    public static int taskC = 0x7f090383;

    public static int taskDetailsContainer = 0x7f090384;

    public static int textFooterNote = 0x7f090388;

    public static int textMonthlyCost = 0x7f090389;

    public static int textOldPrice = 0x7f09038a;

    public static int textPlanName = 0x7f09038b;

    public static int textPrice = 0x7f09038c;

    public static int textSubtitle = 0x7f090390;

    public static int textView = 0x7f090392;

    public static int textView2 = 0x7f090393;

    public static int textView3 = 0x7f090394;

    public static int textView4 = 0x7f090395;

    public static int textView7 = 0x7f090396;

    public static int textView8 = 0x7f090397;

    public static int textViewAppName = 0x7f090398;

    public static int textViewDate = 0x7f090399;

    public static int textViewStoreTitle = 0x7f09039a;

    public static int textViewStreakCount = 0x7f09039b;

    public static int textViewStreakMain = 0x7f09039c;

    public static int textViewTime = 0x7f09039d;

    public static int textViewTitle = 0x7f09039e;

    public static int textViewUnlock = 0x7f09039f;

    public static int textViewUserTitle = 0x7f0903a0;

    public static int textViewWebsite = 0x7f0903a1;

    public static int textViewWorkApp1 = 0x7f0903a2;

    public static int textViewWorkApp2 = 0x7f0903a3;

    public static int textViewWorkApp3 = 0x7f0903a4;

    public static int text_congrats = 0x7f0903a5;

    public static int til_feedback = 0x7f0903af;

    public static int time1 = 0x7f0903b1;

    public static int time2 = 0x7f0903b2;

    public static int time3 = 0x7f0903b3;

    public static int timerButton = 0x7f0903b4;

    public static int timerIcon = 0x7f0903b5;

    public static int timerSubText = 0x7f0903b6;

    public static int timerText = 0x7f0903b7;

    public static int timerTexts = 0x7f0903b8;

    public static int timer_container = 0x7f0903b9;

    public static int timer_row = 0x7f0903ba;

    public static int title = 0x7f0903bb;

    public static int titleTextView = 0x7f0903bd;

    public static int title_12_months = 0x7f0903be;

    public static int title_1_month = 0x7f0903bf;

    public static int title_3_months = 0x7f0903c0;

    public static int toolbar = 0x7f0903c3;

    public static int totalAllAppsScreenTimeTextView = 0x7f0903c7;

    public static int totalScreenTimeTextView = 0x7f0903c8;

    public static int totalTime = 0x7f0903c9;

    public static int total_12_months = 0x7f0903ca;

    public static int total_1_month = 0x7f0903cb;

    public static int total_3_months = 0x7f0903cc;

    public static int tutorialLL = 0x7f0903d9;

    public static int tutorialText = 0x7f0903da;

    public static int tvAutoStartDone = 0x7f0903db;

    public static int tvBadge = 0x7f0903dc;

    public static int tvBatteryOptimizationDone = 0x7f0903dd;

    public static int tvBlockTitle = 0x7f0903de;

    public static int tvDays = 0x7f0903df;

    public static int tvDisplayOverAppsDone = 0x7f0903e0;

    public static int tvEmoji = 0x7f0903e1;

    public static int tvEndTime = 0x7f0903e2;

    public static int tvHint_dia = 0x7f0903e3;

    public static int tvPercentile = 0x7f0903e4;

    public static int tvPopupEmoji = 0x7f0903e5;

    public static int tvPopupMessage = 0x7f0903e6;

    public static int tvPopupPermissionDone = 0x7f0903e7;

    public static int tvPopupTitle = 0x7f0903e8;

    public static int tvPrivacy = 0x7f0903e9;

    public static int tvStartTime = 0x7f0903ea;

    public static int tvStatus = 0x7f0903eb;

    public static int tvStreakCount = 0x7f0903ec;

    public static int tvTimeRange = 0x7f0903ed;

    public static int tvTitle = 0x7f0903ee;

    public static int tvTitle_dia = 0x7f0903ef;

    public static int tvUsage = 0x7f0903f0;

    public static int tvUsagePermissionDone = 0x7f0903f1;

    public static int tvYear_lose = 0x7f0903f2;

    public static int tv_dialog_message = 0x7f0903f3;

    public static int tv_dialog_privacy = 0x7f0903f4;

    public static int tv_dialog_title = 0x7f0903f5;

    public static int tv_discount = 0x7f0903f6;

    public static int tv_discounted_price = 0x7f0903f7;

    public static int tv_enter_offer_code = 0x7f0903f8;

    public static int tv_feedback_message = 0x7f0903f9;

    public static int tv_focus_mode_header = 0x7f0903fa;

    public static int tv_header = 0x7f0903fb;

    public static int tv_hours = 0x7f0903fc;

    public static int tv_hurry_up = 0x7f0903fd;

    public static int tv_limited_offer = 0x7f0903fe;

    public static int tv_minute = 0x7f0903ff;

    public static int tv_minutes = 0x7f090400;

    public static int tv_off = 0x7f090401;

    public static int tv_original_price = 0x7f090402;

    public static int tv_plan_duration = 0x7f090403;

    public static int tv_second = 0x7f090404;

    public static int tv_seconds = 0x7f090405;

    public static int tv_tasks_status = 0x7f090406;

    public static int tv_thanks_message = 0x7f090407;

    public static int tv_title = 0x7f090408;

    public static int tv_validation_message = 0x7f090409;

    public static int tv_year_save = 0x7f09040a;

    public static int usageGraphView = 0x7f09040f;

    public static int usageTimeTextView = 0x7f090410;

    public static int usage_time = 0x7f090411;

    public static int usage_time_CLayout = 0x7f090412;

    public static int userMessage = 0x7f090414;

    public static int weeklyLayout = 0x7f09041e;

    public static int weeklyPrice_CV = 0x7f09041f;

    public static int weeklyPrice_txt = 0x7f090420;

    public static int weekly_txt = 0x7f090421;

    public static int widget_root = 0x7f090424;

    public static int workAppsLayout = 0x7f090428;

    public static int yearlyLayout = 0x7f09042e;

    public static int yearlyPrice_txt = 0x7f09042f;

    public static int yearly_CV = 0x7f090430;

    public static int yearly_txt = 0x7f090431;

    private id() {}
  }

  public static final class layout {
    public static int activity_add_time_block = 0x7f0c001c;

    public static int activity_ai = 0x7f0c001d;

    public static int activity_app_drawer = 0x7f0c001e;

    public static int activity_block_popup = 0x7f0c001f;

    public static int activity_calculate_us = 0x7f0c0020;

    public static int activity_extra_offer = 0x7f0c0021;

    public static int activity_focus_mode = 0x7f0c0022;

    public static int activity_full_screen_popup = 0x7f0c0023;

    public static int activity_main = 0x7f0c0024;

    public static int activity_minimalistic = 0x7f0c0025;

    public static int activity_minimalistic_2 = 0x7f0c0026;

    public static int activity_onboarding = 0x7f0c0027;

    public static int activity_permission = 0x7f0c0028;

    public static int activity_shorts_blocker = 0x7f0c0029;

    public static int activity_subscription = 0x7f0c002a;

    public static int activity_test_subscription = 0x7f0c002b;

    public static int activity_uninstall_feedback_ = 0x7f0c002c;

    public static int activity_website_blocker = 0x7f0c002d;

    public static int app_bar_main = 0x7f0c002f;

    public static int app_item_home = 0x7f0c0030;

    public static int bot_message_layout = 0x7f0c0032;

    public static int customer_support = 0x7f0c0039;

    public static int dialog_accessibility_permission = 0x7f0c0049;

    public static int dialog_app_context_mini = 0x7f0c004a;

    public static int dialog_app_item = 0x7f0c004b;

    public static int dialog_focus_banner_completion = 0x7f0c004c;

    public static int dialog_offer_code_input = 0x7f0c004d;

    public static int dialog_permission_guide = 0x7f0c004e;

    public static int dialog_remove_app_mini = 0x7f0c004f;

    public static int dialog_restart_pomodoro = 0x7f0c0050;

    public static int dialog_rewards_ads = 0x7f0c0051;

    public static int dialog_select_apps = 0x7f0c0052;

    public static int dialog_streak_fullscreen = 0x7f0c0053;

    public static int drawer_content = 0x7f0c0055;

    public static int extra_discount_popup = 0x7f0c0056;

    public static int fragment_calculate_us = 0x7f0c0057;

    public static int fragment_extra_offer = 0x7f0c0058;

    public static int fragment_focus_mode = 0x7f0c0059;

    public static int fragment_home = 0x7f0c005a;

    public static int fragment_onboarding = 0x7f0c005b;

    public static int fragment_pomodoro = 0x7f0c005c;

    public static int fragment_time_picker = 0x7f0c005d;

    public static int fragment_todo_task = 0x7f0c005e;

    public static int fragment_usage = 0x7f0c005f;

    public static int header_lay = 0x7f0c0060;

    public static int item_app_usage = 0x7f0c0064;

    public static int item_day_group = 0x7f0c0065;

    public static int item_focus_session_tv = 0x7f0c0066;

    public static int item_message = 0x7f0c0067;

    public static int item_time_block = 0x7f0c0068;

    public static int item_website_user = 0x7f0c0069;

    public static int list_item_app = 0x7f0c006a;

    public static int onboarding_app_items = 0x7f0c00b0;

    public static int popup_usages_permission = 0x7f0c00b1;

    public static int shimmer_top_home = 0x7f0c00b6;

    public static int shimmer_top_usage_frg = 0x7f0c00b7;

    public static int shimmer_usage_fragment = 0x7f0c00b8;

    public static int shorts_app_item = 0x7f0c00b9;

    public static int subscription_layout_content = 0x7f0c00bc;

    public static int task_item = 0x7f0c00be;

    public static int user_message_layout = 0x7f0c00bf;

    public static int widget_layout = 0x7f0c00c0;

    private layout() {}
  }

  public static final class menu {
    public static int app_context_menu = 0x7f0e0000;

    public static int bottom_nav = 0x7f0e0001;

    public static int navigation_menu = 0x7f0e0002;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int ai_loading_animation = 0x7f110000;

    public static int animation_50_disc = 0x7f110001;

    public static int animation_blocking_season = 0x7f110002;

    public static int animation_emoji_bg = 0x7f110003;

    public static int animation_hello = 0x7f110004;

    public static int animation_surprize_box_disc = 0x7f110005;

    public static int asking_subscription = 0x7f110006;

    public static int complete_notification = 0x7f110009;

    public static int congratulations = 0x7f11000a;

    public static int first_help_us = 0x7f11000d;

    public static int first_help_us2 = 0x7f11000e;

    public static int hey_fenvanor = 0x7f11000f;

    public static int hey_fenvanor2 = 0x7f110010;

    public static int less_than_eight = 0x7f110011;

    public static int less_than_five = 0x7f110012;

    public static int less_than_three = 0x7f110013;

    public static int lose_years = 0x7f110014;

    public static int more_than_eight = 0x7f110015;

    public static int need_accessibility_permission = 0x7f110016;

    public static int need_permission = 0x7f110017;

    public static int save_years = 0x7f110018;

    public static int select_one_app = 0x7f110019;

    public static int start_notification = 0x7f11001a;

    public static int thanks_for_subscribing = 0x7f11001b;

    private raw() {}
  }

  public static final class string {
    public static int CloseDrawer = 0x7f120000;

    public static int OpenDrawer = 0x7f120001;

    public static int accessibility_service_description = 0x7f12001d;

    public static int app_name = 0x7f12001f;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120033;

    public static int gcm_defaultSenderId = 0x7f120050;

    public static int google_api_key = 0x7f120051;

    public static int google_app_id = 0x7f120052;

    public static int google_crash_reporting_api_key = 0x7f120053;

    public static int google_storage_bucket = 0x7f120054;

    public static int hello_blank_fragment = 0x7f120055;

    public static int project_id = 0x7f1200d2;

    public static int refresh_cd = 0x7f1200d3;

    public static int shortcut_uninstall = 0x7f1200df;

    public static int shortcut_uninstall_disabled = 0x7f1200e0;

    public static int shortcut_uninstall_long = 0x7f1200e1;

    public static int widget_title = 0x7f1200e6;

    private string() {}
  }

  public static final class style {
    public static int DialogButton = 0x7f130122;

    public static int FullscreenOverlayTheme = 0x7f130132;

    public static int NumberPickerTheme = 0x7f130147;

    public static int SuggestedQuestionStyle = 0x7f1301a5;

    public static int ThemeDialogTimePicker = 0x7f13028f;

    public static int ThemeOverlay_SearchView_Dark = 0x7f130302;

    public static int Theme_FenvaNorTimeToSave = 0x7f130223;

    public static int Widget_SegmentedButton = 0x7f130482;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 0x7f150000;

    public static int backup_rules = 0x7f150001;

    public static int data_extraction_rules = 0x7f150003;

    public static int file_paths = 0x7f150004;

    public static int screen_time_widget_info = 0x7f150007;

    public static int uninstall_shortcuts = 0x7f150008;

    private xml() {}
  }
}
