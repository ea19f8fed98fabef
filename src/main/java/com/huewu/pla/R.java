package com.huewu.pla;

public final class R {
    public static final class attr {
        public static int absListViewStyle = 2130772012;
        public static int accessibilityFocusable = 2130772089;
        public static int addStatesFromChildren = 2130772097;
        public static int alpha = 2130772073;
        public static int alwaysDrawnWithCache = 2130772096;
        public static int animateLayoutChanges = 2130772090;
        public static int animationCache = 2130772094;
        public static int cacheColorHint = 2130772106;
        public static int choiceMode = 2130772109;
        public static int clickable = 2130772059;
        public static int clipChildren = 2130772091;
        public static int clipToPadding = 2130772092;
        public static int contentDescription = 2130772070;
        public static int descendantFocusability = 2130772098;
        public static int dividerHeight = 2130772111;
        public static int drawSelectorOnTop = 2130772101;
        public static int drawingCacheQuality = 2130772063;
        public static int duplicateParentState = 2130772065;
        public static int fadeScrollbars = 2130772041;
        public static int fadingEdge = 2130772051;
        public static int fadingEdgeLength = 2130772053;
        public static int fastScrollAlwaysVisible = 2130772110;
        public static int fastScrollEnabled = 2130772107;
        public static int filterTouchesWhenObscured = 2130772062;
        public static int fitsSystemWindows = 2130772037;
        public static int focusable = 2130772034;
        public static int focusableInTouchMode = 2130772035;
        public static int footerDividersEnabled = 2130772113;
        public static int hapticFeedbackEnabled = 2130772069;
        public static int headerDividersEnabled = 2130772112;
        public static int id = 2130772023;
        public static int importantForAccessibility = 2130772088;
        public static int isScrollContainer = 2130772040;
        public static int keepScreenOn = 2130772064;
        public static int layerType = 2130772084;
        public static int layoutAnimation = 2130772093;
        public static int layoutDirection = 2130772085;
        public static int listSelector = 2130772100;
        public static int listViewStyle = 2130772013;
        public static int longClickable = 2130772060;
        public static int minHeight = 2130772066;
        public static int minWidth = 2130772067;
        public static int nextFocusDown = 2130772057;
        public static int nextFocusForward = 2130772058;
        public static int nextFocusLeft = 2130772054;
        public static int nextFocusRight = 2130772055;
        public static int nextFocusUp = 2130772056;
        public static int onClick = 2130772071;
        public static int overScrollFooter = 2130772115;
        public static int overScrollHeader = 2130772114;
        public static int overScrollMode = 2130772072;
        public static int padding = 2130772027;
        public static int paddingBottom = 2130772031;
        public static int paddingEnd = 2130772033;
        public static int paddingLeft = 2130772028;
        public static int paddingRight = 2130772030;
        public static int paddingStart = 2130772032;
        public static int paddingTop = 2130772029;
        public static int persistentDrawingCache = 2130772095;
        public static int plaColumnNumber = 2130772014;
        public static int plaColumnPaddingLeft = 2130772016;
        public static int plaColumnPaddingRight = 2130772017;
        public static int plaContentBackground = 2130772116;
        public static int plaLandscapeColumnNumber = 2130772015;
        public static int ptrArrowMarginRight = 2130772020;
        public static int ptrHeight = 2130772018;
        public static int ptrLastUpdateTextSize = 2130772022;
        public static int ptrSpinnerMarginRight = 2130772019;
        public static int ptrTextSize = 2130772021;
        public static int requiresFadingEdge = 2130772052;
        public static int rotation = 2130772078;
        public static int rotationX = 2130772079;
        public static int rotationY = 2130772080;
        public static int saveEnabled = 2130772061;
        public static int scaleX = 2130772081;
        public static int scaleY = 2130772082;
        public static int scrollX = 2130772025;
        public static int scrollY = 2130772026;
        public static int scrollbarAlwaysDrawHorizontalTrack = 2130772049;
        public static int scrollbarAlwaysDrawVerticalTrack = 2130772050;
        public static int scrollbarDefaultDelayBeforeFade = 2130772043;
        public static int scrollbarFadeDuration = 2130772042;
        public static int scrollbarSize = 2130772044;
        public static int scrollbarStyle = 2130772039;
        public static int scrollbarThumbHorizontal = 2130772045;
        public static int scrollbarThumbVertical = 2130772046;
        public static int scrollbarTrackHorizontal = 2130772047;
        public static int scrollbarTrackVertical = 2130772048;
        public static int scrollbars = 2130772038;
        public static int scrollingCache = 2130772103;
        public static int smoothScrollbar = 2130772108;
        public static int soundEffectsEnabled = 2130772068;
        public static int splitMotionEvents = 2130772099;
        public static int stackFromBottom = 2130772102;
        public static int tag = 2130772024;
        public static int textAlignment = 2130772087;
        public static int textDirection = 2130772086;
        public static int textFilterEnabled = 2130772104;
        public static int transcriptMode = 2130772105;
        public static int transformPivotX = 2130772076;
        public static int transformPivotY = 2130772077;
        public static int translationX = 2130772074;
        public static int translationY = 2130772075;
        public static int verticalScrollbarPosition = 2130772083;
        public static int visibility = 2130772036;
    }

