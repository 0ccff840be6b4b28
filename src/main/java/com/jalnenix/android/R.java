package com.jalnenix.android;

public final class R {

    private R() {}

    public static final class color {
        public static int brand = 0x7f010001;
        public static int brand_dark = 0x7f010002;
        public static int success = 0x7f010007;
        public static int danger = 0x7f010003;
        public static int danger_dark = 0x7f010004;
        public static int background = 0x7f010000;
        public static int surface = 0x7f010008;
        public static int text_primary = 0x7f010009;
        public static int text_secondary = 0x7f01000a;
        public static int divider = 0x7f010005;
        public static int icon_background = 0x7f010006;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int notification_channel = 0x7f06000c;
        public static int screen_title = 0x7f060013;
        public static int screen_subtitle = 0x7f060012;
        public static int stopped = 0x7f060016;
        public static int stop_cast = 0x7f060015;
        public static int available_devices = 0x7f060001;
        public static int waiting_permission = 0x7f06001a;
        public static int searching = 0x7f060014;
        public static int no_devices = 0x7f06000a;
        public static int no_devices_hint = 0x7f06000b;
        public static int refresh = 0x7f060011;
        public static int tap_to_cast = 0x7f060018;
        public static int waiting_computer_approval = 0x7f060019;
        public static int connecting = 0x7f060002;
        public static int streaming = 0x7f060017;
        public static int connection_failed = 0x7f060004;
        public static int connection_denied = 0x7f060003;
        public static int projection_denied = 0x7f060010;
        public static int notification_title = 0x7f06000f;
        public static int notification_connecting = 0x7f06000d;
        public static int notification_stop = 0x7f06000e;
        public static int floating_permission_title = 0x7f060008;
        public static int floating_permission_message = 0x7f060006;
        public static int floating_permission_enable = 0x7f060005;
        public static int floating_permission_skip = 0x7f060007;
        public static int floating_return = 0x7f060009;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f070000;

        private style() {}
    }

    public static final class id {
        public static int refreshButton = 0x7f030004;
        public static int stopButton = 0x7f030007;
        public static int statusText = 0x7f030006;
        public static int deviceList = 0x7f030000;
        public static int emptyState = 0x7f030002;
        public static int emptyTitle = 0x7f030003;
        public static int emptyHint = 0x7f030001;
        public static int searchProgress = 0x7f030005;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {}
    }

    public static final class drawable {
        public static int brand_logo = 0x7f020004;
        public static int bg_card = 0x7f020001;
        public static int bg_status = 0x7f020002;
        public static int bg_button = 0x7f020000;
        public static int bg_stop_button = 0x7f020003;
        public static int ic_app = 0x7f020005;
        public static int ic_launcher_foreground = 0x7f020006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;

        private mipmap() {}
    }
}
