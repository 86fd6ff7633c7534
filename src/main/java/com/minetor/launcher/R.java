package com.minetor.launcher;

public final class R {
    public static final class drawable {
        public static final int car_energy = 0x7f020000;
        public static final int car_perspective = 0x7f020001;
        public static final int car_tires = 0x7f020002;
        public static final int car_top = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int ic_notification = 0x7f020005;
        public static final int ic_setting_adb = 0x7f020006;
        public static final int ic_setting_autoplay = 0x7f020007;
        public static final int ic_setting_average_window = 0x7f020008;
        public static final int ic_setting_battery_temperature = 0x7f020009;
        public static final int ic_setting_bluetooth = 0x7f02000a;
        public static final int ic_setting_climate_inset = 0x7f02000b;
        public static final int ic_setting_clock = 0x7f02000c;
        public static final int ic_setting_close = 0x7f02000d;
        public static final int ic_setting_help = 0x7f02000e;
        public static final int ic_setting_navigation = 0x7f02000f;
        public static final int ic_setting_network = 0x7f020010;
        public static final int ic_setting_pin_home = 0x7f020011;
        public static final int ic_setting_range = 0x7f020012;
        public static final int ic_setting_sound_alerts = 0x7f020013;
        public static final int ic_setting_speed = 0x7f020014;
        public static final int ic_setting_system = 0x7f020015;
        public static final int v2_settings_panel = 0x7f020016;
        public static final int v2_settings_tile = 0x7f020017;
    }

    public static final class layout {
        public static final int v2_settings_button = 0x7f030000;
        public static final int v2_settings_menu = 0x7f030001;
    }

    public static final class id {
        public static final int settings_close = 0x7f050000;
        public static final int settings_credit = 0x7f050004;
        public static final int settings_groups = 0x7f050002;
        public static final int settings_scroll = 0x7f050001;
        public static final int settings_version = 0x7f050003;
    }

    public static final class attr {
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
