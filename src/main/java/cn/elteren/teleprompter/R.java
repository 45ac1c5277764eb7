package cn.elteren.teleprompter;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int accessibility_description = 0x7f020000;
        public static int accessibility_summary = 0x7f020001;
        public static int app_name = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f010000;
        public static int ic_notification = 0x7f010001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f040000;
        public static int prompt_accessibility = 0x7f040001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f030000;
    }
}
