/*
 * Holds a table of named int identifiers as public static fields on a final class that cannot be
 * instantiated, so other code reads each one as R$id.name without creating an object. Each field
 * gets its value from its initializer when the class is first initialized, and no code in this
 * class changes it afterwards. None of the fields is declared final, so they are ordinary static
 * variables rather than compile-time constants. In every run traced below, values rise with the
 * lexical order of the names and leave gaps between many neighbours, so each id has to be read
 * from its own field and never computed from another.
 */
package com.bridarex.chair;

/**
 * Being final with only a private constructor makes the type a pure namespace for the static
 * fields below: nothing outside it can subclass it or create an instance, and every member is
 * reached through the class name.
 */
public final class R$id {
  /**
   * This is the only constructor, and it is private and empty, so new R$id() does not compile
   * outside this class; no code in this class calls it either, so all access goes through the
   * static fields.
   */
  private R$id() {}

  /**
   * These fields are static but not final, so Java does not treat them as constant expressions.
   * Each read fetches the field's current value at run time instead of having the number copied
   * into the reading class. None of them can be a case label in a switch statement, so code that
   * branches on these ids has to use if/else comparisons. Any code that can see the class can also
   * assign a new value, and every later read then sees that new value.
   */
  public static int BLOCK = 2131361793;

  public static int BOTH = 2131361794;

  /**
   * This is a different field from the lowercase bottom (2131362164), because Java names are
   * case-sensitive. The two values differ by 369, so picking the wrong spelling silently yields a
   * different id rather than a compile error.
   */
  public static int BOTTOM = 2131361795;

  public static int BOTTOM_END = 2131361796;

  public static int BOTTOM_START = 2131361797;

  /**
   * The four BaseQuickAdapter_ fields hold the four consecutive values 2131361798 to 2131361801,
   * ordered by their suffixes as text: databinding, dragging, swiping, viewholder.
   */
  public static int BaseQuickAdapter_databinding_support = 2131361798;

  public static int BaseQuickAdapter_dragging_support = 2131361799;

  public static int BaseQuickAdapter_swiping_support = 2131361800;

  public static int BaseQuickAdapter_viewholder_support = 2131361801;

  /**
   * The value jumps from 2131361801 to 2131361803 and skips 2131361802. The table is not
   * contiguous, so adding an offset to one id to reach another gives wrong results; take every id
   * from its own field.
   */
  public static int FHD_item_resolution = 2131361803;

  public static int FixedBehind = 2131361805;

  public static int FixedFront = 2131361806;

  /**
   * The three _item_resolution fields lie apart (FHD 2131361803, HD 2131361808, SD 2131361817)
   * only because other names sort between them. Their relative sizes come from spelling, so
   * comparing them says nothing about the choices they name.
   */
  public static int HD_item_resolution = 2131361808;

  public static int LEFT = 2131361809;

  public static int MatchLayout = 2131361811;

  /**
   * NONE maps to 2131361812 but none maps to 2131363781, a gap of 1969. NORMAL and normal differ
   * by 1970, so no fixed offset links an uppercase field to its lowercase twin.
   */
  public static int NONE = 2131361812;

  public static int NORMAL = 2131361813;

  public static int NO_DEBUG = 2131361814;

  /**
   * RIGHT (2131361816) and right (2131364184) differ by 2368, while LEFT and left differ by 1640.
   * This is another pair where the letter case alone picks a different value.
   */
  public static int RIGHT = 2131361816;

  public static int SD_item_resolution = 2131361817;

  /**
   * SELECT is 2131361818 and SHOW_ALL is 2131361820, so 2131361819 is skipped. The three SHOW_
   * fields that follow, however, are consecutive at 2131361820 to 2131361822.
   */
  public static int SELECT = 2131361818;

  public static int SHOW_ALL = 2131361820;

  public static int SHOW_PATH = 2131361821;

  public static int SHOW_PROGRESS = 2131361822;

  /**
   * Scale (2131361824) and scale (2131364319) are distinct fields 2495 apart. Code must name the
   * exact spelling whose value it compares against.
   */
  public static int Scale = 2131361824;

  /**
   * TOP is 2131361825 while the lowercase top is 2131364828, a difference of 3003.
   */
  public static int TOP = 2131361825;

  public static int TOP_END = 2131361826;

  public static int TOP_START = 2131361827;

  /**
   * TRIANGLE (2131361828) and triangle (2131364858) differ by 3030, so each uppercase and
   * lowercase pair in this table has its own unrelated gap.
   */
  public static int TRIANGLE = 2131361828;

  public static int Translate = 2131361829;

  /**
   * The leading underscore places this name after every name that starts with an uppercase letter
   * and before every name that starts with a lowercase letter, because '_' (95) lies between 'Z'
   * (90) and 'a' (97). That is why its value 2131361830 falls between Translate (2131361829) and
   * accelerate (2131361831).
   */
  public static int _ll_temp = 2131361830;

  public static int accelerate = 2131361831;

  public static int accessRecordsTips = 2131361837;

  public static int accessibility_action_clickable_span = 2131361838;

  /**
   * The 32 accessibility_custom_action_ fields, with suffixes 0 to 31, take the 32 consecutive
   * values 2131361839 to 2131361870. They are ordered by suffix as text, not as a number: _1
   * (2131361840) is followed by _10 to _19. A numeric index n therefore cannot become a field
   * value as 2131361839 + n. For n = 2 that sum gives 2131361841, which is the value of _10.
   */
  public static int accessibility_custom_action_0 = 2131361839;

  public static int accessibility_custom_action_1 = 2131361840;

  /**
   * _10 directly follows _1 (2131361840) because the string "10" sorts before "2"; it gets
   * 2131361841.
   */
  public static int accessibility_custom_action_10 = 2131361841;

  public static int accessibility_custom_action_11 = 2131361842;

  public static int accessibility_custom_action_12 = 2131361843;

  public static int accessibility_custom_action_13 = 2131361844;

  public static int accessibility_custom_action_14 = 2131361845;

  public static int accessibility_custom_action_15 = 2131361846;

  public static int accessibility_custom_action_16 = 2131361847;

  public static int accessibility_custom_action_17 = 2131361848;

  public static int accessibility_custom_action_18 = 2131361849;

  public static int accessibility_custom_action_19 = 2131361850;

  /**
   * The value 2131361851 equals 2131361839 + 12, because after _0 the eleven names _1 and _10 to
   * _19 sort ahead of _2.
   */
  public static int accessibility_custom_action_2 = 2131361851;

  /**
   * _20 to _29 follow _2 in the same textual order, at 2131361852 to 2131361861.
   */
  public static int accessibility_custom_action_20 = 2131361852;

  public static int accessibility_custom_action_21 = 2131361853;

  public static int accessibility_custom_action_22 = 2131361854;

  public static int accessibility_custom_action_23 = 2131361855;

  public static int accessibility_custom_action_24 = 2131361856;

  public static int accessibility_custom_action_25 = 2131361857;

  public static int accessibility_custom_action_26 = 2131361858;

  public static int accessibility_custom_action_27 = 2131361859;

  public static int accessibility_custom_action_28 = 2131361860;

  public static int accessibility_custom_action_29 = 2131361861;

  /**
   * _3 comes after _29 and gets 2131361862, and _30 and _31 come next at 2131361863 and
   * 2131361864.
   */
  public static int accessibility_custom_action_3 = 2131361862;

  public static int accessibility_custom_action_30 = 2131361863;

  public static int accessibility_custom_action_31 = 2131361864;

  public static int accessibility_custom_action_4 = 2131361865;

  public static int accessibility_custom_action_5 = 2131361866;

  public static int accessibility_custom_action_6 = 2131361867;

  public static int accessibility_custom_action_7 = 2131361868;

  public static int accessibility_custom_action_8 = 2131361869;

  /**
   * This is the last field of the run at 2131361870 = 2131361839 + 31, even though its suffix is
   * 9; _31 sits earlier at 2131361864.
   */
  public static int accessibility_custom_action_9 = 2131361870;

  public static int accountView = 2131361880;

  public static int action0 = 2131361881;

  public static int actionCard = 2131361883;

  public static int actionDown = 2131361885;

  public static int actionDownUp = 2131361886;

  public static int actionUp = 2131361890;

  public static int actionView = 2131361891;

  /**
   * The seven action_bar fields, from action_bar itself to action_bar_title, take the consecutive
   * values 2131361892 to 2131361898.
   */
  public static int action_bar = 2131361892;

  public static int action_bar_activity_content = 2131361893;

  public static int action_bar_container = 2131361894;

  public static int action_bar_root = 2131361895;

  public static int action_bar_spinner = 2131361896;

  public static int action_bar_subtitle = 2131361897;

  public static int action_bar_title = 2131361898;

  public static int action_container = 2131361899;

  public static int action_context_bar = 2131361900;

  public static int action_divider = 2131361901;

  public static int action_image = 2131361902;

  public static int action_menu_divider = 2131361903;

  public static int action_menu_presenter = 2131361904;

  public static int action_mode_bar = 2131361905;

  public static int action_mode_bar_stub = 2131361906;

  public static int action_mode_close_button = 2131361907;

  public static int action_text = 2131361908;

  public static int actions = 2131361910;

  public static int activity_chooser_view_content = 2131361913;

  /**
   * add is 2131361916 and addBabyInTv is 2131361918, so add-prefixed names are already spread out
   * with gaps between them.
   */
  public static int add = 2131361916;

  public static int addBabyInTv = 2131361918;

  public static int addInfoCancel = 2131361922;

  public static int addInfoContextTitle = 2131361923;

  public static int addInfoContextTv = 2131361924;

  public static int addRecordTv = 2131361927;

  public static int addShare = 2131361928;

  public static int add_to_device = 2131361933;

  public static int advance = 2131361934;

  public static int ageRadioGroup = 2131361936;

  public static int agree = 2131361939;

  public static int aiTitleTv = 2131361946;

  public static int albumView = 2131361971;

  public static int album_name = 2131361972;

