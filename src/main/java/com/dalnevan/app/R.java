package com.dalnevan.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090003;
        private string() {}
    }

    public static final class color {
        public static int brand_green  = 0x7f020003;
        public static int brand_bg     = 0x7f020002;
        public static int brand_ink    = 0x7f020004;
        public static int white        = 0x7f02000b;
        private color() {}
    }

    public static final class style {
        public static int Theme_Fang8754        = 0x7f0a0009;
        public static int Theme_Fang8754_Splash = 0x7f0a000a;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040007;
        public static int splash_logo            = 0x7f040016;
        public static int splash_bg              = 0x7f040015;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
}
