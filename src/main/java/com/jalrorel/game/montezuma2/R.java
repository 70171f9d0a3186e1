package com.jalrorel.game.montezuma2;

public final class R {
    private R() {}

    public static final class drawable {
        public static int icon = 2130968597;
        private drawable() {}
    }

    public static final class string {
        public static int app_id = 2131230720;
        public static int app_name = 2131230721;
        private string() {}
    }
}
