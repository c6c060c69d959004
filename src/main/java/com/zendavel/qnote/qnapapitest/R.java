package com.zendavel.qnote.qnapapitest;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070009;
        public static final int activity_vertical_margin=0x7f070012;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0201ba;
    }
    public static final class id {
        public static final int action_settings=0x7f0c0329;
    }
    public static final class layout {
        public static final int activity_main=0x7f030020;
    }
    public static final class menu {

        public static final int main=0x7f0d0000;
    }
    public static final class string {
        public static final int action_settings=0x7f060017;
        public static final int app_name=0x7f060233;
        public static final int hello_world=0x7f060235;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0039;
    }
}
