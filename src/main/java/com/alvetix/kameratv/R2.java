package com.alvetix.kameratv;

public final class R2 {
    private R2() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int text = 2131100429;
        public static int text_dim = 2131100430;
        public static int tile_inner = 2131100431;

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
        public static int emptyLabel = 2131361950;
        public static int fieldName = 2131362011;
        public static int fieldUrl = 2131362012;
        public static int fullPlayer = 2131362030;
        public static int fullTitle = 2131362031;
        public static int qrButton = 2131362183;
        public static int qrImage = 2131362184;
        public static int qrStatus = 2131362185;
        public static int qrUrl = 2131362186;
        public static int rescanButton = 2131362191;
        public static int resultAdd = 2131362192;
        public static int resultIp = 2131362193;
        public static int rowDelete = 2131362200;
        public static int rowEdit = 2131362201;
        public static int rowName = 2131362202;
        public static int rowUrl = 2131362203;
        public static int scanButton = 2131362209;
        public static int scanContainer = 2131362210;
        public static int scanProgress = 2131362211;
        public static int scanStatus = 2131362212;
        public static int settingsButton = 2131362232;
        public static int tileName = 2131362299;
        public static int tilePlayer = 2131362300;
        public static int updateStatus = 2131362324;
        public static int versionText = 2131362326;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        public static int activity_qr_pair = 2131558430;
        public static int activity_scan = 2131558431;
        public static int activity_settings = 2131558432;
        public static int dialog_edit_camera = 2131558449;
        public static int item_camera = 2131558462;
        public static int item_scan_result = 2131558463;
        public static int item_settings_camera = 2131558464;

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
        public static int camera_added = 2131820589;
        public static int cancel = 2131820590;
        public static int check_update = 2131820594;
        public static int delete = 2131820596;
        public static int delete_camera = 2131820597;
        public static int edit = 2131820598;
        public static int edit_camera = 2131820599;
        public static int field_name = 2131820657;
        public static int field_url = 2131820658;
        public static int fill_both = 2131820659;
        public static int later = 2131820663;
        public static int no_cameras = 2131820764;
        public static int qr_added = 2131820770;
        public static int qr_added_count = 2131820771;
        public static int qr_button = 2131820772;
        public static int qr_instructions = 2131820773;
        public static int qr_no_network = 2131820774;
        public static int qr_server_fail = 2131820775;
        public static int qr_title = 2131820776;
        public static int rescan = 2131820777;
        public static int save = 2131820778;
        public static int saved = 2131820779;
        public static int scan_found = 2131820780;
        public static int scan_network = 2131820781;
        public static int scan_none = 2131820782;
        public static int scan_title = 2131820783;
        public static int scanning = 2131820784;
        public static int settings = 2131820789;
        public static int settings_title = 2131820790;
        public static int update_available = 2131820794;
        public static int update_checking = 2131820795;
        public static int update_found = 2131820796;
        public static int update_now = 2131820797;
        public static int update_title = 2131820798;
        public static int update_up_to_date = 2131820799;
        public static int version_label = 2131820800;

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
