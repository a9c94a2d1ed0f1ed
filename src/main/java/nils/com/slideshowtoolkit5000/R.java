package nils.com.slideshowtoolkit5000;

public final class R {
    public static final class array {
        public static int backgrounds=0x7f0c0006;
        public static int backgroundsValues=0x7f0c0007;
        public static int bitdepthTypes=0x7f0c0004;
        public static int bitdepthTypesValues=0x7f0c0005;
        public static int finishTypes=0x7f0c0002;
        public static int finishTypesValues=0x7f0c0003;
        public static int sizeTypes=0x7f0c0000;
        public static int sizeTypesValues=0x7f0c0001;
    }
    public static final class attr {
        public static int adSize=0x7f010000;
        public static int adSizes=0x7f010001;
        public static int adUnitId=0x7f010002;
        public static int ambientEnabled=0x7f010019;
        public static int appTheme=0x7f01001a;
        public static int buttonSize=0x7f010003;
        public static int buyButtonAppearance=0x7f010021;
        public static int buyButtonHeight=0x7f01001e;
        public static int buyButtonText=0x7f010020;
        public static int buyButtonWidth=0x7f01001f;
        public static int cameraBearing=0x7f01000a;
        public static int cameraTargetLat=0x7f01000b;
        public static int cameraTargetLng=0x7f01000c;
        public static int cameraTilt=0x7f01000d;
        public static int cameraZoom=0x7f01000e;
        public static int circleCrop=0x7f010008;
        public static int colorScheme=0x7f010004;
        public static int environment=0x7f01001b;
        public static int fragmentMode=0x7f01001d;
        public static int fragmentStyle=0x7f01001c;
        public static int imageAspectRatio=0x7f010007;
        public static int imageAspectRatioAdjust=0x7f010006;
        public static int liteMode=0x7f01000f;
        public static int mapType=0x7f010009;
        public static int maskedWalletDetailsBackground=0x7f010024;
        public static int maskedWalletDetailsButtonBackground=0x7f010026;
        public static int maskedWalletDetailsButtonTextAppearance=0x7f010025;
        public static int maskedWalletDetailsHeaderTextAppearance=0x7f010023;
        public static int maskedWalletDetailsLogoImageType=0x7f010028;
        public static int maskedWalletDetailsLogoTextColor=0x7f010027;
        public static int maskedWalletDetailsTextAppearance=0x7f010022;
        public static int scopeUris=0x7f010005;
        public static int uiCompass=0x7f010010;
        public static int uiMapToolbar=0x7f010018;
        public static int uiRotateGestures=0x7f010011;
        public static int uiScrollGestures=0x7f010012;
        public static int uiTiltGestures=0x7f010013;
        public static int uiZoomControls=0x7f010014;
        public static int uiZoomGestures=0x7f010015;
        public static int useViewLifecycle=0x7f010016;
        public static int zOrderOnTop=0x7f010017;
        public static int windowTransitionStyle=0x7f010029;
    }
    public static final class color {
        public static int common_action_bar_splitter=0x7f080008;
        public static int common_google_signin_btn_text_dark=0x7f080024;
        public static int common_google_signin_btn_text_dark_default=0x7f080009;
        public static int common_google_signin_btn_text_dark_disabled=0x7f08000b;
        public static int common_google_signin_btn_text_dark_focused=0x7f08000c;
        public static int common_google_signin_btn_text_dark_pressed=0x7f08000a;
        public static int common_google_signin_btn_text_light=0x7f080025;
        public static int common_google_signin_btn_text_light_default=0x7f08000d;
        public static int common_google_signin_btn_text_light_disabled=0x7f08000f;
        public static int common_google_signin_btn_text_light_focused=0x7f080010;
        public static int common_google_signin_btn_text_light_pressed=0x7f08000e;
        public static int common_plus_signin_btn_text_dark=0x7f080026;
        public static int common_plus_signin_btn_text_dark_default=0x7f080000;
        public static int common_plus_signin_btn_text_dark_disabled=0x7f080002;
        public static int common_plus_signin_btn_text_dark_focused=0x7f080003;
        public static int common_plus_signin_btn_text_dark_pressed=0x7f080001;
        public static int common_plus_signin_btn_text_light=0x7f080027;
        public static int common_plus_signin_btn_text_light_default=0x7f080004;
        public static int common_plus_signin_btn_text_light_disabled=0x7f080006;
        public static int common_plus_signin_btn_text_light_focused=0x7f080007;
        public static int common_plus_signin_btn_text_light_pressed=0x7f080005;
        public static int place_autocomplete_prediction_primary_text=0x7f080013;
        public static int place_autocomplete_prediction_primary_text_highlight=0x7f080014;
        public static int place_autocomplete_prediction_secondary_text=0x7f080015;
        public static int place_autocomplete_search_hint=0x7f080012;
        public static int place_autocomplete_search_text=0x7f080011;
        public static int place_autocomplete_separator=0x7f080016;
        public static int wallet_bright_foreground_disabled_holo_light=0x7f08001c;
        public static int wallet_bright_foreground_holo_dark=0x7f080017;
        public static int wallet_bright_foreground_holo_light=0x7f08001d;
        public static int wallet_dim_foreground_disabled_holo_dark=0x7f080019;
        public static int wallet_dim_foreground_holo_dark=0x7f080018;
        public static int wallet_dim_foreground_inverse_disabled_holo_dark=0x7f08001b;
        public static int wallet_dim_foreground_inverse_holo_dark=0x7f08001a;
        public static int wallet_highlighted_text_holo_dark=0x7f080021;
        public static int wallet_highlighted_text_holo_light=0x7f080020;
        public static int wallet_hint_foreground_holo_dark=0x7f08001f;
        public static int wallet_hint_foreground_holo_light=0x7f08001e;
        public static int wallet_holo_blue_light=0x7f080022;
        public static int wallet_link_text_light=0x7f080023;
        public static int wallet_primary_text_holo_light=0x7f080028;
        public static int wallet_secondary_text_holo_dark=0x7f080029;
    }
    public static final class drawable {
        public static int cast_ic_notification_0=0x7f020000;
        public static int cast_ic_notification_1=0x7f020001;
        public static int cast_ic_notification_2=0x7f020002;
        public static int cast_ic_notification_connecting=0x7f020003;
        public static int cast_ic_notification_on=0x7f020004;
        public static int common_full_open_on_phone=0x7f020005;
        public static int common_google_signin_btn_icon_dark=0x7f020006;
        public static int common_google_signin_btn_icon_dark_disabled=0x7f020007;
        public static int common_google_signin_btn_icon_dark_focused=0x7f020008;
        public static int common_google_signin_btn_icon_dark_normal=0x7f020009;
        public static int common_google_signin_btn_icon_dark_pressed=0x7f02000a;
        public static int common_google_signin_btn_icon_light=0x7f02000b;
        public static int common_google_signin_btn_icon_light_disabled=0x7f02000c;
        public static int common_google_signin_btn_icon_light_focused=0x7f02000d;
        public static int common_google_signin_btn_icon_light_normal=0x7f02000e;
        public static int common_google_signin_btn_icon_light_pressed=0x7f02000f;
        public static int common_google_signin_btn_text_dark=0x7f020010;
        public static int common_google_signin_btn_text_dark_disabled=0x7f020011;
        public static int common_google_signin_btn_text_dark_focused=0x7f020012;
        public static int common_google_signin_btn_text_dark_normal=0x7f020013;
        public static int common_google_signin_btn_text_dark_pressed=0x7f020014;
        public static int common_google_signin_btn_text_light=0x7f020015;
        public static int common_google_signin_btn_text_light_disabled=0x7f020016;
        public static int common_google_signin_btn_text_light_focused=0x7f020017;
        public static int common_google_signin_btn_text_light_normal=0x7f020018;
        public static int common_google_signin_btn_text_light_pressed=0x7f020019;
        public static int common_ic_googleplayservices=0x7f02001a;
        public static int common_plus_signin_btn_icon_dark=0x7f02001b;
        public static int common_plus_signin_btn_icon_dark_disabled=0x7f02001c;
        public static int common_plus_signin_btn_icon_dark_focused=0x7f02001d;
        public static int common_plus_signin_btn_icon_dark_normal=0x7f02001e;
        public static int common_plus_signin_btn_icon_dark_pressed=0x7f02001f;
        public static int common_plus_signin_btn_icon_light=0x7f020020;
        public static int common_plus_signin_btn_icon_light_disabled=0x7f020021;
        public static int common_plus_signin_btn_icon_light_focused=0x7f020022;
        public static int common_plus_signin_btn_icon_light_normal=0x7f020023;
        public static int common_plus_signin_btn_icon_light_pressed=0x7f020024;
        public static int common_plus_signin_btn_text_dark=0x7f020025;
        public static int common_plus_signin_btn_text_dark_disabled=0x7f020026;
        public static int common_plus_signin_btn_text_dark_focused=0x7f020027;
        public static int common_plus_signin_btn_text_dark_normal=0x7f020028;
        public static int common_plus_signin_btn_text_dark_pressed=0x7f020029;
        public static int common_plus_signin_btn_text_light=0x7f02002a;
        public static int common_plus_signin_btn_text_light_disabled=0x7f02002b;
        public static int common_plus_signin_btn_text_light_focused=0x7f02002c;
        public static int common_plus_signin_btn_text_light_normal=0x7f02002d;
        public static int common_plus_signin_btn_text_light_pressed=0x7f02002e;
        public static int ic_launcher=0x7f02002f;
        public static int ic_plusone_medium_off_client=0x7f020030;
        public static int ic_plusone_small_off_client=0x7f020031;
        public static int ic_plusone_standard_off_client=0x7f020032;
        public static int ic_plusone_tall_off_client=0x7f020033;
        public static int places_ic_clear=0x7f020034;
        public static int places_ic_search=0x7f020035;
        public static int powered_by_google_dark=0x7f020036;
        public static int powered_by_google_light=0x7f020037;
    }
    public static final class dimen {
        public static int place_autocomplete_button_padding=0x7f0a0000;
        public static int place_autocomplete_powered_by_google_height=0x7f0a0008;
        public static int place_autocomplete_powered_by_google_start=0x7f0a0009;
        public static int place_autocomplete_prediction_height=0x7f0a0003;
        public static int place_autocomplete_prediction_horizontal_margin=0x7f0a0004;
        public static int place_autocomplete_prediction_primary_text=0x7f0a0005;
        public static int place_autocomplete_prediction_secondary_text=0x7f0a0006;
        public static int place_autocomplete_progress_horizontal_margin=0x7f0a0002;
        public static int place_autocomplete_progress_size=0x7f0a0001;
        public static int place_autocomplete_separator_start=0x7f0a0007;
    }
    public static final class id {
        public static int LinearLayout01=0x7f09002a;
        public static int PhoneImageGrid=0x7f090038;
        public static int ScrollView01=0x7f09002b;
        public static int adjust_height=0x7f090007;
        public static int adjust_width=0x7f090008;
        public static int albumBackButton=0x7f090037;
        public static int albumthumb=0x7f090030;
        public static int android_pay=0x7f090028;
        public static int android_pay_dark=0x7f09001f;
        public static int android_pay_light=0x7f090020;
        public static int android_pay_light_with_border=0x7f090021;
        public static int auto=0x7f090004;
        public static int book_now=0x7f090018;
        public static int buyButton=0x7f090014;
        public static int buy_now=0x7f090019;
        public static int buy_with=0x7f09001a;
        public static int buy_with_google=0x7f09001b;
        public static int cast_notification_id=0x7f090000;
        public static int ckbox=0x7f090049;
        public static int classic=0x7f090022;
        public static int dark=0x7f090005;
        public static int donate_with=0x7f09001c;
        public static int donate_with_google=0x7f09001d;
        public static int google_wallet_classic=0x7f090023;
        public static int google_wallet_grayscale=0x7f090024;
        public static int google_wallet_monochrome=0x7f090025;
        public static int grayscale=0x7f090026;
        public static int holo_dark=0x7f09000e;
        public static int holo_light=0x7f09000f;
        public static int hybrid=0x7f09000a;
        public static int icon_only=0x7f090001;
        public static int imageThumb=0x7f090046;
        public static int imageselectBackButton=0x7f090039;
        public static int item=0x7f09002f;
        public static int itemCheckBox=0x7f09004f;
        public static int itemMinusButton=0x7f090035;
        public static int itemName=0x7f090031;
        public static int itemOptionsButton=0x7f090032;
        public static int itemPlusButton=0x7f090034;
        public static int itemSelectButton=0x7f090033;
        public static int itemSongArtist=0x7f090052;
        public static int itemSongEnabled=0x7f090050;
        public static int itemSongTitle=0x7f090051;
        public static int light=0x7f090006;
        public static int linearLayout1=0x7f090045;
        public static int logo_only=0x7f09001e;
        public static int match_parent=0x7f090016;
        public static int monochrome=0x7f090027;
        public static int new_ip_address=0x7f09002c;
        public static int new_password=0x7f09002e;
        public static int new_username=0x7f09002d;
        public static int none=0x7f090009;
        public static int normal=0x7f09000b;
        public static int numSelected=0x7f090036;
        public static int place_autocomplete_clear_button=0x7f09003f;
        public static int place_autocomplete_powered_by_google=0x7f090041;
        public static int place_autocomplete_prediction_primary_text=0x7f090043;
        public static int place_autocomplete_prediction_secondary_text=0x7f090044;
        public static int place_autocomplete_progress=0x7f090042;
        public static int place_autocomplete_search_button=0x7f09003d;
        public static int place_autocomplete_search_input=0x7f09003e;
        public static int place_autocomplete_separator=0x7f090040;
        public static int production=0x7f090010;
        public static int sandbox=0x7f090011;
        public static int satellite=0x7f09000c;
        public static int seekBarPrefBarContainer=0x7f09004d;
        public static int seekBarPrefUnitsLeft=0x7f09004c;
        public static int seekBarPrefUnitsRight=0x7f09004a;
        public static int seekBarPrefValue=0x7f09004b;
        public static int selectImageId=0x7f090048;
        public static int selectionDetails=0x7f090015;
        public static int slide=0x7f090029;
        public static int songSelectBackButton=0x7f090053;
        public static int standard=0x7f090002;
        public static int start_recording=0x7f09003b;
        public static int stop_recording=0x7f09003c;
        public static int strict_sandbox=0x7f090012;
        public static int terrain=0x7f09000d;
        public static int test=0x7f090013;
        public static int themename=0x7f090047;
        public static int thumbImage=0x7f09004e;
        public static int visUIlayout=0x7f09003a;
        public static int wide=0x7f090003;
        public static int wrap_content=0x7f090017;
    }
    public static final class integer {
        public static int google_play_services_version=0x7f0b0000;
    }
    public static final class layout {
        public static int activity_new_network_share=0x7f030001;
        public static int album_adaptor_content=0x7f030002;
        public static int album_add_instagram=0x7f030003;
        public static int album_add_networkshare=0x7f030004;
        public static int albumselect=0x7f030005;
        public static int imageselect=0x7f030006;
        public static int main=0x7f030007;
        public static int menu_ui_layout=0x7f030008;
        public static int menu_ui_layout_free=0x7f030009;
        public static int place_autocomplete_fragment=0x7f03000a;
        public static int place_autocomplete_item_powered_by_google=0x7f03000b;
        public static int place_autocomplete_item_prediction=0x7f03000c;
        public static int place_autocomplete_progress=0x7f03000d;
        public static int preferences_image_list_entry=0x7f03000e;
        public static int seek_bar_preference=0x7f03000f;
        public static int selectableimage_adaptor_content=0x7f030010;
        public static int song_adaptor_content=0x7f030011;
        public static int songselect=0x7f030012;
        public static int whatsnewdialog=0x7f030013;
    }
    public static final class raw {
        public static int background_autumn_thumb=0x7f050000;
        public static int background_black_thumb=0x7f050001;
        public static int background_checkerboard_thumb=0x7f050002;
        public static int background_cloth_tartan_thumb=0x7f050003;
        public static int background_computer_thumb=0x7f050004;
        public static int background_concrete_thumb=0x7f050005;
        public static int background_floortiles_thumb=0x7f050006;
        public static int background_grass_thumb=0x7f050007;
        public static int background_kitchen_thumb=0x7f050008;
        public static int background_metal_thumb=0x7f050009;
        public static int background_romantic_thumb=0x7f05000a;
        public static int background_rustymetal_thumb=0x7f05000b;
        public static int background_sand_thumb=0x7f05000c;
        public static int background_tablecloth1_thumb=0x7f05000d;
        public static int background_tablecloth_white_thumb=0x7f05000e;
        public static int background_whitemarble2_thumb=0x7f05000f;
        public static int background_whitemarble_thumb=0x7f050010;
        public static int background_woodenboards_thumb=0x7f050011;
        public static int badpic=0x7f050012;
        public static int buypro=0x7f050013;
        public static int deprecated_ubershader_ps=0x7f050015;
        public static int folderimage=0x7f050016;
        public static int font_0=0x7f050017;
        public static int font_1=0x7f050018;
        public static int font_2=0x7f050019;
        public static int font_3=0x7f05001a;
        public static int font_4=0x7f05001b;
        public static int font_5=0x7f05001c;
        public static int font_6=0x7f05001d;
        public static int font_7=0x7f05001e;
        public static int font_8=0x7f05001f;
        public static int font_9=0x7f050020;
        public static int font_colon=0x7f050021;
        public static int gtm_analytics=0x7f050022;
        public static int heart=0x7f050023;
        public static int load_error=0x7f050024;
        public static int loading=0x7f050025;
        public static int menubutton_select_images=0x7f050026;
        public static int music=0x7f050027;
        public static int network_icon=0x7f050028;
        public static int nopics=0x7f050029;
        public static int oldfence_thumb=0x7f05002a;
        public static int picturered=0x7f05002b;
        public static int picturewhite=0x7f05002c;
        public static int plasmapro=0x7f05002d;
        public static int polaroid_background=0x7f05002e;
        public static int record=0x7f05002f;
        public static int recording_corner_bottomleft=0x7f050030;
        public static int recording_corner_bottomright=0x7f050031;
        public static int recording_corner_topleft=0x7f050032;
        public static int recording_corner_topright=0x7f050033;
        public static int recording_dot=0x7f050034;
        public static int refresh=0x7f050035;
        public static int simpleblit_ps=0x7f05003e;
        public static int simpleblit_vs=0x7f05003f;
        public static int stoprecord=0x7f050042;
        public static int texture_envmap_ps=0x7f050043;
        public static int texture_lambert_phong_ps=0x7f050044;
        public static int texture_lambert_ps=0x7f050045;
        public static int texture_ps=0x7f050046;
        public static int ubershader_envmap_vs=0x7f050047;
        public static int ubershader_vs=0x7f050048;
        public static int vertexcolors_lambert_phong_ps=0x7f050049;
        public static int vertexcolors_lambert_ps=0x7f05004a;
        public static int vertexcolors_ps=0x7f05004b;
        public static int vertexcolors_texture_lambert_phong_ps=0x7f05004c;
        public static int vertexcolors_texture_ps=0x7f05004d;
        public static int visualisator=0x7f050051;
        public static int visualisator_ad=0x7f050052;
        public static int wallpaper_thumb=0x7f050053;
        public static int watermark=0x7f050056;
    }
    public static final class string {
        public static int accept=0x7f060004;
        public static int app_name=0x7f060001;
        public static int auth_google_play_services_client_facebook_display_name=0x7f060009;
        public static int auth_google_play_services_client_google_display_name=0x7f060008;
        public static int cast_notification_connected_message=0x7f060027;
        public static int cast_notification_connecting_message=0x7f060026;
        public static int cast_notification_disconnect=0x7f060028;
        public static int common_google_play_services_api_unavailable_text=0x7f06001f;
        public static int common_google_play_services_enable_button=0x7f060011;
        public static int common_google_play_services_enable_text=0x7f060010;
        public static int common_google_play_services_enable_title=0x7f06000f;
        public static int common_google_play_services_install_button=0x7f06000e;
        public static int common_google_play_services_install_text_phone=0x7f06000c;
        public static int common_google_play_services_install_text_tablet=0x7f06000d;
        public static int common_google_play_services_install_title=0x7f06000b;
        public static int common_google_play_services_invalid_account_text=0x7f06001a;
        public static int common_google_play_services_invalid_account_title=0x7f060019;
        public static int common_google_play_services_network_error_text=0x7f060018;
        public static int common_google_play_services_network_error_title=0x7f060017;
        public static int common_google_play_services_notification_ticker=0x7f06000a;
        public static int common_google_play_services_restricted_profile_text=0x7f060023;
        public static int common_google_play_services_restricted_profile_title=0x7f060022;
        public static int common_google_play_services_sign_in_failed_text=0x7f060021;
        public static int common_google_play_services_sign_in_failed_title=0x7f060020;
        public static int common_google_play_services_unknown_issue=0x7f060029;
        public static int common_google_play_services_unsupported_text=0x7f06001c;
        public static int common_google_play_services_unsupported_title=0x7f06001b;
        public static int common_google_play_services_update_button=0x7f06001d;
        public static int common_google_play_services_update_text=0x7f060013;
        public static int common_google_play_services_update_title=0x7f060012;
        public static int common_google_play_services_updating_text=0x7f060016;
        public static int common_google_play_services_updating_title=0x7f060015;
        public static int common_google_play_services_wear_update_text=0x7f060014;
        public static int common_open_on_phone=0x7f06001e;
        public static int common_signin_button_text=0x7f060024;
        public static int common_signin_button_text_long=0x7f060025;
        public static int create_calendar_message=0x7f060007;
        public static int create_calendar_title=0x7f060006;
        public static int decline=0x7f060005;
        public static int hello=0x7f060000;
        public static int place_autocomplete_clear_button=0x7f06002b;
        public static int place_autocomplete_search_hint=0x7f06002a;
        public static int store_picture_message=0x7f060003;
        public static int store_picture_title=0x7f060002;
        public static int wallet_buy_button_place_holder=0x7f06002c;
    }
    public static final class style {
        public static int Theme_AppInvite_Preview=0x7f070002;
        public static int Theme_AppInvite_Preview_Base=0x7f070001;
        public static int Theme_IAPTheme=0x7f070000;
        public static int WalletFragmentDefaultButtonTextAppearance=0x7f070005;
        public static int WalletFragmentDefaultDetailsHeaderTextAppearance=0x7f070004;
        public static int WalletFragmentDefaultDetailsTextAppearance=0x7f070003;
        public static int WalletFragmentDefaultStyle=0x7f070006;
    }
    public static final class styleable {
        public static final int[] AdsAttrs={
            0x7f010000,
            0x7f010001,
            0x7f010002
        };
        public static int AdsAttrs_adSize=0;
        public static int AdsAttrs_adSizes=1;
        public static int AdsAttrs_adUnitId=2;
        public static final int[] CustomWalletTheme={
            0x7f010029
        };
        public static int CustomWalletTheme_windowTransitionStyle=0;
        public static final int[] LoadingImageView={
            0x7f010006,
            0x7f010007,
            0x7f010008
        };
        public static int LoadingImageView_imageAspectRatio=1;
        public static int LoadingImageView_circleCrop=2;
        public static int LoadingImageView_imageAspectRatioAdjust=0;
        public static final int[] MapAttrs={
            0x7f010009,
            0x7f01000a,
            0x7f01000b,
            0x7f01000c,
            0x7f01000d,
            0x7f01000e,
            0x7f01000f,
            0x7f010010,
            0x7f010011,
            0x7f010012,
            0x7f010013,
            0x7f010014,
            0x7f010015,
            0x7f010016,
            0x7f010017,
            0x7f010018,
            0x7f010019
        };
        public static int MapAttrs_ambientEnabled=16;
        public static int MapAttrs_cameraBearing=1;
        public static int MapAttrs_cameraTargetLat=2;
        public static int MapAttrs_cameraTargetLng=3;
        public static int MapAttrs_cameraTilt=4;
        public static int MapAttrs_cameraZoom=5;
        public static int MapAttrs_liteMode=6;
        public static int MapAttrs_mapType=0;
        public static int MapAttrs_uiCompass=7;
        public static int MapAttrs_uiMapToolbar=15;
        public static int MapAttrs_uiRotateGestures=8;
        public static int MapAttrs_uiScrollGestures=9;
        public static int MapAttrs_uiTiltGestures=10;
        public static int MapAttrs_uiZoomControls=11;
        public static int MapAttrs_uiZoomGestures=12;
        public static int MapAttrs_useViewLifecycle=13;
        public static int MapAttrs_zOrderOnTop=14;
        public static final int[] SignInButton={
            0x7f010003,
            0x7f010004,
            0x7f010005
        };
        public static int SignInButton_buttonSize=0;
        public static int SignInButton_colorScheme=1;
        public static int SignInButton_scopeUris=2;
        public static final int[] WalletFragmentOptions={
            0x7f01001a,
            0x7f01001b,
            0x7f01001c,
            0x7f01001d
        };
        public static int WalletFragmentOptions_appTheme=0;
        public static int WalletFragmentOptions_environment=1;
        public static int WalletFragmentOptions_fragmentMode=3;
        public static int WalletFragmentOptions_fragmentStyle=2;
        public static final int[] WalletFragmentStyle={
            0x7f01001e,
            0x7f01001f,
            0x7f010020,
            0x7f010021,
            0x7f010022,
            0x7f010023,
            0x7f010024,
            0x7f010025,
            0x7f010026,
            0x7f010027,
            0x7f010028
        };
        public static int WalletFragmentStyle_buyButtonAppearance=3;
        public static int WalletFragmentStyle_buyButtonHeight=0;
        public static int WalletFragmentStyle_buyButtonText=2;
        public static int WalletFragmentStyle_buyButtonWidth=1;
        public static int WalletFragmentStyle_maskedWalletDetailsBackground=6;
        public static int WalletFragmentStyle_maskedWalletDetailsButtonBackground=8;
        public static int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance=7;
        public static int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance=5;
        public static int WalletFragmentStyle_maskedWalletDetailsLogoImageType=10;
        public static int WalletFragmentStyle_maskedWalletDetailsLogoTextColor=9;
        public static int WalletFragmentStyle_maskedWalletDetailsTextAppearance=4;
    };
    public static final class xml {
        public static int wallpaper=0x7f040001;
    }
}