  public static int alertTitle = 2131361973;

  public static int aligned = 2131361974;

  public static int all = 2131361977;

  public static int allImage = 2131361978;

  public static int allStates = 2131361980;

  public static int animateToEnd = 2131361989;

  public static int animateToStart = 2131361990;

  public static int antiClockwise = 2131361991;

  public static int anticipate = 2131361992;

  public static int appVersion = 2131361998;

  public static int appbar = 2131362000;

  public static int arc = 2131362004;

  public static int arrow = 2131362005;

  public static int asConfigured = 2131362008;

  public static int async = 2131362011;

  public static int attachPopupContainer = 2131362012;

  public static int audienceTitle = 2131362013;

  public static int audio_status = 2131362015;

  public static int auto = 2131362019;

  public static int autoComplete = 2131362021;

  public static int autoCompleteToEnd = 2131362022;

  public static int autoCompleteToStart = 2131362023;

  public static int autoHide = 2131362024;

  public static int autoLimit = 2131362025;

  public static int availableSpace = 2131362027;

  public static int averageMealLayout = 2131362029;

  public static int babyHeadIv = 2131362048;

  public static int babyHeadLayout = 2131362049;

  public static int babyName = 2131362058;

  public static int babySelet = 2131362066;

  public static int babySleepCancel = 2131362067;

  public static int back = 2131362087;

  public static int background = 2131362095;

  public static int barrier = 2131362101;

  public static int baseWebView = 2131362104;

  public static int baseline = 2131362105;

  public static int beautyProgress = 2131362108;

  public static int bestChoice = 2131362111;

  public static int bindIv = 2131362115;

  public static int bindLayout = 2131362116;

  public static int bindResultIv = 2131362117;

  public static int bindResultTv = 2131362118;

  public static int bindStatusLayout = 2131362119;

  public static int bindSuccessIv = 2131362120;

  public static int bindTitleTv = 2131362122;

  public static int bindTv = 2131362123;

  public static int bindingLayout = 2131362124;

  public static int blocking = 2131362126;

  public static int blueLoading = 2131362127;

  public static int bluetoothConnectIv = 2131362128;

  public static int bluetoothConnectLayout = 2131362129;

  public static int bluetoothConnectSuccessIv = 2131362130;

  public static int bluetoothConnectTv = 2131362131;

  public static int bold = 2131362133;

  public static int both_month_week_view = 2131362147;

  public static int bottom = 2131362164;

  public static int bottomEndToTopStart = 2131362169;

  public static int bottomLayout = 2131362170;

  public static int bottomLeftToTopRight = 2131362172;

  public static int bottomMiddleLine = 2131362174;

  public static int bottomPopupContainer = 2131362175;

  public static int bottomRightToTopLeft = 2131362177;

  public static int bottomStartToTopEnd = 2131362179;

  public static int bottomToTop = 2131362180;

  public static int bottom_edit_area = 2131362184;

  public static int bottom_fill_view = 2131362185;

  public static int bottom_guide_line = 2131362186;

  public static int bottom_player_menu = 2131362187;

  public static int bottom_player_menu_small_screen = 2131362188;

  public static int bottom_right = 2131362189;

  public static int bounce = 2131362190;

  public static int box_agree = 2131362194;

  public static int bt_picture = 2131362236;

  public static int bt_speak = 2131362237;

  public static int bt_videoRecord = 2131362238;

  public static int bt_voice = 2131362239;

  /**
   * btn_cancel (2131362240) is one of several separate cancel ids: cancel 2131362292, cancelBtn
   * 2131362293, cancel_button 2131362300 and tv_cancel 2131364911. Each is its own value, and
   * comparing against the wrong one never matches.
   */
  public static int btn_cancel = 2131362240;

  public static int btn_confirm = 2131362241;

  public static int btn_full_snapshot = 2131362243;

  public static int btn_full_speak = 2131362244;

  public static int btn_full_videoRecord = 2131362245;

  public static int btn_gallery = 2131362246;

  public static int btn_get_beat = 2131362247;

  public static int btn_local_voice = 2131362248;

  public static int btn_menu = 2131362249;

  public static int btn_menu_fence = 2131362250;

  public static int btn_menu_reset = 2131362251;

  public static int btn_retry = 2131362254;

  public static int btn_snapshot = 2131362255;

  public static int btn_speak = 2131362256;

  public static int btn_start = 2131362257;

  public static int btn_update = 2131362259;

  public static int btn_voice = 2131362260;

  public static int bubbleContainer = 2131362261;

  public static int buttonPanel = 2131362264;

  public static int calendarLayout = 2131362267;

  public static int calendarView = 2131362269;

  public static int callMeasure = 2131362271;

  public static int camera = 2131362272;

  public static int cameraDeviceTipsView = 2131362273;

  public static int cameraFirmware = 2131362274;

  public static int cameraFirmwareRl = 2131362275;

  public static int cameraIp = 2131362276;

  public static int cameraIpRl = 2131362277;

  public static int cameraMAC = 2131362278;

  public static int cameraMACRl = 2131362279;

  public static int cameraModel = 2131362280;

  public static int cameraModelRl = 2131362281;

  public static int cameraWIFI = 2131362284;

  public static int cameraWifiRl = 2131362285;

  public static int cameraWifi_Singal = 2131362286;

  public static int camera_unbind = 2131362290;

  public static int camera_wifi_name = 2131362291;

  public static int cancel = 2131362292;

  public static int cancelBtn = 2131362293;

  public static int cancelIv = 2131362296;

  public static int cancelTv = 2131362297;

  public static int cancelView = 2131362298;

  public static int cancel_action = 2131362299;

  public static int cancel_button = 2131362300;

  public static int cardView = 2131362311;

  public static int carryVelocity = 2131362323;

  public static int center = 2131362326;

  public static int centerCrop = 2131362327;

  public static int centerInside = 2131362328;

  public static int centerPopupContainer = 2131362330;

  public static int chain = 2131362335;

  public static int chain2 = 2131362336;

  public static int chains = 2131362337;

  public static int chairAudienceIv = 2131362338;

  public static int chairAudienceTv = 2131362339;

  public static int chairBarChart = 2131362340;

  public static int chairFm = 2131362342;

  public static int chairLineChart = 2131362343;

  public static int chairLookBaby = 2131362344;

  public static int chairPlayback = 2131362346;

  public static int chairSdcardIv = 2131362347;

  public static int chairSetIv = 2131362348;

  /**
   * chair_live_bg is 2131362350, and the eight chair_main_ fields after it fill 2131362351 to
   * 2131362358 with no gap.
   */
  public static int chair_live_bg = 2131362350;

  public static int chair_main_meal_update_time_tv = 2131362351;

  public static int chair_main_playback_centerline = 2131362352;

  public static int chair_main_playback_iv = 2131362353;

  public static int chair_main_playback_tv = 2131362354;

  public static int chair_main_report_centerline = 2131362355;

  public static int chair_main_report_iv = 2131362356;

  public static int chair_main_report_tv = 2131362357;

  public static int chair_main_report_update_time_tv = 2131362358;

  public static int checkAppVersion = 2131362375;

  public static int checkAppVersionResult = 2131362376;

  public static int checkBackground = 2131362377;

  public static int checkDevicePower = 2131362384;

  public static int checkDevicePowerResult = 2131362385;

  public static int checkFailedBack = 2131362386;

  public static int checkFailedLayout = 2131362387;

  public static int checkFailedRetry = 2131362388;

  public static int checkFirmwareVersion = 2131362389;

  public static int checkFirmwareVersionResult = 2131362390;

  public static int checkNetworkInfo = 2131362393;

  public static int checkNetworkInfoResult = 2131362394;

  public static int checkSuccessfully = 2131362396;

  public static int checkWiFi = 2131362398;

  public static int check_view = 2131362399;

  /**
   * checkbox is 2131362400, and the ten checkbox_ fields after it fill 2131362401 to 2131362410,
   * so this run of eleven has no gaps.
   */
  public static int checkbox = 2131362400;

  public static int checkbox_collect = 2131362401;

  public static int checkbox_live = 2131362402;

  public static int checkbox_menu = 2131362403;

  public static int checkbox_micro = 2131362404;

  public static int checkbox_music = 2131362405;

  public static int checkbox_news = 2131362406;

  public static int checkbox_playback = 2131362407;

  public static int checkbox_video = 2131362408;

  public static int checkbox_voice = 2131362409;

  public static int checkbox_wonderful = 2131362410;

  public static int checked = 2131362411;

  public static int checkedView = 2131362412;

  public static int choose = 2131362413;

  public static int chronometer = 2131362420;

  public static int circle = 2131362421;

  public static int circleBarView = 2131362422;

  public static int circle_center = 2131362424;

  public static int circular_bubble = 2131362425;

  /**
   * Unlike the checkbox_ run, the cl_ fields have gaps: cl_content is 2131362431 and cl_head is
   * 2131362433. The 16 cl_ fields spread over 25 values, from 2131362428 to 2131362452, so their
   * count cannot be inferred from the first and last values.
   */
  public static int cl_blue_content = 2131362428;

  public static int cl_blue_tips = 2131362429;

  public static int cl_collect = 2131362430;

  public static int cl_content = 2131362431;

  public static int cl_head = 2131362433;

  /**
   * cl_live (2131362435) exceeds checkbox_live (2131362402) by 33, but cl_news exceeds
   * checkbox_news by 34. Fields that share a suffix under different prefixes have no fixed offset
   * between them.
   */
  public static int cl_live = 2131362435;

  public static int cl_menu = 2131362436;

  public static int cl_micro = 2131362437;

  public static int cl_music = 2131362438;

  public static int cl_news = 2131362440;

  public static int cl_playback = 2131362441;

  public static int cl_private = 2131362442;

  public static int cl_title = 2131362448;

  public static int cl_video = 2131362449;

  public static int cl_voice = 2131362450;

  public static int cl_wonderful = 2131362452;

  public static int clear_text = 2131362456;

