package ru.x666.ytloader;

public final class R {

    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_bg = 2131165303;
        public static int ic_fg = 2131165310;
    }

    public static final class xml {
        private xml() {
        }

        public static int paths = 2131820545;
    }
}
