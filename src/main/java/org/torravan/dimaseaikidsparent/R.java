package org.torravan.dimaseaikidsparent;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131492865;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165211;
        private drawable() {}
    }

    public static final class color {
        public static int bg_dark = 2131034116;
        public static int bg_card = 2131034115;
        public static int brand_gold = 2131034117;
        public static int accent_cyan = 2131034112;
        public static int status_green = 2131034133;
        public static int status_yellow = 2131034135;
        public static int status_red = 2131034134;
        public static int text_white = 2131034137;
        public static int text_dim = 2131034136;
        private color() {}
    }

    public static final class xml {
        public static int filepaths = 2131689472;
        private xml() {}
    }

    public static final class style {
        public static int Theme_DiMaseAIKidsParent = 2131558405;
        private style() {}
    }
}