  public static int clip_menu_filter = 2131362458;

  public static int clip_menu_music = 2131362459;

  public static int clip_menu_pag_bg = 2131362460;

  public static int clip_menu_parent_view = 2131362461;

  public static int clip_menu_tab = 2131362462;

  public static int clockwise = 2131362464;

  public static int close = 2131362465;

  public static int closeIv = 2131362468;

  public static int closeTv = 2131362469;

  public static int closest = 2131362474;

  public static int collapsing_toolbar = 2131362485;

  public static int color = 2131362493;

  public static int compress = 2131362510;

  /**
   * The confirm ids are all distinct values: confirm 2131362511, confirmBtn 2131362512,
   * confirm_button 2131362521, dialog_confirm 2131362719 and tv_confirm 2131364918.
   */
  public static int confirm = 2131362511;

  public static int confirmBtn = 2131362512;

  public static int confirmCard = 2131362513;

  public static int confirmCardView = 2131362514;

  public static int confirmTv = 2131362519;

  public static int confirmView = 2131362520;

  public static int confirm_button = 2131362521;

  public static int connectIv = 2131362522;

  public static int connectLayout = 2131362523;

  public static int connectProgressBar = 2131362524;

  public static int connectProgressTv = 2131362525;

  public static int connectSuccessIv = 2131362526;

  public static int connectTv = 2131362527;

  public static int constrain_layout_title = 2131362532;

  public static int constraint = 2131362533;

  public static int container = 2131362534;

  public static int content = 2131362535;

  public static int contentIv = 2131362539;

  public static int contentLayout = 2131362540;

  public static int contentPanel = 2131362541;

  public static int contentScrolView = 2131362544;

  public static int contentTv = 2131362547;

  public static int contiguous = 2131362551;

  public static int continuousVelocity = 2131362552;

  /**
   * The ten control fields fill 2131362553 to 2131362562 without gaps, and each direction's Touch
   * field is one above its plain field (controlLeft 2131362556, controlLeftTouch 2131362557). That
   * pairing holds only because no other name sorts between them, so it is not something to compute
   * with.
   */
  public static int controlDown = 2131362553;

  public static int controlDownTouch = 2131362554;

  public static int controlLayout = 2131362555;

  public static int controlLeft = 2131362556;

  public static int controlLeftTouch = 2131362557;

  public static int controlMenuView = 2131362558;

  public static int controlRight = 2131362559;

  public static int controlRightTouch = 2131362560;

  public static int controlUp = 2131362561;

  public static int controlUpTouch = 2131362562;

  public static int controls_shadow = 2131362563;

  public static int controls_wrapper = 2131362564;

  public static int coordinator = 2131362565;

  public static int cos = 2131362568;

  public static int counterclockwise = 2131362570;

  public static int cradle = 2131362574;

  public static int ctv_no_longer_remind = 2131362578;

  public static int ctv_tips = 2131362579;

  public static int current = 2131362580;

  public static int currentState = 2131362583;

  public static int custom = 2131362584;

  public static int customIv = 2131362586;

  public static int customPanel = 2131362587;

  public static int customTimeTitleTv = 2131362589;

  public static int customTimeTv = 2131362590;

  public static int cut = 2131362599;

  public static int cv_cover = 2131362600;

  public static int dash = 2131362601;

  public static int dateLayout = 2131362604;

  public static int dateTv = 2131362608;

  public static int dateView = 2131362610;

  public static int date_picker_actions = 2131362611;

  public static int days_checkbox = 2131362613;

  public static int days_textView = 2131362614;

  public static int deadlineTimeView = 2131362616;

  public static int decelerate = 2131362618;

  public static int decelerateAndComplete = 2131362619;

  /**
   * decode and its five decode_ companions take the six consecutive values 2131362620 to
   * 2131362625.
   */
  public static int decode = 2131362620;

  public static int decode_description = 2131362621;

  public static int decode_error = 2131362622;

  public static int decode_failed = 2131362623;

  public static int decode_succeeded = 2131362624;

  public static int decode_switch = 2131362625;

  public static int decor_content_parent = 2131362626;

  public static int default_activity_button = 2131362628;

  public static int default_mode = 2131362629;

  public static int delete = 2131362632;

  public static int deleteAccount_cancel = 2131362633;

  public static int deleteIv = 2131362635;

  public static int deleteReason = 2131362636;

  public static int deleteShareIv = 2131362637;

  public static int deleteShareTv = 2131362638;

  public static int deleteTv = 2131362639;

  public static int deleteView = 2131362640;

  public static int delete_text = 2131362641;

  public static int deltaRelative = 2131362642;

  public static int design_bottom_sheet = 2131362644;

  public static int design_menu_item_action_area = 2131362645;

  public static int design_menu_item_action_area_stub = 2131362646;

  public static int design_menu_item_text = 2131362647;

  public static int design_navigation_view = 2131362648;

  public static int deviceAccount = 2131362656;

  public static int deviceIcon = 2131362660;

  public static int deviceName = 2131362677;

  public static int devicePermission = 2131362683;

  public static int devicePower = 2131362684;

  public static int deviceShareState = 2131362686;

  public static int deviceType = 2131362692;

  public static int device_name = 2131362701;

  public static int device_share_title = 2131362703;

  public static int device_share_title01 = 2131362704;

  public static int devideNameLayout = 2131362705;

  /**
   * The dialog fields form an unbroken run of 24 values, 2131362706 to 2131362729. All the
   * camelCase names come first, because uppercase letters sort before '_'. As a result
   * dialogTitleTv (2131362717) and dialog_title (2131362729) end up 12 apart.
   */
  public static int dialogCancelTv = 2131362706;

  public static int dialogCenterWheelView = 2131362707;

  public static int dialogConfirmTv = 2131362708;

  public static int dialogContent = 2131362709;

  public static int dialogContentTv = 2131362710;

  public static int dialogLeftWheelView = 2131362711;

  public static int dialogRightWheelView = 2131362712;

  public static int dialogSureTv = 2131362713;

  public static int dialogTitleIv = 2131362714;

  public static int dialogTitleLeftTv = 2131362715;

  public static int dialogTitleRightTv = 2131362716;

  public static int dialogTitleTv = 2131362717;

  public static int dialog_button = 2131362718;

  public static int dialog_confirm = 2131362719;

  /**
   * Here dialog_content_n equals 2131362719 + n for n = 1 to 6. This works only because no suffix
   * has two digits, unlike the accessibility_custom_action_ run, where that pattern breaks after
   * _1.
   */
  public static int dialog_content_1 = 2131362720;

  public static int dialog_content_2 = 2131362721;

  public static int dialog_content_3 = 2131362722;

  public static int dialog_content_4 = 2131362723;

  public static int dialog_content_5 = 2131362724;

  public static int dialog_content_6 = 2131362725;

  public static int dialog_modal_cancel = 2131362726;

  public static int dialog_modal_ok = 2131362727;

  public static int dialog_modal_title = 2131362728;

  public static int dialog_title = 2131362729;

  public static int disabled = 2131362781;

  public static int disjoint = 2131362787;

  public static int divider = 2131362788;

  public static int doorbell_wifi_pwd_Iv = 2131362790;

  public static int downIv = 2131362793;

  public static int download = 2131362794;

  public static int download_again = 2131362802;

  public static int download_text = 2131362803;

  public static int dragAnticlockwise = 2131362804;

  public static int dragClockwise = 2131362805;

  public static int dragDown = 2131362806;

  public static int dragEnd = 2131362807;

  public static int dragLeft = 2131362808;

  public static int dragRight = 2131362809;

  public static int dragStart = 2131362810;

  public static int dragUp = 2131362811;

  public static int drawerContentContainer = 2131362812;

  public static int drawerLayout = 2131362813;

  public static int dropdown_menu = 2131362819;

  public static int durationLayout = 2131362823;

  public static int easeIn = 2131362826;

  public static int easeInOut = 2131362827;

  public static int easeOut = 2131362828;

  public static int east = 2131362829;

  public static int edge = 2131362831;

  public static int editNicknameView = 2131362834;

  public static int editSaveView = 2131362835;

  public static int edit_query = 2131362839;

  public static int edit_text_id = 2131362840;

  public static int elastic = 2131362841;

  public static int embed = 2131362843;

  public static int empty = 2131362844;

  public static int emptyLayout = 2131362848;

  public static int emptyTips = 2131362850;

  public static int emptyView = 2131362854;

  public static int end = 2131362857;

  public static int endHou = 2131362858;

  public static int endMiddleDot = 2131362859;

  public static int endMin = 2131362860;

  public static int endTitle = 2131362864;

  public static int endToStart = 2131362865;

  public static int end_padder = 2131362866;

  public static int enter_chair_live = 2131362870;

  public static int enter_chair_playback = 2131362872;

  public static int enter_chair_report = 2131362873;

  public static int entireSpace = 2131362876;

  public static int escape = 2131362880;

  public static int et_input = 2131362886;

  public static int et_wifi_account = 2131362891;

  public static int et_wifi_pwd = 2131362892;

  public static int eventCheckBox = 2131362894;

  public static int eventDownload = 2131362895;

  public static int eventLogo = 2131362897;

  public static int eventTime = 2131362901;

  public static int eventType = 2131362903;

  public static int event_load_bg = 2131362906;

  public static int event_logo = 2131362907;

  public static int event_name = 2131362908;

  public static int event_time = 2131362909;

  public static int exceptionTipsView = 2131362910;

  public static int exceptionView = 2131362911;

  public static int expand = 2131362916;

  public static int expandView = 2131362917;

  public static int expand_activities_button = 2131362918;

  public static int expanded_menu = 2131362919;

  public static int expansionIv = 2131362920;

  public static int fade = 2131362936;

  public static int failedLayout = 2131362940;

  public static int feedback = 2131362948;

  public static int fill = 2131362953;

  public static int filled = 2131362956;

  public static int filterName = 2131362957;

  public static int filters = 2131362959;

  public static int firmWareIv = 2131362961;

