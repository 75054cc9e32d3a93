package com.talvatec.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}


        public static int bg = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}


        public static int badge_alert = 0x7f040001;


        public static int badge_car = 0x7f040002;


        public static int badge_fav = 0x7f040003;


        public static int badge_plain = 0x7f040004;


        public static int ic_back = 0x7f040005;


        public static int ic_bm_fill = 0x7f040006;


        public static int ic_bm_outline = 0x7f040007;


        public static int ic_chevron = 0x7f04000e;


        public static int ic_info = 0x7f04000f;


        public static int ic_search = 0x7f040010;


        public static int ic_settings = 0x7f040011;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}


        public static int Theme_JiaKao = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}


        public static int file_paths = 0x7f0c0000;
    }
}
