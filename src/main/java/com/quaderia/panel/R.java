package com.quaderia.panel;

public final class R {

    public static final class xml {
        public static final int network_security_config = 0x7f060000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
        public static final int PanelDialogTheme = 0x7f050001;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int default_server_url = 0x7f040001;
        public static final int notification_channel = 0x7f040002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_store = 0x7f030001;
    }

    public static final class color {
        public static final int panel_accent = 0x7f020000;
        public static final int panel_background = 0x7f020001;
        public static final int panel_border = 0x7f020002;
        public static final int panel_error = 0x7f020003;
        public static final int panel_muted = 0x7f020004;
        public static final int panel_success = 0x7f020005;
        public static final int panel_surface = 0x7f020006;
        public static final int panel_text = 0x7f020007;
    }
}