  public static int firmwareVersion = 2131362966;

  public static int firmware_update_arrow = 2131362967;

  public static int firstBtnTv = 2131362968;

  public static int first_day_of_month = 2131362970;

  public static int first_item = 2131362971;

  public static int first_item_image = 2131362972;

  public static int first_item_layout = 2131362973;

  public static int first_item_text = 2131362974;

  public static int fitCenter = 2131362975;

  public static int fitEnd = 2131362976;

  public static int fitStart = 2131362977;

  public static int fitXY = 2131362979;

  public static int fixed = 2131362980;

  public static int fl_fm_button = 2131362981;

  public static int fl_progress = 2131362982;

  public static int flip = 2131362984;

  public static int float_window = 2131362986;

  public static int floating = 2131362987;

  public static int forever = 2131363009;

  public static int formatCardView = 2131363010;

  public static int fragment_container = 2131363013;

  public static int fragment_container_view_tag = 2131363014;

  public static int frameContent = 2131363016;

  public static int frameLayout = 2131363018;

  public static int frost = 2131363031;

  public static int fullBtn = 2131363032;

  public static int fullPopupContainer = 2131363035;

  /**
   * full_screen (2131363047) and fullscreen (2131363049) are separate fields 2 apart. The
   * underscore spelling comes first because '_' (95) sorts before 's' (115), and fullscreen_header
   * follows at 2131363050.
   */
  public static int full_screen = 2131363047;

  public static int fullscreen = 2131363049;

  public static int fullscreen_header = 2131363050;

  public static int ghost_view = 2131363055;

  public static int ghost_view_holder = 2131363056;

  public static int glVideoView = 2131363057;

  public static int gl_eat_time = 2131363058;

  public static int gl_last_eat_time = 2131363059;

  public static int gl_recipes = 2131363060;

  public static int glide_custom_view_target_tag = 2131363066;

  public static int gone = 2131363068;

  public static int goneSecondBtnSpace = 2131363069;

  public static int goneTitleSpace = 2131363070;

  public static int group_divider = 2131363083;

  public static int group_media_library_edit = 2131363084;

  public static int guidance2View = 2131363101;

  public static int guidance3View = 2131363102;

  public static int guidance4View = 2131363103;

  public static int guidanceClickView = 2131363104;

  public static int guidanceLayout = 2131363105;

  public static int guidanceTipsCardView = 2131363106;

  public static int guideLine = 2131363113;

  public static int guide_bottom = 2131363118;

  public static int guide_center = 2131363119;

  public static int guideline = 2131363120;

  public static int guidelineHorizontal = 2131363121;

  public static int guidelineVertical = 2131363122;

  public static int headView = 2131363125;

  public static int header_title = 2131363126;

  public static int hidden = 2131363147;

  public static int hide_ime_id = 2131363148;

  public static int histogramChartLayout = 2131363150;

  public static int home = 2131363157;

  public static int honorRequest = 2131363171;

  public static int horizontal = 2131363172;

  public static int horizontal_center_line = 2131363174;

  public static int horizontal_only = 2131363175;

  /**
   * The four hour_ fields take 2131363180 to 2131363183 in the order 12 has, 12 no, 24 has, 24 no.
   */
  public static int hour_12_has_second = 2131363180;

  public static int hour_12_no_second = 2131363181;

  public static int hour_24_has_second = 2131363182;

  public static int hour_24_no_second = 2131363183;

  public static int humCurveChart = 2131363184;

  public static int humCurveView = 2131363185;

  public static int icon = 2131363187;

  public static int icon_group = 2131363200;

  public static int ignore = 2131363202;

  public static int ignoreRequest = 2131363203;

  public static int image = 2131363204;

  public static int imageBeauty = 2131363206;

  public static int imageBeautyLayout = 2131363207;

  public static int imageCardView = 2131363208;

  public static int imageDown = 2131363209;

  public static int imageLayout = 2131363212;

  public static int imageLike = 2131363215;

  public static int imageShare = 2131363221;

  public static int imageView = 2131363222;

  public static int image_view_crop = 2131363230;

  public static int image_view_logo = 2131363231;

  public static int image_view_state_aspect_ratio = 2131363232;

  public static int image_view_state_rotate = 2131363233;

  public static int image_view_state_scale = 2131363234;

  public static int imgRl = 2131363241;

  public static int immediateStop = 2131363246;

  public static int immersion_fits_layout_overlap = 2131363247;

  public static int immersion_navigation_bar_view = 2131363248;

  public static int immersion_status_bar_view = 2131363249;

  public static int included = 2131363255;

  public static int indeterminate = 2131363256;

  public static int indexTv = 2131363257;

  public static int indicator = 2131363259;

  public static int indicatorSeekBar = 2131363260;

  public static int indicatorStayLayout = 2131363261;

  public static int indicator_arrow = 2131363263;

  public static int indicator_container = 2131363264;

  public static int info = 2131363265;

  public static int inputCardView = 2131363268;

  public static int inputView = 2131363278;

  public static int invisible = 2131363280;

  public static int inward = 2131363283;

  public static int isb_progress = 2131363286;

  public static int italic = 2131363287;

  public static int item = 2131363289;

  public static int itemContent = 2131363293;

  public static int itemRecyclerView = 2131363305;

  public static int itemView = 2131363309;

  /**
   * item_1, item_2 and item_3 hold 2131363310 to 2131363312, directly after itemView (2131363309).
   */
  public static int item_1 = 2131363310;

  public static int item_2 = 2131363311;

  public static int item_3 = 2131363312;

  public static int item_check = 2131363313;

  public static int item_playing_status = 2131363316;

  public static int item_sub_title = 2131363318;

  public static int item_text = 2131363319;

  public static int item_title = 2131363320;

  public static int item_touch_helper_previous_elevation = 2131363321;

  public static int item_view = 2131363322;

  public static int itemsRecyclerView = 2131363323;

  public static int ivNoDataIcon = 2131363326;

  public static int iv_back = 2131363331;

  public static int iv_bg = 2131363333;

  public static int iv_blue_search = 2131363335;

  public static int iv_camera = 2131363337;

  public static int iv_catalogue = 2131363339;

  public static int iv_clip = 2131363341;

  public static int iv_close = 2131363342;

  public static int iv_cover = 2131363346;

  public static int iv_cover_bg = 2131363347;

  public static int iv_download_status = 2131363354;

  public static int iv_fm_bg = 2131363356;

  public static int iv_fm_cancel = 2131363357;

  public static int iv_fm_detail = 2131363358;

  public static int iv_head = 2131363362;

  public static int iv_image = 2131363371;

  public static int iv_instruction = 2131363373;

  public static int iv_light = 2131363374;

  public static int iv_liked = 2131363375;

  public static int iv_logo = 2131363376;

  public static int iv_media_library_close = 2131363377;

  public static int iv_music_state = 2131363380;

  public static int iv_next = 2131363381;

  public static int iv_play = 2131363385;

  public static int iv_playState = 2131363386;

  public static int iv_play_forward = 2131363387;

  public static int iv_play_like = 2131363388;

  public static int iv_play_music = 2131363389;

  public static int iv_play_status = 2131363390;

  public static int iv_select = 2131363397;

  public static int iv_set = 2131363398;

  public static int iv_six_month = 2131363399;

  public static int iv_sleep = 2131363400;

  public static int iv_status = 2131363403;

  public static int iv_tab_icon = 2131363404;

  public static int iv_thumb = 2131363405;

  public static int iv_title_left = 2131363408;

  public static int iv_title_middle = 2131363409;

  public static int iv_title_right = 2131363410;

  public static int iv_vip_res = 2131363412;

  public static int iv_volume = 2131363414;

  public static int jumpToEnd = 2131363418;

  public static int jumpToStart = 2131363419;

  public static int labeled = 2131363423;

  public static int lastMealTimeIv = 2131363425;

  public static int lastMealTitle = 2131363426;

  public static int last_click_time = 2131363429;

  public static int last_meal_tv = 2131363430;

  public static int last_select_day = 2131363431;

  public static int last_select_day_ignore_current = 2131363432;

  public static int laterCardView = 2131363433;

  public static int layout = 2131363434;

  public static int layout_aspect_ratio = 2131363439;

  public static int layout_bottom = 2131363440;

  public static int layout_rotate_wheel = 2131363443;

  public static int layout_scale_wheel = 2131363444;

  public static int layout_top = 2131363445;

  public static int left = 2131363449;

  public static int leftBtnTv = 2131363450;

  public static int leftLine = 2131363453;

  public static int leftToRight = 2131363455;

  public static int leftView = 2131363456;

  public static int legacy = 2131363457;

  public static int light = 2131363460;

  /**
   * The bare like_image is 2131363469, like_image0 to like_image6 follow at 2131363470 to
   * 2131363476, and like_image_none comes last at 2131363477 because '_' sorts after every digit.
   */
  public static int like_image = 2131363469;

  public static int like_image0 = 2131363470;

  public static int like_image1 = 2131363471;

  public static int like_image2 = 2131363472;

  public static int like_image3 = 2131363473;

  public static int like_image4 = 2131363474;

  public static int like_image5 = 2131363475;

  public static int like_image6 = 2131363476;

  public static int like_image_none = 2131363477;

  /**
   * liked is 2131363478, and liked1 to liked4 follow at 2131363479 to 2131363482.
   */
  public static int liked = 2131363478;

  public static int liked1 = 2131363479;

  public static int liked2 = 2131363480;

  public static int liked3 = 2131363481;

  public static int liked4 = 2131363482;

  public static int line = 2131363484;

  public static int line1 = 2131363485;

  public static int line3 = 2131363486;

  public static int lineChartLayout = 2131363488;

  public static int lineView = 2131363490;

  public static int linear = 2131363492;

  public static int listMode = 2131363493;

  public static int listView = 2131363494;

  public static int list_item = 2131363495;

  public static int liveAudience = 2131363497;

  public static int liveCloseIv = 2131363498;

  public static int liveDuration = 2131363499;