    public static final class dimen {
        public static int header_footer_left_right_padding = 2131427331;
        public static int header_footer_top_bottom_padding = 2131427332;
        public static int indicator_corner_radius = 2131427329;
        public static int indicator_internal_padding = 2131427330;
        public static int indicator_right_padding = 2131427328;
    }

    public static final class drawable {
        public static int ad_button_015_refresh_down_arrow = 2130837657;
        public static int arrow = 2130837772;
        public static int ic_launcher = 2130838001;
        public static int updating = 2130838205;
        public static int updating_spinner = 2130838206;
    }

    public static final class id {
        public static int afterDescendants = 2131165241;
        public static int all = 2131165239;
        public static int always = 2131165215;
        public static int alwaysScroll = 2131165243;
        public static int animation = 2131165237;
        public static int anyRtl = 2131165228;
        public static int auto = 2131165212;
        public static int beforeDescendants = 2131165240;
        public static int blocksDescendants = 2131165242;
        public static int card_list = 2131165829;
        public static int center = 2131165232;
        public static int defaultPosition = 2131165218;
        public static int disabled = 2131165187;
        public static int firstStrong = 2131165227;
        public static int gone = 2131165204;
        public static int gravity = 2131165229;
        public static int hardware = 2131165222;
        public static int high = 2131165214;
        public static int horizontal = 2131165206;
        public static int ifContentScrolls = 2131165216;
        public static int inherit = 2131165225;
        public static int insideInset = 2131165209;
        public static int insideOverlay = 2131165208;
        public static int invisible = 2131165203;
        public static int left = 2131165219;
        public static int like = 2131165830;
        public static int list = 2131165479;
        public static int locale = 2131165226;
        public static int low = 2131165213;
        public static int ltr = 2131165223;
        public static int multipleChoice = 2131165245;
        public static int multipleChoiceModal = 2131165246;
        public static int never = 2131165217;
        public static int no = 2131165236;
        public static int none = 2131165205;
        public static int normal = 2131165200;
        public static int outsideInset = 2131165211;
        public static int outsideOverlay = 2131165210;
        public static int ptr_id_arrow = 2131165813;
        public static int ptr_id_header = 2131165809;
        public static int ptr_id_header_container = 2131165808;
        public static int ptr_id_last_updated = 2131165812;
        public static int ptr_id_spinner = 2131165814;
        public static int ptr_id_text = 2131165811;
        public static int ptr_id_textwrapper = 2131165810;
        public static int right = 2131165220;
        public static int rtl = 2131165224;
        public static int scrapped_view = 2131165247;
        public static int scrolling = 2131165238;
        public static int singleChoice = 2131165244;
        public static int software = 2131165221;
        public static int textEnd = 2131165231;
        public static int textStart = 2131165230;
        public static int thumbnail = 2131165439;
        public static int vertical = 2131165207;
        public static int viewEnd = 2131165234;
        public static int viewStart = 2131165233;
        public static int visible = 2131165202;
        public static int yes = 2131165235;
    }

