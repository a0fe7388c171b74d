package com.calriro.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034179;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_sd = 2131165303;
        public static int splash = 2131165319;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }
    public static final class raw {
        private raw() {}

        public static int alarm = 2131558400;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int package_name = 2131623992;
        public static int sd_critical_channel = 2131623993;
        public static int sd_critical_channel_desc = 2131623994;
        public static int sd_felt_channel = 2131623995;
        public static int sd_felt_channel_desc = 2131623996;
        public static int sd_prep_channel = 2131623997;
        public static int sd_prep_channel_desc = 2131623998;
        public static int sd_service_channel = 2131623999;
        public static int sd_service_channel_desc = 2131624000;
        public static int sd_service_pause = 2131624001;
        public static int sd_service_state_connecting = 2131624002;
        public static int sd_service_state_limited = 2131624003;
        public static int sd_service_state_live = 2131624004;
        public static int sd_service_state_offline = 2131624005;
        public static int sd_service_state_save = 2131624006;
        public static int sd_service_title = 2131624007;
        public static int sd_warning_channel = 2131624008;
        public static int sd_warning_channel_desc = 2131624009;
        public static int title_activity_main = 2131624012;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }
    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
