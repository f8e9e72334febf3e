package uts.sdk.modules.limeScanCode;

/**
 * Automatic generated R.java
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int close = 2131165286;
        public static int flashlight_off = 2131165399;
        public static int flashlight_on = 2131165400;
        public static int icon_scan_line = 2131165410;
        public static int light_close = 2131165418;
        public static int light_open = 2131165419;
        public static int photo = 2131165435;
        public static int photo_open = 2131165436;
        public static int scan = 2131165437;
        private drawable() {}
    }

    public static final class id {
        public static int btn_back = 2131230821;
        public static int btn_flash = 2131230826;
        public static int btn_gallery = 2131230827;
        public static int btn_scan = 2131230830;
        public static int camera_center_guide = 2131230834;
        public static int camera_container = 2131230835;
        public static int camera_preview = 2131230836;
        public static int footer_container = 2131230935;
        public static int header_container = 2131230944;
        public static int root_container = 2131231045;
        public static int scan_overlay = 2131231048;
        private id() {}
    }

    public static final class layout {
        public static int lime_scan_camera_activity = 2131427415;
        private layout() {}
    }

    public static final class raw {
        public static int scan_audio = 2131623936;
        private raw() {}
    }
}
