package com.alvetix.kameratv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int text = 2131100430;
        public static int text_dim = 2131100431;
        public static int tile_inner = 2131100432;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230841;
        public static int tile_bg = 2131231028;

        private drawable() {
        }
    }

    public static final class id {
        public static int addButton = 2131361861;
        public static int camerasContainer = 2131361883;
        public static int camerasGrid = 2131361884;
        public static int checkUpdateButton = 2131361894;
        public static int colorRow = 2131361904;
        public static int colsRow = 2131361905;
        public static int controlsBar = 2131361912;
        public static int copyright = 2131361914;
        public static int emptyLabel = 2131361954;
        public static int fieldName = 2131362015;
        public static int fieldUrl = 2131362016;
        public static int fullPlayer = 2131362034;
        public static int fullTitle = 2131362035;
        public static int qrButton = 2131362188;
        public static int qrImage = 2131362189;
        public static int qrStatus = 2131362190;
        public static int qrUrl = 2131362191;
        public static int recContainer = 2131362194;
        public static int recEmpty = 2131362195;
        public static int recIndicator = 2131362196;
        public static int recPlayer = 2131362197;
        public static int recordingsButton = 2131362198;
        public static int rescanButton = 2131362204;
        public static int resultAdd = 2131362205;
        public static int resultIp = 2131362206;
        public static int rowDelete = 2131362213;
        public static int rowEdit = 2131362214;
        public static int rowName = 2131362215;
        public static int rowUrl = 2131362216;
        public static int scanButton = 2131362222;
        public static int scanContainer = 2131362223;
        public static int scanName = 2131362224;
        public static int scanPass = 2131362225;
        public static int scanProgress = 2131362226;
        public static int scanStatus = 2131362227;
        public static int scanUrl = 2131362228;
        public static int scanUser = 2131362229;
        public static int settingsButton = 2131362249;
        public static int tileName = 2131362322;
        public static int tilePlayer = 2131362323;
        public static int updateStatus = 2131362347;
        public static int versionText = 2131362349;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        public static int activity_qr_pair = 2131558430;
        public static int activity_recordings = 2131558431;
        public static int activity_scan = 2131558432;
        public static int activity_settings = 2131558433;
        public static int dialog_edit_camera = 2131558450;
        public static int dialog_scan_add = 2131558451;
        public static int item_camera = 2131558464;
        public static int item_scan_result = 2131558465;
        public static int item_settings_camera = 2131558466;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add = 2131820571;
        public static int add_camera = 2131820572;
        public static int app_name = 2131820574;
        public static int camera_added = 2131820591;
        public static int cancel = 2131820592;
        public static int check_update = 2131820596;
        public static int delete = 2131820598;
        public static int delete_camera = 2131820599;
        public static int edit = 2131820600;
        public static int edit_camera = 2131820601;
        public static int fetching_onvif = 2131820659;
        public static int field_name = 2131820660;
        public static int field_url = 2131820661;
        public static int fill_both = 2131820662;
        public static int later = 2131820666;
        public static int layout_cols = 2131820667;
        public static int no_cameras = 2131820768;
        public static int no_recordings = 2131820769;
        public static int onvif_failed = 2131820770;
        public static int qr_added = 2131820776;
        public static int qr_added_count = 2131820777;
        public static int qr_button = 2131820778;
        public static int qr_instructions = 2131820779;
        public static int qr_no_network = 2131820780;
        public static int qr_server_fail = 2131820781;
        public static int qr_title = 2131820782;
        public static int recordings = 2131820783;
        public static int rescan = 2131820784;
        public static int save = 2131820785;
        public static int saved = 2131820786;
        public static int scan_found = 2131820787;
        public static int scan_network = 2131820788;
        public static int scan_none = 2131820789;
        public static int scan_pass = 2131820790;
        public static int scan_title = 2131820791;
        public static int scan_url_optional = 2131820792;
        public static int scan_user = 2131820793;
        public static int scanning = 2131820794;
        public static int settings = 2131820799;
        public static int settings_title = 2131820800;
        public static int theme_color = 2131820804;
        public static int update_available = 2131820805;
        public static int update_checking = 2131820806;
        public static int update_found = 2131820807;
        public static int update_now = 2131820808;
        public static int update_title = 2131820809;
        public static int update_up_to_date = 2131820810;
        public static int update_url_hint = 2131820811;
        public static int update_url_label = 2131820812;
        public static int version_label = 2131820813;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_KameraTV = 2131886668;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }
}
