package nl.melvadex.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int widget_wifi = 2131427373;
    }

    public static final class drawable {
        private drawable() {}
        public static int graitt_logo = 2131165273;
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int splash = 2131165296;
        public static int widget_achtergrond = 2131165300;
        public static int widget_balk = 2131165301;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class id {
        private id() {}
        public static int w_wortel = 2131230919;
        public static int w_logo = 2131230916;
        public static int w_naam = 2131230917;
        public static int w_dbm = 2131230915;
        public static int w_balk = 2131230914;
        public static int w_regel = 2131230918;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int widget_wifi_info = 2131755009;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class string {
        private string() {}
        public static int custom_url_scheme = 2131558436;
        public static int title_activity_main = 2131558441;
        public static int package_name = 2131558438;
        public static int app_name = 2131558428;
        public static int widget_uitleg = 2131558442;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034168;
    }
}