  public static int liveStatue = 2131363501;

  public static int ll_content = 2131363503;

  public static int ll_eat_time = 2131363504;

  public static int ll_fullscreen_bottom = 2131363505;

  public static int ll_my_like = 2131363508;

  public static int ll_set_content = 2131363512;

  public static int ll_tap = 2131363517;

  public static int ll_week = 2131363519;

  public static int ll_wonderful_moment = 2131363520;

  public static int loadProgress = 2131363521;

  public static int load_more_load_end_view = 2131363523;

  public static int load_more_load_fail_view = 2131363524;

  public static int load_more_loading_view = 2131363525;

  public static int loading = 2131363526;

  public static int loadingIcon = 2131363527;

  public static int loading_msg = 2131363530;

  public static int loading_progress = 2131363531;

  public static int loading_text = 2131363532;

  public static int loadview = 2131363533;

  public static int m3_side_sheet = 2131363543;

  public static int mainLikeLayout = 2131363545;

  public static int marquee = 2131363556;

  public static int masked = 2131363560;

  public static int match_constraint = 2131363561;

  public static int match_parent = 2131363562;

  /**
   * The twenty material_ fields fill 2131363563 to 2131363582 without gaps, and matrix follows at
   * 2131363583.
   */
  public static int material_clock_display = 2131363563;

  public static int material_clock_display_and_toggle = 2131363564;

  public static int material_clock_face = 2131363565;

  public static int material_clock_hand = 2131363566;

  public static int material_clock_level = 2131363567;

  public static int material_clock_period_am_button = 2131363568;

  public static int material_clock_period_pm_button = 2131363569;

  public static int material_clock_period_toggle = 2131363570;

  public static int material_hour_text_input = 2131363571;

  public static int material_hour_tv = 2131363572;

  public static int material_label = 2131363573;

  public static int material_minute_text_input = 2131363574;

  public static int material_minute_tv = 2131363575;

  public static int material_textinput_timepicker = 2131363576;

  public static int material_timepicker_cancel_button = 2131363577;

  public static int material_timepicker_container = 2131363578;

  public static int material_timepicker_mode_button = 2131363579;

  public static int material_timepicker_ok_button = 2131363580;

  public static int material_timepicker_view = 2131363581;

  public static int material_value_index = 2131363582;

  public static int matrix = 2131363583;

  public static int mealAverageMax = 2131363585;

  public static int mealTime = 2131363587;

  public static int mealTimeMax = 2131363588;

  public static int mealTitle = 2131363589;

  public static int mealWeek = 2131363590;

  public static int mediaCacheMaxTips = 2131363598;

  public static int media_actions = 2131363601;

  public static int menu_crop = 2131363602;

  public static int menu_loader = 2131363603;

  public static int message = 2131363604;

  public static int messageText = 2131363609;

  public static int middle = 2131363617;

  public static int middleDot = 2131363618;

  public static int mini = 2131363629;

  public static int mode_all = 2131363635;

  public static int mode_fix = 2131363636;

  public static int mode_only_current = 2131363637;

  public static int momentPlayer = 2131363646;

  public static int mon = 2131363647;

  public static int monitor_background = 2131363650;

  public static int monospace = 2131363653;

  public static int monthControlLayout = 2131363654;

  public static int monthTv = 2131363655;

  public static int month_day = 2131363657;

  public static int month_grid = 2131363658;

  public static int month_navigation_bar = 2131363659;

  public static int month_navigation_fragment_toggle = 2131363660;

  public static int month_navigation_next = 2131363661;

  public static int month_navigation_previous = 2131363662;

  public static int month_title = 2131363663;

  public static int moreTv = 2131363666;

  public static int more_my_like = 2131363668;

  public static int more_wonderfull_moment = 2131363669;

  public static int motion_base = 2131363670;

  public static int msg = 2131363676;

  public static int msgType = 2131363683;

  /**
   * The 22 mtrl_ fields take the consecutive values 2131363685 to 2131363706.
   */
  public static int mtrl_calendar_day_selector_frame = 2131363685;

  public static int mtrl_calendar_days_of_week = 2131363686;

  public static int mtrl_calendar_frame = 2131363687;

  public static int mtrl_calendar_main_pane = 2131363688;

  public static int mtrl_calendar_months = 2131363689;

  public static int mtrl_calendar_selection_frame = 2131363690;

  public static int mtrl_calendar_text_input_frame = 2131363691;

  public static int mtrl_calendar_year_selector_frame = 2131363692;

  public static int mtrl_card_checked_layer_id = 2131363693;

  public static int mtrl_child_content_container = 2131363694;

  public static int mtrl_internal_children_alpha_tag = 2131363695;

  public static int mtrl_motion_snapshot_view = 2131363696;

  public static int mtrl_picker_fullscreen = 2131363697;

  public static int mtrl_picker_header = 2131363698;

  public static int mtrl_picker_header_selection_text = 2131363699;

  public static int mtrl_picker_header_title_and_selection = 2131363700;

  public static int mtrl_picker_header_toggle = 2131363701;

  public static int mtrl_picker_text_input_date = 2131363702;

  public static int mtrl_picker_text_input_range_end = 2131363703;

  public static int mtrl_picker_text_input_range_start = 2131363704;

  public static int mtrl_picker_title_text = 2131363705;

  public static int mtrl_view_tag_bottom_padding = 2131363706;

  public static int multi_mode = 2131363708;

  public static int multiply = 2131363709;

  public static int mumLodingView = 2131363710;

  public static int music_list = 2131363721;

  public static int music_list_empty_tips = 2131363722;

  public static int music_name = 2131363723;

  public static int music_player = 2131363724;

  public static int music_player_control_group = 2131363725;

  public static int nameEditText = 2131363735;

  public static int navigationBarBackground = 2131363739;

  /**
   * The eight navigation_bar_item_ fields fill 2131363740 to 2131363747.
   */
  public static int navigation_bar_item_active_indicator_view = 2131363740;

  public static int navigation_bar_item_content_container = 2131363741;

  public static int navigation_bar_item_icon_container = 2131363742;

  public static int navigation_bar_item_icon_view = 2131363743;

  public static int navigation_bar_item_inner_content_container = 2131363744;

  public static int navigation_bar_item_labels_group = 2131363745;

  public static int navigation_bar_item_large_label_view = 2131363746;

  public static int navigation_bar_item_small_label_view = 2131363747;

  public static int navigation_header_container = 2131363748;

  public static int navigation_menu_subheader_label = 2131363749;

  public static int negativeBtn = 2131363750;

  public static int negativeLayout = 2131363751;

  public static int networkInfo = 2131363753;

  public static int neverCompleteToEnd = 2131363755;

  public static int neverCompleteToStart = 2131363756;

  public static int night = 2131363768;

  /**
   * nineRadio, sixRadio, threeRadio and zeroRadio are ordered only by spelling: nineRadio
   * 2131363773 < sixRadio 2131364448 < threeRadio 2131364731 < zeroRadio 2131365457. That is the
   * reverse of nine > six > three > zero, so these values must not be compared to rank the
   * choices.
   */
  public static int nineRadio = 2131363773;

  public static int noMoreHintCb = 2131363776;

  public static int noMoreSet = 2131363777;

  public static int noState = 2131363780;

  public static int none = 2131363781;

  public static int normal = 2131363783;

  public static int north = 2131363784;

  public static int notification_background = 2131363786;

  public static int notification_main_column = 2131363787;

  public static int notification_main_column_container = 2131363788;

  public static int off = 2131363795;

  public static int okTv = 2131363796;

  public static int on = 2131363799;

  public static int only_month_view = 2131363802;

  public static int only_week_view = 2131363803;

  /**
   * The 17 open_search_ fields take the consecutive values 2131363811 to 2131363827.
   */
  public static int open_search_bar_placeholder_text_view = 2131363811;

  public static int open_search_bar_text_view = 2131363812;

  public static int open_search_bar_text_view_container = 2131363813;

  public static int open_search_view_background = 2131363814;

  public static int open_search_view_clear_button = 2131363815;

  public static int open_search_view_content_container = 2131363816;

  public static int open_search_view_divider = 2131363817;

  public static int open_search_view_dummy_toolbar = 2131363818;

  public static int open_search_view_edit_text = 2131363819;

  public static int open_search_view_header_container = 2131363820;

  public static int open_search_view_root = 2131363821;

  public static int open_search_view_scrim = 2131363822;

  public static int open_search_view_search_prefix = 2131363823;

  public static int open_search_view_status_bar_spacer = 2131363824;

  public static int open_search_view_text_container = 2131363825;

  public static int open_search_view_toolbar = 2131363826;

  public static int open_search_view_toolbar_container = 2131363827;

  public static int outline = 2131363838;

  public static int outward = 2131363839;

  public static int oval = 2131363840;

  public static int overshoot = 2131363841;

  public static int packed = 2131363842;

  public static int pagView = 2131363843;

  public static int pagViewCV = 2131363844;

  public static int pagViewParent = 2131363845;

  public static int pager = 2131363846;

  public static int parallax = 2131363847;

  public static int parent = 2131363848;

  public static int parentLayout = 2131363851;

  public static int parentPanel = 2131363852;

  public static int parentRelative = 2131363853;

  public static int parent_matrix = 2131363854;

  public static int password_toggle = 2131363867;

  public static int path = 2131363868;

  public static int pathRelative = 2131363869;

  public static int percent = 2131363895;

  public static int permissionCancelTv = 2131363896;

  public static int permissionContentTv = 2131363897;

  public static int permissionIcon = 2131363898;

  public static int permissionSureTv = 2131363899;

  public static int permissionText = 2131363900;

  public static int permissionTitleTv = 2131363901;

  public static int permissionsLayout = 2131363902;

  public static int photoViewContainer = 2131363915;

  public static int photo_album = 2131363916;

  public static int pin = 2131363917;

  public static int placeholderView = 2131363919;

  public static int playLayout = 2131363927;

  public static int playSongView = 2131363936;

  public static int playSwitch = 2131363939;

