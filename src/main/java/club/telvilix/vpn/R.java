package club.telvilix.vpn;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int widget_accent = 2131034131;
        public static int widget_background = 2131034132;
        public static int widget_border = 2131034133;
        public static int widget_off = 2131034134;
        public static int widget_text = 2131034135;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2131165214;
        public static int ic_launcher_background_light = 2131165215;
        public static int ic_launcher_foreground = 2131165216;
        public static int ic_launcher_foreground_inset = 2131165217;
        public static int ic_moon = 2131165218;
        public static int ic_qs_shield = 2131165222;
        public static int ic_solana = 2131165223;
        public static int ic_speed = 2131165224;
        public static int ic_sun = 2131165225;
        public static int logo_prism = 2131165226;
        public static int pg_shield_color = 2131165240;
        public static int pg_shield_mono = 2131165241;
        public static int widget_background = 2131165242;
        public static int widget_power_off = 2131165243;
        public static int widget_power_on = 2131165244;
    }

    public static final class font {

        private font() {
        }

        public static int exo2 = 2131230720;
        public static int orbitron = 2131230721;
    }

    public static final class id {

        private id() {
        }

        public static int widget_power_button = 2131296359;
        public static int widget_root = 2131296360;
        public static int widget_status_text = 2131296361;
    }

    public static final class layout {

        private layout() {
        }

        public static int widget_vpn_toggle = 2131427337;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_foreground_inset_dark = 2131492866;
        public static int ic_launcher_foreground_inset_light = 2131492867;
        public static int ic_launcher_fullbleed = 2131492868;
        public static int ic_launcher_round = 2131492869;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131623939;
        public static int notification_action_cancel = 2131624032;
        public static int notification_action_change_server = 2131624033;
        public static int notification_action_connect_last = 2131624034;
        public static int notification_action_disconnect = 2131624035;
        public static int notification_action_open_app = 2131624036;
        public static int notification_action_turn_off_vpn = 2131624037;
        public static int notification_connecting_to_format = 2131624038;
        public static int notification_protocol_format = 2131624039;
        public static int notification_state_connected = 2131624040;
        public static int notification_state_connecting = 2131624041;
        public static int notification_state_disconnected = 2131624042;
        public static int notification_traffic_format = 2131624043;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_EZclub = 2131689482;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820546;
        public static int vpn_widget_info = 2131820547;
    }
}
