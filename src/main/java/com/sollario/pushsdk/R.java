package com.sollario.pushsdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int adSize=0x7f010012;
        public static final int adSizes=0x7f010013;
        public static final int adUnitId=0x7f010014;
        public static final int cameraBearing=0x7f010016;
        public static final int cameraTargetLat=0x7f010017;
        public static final int cameraTargetLng=0x7f010018;
        public static final int cameraTilt=0x7f010019;
        public static final int cameraZoom=0x7f01001a;
        public static final int mapType=0x7f010015;
        public static final int uiCompass=0x7f01001b;
        public static final int uiRotateGestures=0x7f01001c;
        public static final int uiScrollGestures=0x7f01001d;
        public static final int uiTiltGestures=0x7f01001e;
        public static final int uiZoomControls=0x7f01001f;
        public static final int uiZoomGestures=0x7f010020;
        public static final int useViewLifecycle=0x7f010021;
        public static final int zOrderOnTop=0x7f010022;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f07001e;
        public static final int common_signin_btn_dark_text_default=0x7f070015;
        public static final int common_signin_btn_dark_text_disabled=0x7f070017;
        public static final int common_signin_btn_dark_text_focused=0x7f070018;
        public static final int common_signin_btn_dark_text_pressed=0x7f070016;
        public static final int common_signin_btn_default_background=0x7f07001d;
        public static final int common_signin_btn_light_text_default=0x7f070019;
        public static final int common_signin_btn_light_text_disabled=0x7f07001b;
        public static final int common_signin_btn_light_text_focused=0x7f07001c;
        public static final int common_signin_btn_light_text_pressed=0x7f07001a;
        public static final int common_signin_btn_text_dark=0x7f070037;
        public static final int common_signin_btn_text_light=0x7f070038;
    }
    public static final class drawable {
        public static final int common_signin_btn_icon_dark=0x7f02003b;
        public static final int common_signin_btn_icon_disabled_dark=0x7f02003c;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f02003d;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f02003e;
        public static final int common_signin_btn_icon_disabled_light=0x7f02003f;
        public static final int common_signin_btn_icon_focus_dark=0x7f020040;
        public static final int common_signin_btn_icon_focus_light=0x7f020041;
        public static final int common_signin_btn_icon_light=0x7f020042;
        public static final int common_signin_btn_icon_normal_dark=0x7f020043;
        public static final int common_signin_btn_icon_normal_light=0x7f020044;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020045;
        public static final int common_signin_btn_icon_pressed_light=0x7f020046;
        public static final int common_signin_btn_text_dark=0x7f020047;
        public static final int common_signin_btn_text_disabled_dark=0x7f020048;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020049;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f02004a;
        public static final int common_signin_btn_text_disabled_light=0x7f02004b;
        public static final int common_signin_btn_text_focus_dark=0x7f02004c;
        public static final int common_signin_btn_text_focus_light=0x7f02004d;
        public static final int common_signin_btn_text_light=0x7f02004e;
        public static final int common_signin_btn_text_normal_dark=0x7f02004f;
        public static final int common_signin_btn_text_normal_light=0x7f020050;
        public static final int common_signin_btn_text_pressed_dark=0x7f020051;
        public static final int common_signin_btn_text_pressed_light=0x7f020052;
        public static final int ic_action_search=0x7f020067;
        public static final int ic_launcher=0x7f020069;
        public static final int ic_plusone_medium_off_client=0x7f02006a;
        public static final int ic_plusone_small_off_client=0x7f02006b;
        public static final int ic_plusone_standard_off_client=0x7f02006c;
        public static final int ic_plusone_tall_off_client=0x7f02006d;
    }
    public static final class id {
        public static final int hybrid=0x7f0a0006;
        public static final int none=0x7f0a0003;
        public static final int normal=0x7f0a0001;
        public static final int satellite=0x7f0a0004;
        public static final int terrain=0x7f0a0005;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0c0000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int auth_client_needs_enabling_title=0x7f080033;
        public static final int auth_client_needs_installation_title=0x7f080034;
        public static final int auth_client_needs_update_title=0x7f080035;
        public static final int auth_client_play_services_err_notification_msg=0x7f080036;
        public static final int auth_client_requested_by_msg=0x7f080037;
        public static final int auth_client_using_bad_version_title=0x7f080032;
        public static final int common_google_play_services_enable_button=0x7f080024;
        public static final int common_google_play_services_enable_text=0x7f080023;
        public static final int common_google_play_services_enable_title=0x7f080022;
        public static final int common_google_play_services_install_button=0x7f080021;
        public static final int common_google_play_services_install_text_phone=0x7f08001f;
        public static final int common_google_play_services_install_text_tablet=0x7f080020;
        public static final int common_google_play_services_install_title=0x7f08001e;
        public static final int common_google_play_services_invalid_account_text=0x7f08002a;
        public static final int common_google_play_services_invalid_account_title=0x7f080029;
        public static final int common_google_play_services_network_error_text=0x7f080028;
        public static final int common_google_play_services_network_error_title=0x7f080027;
        public static final int common_google_play_services_unknown_issue=0x7f08002b;
        public static final int common_google_play_services_unsupported_date_text=0x7f08002e;
        public static final int common_google_play_services_unsupported_text=0x7f08002d;
        public static final int common_google_play_services_unsupported_title=0x7f08002c;
        public static final int common_google_play_services_update_button=0x7f08002f;
        public static final int common_google_play_services_update_text=0x7f080026;
        public static final int common_google_play_services_update_title=0x7f080025;
        public static final int common_signin_button_text=0x7f080030;
        public static final int common_signin_button_text_long=0x7f080031;
        public static final int intent_msg_action=0x7f08003d;
        public static final int intent_msg_category=0x7f08003e;
        public static final int json_data_id=0x7f08003c;
        public static final int json_data_msg_key=0x7f08003b;
        public static final int location_client_powered_by_google=0x7f080038;
        public static final int sender_id=0x7f08003a;
        public static final int use_user_agent=0x7f080039;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090005;
        public static final int AppTheme=0x7f090000;
    }
    public static final class styleable {
        public static final int[] AdsAttrs={
            0x7f010012, 0x7f010013, 0x7f010014
        };
        public static final int AdsAttrs_adSize=0;
        public static final int AdsAttrs_adSizes=1;
        public static final int AdsAttrs_adUnitId=2;
        public static final int[] MapAttrs={
            0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a,
            0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
            0x7f010021, 0x7f010022
        };
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_uiCompass=6;
        public static final int MapAttrs_uiRotateGestures=7;
        public static final int MapAttrs_uiScrollGestures=8;
        public static final int MapAttrs_uiTiltGestures=9;
        public static final int MapAttrs_uiZoomControls=10;
        public static final int MapAttrs_uiZoomGestures=11;
        public static final int MapAttrs_useViewLifecycle=12;
        public static final int MapAttrs_zOrderOnTop=13;
    }
}
