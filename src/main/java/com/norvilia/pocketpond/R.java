package com.norvilia.pocketpond;

/** Android resource identifiers. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int icon_background = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}
        public static int icon = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
}
