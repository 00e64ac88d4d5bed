package com.cyderex.dk;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int etUser = 2131230884, etPwd = 2131230883, btnLogin = 2131230810, btnRegister = 2131230811, btnGoLogin = 2131230809;
        public static int etPhone = 2131230882, etInvite = 2131230881;
        public static int container = 2131230832, bottomNav = 2131230807, root = 2131231061;
        public static int nav_home = 2131231000, nav_orders = 2131231002, nav_me = 2131231001;
    }
    public static final class layout {
        private layout() {}
        public static int activity_login = 2131427357, activity_register = 2131427360, activity_main = 2131427358;
        public static int activity_express = 2131427356, activity_movie = 2131427359;
        public static int fragment_home = 2131427377, fragment_orders = 2131427379, fragment_me = 2131427378;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }
    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936, ic_launcher_round = 2131623937;
    }
    public static final class color {
        private color() {}
        public static int accent = 2131034137, green = 2131034207, text = 2131034890, muted = 2131034865, bg = 2131034146, white = 2131034893;
        public static int primary = 2131034868, primary_dark = 2131034869, ic_launcher_bg = 2131034210;
    }

    public static final class drawable {
        private drawable() {}
        public static int edit_bg = 2131165318, ic_launcher_foreground = 2131165329;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820555;
    }
}
