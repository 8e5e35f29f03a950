package com.example.staffcamera;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070076;
        public static int ic_launcher_foreground = 0x7f070077;
        public static int asl_logo = 0x7f070052;
        public static int logo_sc = 0x7f070078;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_StaffCamera = 0x7f0e010e;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int white = 0x7f05006d;
        public static int purple_200 = 0x7f050058;
        public static int purple_500 = 0x7f050059;
        public static int purple_700 = 0x7f05005a;
        public static int ic_launcher_background = 0x7f050041;
        public static int teal_200 = 0x7f050067;
        public static int teal_700 = 0x7f050068;
    }
}
