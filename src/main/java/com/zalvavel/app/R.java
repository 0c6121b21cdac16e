package com.zalvavel.app;

/**
 * Resource identifiers for the application.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int splash = 0x7f04000d;
        private drawable() {}
    }

    public static final class color {
        public static int brand  = 0x7f020000;
        public static int white  = 0x7f020009;
        private color() {}
    }

    public static final class string {
        public static int app_name           = 0x7f090001;
        public static int start_url          = 0x7f090011;
        public static int account_type       = 0x7f090000;
        public static int asset_statements   = 0x7f090002;
        public static int close              = 0x7f090003;
        // setup-mode strings
        public static int setup_title        = 0x7f090010;
        public static int setup_explain      = 0x7f09000e;
        public static int setup_invalid      = 0x7f09000f;
        public static int setup_allow        = 0x7f09000b;
        public static int setup_done         = 0x7f09000d;
        public static int setup_denied       = 0x7f09000c;
        private string() {}
    }

    public static final class xml {
        public static int contacts        = 0x7f0c0001;
        public static int filepaths       = 0x7f0c0002;
        public static int authenticator   = 0x7f0c0000;
        public static int syncadapter     = 0x7f0c0004;
        private xml() {}
    }
}