  public static int playTypeView = 2131363941;

  public static int playbackRv = 2131363944;

  public static int player_gl_h = 2131363947;

  public static int point = 2131363948;

  public static int pointIv = 2131363949;

  public static int pointRv = 2131363951;

  public static int popup_clip_bg = 2131363965;

  public static int popup_clip_items = 2131363966;

  public static int popup_clip_items_bg = 2131363967;

  public static int popup_clip_items_pag = 2131363968;

  public static int popup_clip_pag = 2131363969;

  public static int position = 2131363971;

  public static int positionPopupContainer = 2131363972;

  public static int positiveBtn = 2131363973;

  public static int positiveLayout = 2131363974;

  public static int postLayout = 2131363976;

  public static int postWiFiIv = 2131363977;

  public static int postWiFiSuccessIv = 2131363978;

  public static int postWiFiTv = 2131363979;

  public static int pressed = 2131363981;

  public static int previewMediaPic = 2131363986;

  public static int privateTimes = 2131364039;

  public static int privateTitle = 2131364040;

  public static int privateTv = 2131364041;

  public static int proLoadingLayout = 2131364042;

  public static int proLoadingView = 2131364043;

  public static int progress = 2131364045;

  /**
   * progressBar (2131364046), progress_bar (2131364053) and progressbar (2131364056) are three
   * different fields. The uppercase 'B' sorts before '_', which sorts before the lowercase 'b'.
   */
  public static int progressBar = 2131364046;

  public static int progressLayout = 2131364048;

  public static int progress_bar = 2131364053;

  public static int progress_circular = 2131364054;

  public static int progress_horizontal = 2131364055;

  public static int progressbar = 2131364056;

  public static int pwdEditText = 2131364075;

  public static int pwdHiddenCheck = 2131364077;

  public static int quality_change = 2131364086;

  public static int quit = 2131364088;

  public static int radial = 2131364089;

  public static int radio = 2131364090;

  public static int range_mode = 2131364092;

  public static int reasonView = 2131364098;

  public static int recipesBottomTv = 2131364099;

  public static int recipesCardView = 2131364100;

  public static int recipesIv = 2131364101;

  public static int recipesLayout = 2131364102;

  public static int recipesTitle = 2131364104;

  public static int recipesTopTv = 2131364105;

  public static int recipes_rv = 2131364107;

  public static int recommendIv = 2131364109;

  public static int recommendedDishesLayout = 2131364114;

  public static int reconnectTv = 2131364115;

  public static int record_point = 2131364123;

  public static int recordsRecyclerView = 2131364124;

  public static int rectangle = 2131364126;

  public static int rectangles = 2131364127;

  public static int recycleViewLayout = 2131364131;

  /**
   * recyclerVie is its own field at 2131364132, distinct from recyclerView at 2131364134 and
   * recyclerView_content at 2131364136.
   */
  public static int recyclerVie = 2131364132;

  public static int recyclerView = 2131364134;

  public static int recyclerView_content = 2131364136;

  public static int recyclerView_title = 2131364137;

  public static int refreshLayout = 2131364145;

  public static int remind_tips = 2131364155;

  public static int renewalReminder = 2131364162;

  public static int report_data = 2131364163;

  public static int report_drawn = 2131364164;

  public static int report_month = 2131364165;

  public static int report_year = 2131364166;

  public static int restart_preview = 2131364169;

  public static int retreat = 2131364177;

  public static int retryView = 2131364179;

  public static int return_scan_result = 2131364180;

  public static int reverseSawtooth = 2131364181;

  public static int right = 2131364184;

  public static int rightBtnTv = 2131364186;

  public static int rightToLeft = 2131364189;

  public static int right_icon = 2131364190;

  public static int right_side = 2131364191;

  public static int ring = 2131364195;

  public static int rl_agree = 2131364199;

  public static int rl_camera_info = 2131364210;

  public static int rl_camera_name = 2131364211;

  public static int rl_camera_share = 2131364213;

  public static int rl_content = 2131364215;

  public static int rl_day = 2131364219;

  public static int rl_firmware_update = 2131364226;

  public static int rl_format_sd_card = 2131364227;

  public static int rl_image = 2131364235;

  public static int rl_instructions = 2131364237;

  public static int rl_network_timing = 2131364247;

  public static int rl_privaet_set_layout = 2131364254;

  public static int rl_reset_wifi = 2131364261;

  public static int rl_time = 2131364284;

  public static int rl_title = 2131364285;

  public static int rl_watermark = 2131364289;

  public static int rlayout_reconding = 2131364291;

  public static int root_cl = 2131364293;

  public static int rotate_scroll_wheel = 2131364294;

  public static int round_rect = 2131364295;

  public static int rounded = 2131364296;

  public static int rounded_rectangle = 2131364297;

  public static int row_index_key = 2131364298;

  public static int rtl = 2131364300;

  public static int rtv_msg_tip = 2131364301;

  public static int rv_meal_time = 2131364302;

  public static int rv_my_like = 2131364303;

  public static int rv_video_event = 2131364304;

  public static int sVideoMonitor = 2131364305;

  public static int sans = 2131364306;

  public static int sat = 2131364307;

  public static int save = 2131364308;

  public static int saveLayout = 2131364312;

  public static int saveOrShare = 2131364313;

  public static int save_non_transition_alpha = 2131364316;

  public static int save_overlay_view = 2131364317;

  public static int sawtooth = 2131364318;

  public static int scale = 2131364319;

  public static int scale_scroll_wheel = 2131364320;

  public static int scanBlueLayout = 2131364321;

  public static int screen = 2131364324;

  public static int scrollIndicatorDown = 2131364326;

  public static int scrollIndicatorUp = 2131364327;

  public static int scrollView = 2131364328;

  public static int scrollable = 2131364329;

  public static int sd_card_iv = 2131364330;

  public static int search_badge = 2131364337;

  public static int search_bar = 2131364338;

  public static int search_button = 2131364339;

  public static int search_close_btn = 2131364340;

  public static int search_edit_frame = 2131364341;

  public static int search_go_btn = 2131364342;

  public static int search_mag_icon = 2131364343;

  public static int search_plate = 2131364344;

  public static int search_src_text = 2131364345;

  public static int search_voice_btn = 2131364346;

  public static int secondBtnTv = 2131364347;

  public static int second_item = 2131364350;

  public static int second_item_image = 2131364351;

  public static int second_item_layout = 2131364352;

  public static int second_item_text = 2131364353;

  /**
   * seekBar comes first at 2131364354, seek_bar_temp and seek_bar_volume follow at 2131364358 and
   * 2131364359, and seekbar comes last at 2131364360. The order follows 'B' (66) < '_' (95) < 'b'
   * (98) at the fifth character.
   */
  public static int seekBar = 2131364354;

  public static int seek_bar_temp = 2131364358;

  public static int seek_bar_volume = 2131364359;

  public static int seekbar = 2131364360;

  public static int selectLayout = 2131364366;

  public static int select_cover_bg = 2131364370;

  public static int select_dialog_listview = 2131364372;

  public static int select_flag = 2131364373;

  public static int selected = 2131364374;

  public static int selection_type = 2131364385;

  public static int serif = 2131364389;

  public static int setFence = 2131364390;

  public static int set_cry_music = 2131364394;

  public static int setting = 2131364395;

  public static int settingContent = 2131364399;

  public static int settingRecyclerView = 2131364401;

  public static int settingTitle = 2131364403;

  public static int settingTypeRecyclerView = 2131364404;

  public static int settingTypeTitles = 2131364405;

  public static int share = 2131364408;

  public static int shareEmptyLayout = 2131364411;

  public static int shareFriend = 2131364412;

  public static int shareIv = 2131364414;

  public static int shareNumMaxTips = 2131364417;

  public static int sharePicIv = 2131364419;

  public static int shareToName = 2131364421;

  public static int shareToObj = 2131364422;

  public static int shareWechat = 2131364424;

  public static int sharedValueSet = 2131364425;

  public static int sharedValueUnset = 2131364426;

  public static int shortcut = 2131364427;

  public static int showSwitch = 2131364438;

  public static int showTypeLayout = 2131364441;

  public static int shrink = 2131364443;

  public static int shrinkIv = 2131364444;

  public static int sin = 2131364446;

  public static int single_mode = 2131364447;

  public static int sixRadio = 2131364448;

  public static int six_tips = 2131364449;

  public static int skipped = 2131364458;

  public static int sleepRecordCode = 2131364465;

  public static int sleepRecordCryLayout = 2131364466;

  public static int sleepRecordCryTv = 2131364467;

  public static int sleepRecordDays = 2131364468;

  public static int sleepRecordHead = 2131364469;

  public static int sleepRecordMaxLayout = 2131364470;

  public static int sleepRecordMaxTv = 2131364471;

  public static int sleepRecordName = 2131364472;

  public static int sleepRecordTotalLayout = 2131364473;

  public static int sleepRecordTotalTv = 2131364474;

  public static int sleepRecordmotionTv = 2131364475;

  public static int slide = 2131364482;

  public static int smartRefreshLayout = 2131364491;

  public static int smooth = 2131364492;

  public static int snackbar_action = 2131364495;

  public static int snackbar_text = 2131364496;

  public static int song_name = 2131364526;

  public static int south = 2131364531;

  public static int space = 2131364532;

  public static int spacer = 2131364534;

  public static int special_effects_controller_view_tag = 2131364536;

  public static int spline = 2131364540;

  public static int split_action_bar = 2131364542;

  public static int spread = 2131364543;

  public static int spread_inside = 2131364544;

  public static int spring = 2131364545;

  public static int square = 2131364546;

  public static int src_atop = 2131364548;

  public static int src_in = 2131364549;

  public static int src_over = 2131364550;

  /**
   * The five srl_classics_ fields take the consecutive values 2131364552 to 2131364556.
   */
  public static int srl_classics_arrow = 2131364552;

  public static int srl_classics_center = 2131364553;

  public static int srl_classics_progress = 2131364554;

