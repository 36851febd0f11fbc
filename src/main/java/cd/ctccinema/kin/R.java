package cd.ctccinema.kin;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ctc_icon_background = 2131099710;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ctc_launch_screen = 2131230826;
        public static int ctc_launcher_foreground = 2131230827;
        public static int ctc_launcher_monochrome = 2131230828;
        public static int ctc_official_logo = 2131230829;
        public static int ctc_splash_mark = 2131230830;
    }

    public static final class layout {
        private layout() {
        }

        public static int player_surface = 2131558450;
        public static int player_texture = 2131558451;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {
        }

        public static int account_subtitle = 2131820571;
        public static int account_title = 2131820572;
        public static int ctc_account_000 = 2131820600;
        public static int ctc_account_001 = 2131820601;
        public static int ctc_account_002 = 2131820602;
        public static int ctc_account_003 = 2131820603;
        public static int ctc_account_004 = 2131820604;
        public static int ctc_account_005 = 2131820605;
        public static int ctc_account_006 = 2131820606;
        public static int ctc_account_007 = 2131820607;
        public static int ctc_account_008 = 2131820608;
        public static int ctc_account_009 = 2131820609;
        public static int ctc_account_010 = 2131820610;
        public static int ctc_account_011 = 2131820611;
        public static int ctc_account_012 = 2131820612;
        public static int ctc_account_013 = 2131820613;
        public static int ctc_account_014 = 2131820614;
        public static int ctc_account_015 = 2131820615;
        public static int ctc_account_016 = 2131820616;
        public static int ctc_account_017 = 2131820617;
        public static int ctc_account_018 = 2131820618;
        public static int ctc_account_019 = 2131820619;
        public static int ctc_account_020 = 2131820620;
        public static int ctc_account_021 = 2131820621;
        public static int ctc_account_022 = 2131820622;
        public static int ctc_account_023 = 2131820623;
        public static int ctc_account_024 = 2131820624;
        public static int ctc_account_025 = 2131820625;
        public static int ctc_account_026 = 2131820626;
        public static int ctc_account_027 = 2131820627;
        public static int ctc_account_028 = 2131820628;
        public static int ctc_account_029 = 2131820629;
        public static int ctc_account_030 = 2131820630;
        public static int ctc_account_031 = 2131820631;
        public static int ctc_account_032 = 2131820632;
        public static int ctc_account_033 = 2131820633;
        public static int ctc_account_034 = 2131820634;
        public static int ctc_account_035 = 2131820635;
        public static int ctc_account_036 = 2131820636;
        public static int ctc_account_037 = 2131820637;
        public static int ctc_account_038 = 2131820638;
        public static int ctc_account_039 = 2131820639;
        public static int ctc_account_040 = 2131820640;
        public static int ctc_account_041 = 2131820641;
        public static int ctc_account_042 = 2131820642;
        public static int ctc_account_043 = 2131820643;
        public static int ctc_account_044 = 2131820644;
        public static int ctc_account_045 = 2131820645;
        public static int ctc_account_046 = 2131820646;
        public static int ctc_account_047 = 2131820647;
        public static int ctc_account_048 = 2131820648;
        public static int ctc_account_049 = 2131820649;
        public static int ctc_account_050 = 2131820650;
        public static int ctc_account_051 = 2131820651;
        public static int ctc_account_052 = 2131820652;
        public static int ctc_account_053 = 2131820653;
        public static int ctc_account_054 = 2131820654;
        public static int ctc_account_055 = 2131820655;
        public static int ctc_account_056 = 2131820656;
        public static int ctc_account_057 = 2131820657;
        public static int ctc_account_058 = 2131820658;
        public static int ctc_account_059 = 2131820659;
        public static int ctc_account_060 = 2131820660;
        public static int ctc_account_061 = 2131820661;
        public static int ctc_account_062 = 2131820662;
        public static int ctc_account_063 = 2131820663;
        public static int gcm_defaultSenderId = 2131820720;
        public static int google_api_key = 2131820721;
        public static int google_app_id = 2131820722;
        public static int google_crash_reporting_api_key = 2131820723;
        public static int google_storage_bucket = 2131820724;
        public static int project_id = 2131820734;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131886085;
        public static int CtcLaunchTheme = 2131886246;
    }

    public static final class xml {
        private xml() {
        }

        public static int update_file_paths = 2132017153;
    }
}