    public static final class layout {
        public static int pull_to_refresh_header = 2130903221;
        public static int sample_act = 2130903227;
        public static int sample_item = 2130903228;
        public static int sample_pull_to_refresh_act = 2130903229;
    }

    public static final class string {
        public static int app_name = 2131296256;
        public static int ptr_last_updated = 2131296291;
        public static int ptr_loading = 2131296290;
        public static int ptr_pull_to_refresh = 2131296288;
        public static int ptr_release_to_refresh = 2131296289;
    }

    public static final class style {
        public static int AppTheme = 2131361793;
    }

    public static final class styleable {
        public static final int[] AbsListView = {2130772100, 2130772101, 2130772102, 2130772103, 2130772104, 2130772105,
                2130772106, 2130772107, 2130772108, 2130772109, 2130772110};
        public static int AbsListView_cacheColorHint = 6;
        public static int AbsListView_choiceMode = 9;
        public static int AbsListView_drawSelectorOnTop = 1;
        public static int AbsListView_fastScrollAlwaysVisible = 10;
        public static int AbsListView_fastScrollEnabled = 7;
        public static int AbsListView_listSelector = 0;
        public static int AbsListView_scrollingCache = 3;
        public static int AbsListView_smoothScrollbar = 8;
        public static int AbsListView_stackFromBottom = 2;
        public static int AbsListView_textFilterEnabled = 4;
        public static int AbsListView_transcriptMode = 5;
        public static final int[] ListView = {2130772111, 2130772112, 2130772113, 2130772114, 2130772115, 2130772116};
        public static int ListView_dividerHeight = 0;
        public static int ListView_footerDividersEnabled = 2;
        public static int ListView_headerDividersEnabled = 1;
        public static int ListView_overScrollFooter = 4;
        public static int ListView_overScrollHeader = 3;
        public static int ListView_plaContentBackground = 5;
        public static final int[] MultiColumnListView = {2130772014, 2130772015, 2130772016, 2130772017};
        public static int MultiColumnListView_plaColumnNumber = 0;
        public static int MultiColumnListView_plaColumnPaddingLeft = 2;
        public static int MultiColumnListView_plaColumnPaddingRight = 3;
        public static int MultiColumnListView_plaLandscapeColumnNumber = 1;
        public static final int[] PullToRefreshView = {2130772018, 2130772019, 2130772020, 2130772021, 2130772022};
        public static int PullToRefreshView_ptrArrowMarginRight = 2;
        public static int PullToRefreshView_ptrHeight = 0;
        public static int PullToRefreshView_ptrLastUpdateTextSize = 4;
        public static int PullToRefreshView_ptrSpinnerMarginRight = 1;
        public static int PullToRefreshView_ptrTextSize = 3;
        public static final int[] View = {2130772023, 2130772024, 2130772025, 2130772026, 2130772027, 2130772028,
                2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034, 2130772035, 2130772036,
                2130772037, 2130772038, 2130772039, 2130772040, 2130772041, 2130772042, 2130772043, 2130772044,
                2130772045, 2130772046, 2130772047, 2130772048, 2130772049, 2130772050, 2130772051, 2130772052,
                2130772053, 2130772054, 2130772055, 2130772056, 2130772057, 2130772058, 2130772059, 2130772060,
                2130772061, 2130772062, 2130772063, 2130772064, 2130772065, 2130772066, 2130772067, 2130772068,
                2130772069, 2130772070, 2130772071, 2130772072, 2130772073, 2130772074, 2130772075, 2130772076,
                2130772077, 2130772078, 2130772079, 2130772080, 2130772081, 2130772082, 2130772083, 2130772084,
                2130772085, 2130772086, 2130772087, 2130772088, 2130772089};
        public static final int[] ViewGroup = {2130772090, 2130772091, 2130772092, 2130772093, 2130772094, 2130772095,
                2130772096, 2130772097, 2130772098, 2130772099};
        public static int ViewGroup_addStatesFromChildren = 7;
        public static int ViewGroup_alwaysDrawnWithCache = 6;
        public static int ViewGroup_animateLayoutChanges = 0;
        public static int ViewGroup_animationCache = 4;
        public static int ViewGroup_clipChildren = 1;
        public static int ViewGroup_clipToPadding = 2;
        public static int ViewGroup_descendantFocusability = 8;
        public static int ViewGroup_layoutAnimation = 3;
        public static int ViewGroup_persistentDrawingCache = 5;
        public static int ViewGroup_splitMotionEvents = 9;
        public static int View_accessibilityFocusable = 66;
        public static int View_alpha = 50;
        public static int View_clickable = 36;
        public static int View_contentDescription = 47;
        public static int View_drawingCacheQuality = 40;
        public static int View_duplicateParentState = 42;
        public static int View_fadeScrollbars = 18;
        public static int View_fadingEdge = 28;
        public static int View_fadingEdgeLength = 30;
        public static int View_filterTouchesWhenObscured = 39;
        public static int View_fitsSystemWindows = 14;
        public static int View_focusable = 11;
        public static int View_focusableInTouchMode = 12;
        public static int View_hapticFeedbackEnabled = 46;
        public static int View_id = 0;
        public static int View_importantForAccessibility = 65;
        public static int View_isScrollContainer = 17;
        public static int View_keepScreenOn = 41;
        public static int View_layerType = 61;
        public static int View_layoutDirection = 62;
        public static int View_longClickable = 37;
        public static int View_minHeight = 43;
        public static int View_minWidth = 44;
        public static int View_nextFocusDown = 34;
        public static int View_nextFocusForward = 35;
        public static int View_nextFocusLeft = 31;
        public static int View_nextFocusRight = 32;
        public static int View_nextFocusUp = 33;
        public static int View_onClick = 48;
        public static int View_overScrollMode = 49;
        public static int View_padding = 4;
        public static int View_paddingBottom = 8;
        public static int View_paddingEnd = 10;
        public static int View_paddingLeft = 5;
        public static int View_paddingRight = 7;
        public static int View_paddingStart = 9;
        public static int View_paddingTop = 6;
        public static int View_requiresFadingEdge = 29;
        public static int View_rotation = 55;
        public static int View_rotationX = 56;
        public static int View_rotationY = 57;
        public static int View_saveEnabled = 38;
        public static int View_scaleX = 58;
        public static int View_scaleY = 59;
        public static int View_scrollX = 2;
        public static int View_scrollY = 3;
        public static int View_scrollbarAlwaysDrawHorizontalTrack = 26;
        public static int View_scrollbarAlwaysDrawVerticalTrack = 27;
        public static int View_scrollbarDefaultDelayBeforeFade = 20;
        public static int View_scrollbarFadeDuration = 19;
        public static int View_scrollbarSize = 21;
        public static int View_scrollbarStyle = 16;
        public static int View_scrollbarThumbHorizontal = 22;
        public static int View_scrollbarThumbVertical = 23;
        public static int View_scrollbarTrackHorizontal = 24;
        public static int View_scrollbarTrackVertical = 25;
        public static int View_scrollbars = 15;
        public static int View_soundEffectsEnabled = 45;
        public static int View_tag = 1;
        public static int View_textAlignment = 64;
        public static int View_textDirection = 63;
        public static int View_transformPivotX = 53;
        public static int View_transformPivotY = 54;
        public static int View_translationX = 51;
        public static int View_translationY = 52;
        public static int View_verticalScrollbarPosition = 60;
        public static int View_visibility = 13;
    }
}
