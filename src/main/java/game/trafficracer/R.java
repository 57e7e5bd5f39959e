package game.trafficracer;

public final class R {

    private R() {}

    public static final class color {
        public static int launcher_navy = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        public static int launch_background = 0x7f040009;
        public static int launcher_mark = 0x7f04000a;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int GameTheme = 0x7f0a0000;
        private style() {}
    }
}
