package com.talsato.smsgateway;

public final class R {
    private R() {}

    public static final class color {
        public static int white = 2131034901;
        public static int ink = 2131034214;
        public static int muted = 2131034869;

        public static int estava_navy = 2131034207;
        public static int estava_navy_deep = 2131034208;
        public static int estava_orange = 2131034209;
        public static int estava_amber = 2131034204;
        public static int estava_blue = 2131034205;
        public static int estava_blue_light = 2131034206;

        public static int success = 2131034886;
        public static int danger = 2131034159;

        public static int toolbar_bg = 2131034897;
        public static int toolbar_text = 2131034898;

        public static int teal_50 = 2131034893;
        public static int teal_500 = 2131034894;
        public static int teal_600 = 2131034895;
        public static int teal_700 = 2131034896;

        private color() {}
    }

    public static final class drawable {
        public static int estava_mark = 2131165323;
        public static int bg_log_dot = 2131165307;
        public static int ic_launcher_background = 2131165334;

        private drawable() {}
    }

    public static final class id {
        public static int action_check_update = 2131230778;
        public static int action_settings = 2131230788;
        public static int btnAddChannel = 2131230820;
        public static int btnAutostart = 2131230821;
        public static int btnBattery = 2131230822;
        public static int btnCheckUpdate = 2131230823;
        public static int btnClearLog = 2131230824;
        public static int btnDetectSims = 2131230825;
        public static int btnLangAr = 2131230826;
        public static int btnLangEn = 2131230827;
        public static int btnPermissions = 2131230828;
        public static int btnRunNow = 2131230829;
        public static int btnSave = 2131230830;
        public static int btnScanChannel = 2131230831;
        public static int btnSync = 2131230832;
        public static int channelsContainer = 2131230846;
        public static int dot = 2131230893;
        public static int etBaseUrl = 2131230917;
        public static int etSim1Interval = 2131230918;
        public static int etSim1Time = 2131230919;
        public static int etSim2Interval = 2131230920;
        public static int etSim2Time = 2131230921;
        public static int langGroup = 2131230974;
        public static int llLog = 2131230984;
        public static int sim2Container = 2131231140;
        public static int swSim1DupGuard = 2131231174;
        public static int swSim2DupGuard = 2131231175;
        public static int toolbar = 2131231211;
        public static int tvLogEmpty = 2131231226;
        public static int tvPerm = 2131231227;
        public static int tvSched = 2131231228;
        public static int tvStatus = 2131231229;
        public static int tvTitle = 2131231230;
        public static int tvVersion = 2131231231;
        public static int tvWhen = 2131231232;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623939;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_monochrome = 2131623938;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int item_log_row = 2131427376;

        private layout() {}
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int hint_base_url = 2131820623;

        public static int section_server = 2131820770;
        public static int section_channels = 2131820766;
        public static int section_device = 2131820767;
        public static int section_language = 2131820768;
        public static int section_schedule = 2131820769;

        public static int btn_sync = 2131820596;
        public static int btn_run_now = 2131820593;
        public static int btn_permissions = 2131820592;
        public static int btn_battery = 2131820587;
        public static int btn_autostart = 2131820586;
        public static int btn_save = 2131820594;
        public static int btn_scan_channel = 2131820595;
        public static int btn_add_channel = 2131820585;
        public static int btn_detect_sims = 2131820590;
        public static int btn_check_update = 2131820588;
        public static int btn_clear = 2131820589;

        public static int hint_time = 2131820625;
        public static int hint_interval = 2131820624;
        public static int log_title = 2131820649;
        public static int label_permissions = 2131820628;
        public static int label_schedule = 2131820629;
        public static int lang_en = 2131820632;
        public static int lang_ar = 2131820631;

        public static int title_home = 2131820786;
        public static int save = 2131820760;

        public static int svc_channel = 2131820784;
        public static int svc_active = 2131820783;

        public static int channels_help = 2131820605;
        public static int toast_saved_incomplete = 2131820792;
        public static int svc_working = 2131820785;
        public static int title_settings = 2131820787;
        public static int toast_syncing = 2131820794;
        public static int toast_sending = 2131820793;
        public static int btn_open_settings = 2131820591;
        public static int toast_need_config = 2131820790;
        public static int toast_saved = 2131820791;
        public static int toast_grant_phone = 2131820789;
        public static int toast_grant_first = 2131820788;
        public static int log_error = 2131820644;
        public static int bad_link = 2131820577;
        public static int log_empty = 2131820643;
        public static int label_version = 2131820630;
        public static int bg_help = 2131820578;
        public static int pick_time = 2131820759;
        public static int scan_prompt = 2131820761;
        public static int log_delivered = 2131820642;
        public static int log_undelivered = 2131820650;
        public static int log_reply = 2131820646;
        public static int dialog_link_hint = 2131820614;

        public static int status_scheduled = 2131820780;
        public static int upd_open_settings = 2131820807;
        public static int upd_up_to_date = 2131820808;
        public static int status_scheduled_two = 2131820781;
        public static int upd_verify_failed = 2131820810;
        public static int version_fmt = 2131820811;
        public static int upd_update_now = 2131820809;
        public static int upd_channel = 2131820799;
        public static int upd_downloading = 2131820803;
        public static int upd_download_failed = 2131820802;
        public static int upd_available_msg = 2131820797;
        public static int upd_notif_text = 2131820805;
        public static int upd_notif_title = 2131820806;

        public static int upd_available_title = 2131820798;
        public static int upd_allow_msg = 2131820795;
        public static int upd_allow_title = 2131820796;
        public static int upd_check_failed = 2131820800;
        public static int upd_later = 2131820804;
        public static int upd_checking = 2131820801;
        public static int menu_settings = 2131820690;
        public static int menu_check_update = 2131820689;
        public static int log_sent = 2131820648;
        public static int log_reported = 2131820647;
        public static int log_failed = 2131820645;
        public static int sim_2 = 2131820775;
        public static int dialog_add_title = 2131820612;
        public static int dialog_edit_title = 2131820613;
        public static int delete = 2131820611;
        public static int dup_guard = 2131820616;
        public static int sim_1 = 2131820774;
        public static int sim2_enabled = 2131820773;
        public static int autostart_hint = 2131820576;

        public static int status_title = 2131820782;
        public static int status_granted = 2131820777;
        public static int status_not_scheduled = 2131820779;
        public static int dialog_name_hint = 2131820615;
        public static int autostart_fallback = 2131820575;

        public static int no_channels = 2131820753;
        public static int cancel = 2131820604;

        public static int status_missing = 2131820778;

        private string() {}
    }

    public static final class style {
        public static int Theme_DCGateway = 2131886632;
        public static int Theme_DCGateway_NoActionBar = 2131886633;
        public static int Theme_DCGateway_Splash = 2131886634;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        private xml() {}
    }
}
