package com.gartebex.shareeverywhere;

public final class R {
    public static final class attr {
        public static final int shareViewStyle=0x7f010003;
        /** Drawable for the frame of the button to the left.
         */
        public static final int sv_buttonBackground=0x7f01009e;
        /** Icon for expand button to the right.
         */
        public static final int sv_buttonDrawable=0x7f01009d;
        /**  Background drawable of the vertical divider between buttons
         */
        public static final int sv_dividerDrawable=0x7f01009c;
        /** Display the favorite share button?
         */
        public static final int sv_favoriteDisplayed=0x7f0100a3;
        /** Background drawable of the button frame.
         */
        public static final int sv_frameBackground=0x7f01009b;
        /**  Drawable used as a background for activity choices.
         */
        public static final int sv_popupBackground=0x7f01009f;
        /**  Divider between activity choices.
         */
        public static final int sv_popupDivider=0x7f0100a1;
        /**  Drawable used as a background for selected items.
         */
        public static final int sv_popupSelector=0x7f0100a0;
        /** Color of the activity names dialog items
         */
        public static final int sv_popupTextColor=0x7f0100a2;
        /**  Height of the ShareView.
         */
        public static final int sv_shareViewHeight=0x7f01009a;
    }
    public static final class color {
        public static final int text_light_gray=0x7f0e0075;
        public static final int transparent_dark=0x7f0e0066;
        public static final int transparent_light=0x7f0e0067;
    }
    public static final class dimen {
        public static final int sv__activity_icon_size=0x7f09009b;
        public static final int sv__preferred_dialog_width=0x7f09009c;
        public static final int sv__preferred_dropdown_item_height=0x7f09009d;
        public static final int sv__preferred_height=0x7f09009e;
    }
    public static final class drawable {
        public static final int sv__border_dark=0x7f0200ce;
        public static final int sv__border_light=0x7f0200cf;
        public static final int sv__ic_menu_share_holo_dark=0x7f0200d0;
        public static final int sv__ic_menu_share_holo_light=0x7f0200d1;
        public static final int sv__list_divider_holo_dark=0x7f0200d2;
        public static final int sv__list_divider_holo_light=0x7f0200d3;
        public static final int sv__list_focused_holo=0x7f0200d4;
        public static final int sv__list_longpressed_holo=0x7f0200d5;
        public static final int sv__list_pressed_holo_dark=0x7f0200d6;
        public static final int sv__list_pressed_holo_light=0x7f0200d7;
        public static final int sv__list_selector_background_transition_holo_dark=0x7f0200d8;
        public static final int sv__list_selector_background_transition_holo_light=0x7f0200d9;
        public static final int sv__list_selector_disabled_holo_dark=0x7f0200da;
        public static final int sv__list_selector_disabled_holo_light=0x7f0200db;
        public static final int sv__list_selector_holo_dark=0x7f0200dc;
        public static final int sv__list_selector_holo_light=0x7f0200dd;
        public static final int sv__menu_dropdown_panel_holo_dark=0x7f0200de;
        public static final int sv__menu_dropdown_panel_holo_light=0x7f0200df;
    }
    public static final class id {
        public static final int activity_chooser_view_content=0x7f0f0063;
        public static final int default_activity_button=0x7f0f0066;
        public static final int expand_activities_button=0x7f0f0064;
        public static final int image=0x7f0f0065;
        public static final int list_item=0x7f0f0067;
        public static final int title=0x7f0f0069;
    }
    public static final class layout {
        public static final int sv__share_view=0x7f040077;
        public static final int sv__share_view_impl=0x7f040078;
        public static final int sv__share_view_list_item=0x7f040079;
    }
    public static final class string {
        public static final int Choose_an_application=0x7f080038;
        public static final int See_all___=0x7f080039;
    }
    public static final class style {
        public static final int SampleTheme=0x7f0a00bf;
        public static final int SampleTheme_Light=0x7f0a00c0;
        public static final int Widget=0x7f0a0110;
        public static final int Widget_ShareView=0x7f0a015a;
        public static final int Widget_ShareView_Dark=0x7f0a015b;
        public static final int Widget_ShareView_Dark_Simple=0x7f0a015c;
        public static final int Widget_ShareView_Light=0x7f0a015e;
        public static final int Widget_ShareView_Light_Simple=0x7f0a015f;
    }
    public static final class styleable {
        /** Attributes that can be used with a ShareView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ShareView_sv_buttonBackground com.gartebex.shareeverywhere:sv_buttonBackground}</code></td><td> Drawable for the frame of the button to the left.</td></tr>
           <tr><td><code>{@link #ShareView_sv_buttonDrawable com.gartebex.shareeverywhere:sv_buttonDrawable}</code></td><td> Icon for expand button to the right.</td></tr>
           <tr><td><code>{@link #ShareView_sv_dividerDrawable com.gartebex.shareeverywhere:sv_dividerDrawable}</code></td><td> Background drawable of the vertical divider between buttons</td></tr>
           <tr><td><code>{@link #ShareView_sv_favoriteDisplayed com.gartebex.shareeverywhere:sv_favoriteDisplayed}</code></td><td> Display the favorite share button?</td></tr>
           <tr><td><code>{@link #ShareView_sv_frameBackground com.gartebex.shareeverywhere:sv_frameBackground}</code></td><td> Background drawable of the button frame.</td></tr>
           <tr><td><code>{@link #ShareView_sv_popupBackground com.gartebex.shareeverywhere:sv_popupBackground}</code></td><td> Drawable used as a background for activity choices.</td></tr>
           <tr><td><code>{@link #ShareView_sv_popupDivider com.gartebex.shareeverywhere:sv_popupDivider}</code></td><td> Divider between activity choices.</td></tr>
           <tr><td><code>{@link #ShareView_sv_popupSelector com.gartebex.shareeverywhere:sv_popupSelector}</code></td><td> Drawable used as a background for selected items.</td></tr>
           <tr><td><code>{@link #ShareView_sv_popupTextColor com.gartebex.shareeverywhere:sv_popupTextColor}</code></td><td> Color of the activity names dialog items</td></tr>
           <tr><td><code>{@link #ShareView_sv_shareViewHeight com.gartebex.shareeverywhere:sv_shareViewHeight}</code></td><td> Height of the ShareView.</td></tr>
           </table>
           @see #ShareView_sv_buttonBackground
           @see #ShareView_sv_buttonDrawable
           @see #ShareView_sv_dividerDrawable
           @see #ShareView_sv_favoriteDisplayed
           @see #ShareView_sv_frameBackground
           @see #ShareView_sv_popupBackground
           @see #ShareView_sv_popupDivider
           @see #ShareView_sv_popupSelector
           @see #ShareView_sv_popupTextColor
           @see #ShareView_sv_shareViewHeight
         */
        public static final int[] ShareView={
            0x7f01009a, 0x7f01009b, 0x7f01009c,
            0x7f01009d, 0x7f01009e, 0x7f01009f,
            0x7f0100a0, 0x7f0100a1, 0x7f0100a2,
            0x7f0100a3
        };
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_buttonBackground}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_buttonBackground = 4;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_buttonDrawable}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_buttonDrawable = 3;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_dividerDrawable}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_dividerDrawable = 2;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_favoriteDisplayed}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_favoriteDisplayed = 9;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_frameBackground}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_frameBackground = 1;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_popupBackground}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_popupBackground = 5;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_popupDivider}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_popupDivider = 7;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_popupSelector}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_popupSelector = 6;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_popupTextColor}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_popupTextColor = 8;
        /**
          <p>This symbol is the offset where the {@link com.gartebex.shareeverywhere.R.attr#sv_shareViewHeight}
          attribute's value can be found in the {@link #ShareView} array.
          @see #ShareView
         */
        public static final int ShareView_sv_shareViewHeight = 0;
    };
}
