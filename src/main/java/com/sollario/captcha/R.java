package com.sollario.captcha;

public final class R {
    public static final class anim {
        public static final int animation_enter = 0x7f040000;
        public static final int animation_enter_back = 0x7f040001;
        public static final int animation_leave = 0x7f040004;
        public static final int animation_leave_back = 0x7f040005;
        public static final int fadein = 0x7f040008;
        public static final int fadeout = 0x7f040009;
    }
    public static final class array {
        public static final int array_one = 0x7f060000;
        public static final int array_three = 0x7f060002;
        public static final int array_two = 0x7f060001;
    }
    public static final class color {
        public static final int black = 0x7f070001;
        public static final int grey_border = 0x7f070002;
        public static final int transparent = 0x7f070003;
        public static final int white = 0x7f070000;
        public static final int captcha_masthead_top = 0x7f070004;
        public static final int captcha_masthead_bottom = 0x7f070005;
        public static final int captcha_button_colour = 0x7f070007;
        public static final int captcha_button_pressed = 0x7f070008;
        public static final int captcha_button_text_colour = 0x7f070009;
        public static final int captcha_button_border = 0x7f070006;
        public static final int captcha_button_light_border = 0x7f07000a;
        public static final int captcha_button_light_start = 0x7f07000b;
        public static final int captcha_button_light_end = 0x7f07000c;
        public static final int captcha_button_light_pressed = 0x7f07000d;
    }
    public static final class drawable {
        public static final int logo_small = 0x7f020079;
        public static final int captcha_button = 0x7f020010;
        public static final int captcha_button_light = 0x7f020011;
        public static final int captcha_edittext = 0x7f020012;
        public static final int captcha_masthead = 0x7f020013;
        public static final int ic_action_search = 0x7f020067;
        public static final int ic_launcher = 0x7f020069;
        public static final int list_selector_captcha = 0x7f020078;
    }
    public static final class id {
        public static final int captcha_webview_backbutton = 0x7f0a0028;
        public static final int captcha_webview = 0x7f0a0029;
        public static final int captcha_dialog_list = 0x7f0a0027;
        public static final int captcha_checkbox = 0x7f0a0025;
        public static final int captcha_submit_button = 0x7f0a0022;
        public static final int captcha_check_text = 0x7f0a0026;
        public static final int captcha_header = 0x7f0a0018;
        public static final int captcha_logobar = 0x7f0a0019;
        public static final int captcha_postcode = 0x7f0a001c;
        public static final int captcha_email = 0x7f0a001b;
        public static final int captcha_button_middle = 0x7f0a001f;
        public static final int captcha_button_left = 0x7f0a001e;
        public static final int captcha_button_group_2 = 0x7f0a0021;
        public static final int captcha_button_right = 0x7f0a0020;
        public static final int progress_captcha = 0x7f0a002a;
        public static final int captcha_skip_button = 0x7f0a0023;
        public static final int captcha_button_group = 0x7f0a001d;
        public static final int captcha_checkbox_container = 0x7f0a0024;
        public static final int captcha_text = 0x7f0a001a;
        public static final int captcha_spinner_tv = 0x7f0a00fa;
    }
    public static final class layout {
        public static final int captcha = 0x7f030002;
        public static final int captcha_dialog = 0x7f030003;
        public static final int captcha_webview = 0x7f030004;
        public static final int simple_text_item = 0x7f030047;
    }
    public static final class string {
        public static final int app_name = 0x7f080000;
        public static final int captcha_url_base = 0x7f080003;
        public static final int ps_pub_guids = 0x7f080002;
        public static final int ps_terms_url = 0x7f080001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f090000;
        public static final int captcha_button_style = 0x7f090001;
        public static final int list_style_generic = 0x7f090002;
    }
}
