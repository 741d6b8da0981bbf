package com.braverix.gearfitfunnystories;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int a=0x7f020000;
        public static final int all=0x7f020001;
        public static final int b=0x7f020002;
        public static final int button_play=0x7f020003;
        public static final int c=0x7f020004;
        public static final int d=0x7f020005;
        public static final int down=0x7f020006;
        public static final int e=0x7f020007;
        public static final int f=0x7f020008;
        public static final int funny=0x7f020009;
        public static final int g=0x7f02000a;
        public static final int h=0x7f02000b;
        public static final int i=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int j=0x7f02000e;
        public static final int k=0x7f02000f;
        public static final int l=0x7f020010;
        public static final int large=0x7f020011;
        public static final int largev=0x7f020012;
        public static final int locked=0x7f020013;
        public static final int m=0x7f020014;
        public static final int menuicon=0x7f020015;
        public static final int n=0x7f020016;
        public static final int normal=0x7f020017;
        public static final int normalv=0x7f020018;
        public static final int o=0x7f020019;
        public static final int other=0x7f02001a;
        public static final int p=0x7f02001b;
        public static final int q=0x7f02001c;
        public static final int r=0x7f02001d;
        public static final int rotate=0x7f02001e;
        public static final int s=0x7f02001f;
        public static final int small=0x7f020020;
        public static final int smallv=0x7f020021;
        public static final int t=0x7f020022;
        public static final int u=0x7f020023;
        public static final int unlocked=0x7f020024;
        public static final int up=0x7f020025;
        public static final int v=0x7f020026;
        public static final int w=0x7f020027;
        public static final int x=0x7f020028;
        public static final int y=0x7f020029;
        public static final int z=0x7f02002a;
    }
    public static final class id {
        public static final int action_add_item=0x7f050007;
        public static final int action_flip=0x7f050001;
        public static final int action_next=0x7f050000;
        public static final int action_previous=0x7f050008;
        public static final int action_toggle=0x7f050006;
        public static final int btnMore=0x7f050002;
        public static final int content=0x7f050004;
        public static final int delete_button=0x7f050005;
        public static final int pager=0x7f050003;
        public static final int setting=0x7f050009;
    }
    public static final class integer {
        public static final int card_flip_time_full=0x7f060000;
        public static final int card_flip_time_half=0x7f060001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_screen_slide=0x7f030001;
        public static final int fragment_main=0x7f030002;
        public static final int fragment_screen_slide_page=0x7f030003;
        public static final int list_item_example=0x7f030004;
    }
    public static final class menu {
        public static final int activity_crossfade=0x7f090000;
        public static final int activity_layout_changes=0x7f090001;
        public static final int activity_screen_slide=0x7f090002;
        public static final int main=0x7f090003;
    }
    public static final class string {
        public static final int action_add_item=0x7f070009;
        public static final int action_finish=0x7f07000d;
        public static final int action_info=0x7f07000e;
        public static final int action_next=0x7f07000c;
        public static final int action_photo=0x7f07000f;
        public static final int action_previous=0x7f07000b;
        public static final int action_remove_item=0x7f07000a;
        public static final int action_settings=0x7f070002;
        public static final int action_toggle=0x7f070008;
        public static final int app_name=0x7f070000;
        public static final int card_back_description=0x7f070016;
        public static final int card_back_title=0x7f070015;
        public static final int description_image_1=0x7f070012;
        public static final int description_image_2=0x7f070013;
        public static final int description_zoom_touch_close=0x7f070014;
        public static final int hello_world=0x7f070001;
        public static final int lorem_ipsum=0x7f070017;
        public static final int message_empty_layout_changes=0x7f070010;
        public static final int message_zoom_touch_expand=0x7f070011;
        public static final int title_card_flip=0x7f070004;
        public static final int title_crossfade=0x7f070003;
        public static final int title_layout_changes=0x7f070007;
        public static final int title_screen_slide=0x7f070005;
        public static final int title_zoom=0x7f070006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080002;
        public static final int DarkActionBar=0x7f080001;
        public static final int DarkTheme=0x7f080000;
    }
}
