package com.gallenex.mtap;

public final class R {
    private R() {}

    public static final class layout {
        public static int gateway_selection = 2131492914;
        public static int update_info_pro = 2131493002;
        public static int activity_home = 2131492892;
        public static int fragment_home = 2131492912;
        public static int fragment_settings = 2131492913;

        private layout() {}
    }

    public static final class id {
        public static int radio_group = 2131296627;
        public static int forte_pinpad = 2131296464;
        public static int wisepad3s = 2131296780;
        public static int nfc = 2131296591;
        public static int update_wait = 2131296766;
        public static int textView1 = 2131296735;
        public static int container = 2131296398;
        public static int mobile_navigation = 2131296545;
        public static int nav_host_fragment_activity_home = 2131296578;
        public static int nav_view = 2131296580;
        public static int navigation_home = 2131296586;
        public static int navigation_settings = 2131296587;
        public static int text_settings = 2131296739;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class drawable {
        public static int wps3 = 2131230928;
        public static int androidsettings = 2131230806;
        public static int bottom_nav_home = 2131230809;
        public static int cloudconnect = 2131230818;
        public static int donation_24dp = 2131230843;
        public static int donationinactive = 2131230844;
        public static int emvforte = 2131230845;
        public static int fundraiser_24dp = 2131230846;
        public static int homeactive = 2131230849;
        public static int homeinactive = 2131230850;
        public static int ic_dashboard_black_24dp = 2131230859;
        public static int ic_home_black_24dp = 2131230860;
        public static int ic_launcher_background = 2131230862;
        public static int ic_launcher_foreground = 2131230863;
        public static int ic_notifications_black_24dp = 2131230868;
        public static int idtconnected = 2131230872;
        public static int idtdisconnected = 2131230873;
        public static int key24 = 2131230874;
        public static int lock = 2131230875;
        public static int logout = 2131230876;
        public static int mohidlogolong = 2131230887;
        public static int mohidred = 2131230888;
        public static int mpm_pro_logo = 2131230889;
        public static int nfc = 2131230901;
        public static int paymenterrorpro = 2131230915;
        public static int prodisconnectwifi = 2131230917;
        public static int proemvpinpad = 2131230918;
        public static int prowifi = 2131230919;
        public static int rounded_shape_pro_white = 2131230920;
        public static int settings_24 = 2131230921;
        public static int sync = 2131230922;
        public static int tickets_24dp = 2131230925;

        private drawable() {}
    }

    public static final class array {
        public static int reply_entries = 2130903040;
        public static int reply_values = 2130903041;

        private array() {}
    }

    public static final class string {
        public static int isvToken = 2131886183;
        public static int attachment_summary_on = 2131886116;
        public static int title_home = 2131886339;
        public static int integrationId = 2131886182;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886135;
        public static int apiKey = 2131886112;
        public static int about = 2131886107;
        public static int android_settings = 2131886109;
        public static int app_name = 2131886113;
        public static int attachment_summary_off = 2131886115;
        public static int attachment_title = 2131886117;
        public static int connect = 2131886154;
        public static int gatewayDevUrl = 2131886170;
        public static int gatewayLiveUrl = 2131886171;
        public static int gatewayTestUrl = 2131886172;
        public static int gcm_defaultSenderId = 2131886173;
        public static int google_api_key = 2131886174;
        public static int google_app_id = 2131886175;
        public static int google_crash_reporting_api_key = 2131886176;
        public static int google_storage_bucket = 2131886177;
        public static int key = 2131886185;
        public static int logFileAbsoluteDirPath = 2131886186;
        public static int logFileMaxFileCount = 2131886187;
        public static int logFileMaxFileSize = 2131886188;
        public static int logFileMaxLines = 2131886189;
        public static int logFileName = 2131886190;
        public static int messages_header = 2131886268;
        public static int payrocEmvMode = 2131886314;
        public static int project_id = 2131886316;
        public static int reader = 2131886319;
        public static int refresh = 2131886320;
        public static int reply_title = 2131886321;
        public static int sign_out = 2131886324;
        public static int signature_title = 2131886325;
        public static int sync_header = 2131886333;
        public static int sync_title = 2131886334;
        public static int title_activity_home = 2131886337;
        public static int title_dashboard = 2131886338;
        public static int title_notifications = 2131886340;
        public static int title_settings = 2131886341;
        public static int upgrade = 2131886344;

        private string() {}
    }

    public static final class style {
        public static int TextInputFloatingHintStyle = 2131952051;
        public static int InputFormTextInputLayoutStyle = 2131951858;
        public static int AlertDialogTheme = 2131951618;
        public static int AppBaseTheme = 2131951625;
        public static int DialogWindowTitle = 2131951852;
        public static int MyStyle_Preference_v21 = 2131951869;
        public static int NoTitleDialog = 2131951870;
        public static int SwitchCompatTheme = 2131951954;
        public static int TextAppearence_App_TextInputLayout = 2131952050;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131952073;
        public static int Theme_BottomNavigationView_ActiveIndicator = 2131952075;
        public static int Theme_MPMPRO = 2131952083;
        public static int navTextActive = 2131952389;
        public static int navTextInactive = 2131952390;

        private style() {}
    }

    public static final class color {
        public static int all_apps_bg_hand_fill_dark = 2131099675;
        public static int black = 2131099682;
        public static int bottom_nav_color = 2131099683;
        public static int ic_launcher_background = 2131099765;
        public static int mohid_blue = 2131099800;
        public static int mohid_gray = 2131099801;
        public static int mohid_red = 2131099802;
        public static int purple_200 = 2131099865;
        public static int purple_500 = 2131099866;
        public static int purple_700 = 2131099867;
        public static int teal_200 = 2131099881;
        public static int teal_700 = 2131099882;
        public static int white = 2131099889;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165266;
        public static int activity_vertical_margin = 2131165267;
        public static int small_radius = 2131165599;

        private dimen() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {}
    }

    public static final class navigation {
        public static int mobile_navigation = 2131689472;

        private navigation() {}
    }

    public static final class raw {
        public static int cardtap = 2131820544;
        public static int ccfail4 = 2131820545;
        public static int donorsearch = 2131820546;
        public static int networkerror1 = 2131820549;
        public static int nfc = 2131820550;
        public static int processingcc = 2131820551;
        public static int propaymentfail = 2131820552;
        public static int protransactiosuccess = 2131820553;
        public static int waitingsand1 = 2131820554;

        private raw() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int device_admin_description = 2132082690;
        public static int provider_paths = 2132082693;
        public static int root_preferences = 2132082694;

        private xml() {}
    }
}