  public static int srl_classics_title = 2131364555;

  public static int srl_classics_update = 2131364556;

  public static int standard = 2131364557;

  public static int start = 2131364558;

  public static int startHorizontal = 2131364559;

  public static int startHou = 2131364560;

  public static int startMiddleDot = 2131364562;

  public static int startMin = 2131364563;

  public static int startTitle = 2131364565;

  public static int startToEnd = 2131364566;

  public static int startVertical = 2131364567;

  public static int start_center = 2131364568;

  public static int state_aspect_ratio = 2131364570;

  public static int state_rotate = 2131364571;

  public static int state_scale = 2131364572;

  public static int staticLayout = 2131364573;

  public static int staticPostLayout = 2131364574;

  public static int status_bar_latest_event_content = 2131364578;

  public static int stl_tab = 2131364584;

  public static int stop = 2131364585;

  public static int stretch = 2131364591;

  public static int submenuarrow = 2131364594;

  public static int submit_area = 2131364595;

  public static int successTips = 2131364597;

  public static int sun = 2131364599;

  public static int surface_container = 2131364603;

  public static int sweep = 2131364604;

  public static int swipe_content = 2131364606;

  public static int swipe_left = 2131364607;

  public static int swipe_right = 2131364608;

  /**
   * The switch_button_ values have gaps (collect 2131364628, live 2131364635). switch_button_live
   * also bears no fixed relation to checkbox_live (2131362402), cl_live (2131362435) or
   * tv_pre_live (2131365023).
   */
  public static int switch_btn_private = 2131364621;

  public static int switch_button_collect = 2131364628;

  public static int switch_button_live = 2131364635;

  public static int switch_button_menu = 2131364636;

  public static int switch_button_micro = 2131364637;

  public static int switch_button_music = 2131364639;

  public static int switch_button_news = 2131364641;

  public static int switch_button_playback = 2131364642;

  public static int switch_button_video = 2131364648;

  public static int switch_button_voice = 2131364649;

  public static int switch_button_watermark = 2131364650;

  public static int switch_button_wonderful = 2131364651;

  public static int switch_h264 = 2131364653;

  public static int switch_h265 = 2131364654;

  public static int tabLayout = 2131364664;

  public static int tabLayoutRl = 2131364665;

  public static int tabMode = 2131364666;

  public static int tab_menu_filter = 2131364668;

  public static int tab_menu_music = 2131364669;

  public static int tab_menu_pag = 2131364670;

  /**
   * The tag_ fields skip values: pane_title is 2131364674 and on_apply_window_listener is
   * 2131364676, then state_description is 2131364680 and transition_group is 2131364682.
   */
  public static int tag_accessibility_actions = 2131364671;

  public static int tag_accessibility_clickable_spans = 2131364672;

  public static int tag_accessibility_heading = 2131364673;

  public static int tag_accessibility_pane_title = 2131364674;

  public static int tag_on_apply_window_listener = 2131364676;

  public static int tag_on_receive_content_listener = 2131364677;

  public static int tag_on_receive_content_mime_types = 2131364678;

  public static int tag_screen_reader_focusable = 2131364679;

  public static int tag_state_description = 2131364680;

  public static int tag_transition_group = 2131364682;

  public static int tag_unhandled_key_event_manager = 2131364683;

  public static int tag_unhandled_key_listeners = 2131364684;

  public static int tag_window_insets_animation_callback = 2131364685;

  public static int tempCurveChart = 2131364686;

  public static int tempCurveView = 2131364687;

  public static int tencentMonitor = 2131364695;

  public static int testCardView = 2131364696;

  public static int text = 2131364698;

  public static int text2 = 2131364699;

  public static int textSpacerNoButtons = 2131364706;

  public static int textSpacerNoTitle = 2131364707;

  public static int textYearMonth = 2131364710;

  public static int text_input_end_icon = 2131364712;

  public static int text_input_error_icon = 2131364713;

  public static int text_input_start_icon = 2131364714;

  public static int text_view_crop = 2131364716;

  public static int text_view_rotate = 2131364717;

  public static int text_view_scale = 2131364718;

  public static int textinput_counter = 2131364719;

  public static int textinput_error = 2131364720;

  public static int textinput_helper_text = 2131364721;

  public static int textinput_placeholder = 2131364722;

  public static int textinput_prefix_text = 2131364723;

  public static int textinput_suffix_text = 2131364724;

  public static int textureview = 2131364725;

  public static int textview = 2131364726;

  public static int third_item = 2131364727;

  public static int third_item_image = 2131364728;

  public static int third_item_layout = 2131364729;

  public static int third_item_text = 2131364730;

  public static int threeRadio = 2131364731;

  public static int thumbLayout = 2131364732;

  public static int time = 2131364734;

  public static int timeLayout = 2131364743;

  public static int timeTV = 2131364748;

  public static int timeTopLayout = 2131364750;

  public static int timeTv = 2131364751;

  public static int time_close = 2131364754;

  public static int time_expansion_layout = 2131364755;

  public static int time_shrink_layout = 2131364756;

  public static int time_to_close = 2131364757;

  public static int tipsTitle = 2131364768;

  public static int tips_surface = 2131364771;

  /**
   * title (2131364772), titleTv (2131364792), title_tv (2131364800) and tv_title (2131365108) are
   * four separate ids.
   */
  public static int title = 2131364772;

  public static int title01 = 2131364773;

  public static int titleBack = 2131364774;

  public static int titleDividerNoCustom = 2131364779;

  public static int titleLayout = 2131364784;

  public static int titleTv = 2131364792;

  public static int titleTxt = 2131364793;

  public static int titleView = 2131364794;

  public static int title_iv_back = 2131364795;

  public static int title_iv_calendar_arrow = 2131364796;

  public static int title_iv_setting = 2131364797;

  public static int title_layout_calendar = 2131364798;

  public static int title_template = 2131364799;

  public static int title_tv = 2131364800;

  public static int title_tv_calendar = 2131364801;

  public static int titlebar_back = 2131364802;

  public static int tl_link_guide = 2131364806;

  public static int tl_setting = 2131364809;

  public static int tl_title = 2131364812;

  public static int tl_wifi = 2131364814;

  public static int toLastMonth = 2131364818;

  public static int toNextMonth = 2131364819;

  public static int to_last_song = 2131364821;

  public static int to_next_song = 2131364822;

  public static int todayMealCountTv = 2131364823;

  public static int todayMealTimeTv = 2131364824;

  public static int toolbar = 2131364826;

  public static int toolbar_title = 2131364827;

  public static int top = 2131364828;

  public static int topEndToBottomStart = 2131364830;

  public static int topLayout = 2131364832;

  public static int topLeftToBottomRight = 2131364833;

  public static int topMiddleLine = 2131364835;

  public static int topPanel = 2131364836;

  public static int topRightToBottomLeft = 2131364837;

  public static int topStartToBottomEnd = 2131364838;

  public static int topToBottom = 2131364841;

  public static int top_center = 2131364843;

  public static int total = 2131364844;

  public static int touch_outside = 2131364846;

  public static int transition_clip = 2131364849;

  public static int transition_current_scene = 2131364850;

  public static int transition_image_transform = 2131364851;

  public static int transition_layout_save = 2131364852;

  public static int transition_pause_alpha = 2131364853;

  public static int transition_position = 2131364854;

  public static int transition_scene_layoutid_cache = 2131364855;

  public static int transition_transform = 2131364856;

  public static int transparent = 2131364857;

  public static int triangle = 2131364858;

  public static int tvNoDataText = 2131364865;

  public static int tv_01 = 2131364867;

  public static int tv_account = 2131364871;

  public static int tv_basic_settings = 2131364898;

  public static int tv_bind_tips = 2131364899;

  public static int tv_camera_name = 2131364909;

  public static int tv_cancel = 2131364911;

  public static int tv_choice_tips = 2131364916;

  public static int tv_confirm = 2131364918;

  public static int tv_content = 2131364919;

  public static int tv_data_empty = 2131364926;

  public static int tv_day = 2131364927;

  public static int tv_delete_sure = 2131364931;

  public static int tv_download_progress = 2131364943;

  public static int tv_download_status = 2131364944;

  public static int tv_end_time = 2131364947;

  public static int tv_fm_set = 2131364955;

  public static int tv_instruction = 2131364968;

  public static int tv_load_more_message = 2131364979;

  public static int tv_media_library_edit = 2131364983;

  public static int tv_media_library_select_all = 2131364984;

  public static int tv_media_library_selected = 2131364985;

  public static int tv_menu_filter = 2131364986;

  public static int tv_menu_music = 2131364987;

  public static int tv_menu_pag = 2131364988;

  public static int tv_mine_liked = 2131364990;

  public static int tv_mine_liked_all = 2131364991;

  public static int tv_monitor = 2131364992;

  public static int tv_music_detail = 2131364997;

  public static int tv_music_end_time = 2131364998;

  public static int tv_music_start_time = 2131365000;

  public static int tv_music_title = 2131365001;

  public static int tv_name = 2131365002;

  public static int tv_next_step = 2131365009;

  public static int tv_next_wifi = 2131365010;

  public static int tv_pager_indicator = 2131365016;

  /**
   * The eleven tv_pre_ fields fill 2131365022 to 2131365032 without gaps, even though the matching
   * switch_button_ fields do have gaps.
   */
  public static int tv_pre_collect = 2131365022;

  public static int tv_pre_live = 2131365023;

  public static int tv_pre_menu = 2131365024;

  public static int tv_pre_micro = 2131365025;

  public static int tv_pre_music = 2131365026;

  public static int tv_pre_news = 2131365027;

  public static int tv_pre_playback = 2131365028;

  public static int tv_pre_private = 2131365029;

  public static int tv_pre_video = 2131365030;

  public static int tv_pre_voice = 2131365031;

  public static int tv_pre_wonderful = 2131365032;

  public static int tv_prompt = 2131365034;

  public static int tv_record_time = 2131365039;

  public static int tv_save = 2131365052;

