package app.syralix;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131165270;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_beheer = 2131558401;
        private mipmap() {}
    }
}
