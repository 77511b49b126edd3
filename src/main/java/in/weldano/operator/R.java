package in.weldano.operator;

/** Resource IDs used by the operator portal. */
public final class R
{
    private R() {}

    public static final class id
    {
        private id() {}
        public static int portal = 0x7f020000;
    }

    public static final class string
    {
        private string() {}
        public static int app_title = 0x7f030000;
    }

    public static final class drawable
    {
        private drawable() {}
        public static int operator_icon = 0x7f010005;
        public static int nav_home = 0x7f010003;
        public static int nav_fleet = 0x7f010002;
        public static int nav_add_bus = 0x7f010000;
        public static int nav_drivers = 0x7f010001;
        public static int nav_messages = 0x7f010004;
    }

    public static final class xml
    {
        private xml() {}
        public static int backup_rules = 0x7f040000;
    }
}
