package de.brirolio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int brirolio_logo = 0x7f040000;
        public static int icon_background = 0x7f040001;
        public static int icon_foreground = 0x7f040002;
        public static int player_play_arrow = 0x7f04000f;
        public static int player_previous_arrow = 0x7f040010;
        public static int tv_banner = 0x7f040011;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int network_security = 0x7f0c0002;
    }
}
