package com.pelvelio.app.android.intercom;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
        public static int ic_launcher_playstore = 0x7f07005f;
        public static int ic_notification = 0x7f070060;
        public static int ic_pelvelio_logo = 0x7f070061;
        public static int pelvelio_logo = 0x7f07006f;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_PelveLioInterCom = 0x7f0e0114;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        private xml() {}
    }
}
