package com.teldefen.hmr;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon_hmr = 2130968576;
        public static int hmr_logo = 2130968598;
        public static int hmr_waterfront = 2130968599;
        public static int teldefen_logo = 2130968619;

        private drawable() {}
    }
    public static final class style {
        public static int Theme_TeldeFenHMR = 2131296266;

        private style() {}
    }
}
