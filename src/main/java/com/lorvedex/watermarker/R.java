package com.lorvedex.watermarker;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int border=0x7f020001;
        public static final int border_deep=0x7f020002;
        public static final int down=0x7f020003;
        public static final int down_press=0x7f020004;
        public static final int down_select=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int logo=0x7f020007;
        public static final int toolbar_bg=0x7f020008;
        public static final int up=0x7f020009;
        public static final int up_press=0x7f02000a;
        public static final int up_select=0x7f02000b;
    }
    public static final class id {
        public static final int TextView01=0x7f07000f;
        public static final int TextView02=0x7f070012;
        public static final int about=0x7f070020;
        public static final int aboutImageView=0x7f070001;
        public static final int aboutOK=0x7f070006;
        public static final int aboutText=0x7f070003;
        public static final int aboutTop=0x7f070000;
        public static final int btLay=0x7f07000c;
        public static final int btTop=0x7f070008;
        public static final int btmark=0x7f07000a;
        public static final int btmenu=0x7f07000b;
        public static final int editMarker=0x7f070009;
        public static final int fb=0x7f07000d;
        public static final int fontbig=0x7f07001a;
        public static final int fontsmall=0x7f07001b;
        public static final int fs=0x7f07000e;
        public static final int ib=0x7f070010;
        public static final int imageView=0x7f070015;
        public static final int interbig=0x7f07001c;
        public static final int intersmall=0x7f07001d;
        public static final int is=0x7f070011;
        public static final int linearLayout1=0x7f070004;
        public static final int mark=0x7f070019;
        public static final int open=0x7f070016;
        public static final int save=0x7f070017;
        public static final int subOp=0x7f070018;
        public static final int tansbig=0x7f07001e;
        public static final int tanssmall=0x7f07001f;
        public static final int tb=0x7f070013;
        public static final int textEmail=0x7f070005;
        public static final int textView1=0x7f070002;
        public static final int toolbar=0x7f070007;
        public static final int ts=0x7f070014;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_main=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f060000;
    }
    public static final class string {
        public static final int about_string=0x7f040003;
        public static final int app_name=0x7f040000;
        public static final int app_ver=0x7f040002;
        public static final int email=0x7f040004;
        public static final int title_activity_about=0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        public static final int Theme_About=0x7f050002;
    }
}
