package com.sollario.googlebillingv3sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int buy_gas=0x7f02000f;
        public static final int drive=0x7f020056;
        public static final int free=0x7f020058;
        public static final int gas0=0x7f020059;
        public static final int gas1=0x7f02005a;
        public static final int gas2=0x7f02005b;
        public static final int gas3=0x7f02005c;
        public static final int gas4=0x7f02005d;
        public static final int gas_inf=0x7f02005e;
        public static final int ic_action_search=0x7f020067;
        public static final int ic_launcher=0x7f020069;
        public static final int infinite_gas=0x7f020070;
        public static final int premium=0x7f020082;
        public static final int title=0x7f0200a1;
        public static final int upgrade_app=0x7f0200a5;
        public static final int wait=0x7f0200a6;
    }
    public static final class id {
        public static final int free_or_premium=0x7f0a000b;
        public static final int gas_gauge=0x7f0a000c;
        public static final int infinite_gas_button=0x7f0a000e;
        public static final int menu_settings=0x7f0a00ff;
        public static final int screen_main=0x7f0a000a;
        public static final int screen_wait=0x7f0a0009;
        public static final int upgrade_button=0x7f0a000d;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int activity_main=0x7f0e0000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int hello_world=0x7f08003f;
        public static final int menu_settings=0x7f080040;
        public static final int title_activity_main=0x7f080041;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
    }
}
