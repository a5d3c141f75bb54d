package com.norvotra.attendance;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_helmet_small = 0x7f070075;
        public static int widget_bg = 0x7f070088;
        public static int widget_cell_bg = 0x7f070089;
    }

    public static final class id {
        private id() {}

        public static int widgetMonth = 0x7f0800c2;
        public static int widgetPay = 0x7f0800c3;
        public static int widgetRoot = 0x7f0800c4;
        public static int widgetSummary = 0x7f0800c5;
        public static int widgetTitle = 0x7f0800c6;
    }

    public static final class layout {
        private layout() {}

        public static int widget_today_gongsu = 0x7f0b002d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int gcm_defaultSenderId = 0x7f0e003b;
        public static int google_api_key = 0x7f0e003c;
        public static int google_app_id = 0x7f0e003d;
        public static int google_crash_reporting_api_key = 0x7f0e003e;
        public static int google_storage_bucket = 0x7f0e003f;
        public static int project_id = 0x7f0e004e;
        public static int widget_description = 0x7f0e0059;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f110000;
        public static int widget_info = 0x7f110003;
    }
}