  public static int tv_sdcard_status = 2131365053;

  public static int tv_search_again = 2131365054;

  public static int tv_search_tips = 2131365055;

  public static int tv_searching = 2131365056;

  public static int tv_share = 2131365066;

  public static int tv_share_cancel = 2131365067;

  public static int tv_signal_quality = 2131365070;

  public static int tv_signal_strength = 2131365071;

  public static int tv_start_time = 2131365087;

  public static int tv_sum = 2131365088;

  public static int tv_tab_title = 2131365090;

  public static int tv_temp = 2131365091;

  public static int tv_text = 2131365098;

  public static int tv_time = 2131365099;

  public static int tv_timer = 2131365103;

  public static int tv_tips = 2131365105;

  public static int tv_tips_title = 2131365107;

  public static int tv_title = 2131365108;

  public static int tv_title_left = 2131365112;

  public static int tv_title_middle = 2131365113;

  public static int tv_title_right = 2131365114;

  public static int tv_title_time = 2131365115;

  public static int tv_total = 2131365116;

  public static int tv_username = 2131365121;

  public static int tv_version_info = 2131365123;

  public static int tv_volume = 2131365127;

  public static int tv_volume_current = 2131365128;

  public static int tv_week = 2131365129;

  public static int tv_wifi_detail = 2131365133;

  public static int tv_wifi_name = 2131365134;

  public static int tv_wifi_prompt = 2131365136;

  public static int tv_wifi_status = 2131365138;

  public static int txt_seekbar_indicated_progress = 2131365142;

  public static int ucrop = 2131365167;

  public static int ucrop_frame = 2131365168;

  public static int ucrop_photobox = 2131365169;

  public static int unchecked = 2131365173;

  public static int uniform = 2131365175;

  public static int unlabeled = 2131365178;

  public static int up = 2131365181;

  public static int updateCancel = 2131365182;

  public static int updateContentView = 2131365183;

  public static int updateSubmit = 2131365184;

  public static int updateTitleTv = 2131365186;

  public static int updateVersionNo = 2131365187;

  public static int update_firmware_tips = 2131365188;

  public static int username = 2131365208;

  public static int utvBottomIconView = 2131365211;

  public static int utvLeftIconView = 2131365212;

  public static int utvRightIconView = 2131365213;

  public static int utvTopIconView = 2131365214;

  public static int vertical = 2131365219;

  public static int vertical_line = 2131365221;

  public static int vertical_only = 2131365222;

  public static int video = 2131365225;

  public static int videoContainer = 2131365227;

  public static int videoCut = 2131365228;

  public static int videoDate = 2131365229;

  public static int videoDown = 2131365230;

  public static int videoDuration = 2131365231;

  /**
   * The bare videoFlag is 2131365232, and videoFlag1 to videoFlag6 follow at 2131365233 to
   * 2131365238.
   */
  public static int videoFlag = 2131365232;

  public static int videoFlag1 = 2131365233;

  public static int videoFlag2 = 2131365234;

  public static int videoFlag3 = 2131365235;

  public static int videoFlag4 = 2131365236;

  public static int videoFlag5 = 2131365237;

  public static int videoFlag6 = 2131365238;

  public static int videoLayout = 2131365239;

  public static int videoLike = 2131365240;

  public static int videoLineBar = 2131365241;

  public static int videoLoadingLayout = 2131365242;

  public static int videoLoadingView = 2131365244;

  public static int videoMonitor = 2131365245;

  public static int videoMusic = 2131365246;

  public static int videoPlayer = 2131365248;

  public static int videoPlayerAreaLayout = 2131365249;

  public static int videoPlayerCl = 2131365250;

  public static int videoPlayerLayout = 2131365251;

  public static int videoRightControlLayout = 2131365253;

  public static int videoShare = 2131365257;

  public static int video_arrow = 2131365263;

  public static int video_cover = 2131365264;

  public static int video_list = 2131365265;

  public static int video_list_close = 2131365266;

  public static int video_list_empty_tips = 2131365267;

  public static int video_name = 2131365268;

  public static int video_no = 2131365269;

  public static int video_play_switch_iv = 2131365270;

  public static int video_play_switch_rl = 2131365271;

  public static int video_player = 2131365272;

  public static int video_player_bg = 2131365273;

  public static int video_player_root = 2131365274;

  public static int video_progress_bar = 2131365275;

  public static int video_progress_bar_parent = 2131365276;

  public static int video_progress_bar_refer = 2131365277;

  public static int video_status = 2131365278;

  public static int video_thumbnail = 2131365279;

  public static int video_time = 2131365280;

  public static int video_window = 2131365281;

  public static int viewLine = 2131365284;

  /**
   * viewPager (2131365285) and viewpager (2131365316) differ by 31, because the names from
   * viewStatusGl through view_tree_view_model_store_owner sort between them.
   */
  public static int viewPager = 2131365285;

  public static int viewStatusGl = 2131365286;

  public static int viewStatusIv = 2131365287;

  public static int viewStatusLayout = 2131365288;

  public static int viewStatusTv = 2131365289;

  public static int view_line = 2131365295;

  public static int view_offset_helper = 2131365302;

  public static int view_overlay = 2131365303;

  public static int view_point = 2131365304;

  public static int view_transition = 2131365310;

  /**
   * The four view_tree_ fields take 2131365312 to 2131365315.
   */
  public static int view_tree_lifecycle_owner = 2131365312;

  public static int view_tree_on_back_pressed_dispatcher_owner = 2131365313;

  public static int view_tree_saved_state_registry_owner = 2131365314;

  public static int view_tree_view_model_store_owner = 2131365315;

  public static int viewpager = 2131365316;

  public static int visible = 2131365325;

  public static int visible_removing_fragment_view_tag = 2131365326;

  public static int visitor_content = 2131365331;

  public static int volumeSeekBar = 2131365363;

  public static int vp_month = 2131365368;

  public static int vp_week = 2131365369;

  public static int vv_divider = 2131365370;

  public static int warningView = 2131365371;

  public static int weekView = 2131365374;

  public static int west = 2131365387;

  /**
   * The 26 wheel_picker_ fields fill 2131365389 to 2131365414, and wheel_view_start_time follows
   * at 2131365415.
   */
  public static int wheel_picker_date_day_label = 2131365389;

  public static int wheel_picker_date_day_wheel = 2131365390;

  public static int wheel_picker_date_month_label = 2131365391;

  public static int wheel_picker_date_month_wheel = 2131365392;

  public static int wheel_picker_date_wheel = 2131365393;

  public static int wheel_picker_date_year_label = 2131365394;

  public static int wheel_picker_date_year_wheel = 2131365395;

  public static int wheel_picker_linkage_first_label = 2131365396;

  public static int wheel_picker_linkage_first_wheel = 2131365397;

  public static int wheel_picker_linkage_loading = 2131365398;

  public static int wheel_picker_linkage_second_label = 2131365399;

  public static int wheel_picker_linkage_second_wheel = 2131365400;

  public static int wheel_picker_linkage_third_label = 2131365401;

  public static int wheel_picker_linkage_third_wheel = 2131365402;

  public static int wheel_picker_number_label = 2131365403;

  public static int wheel_picker_number_wheel = 2131365404;

  public static int wheel_picker_option_label = 2131365405;

  public static int wheel_picker_option_wheel = 2131365406;

  public static int wheel_picker_time_hour_label = 2131365407;

  public static int wheel_picker_time_hour_wheel = 2131365408;

  public static int wheel_picker_time_meridiem_wheel = 2131365409;

  public static int wheel_picker_time_minute_label = 2131365410;

  public static int wheel_picker_time_minute_wheel = 2131365411;

  public static int wheel_picker_time_second_label = 2131365412;

  public static int wheel_picker_time_second_wheel = 2131365413;

  public static int wheel_picker_time_wheel = 2131365414;

  public static int wheel_view_start_time = 2131365415;

  public static int wifiCheckLayout = 2131365416;

  public static int wifiCheckPagView = 2131365417;

  public static int wifiCheckView = 2131365418;

  public static int wifiInfoState = 2131365419;

  public static int wifiListIcon = 2131365420;

  public static int wifiLogo = 2131365421;

  public static int wifiRecyclerView = 2131365422;

  public static int wifiSignalFrequency = 2131365423;

  public static int wifiStatusView = 2131365424;

  public static int wifi_choose = 2131365426;

  public static int wifi_config_tips_Iv = 2131365427;

  public static int wifi_config_tips_tv = 2131365428;

  public static int wifi_list_iv = 2131365429;

  public static int wifi_name_ic = 2131365430;

  public static int with_icon = 2131365433;

  public static int withinBounds = 2131365434;

  public static int withoutBindBabyLayout = 2131365436;

  public static int wonderful_moment_view = 2131365437;

  public static int worm = 2131365438;

  public static int wrap = 2131365439;

  public static int wrap_content = 2131365440;

  public static int wrap_content_constrained = 2131365441;

  public static int wrapper_controls = 2131365442;

  public static int wrapper_reset_rotate = 2131365443;

  public static int wrapper_rotate_by_angle = 2131365444;

  public static int wrapper_seekbar_indicator = 2131365445;

  public static int wrapper_states = 2131365446;

  public static int x_left = 2131365448;

  public static int x_right = 2131365449;

  /**
   * The bare xpopup_divider is 2131365450, and xpopup_divider1 and xpopup_divider2 follow at
   * 2131365451 and 2131365452.
   */
  public static int xpopup_divider = 2131365450;

  public static int xpopup_divider1 = 2131365451;

  public static int xpopup_divider2 = 2131365452;

  public static int yearMonthDayTv = 2131365453;

  public static int year_month = 2131365455;

  public static int year_month_day = 2131365456;

  /**
   * zeroRadio holds the last and largest value, 2131365457. The range from BLOCK (2131361793)
   * spans 3665 values, but the table has 1522 fields, so more than half of the numbers in that
   * range are not held by any field here.
   */
  public static int zeroRadio = 2131365457;
}
