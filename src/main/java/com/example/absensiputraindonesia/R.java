package com.example.absensiputraindonesia;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230836;
        public static int ic_launcher_foreground = 2131230837;
        public static int ic_notification = 2131230838;
        public static int logo = 2131230839;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623966;
    }

    public static final class style {
        private style() {}

        public static int Theme_AbsensiPutraIndonesia = 2131689720;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
    }
}
