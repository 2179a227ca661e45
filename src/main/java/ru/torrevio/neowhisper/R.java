package ru.torrevio.neowhisper;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001a;
        public static int bad = 0x7f050023;
        public static int bg = 0x7f050024;
        public static int black = 0x7f050025;
        public static int bubble_err = 0x7f05002c;
        public static int bubble_idle = 0x7f05002d;
        public static int bubble_proc = 0x7f05002e;
        public static int bubble_rec = 0x7f05002f;
        public static int card = 0x7f050034;
        public static int card_row = 0x7f050035;
        public static int ok = 0x7f0502fa;
        public static int separator = 0x7f050309;
        public static int text_primary = 0x7f050310;
        public static int text_secondary = 0x7f050311;
        public static int white = 0x7f050314;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_bubble = 0x7f07007b;
        public static int bg_card = 0x7f07007c;
        public static int bg_logo_circle = 0x7f07007d;
        public static int bg_logo_squircle = 0x7f07007e;
        public static int ic_launcher_background = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int ios_button = 0x7f0700a1;
        public static int ios_button_green = 0x7f0700a2;
        public static int ios_button_tinted = 0x7f0700a3;
        public static int ios_card = 0x7f0700a4;
        public static int ios_input = 0x7f0700a5;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibilityBtn = 0x7f08000f;
        public static int accessibilityStatus = 0x7f080010;
        public static int checkKeyBtn = 0x7f080063;
        public static int getKeyBtn = 0x7f0800b3;
        public static int keyInput = 0x7f0800cf;
        public static int keyStatus = 0x7f0800d0;
        public static int micBtn = 0x7f0800f5;
        public static int micStatus = 0x7f0800f6;
        public static int overlayBtn = 0x7f080138;
        public static int overlayStatus = 0x7f080139;
        public static int startBtn = 0x7f080184;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_description = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int check_save_key = 0x7f0f002f;
        public static int get_key = 0x7f0f0036;
        public static int grant = 0x7f0f0037;
        public static int key_hint = 0x7f0f003b;
        public static int notif_channel = 0x7f0f00a0;
        public static int notif_text = 0x7f0f00a1;
        public static int notif_title = 0x7f0f00a2;
        public static int onboarding_subtitle = 0x7f0f00a3;
        public static int onboarding_title = 0x7f0f00a4;
        public static int open_settings = 0x7f0f00a5;
        public static int section_access = 0x7f0f00af;
        public static int start_bubble = 0x7f0f00b2;
        public static int status_denied = 0x7f0f00b4;
        public static int status_granted = 0x7f0f00b5;
        public static int status_key_bad = 0x7f0f00b6;
        public static int status_key_checking = 0x7f0f00b7;
        public static int status_key_empty = 0x7f0f00b8;
        public static int status_key_ok = 0x7f0f00b9;
        public static int step_accessibility_title = 0x7f0f00ba;
        public static int step_key_title = 0x7f0f00bb;
        public static int step_mic_title = 0x7f0f00bc;
        public static int step_overlay_title = 0x7f0f00bd;
        public static int stop_bubble = 0x7f0f00be;

        private string() {
        }
    }

    public static final class style {
        public static int BtnBase = 0x7f10011f;
        public static int BtnBig = 0x7f100120;
        public static int BtnPrimary = 0x7f100121;
        public static int BtnTinted = 0x7f100122;
        public static int Card = 0x7f100123;
        public static int Row = 0x7f100149;
        public static int RowStatus = 0x7f10014a;
        public static int RowText = 0x7f10014b;
        public static int RowTitle = 0x7f10014c;
        public static int SectionHeader = 0x7f10015e;
        public static int Sep = 0x7f10015f;
        public static int Theme_NeoWhisper = 0x7f10027f;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f120000;

        private xml() {
        }
    }
}
