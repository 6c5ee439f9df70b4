package online.ixmetec.rblive;

/**
 * Resource identifiers for RBLive.
 */
public final class R {

    private R() { }

    // ------------------------------------------------------------------
    public static final class string {
        private string() { }

        /** The application name. */
        public static int app_name = 0x7f0b0003;

        // ------------------------------------------------------------------
        // Firebase / Google services constants
        // ------------------------------------------------------------------

        /** OAuth 2.0 web client ID. */
        public static int default_web_client_id = 0x7f0b0022;

        /** Firebase project ID. */
        public static int project_id = 0x7f0b006b;

        public static int gcm_defaultSenderId = 0x7f0b0029;

        public static int firebase_database_url = 0x7f0b0028;

        public static int google_api_key = 0x7f0b002a;

        public static int google_app_id = 0x7f0b002b;

        public static int google_crash_reporting_api_key = 0x7f0b002c;

        public static int google_storage_bucket = 0x7f0b002d;
    }

    // ------------------------------------------------------------------
    public static final class drawable {
        private drawable() { }

        /** Google "G" logo. */
        public static int ic_google_g = 0x7f06001c;

        /** Foreground layer for the launcher icon. */
        public static int ic_launcher_foreground = 0x7f06001d;
    }

    // ------------------------------------------------------------------
    public static final class style {
        private style() { }

        /** RBLive app theme. */
        public static int Theme_RBLive = 0x7f0c000c;
    }
}
