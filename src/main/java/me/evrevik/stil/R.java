package me.evrevik.stil;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050034;

        private color() {}
    }

    public static final class drawable {
        public static int android12splash = 0x7f070056;
        public static int background = 0x7f070057;
        public static int ic_launcher_foreground = 0x7f070067;
        public static int ic_launcher_monochrome = 0x7f070068;
        public static int launch_background = 0x7f070069;
        public static int splash = 0x7f070078;
        public static int widget_hintergrund = 0x7f07007b;
        public static int widget_leer = 0x7f07007c;
        public static int widget_tafel = 0x7f07007d;

        private drawable() {}
    }

    public static final class id {
        public static int datum = 0x7f080055;
        public static int hinweis = 0x7f080068;
        public static int teil1 = 0x7f0800c5;
        public static int teil2 = 0x7f0800c6;
        public static int teil3 = 0x7f0800c7;
        public static int teil4 = 0x7f0800c8;
        public static int wetter = 0x7f0800e4;
        public static int widget_wurzel = 0x7f0800e5;

        private id() {}
    }

    public static final class layout {
        public static int outfit_widget = 0x7f0b0027;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int widget_beschreibung = 0x7f0d002c;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0e00a2;
        public static int NormalTheme = 0x7f0e00a3;

        private style() {}
    }

    public static final class xml {
        public static int outfit_widget_info = 0x7f100001;

        private xml() {}
    }
}
