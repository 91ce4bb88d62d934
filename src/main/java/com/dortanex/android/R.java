package com.dortanex.android;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968582;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131230721;
    }
    public static final class style {
        private style() {}
        public static int Theme_DortaNex = 2131296266;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131427328;
        public static int data_extraction_rules = 2131427329;
        public static int network_security_config = 2131427330;
    }
}
