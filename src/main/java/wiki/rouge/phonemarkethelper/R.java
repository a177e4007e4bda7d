package wiki.rouge.phonemarkethelper;

/**
 * Minimal generated constants for resources used by the project.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static int accessibility_description = 0x7f0b001b;
        public static int app_name = 0x7f0b001d;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0005;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f0e0000;
        public static int file_paths = 0x7f0e0001;

        private xml() {
        }
    }
}
