/*
 * Integer constants used as string resource ids, grouped in the nested StringIds class;
 * GoogleApiService passes _ErrorNoGoogleServices to getString. Names are ordered by character
 * code, so capitals come before lower case. From _Active to the end, each value is one higher than
 * the one before.
 */
package com.pelralia.location;

/**
 * Has no members of its own besides the nested class; ids are reached as ResourceIds.StringIds
 * followed by the name.
 */
public final class ResourceIds
{
    /**
     * Holds only int constants; nothing in this class creates an instance.
     */
    public static final class StringIds
    {
        /**
         * The two LibName entries sit apart from the rest: 2131624002 and 2131624003, followed by
         * a jump of 128 to _Active at 2131624131.
         */
        public static final int MTGoogleApi_LibName = 2131624002;
        public static final int MTLib_LibName = 2131624003;
        /**
         * Each static final int with a constant initializer is a compile-time constant, so other
         * classes copy the value into their own code when compiled; a changed value reaches
         * callers only after they are recompiled.
         */
        public static final int _Active = 2131624131;
        public static final int _Add = 2131624132;
        public static final int _All = 2131624133;
        public static final int _Answer = 2131624134;
        public static final int _AppVersion = 2131624135;
        public static final int _AutoConnect = 2131624136;
        public static final int _Back = 2131624137;
        public static final int _Battery = 2131624138;
        public static final int _Big = 2131624139;
        public static final int _Bright = 2131624140;
        public static final int _BuyNow = 2131624141;
        public static final int _CallBusy = 2131624142;
        public static final int _CallEnded = 2131624143;
        public static final int _CallHistory = 2131624144;
        public static final int _CallHold = 2131624145;
        public static final int _Calling = 2131624146;
        public static final int _Cancel = 2131624147;
        public static final int _Close = 2131624148;
        public static final int _CommentsOrNotes = 2131624149;
        public static final int _Completed = 2131624150;
        public static final int _ConfirmToDelete = 2131624151;
        public static final int _ConfirmToExit = 2131624152;
        public static final int _Connect = 2131624153;
        public static final int _Connected = 2131624154;
        public static final int _Connecting = 2131624155;
        public static final int _Contacts = 2131624156;
        public static final int _Copy = 2131624157;
        public static final int _CurrentLocation = 2131624158;
        public static final int _Dashboard = 2131624159;
        public static final int _Decline = 2131624160;
        public static final int _Delete = 2131624161;
        public static final int _DeleteQ = 2131624162;
        public static final int _Deleting = 2131624163;
        public static final int _DeviceName = 2131624164;
        public static final int _Dialing = 2131624165;
        public static final int _Dim = 2131624166;
        public static final int _Directory = 2131624167;
        public static final int _Disabled = 2131624168;
        public static final int _Disconnect = 2131624169;
        public static final int _Disconnected = 2131624170;
        public static final int _Disconnecting = 2131624171;
        public static final int _Docs = 2131624172;
        public static final int _Documents = 2131624173;
        public static final int _Edit = 2131624174;
        public static final int _Eject = 2131624175;
        public static final int _Enabled = 2131624176;
        public static final int _ErrorDatabaseCreate = 2131624177;
        public static final int _ErrorDatabaseDelete = 2131624178;
        public static final int _ErrorDatabaseOpen = 2131624179;
        public static final int _ErrorMaxSelectionsExceeded = 2131624180;
        public static final int _ErrorNoBluetooth = 2131624181;
        public static final int _ErrorNoData = 2131624182;
        public static final int _ErrorNoDevices = 2131624183;
        /**
         * Declared without a value and set in the static block below, so unlike its neighbours it
         * is not a compile-time constant: it is read from this class at run time and cannot serve
         * as a switch case label or in other constant expressions. Its value, 2131624184, still
         * fills the gap between 2131624183 and 2131624185.
         */
        public static final int _ErrorNoGoogleServices;
        public static final int _ErrorNoLocationServices = 2131624185;
        public static final int _ErrorNoNetwork = 2131624186;
        public static final int _ErrorNoPeers = 2131624187;
        public static final int _ErrorNoPermissions = 2131624188;
        public static final int _ErrorNoRecords = 2131624189;
        public static final int _ErrorNoResults = 2131624190;
        public static final int _ErrorNoSpeechServices = 2131624191;
        public static final int _ErrorNoStorage = 2131624192;
        public static final int _ErrorNotInRange = 2131624193;
        public static final int _ErrorRecordDelete = 2131624194;
        public static final int _ErrorRecordInsert = 2131624195;
        public static final int _ErrorRecordUpdate = 2131624196;
        public static final int _ErrorTableCreate = 2131624197;
        public static final int _ErrorTableLoad = 2131624198;
        public static final int _EvaluationExpired = 2131624199;
        public static final int _Exit = 2131624200;
        public static final int _Explore = 2131624201;
        public static final int _Failed = 2131624202;
        public static final int _Far = 2131624203;
        public static final int _Fast = 2131624204;
        public static final int _File = 2131624205;
        public static final int _FirmwareVersion = 2131624206;
        public static final int _Folder = 2131624207;
        public static final int _FullTextSearch = 2131624208;
        public static final int _GotIt = 2131624209;
        public static final int _HardwareVersion = 2131624210;
        public static final int _HeartRate = 2131624211;
        public static final int _High = 2131624212;
        public static final int _Hold = 2131624213;
        public static final int _IncomingCall = 2131624214;
        public static final int _InternalStorage = 2131624215;
        public static final int _Language = 2131624216;
        public static final int _Large = 2131624217;
        public static final int _LastUpdated = 2131624218;
        public static final int _Loading = 2131624219;
        public static final int _Long = 2131624220;
        public static final int _Low = 2131624221;
        public static final int _MAC = 2131624222;
        public static final int _Max = 2131624223;
        public static final int _Menu = 2131624224;
        public static final int _Min = 2131624225;
        public static final int _Move = 2131624226;
        public static final int _Music = 2131624227;
        public static final int _Mute = 2131624228;
        public static final int _MyFavorites = 2131624229;
        public static final int _Name = 2131624230;
        public static final int _Near = 2131624231;
        public static final int _NewDirectory = 2131624232;
        public static final int _NewFolder = 2131624233;
        public static final int _Next = 2131624234;
        public static final int _No = 2131624235;
        public static final int _NoAnswer = 2131624236;
        public static final int _Notifications = 2131624237;
        public static final int _OK = 2131624238;
        public static final int _Off = 2131624239;
        public static final int _On = 2131624240;
        public static final int _Open = 2131624241;
        public static final int _Page = 2131624242;
        public static final int _Paste = 2131624243;
        public static final int _Photos = 2131624244;
        public static final int _Play = 2131624245;
        public static final int _PleaseBuyFullVersion = 2131624246;
        public static final int _PleaseGrantPermissions = 2131624247;
        public static final int _PleaseRestartApp = 2131624248;
        public static final int _PleaseTap = 2131624249;
        public static final int _PleaseTryAgainLater = 2131624250;
        public static final int _Power = 2131624251;
        public static final int _Previous = 2131624252;
        public static final int _PrivacyPolicy = 2131624253;
        /**
         * InfoFragment reads a string with this name through R.string, not through this class.
         */
        public static final int _PrivacyPolicyHtml = 2131624254;
        public static final int _Processing = 2131624255;
        public static final int _Profiles = 2131624256;
        public static final int _Properties = 2131624257;
        public static final int _Range = 2131624258;
        public static final int _Reconnect = 2131624259;
        public static final int _Reconnecting = 2131624260;
        public static final int _Record = 2131624261;
        public static final int _Rename = 2131624262;
        public static final int _ResultConnection = 2131624263;
        public static final int _RingBack = 2131624264;
        public static final int _Ringing = 2131624265;
        public static final int _SDCard = 2131624266;
        public static final int _Save = 2131624267;
        public static final int _SaveQ = 2131624268;
        public static final int _Scanning = 2131624269;
        public static final int _Search = 2131624270;
        public static final int _Searching = 2131624271;
        public static final int _SelectedFilesAndDirectories = 2131624272;
        public static final int _Sensitivity = 2131624273;
        public static final int _Settings = 2131624274;
        public static final int _Share = 2131624275;
        public static final int _Short = 2131624276;
        public static final int _ShowOnWidget = 2131624277;
        public static final int _Sleep = 2131624278;
        public static final int _Slow = 2131624279;
        public static final int _Small = 2131624280;
        public static final int _SoftwareVersion = 2131624281;
        public static final int _Sort = 2131624282;
        public static final int _Sound = 2131624283;
        public static final int _Speaker = 2131624284;
        public static final int _Start = 2131624285;
        public static final int _Status = 2131624286;
        public static final int _Steps = 2131624287;
        public static final int _Succeeded = 2131624288;
        public static final int _SystemError = 2131624289;
        public static final int _TimeHHmmUnknown = 2131624290;
        public static final int _TimeHHmmZero = 2131624291;
        public static final int _TimeHHmmssUnknown = 2131624292;
        public static final int _TimeHHmmssZero = 2131624293;
        public static final int _USBStorage = 2131624294;
        public static final int _Unknown = 2131624295;
        public static final int _Updating = 2131624296;
        public static final int _ValueUnknown = 2131624297;
        public static final int _ValueZero = 2131624298;
        public static final int _Vibration = 2131624299;
        public static final int _Videos = 2131624300;
        public static final int _Yes = 2131624301;
        /**
         * Lower-case names follow all capitalized ones because ordering is by character code; that
         * is why _mobile comes after _Yes.
         */
        public static final int _mobile = 2131624302;
        public static final int _toolbox = 2131624303;
        public static final int _www_pelralia_com = 2131624304;
        /**
         * The unprefixed names continue the same run without a gap: the entry before holds
         * 2131624304 and this one 2131624305.
         */
        public static final int abc_action_bar_home_description = 2131624305;
        public static final int abc_action_bar_up_description = 2131624306;
        public static final int abc_action_menu_overflow_description = 2131624307;
        public static final int abc_action_mode_done = 2131624308;
        public static final int abc_activity_chooser_view_see_all = 2131624309;
        public static final int abc_activitychooserview_choose_application = 2131624310;
        public static final int abc_capital_off = 2131624311;
        public static final int abc_capital_on = 2131624312;
        public static final int abc_font_family_body_1_material = 2131624313;
        public static final int abc_font_family_body_2_material = 2131624314;
        public static final int abc_font_family_button_material = 2131624315;
        public static final int abc_font_family_caption_material = 2131624316;
        public static final int abc_font_family_display_1_material = 2131624317;
        public static final int abc_font_family_display_2_material = 2131624318;
        public static final int abc_font_family_display_3_material = 2131624319;
        public static final int abc_font_family_display_4_material = 2131624320;
        public static final int abc_font_family_headline_material = 2131624321;
        public static final int abc_font_family_menu_material = 2131624322;
        public static final int abc_font_family_subhead_material = 2131624323;
        public static final int abc_font_family_title_material = 2131624324;
        public static final int abc_search_hint = 2131624325;
        public static final int abc_searchview_description_clear = 2131624326;
        public static final int abc_searchview_description_query = 2131624327;
        public static final int abc_searchview_description_search = 2131624328;
        public static final int abc_searchview_description_submit = 2131624329;
        public static final int abc_searchview_description_voice = 2131624330;
        public static final int abc_shareactionprovider_share_with = 2131624331;
        public static final int abc_shareactionprovider_share_with_application = 2131624332;
        public static final int abc_toolbar_collapse_description = 2131624333;
        public static final int appbar_scrolling_view_behavior = 2131624334;
        public static final int bottom_sheet_behavior = 2131624335;
        public static final int character_counter_pattern = 2131624336;
        /**
         * Nothing in Java stops two of these names from holding the same value, so keeping ids
         * distinct depends on giving a new entry a value no other name uses.
         */
        public static final int common_google_play_services_enable_button = 2131624337;
        public static final int common_google_play_services_enable_text = 2131624338;
        public static final int common_google_play_services_enable_title = 2131624339;
        public static final int common_google_play_services_install_button = 2131624340;
        public static final int common_google_play_services_install_text = 2131624341;
        public static final int common_google_play_services_install_title = 2131624342;
        public static final int common_google_play_services_notification_channel_name = 2131624343;
        public static final int common_google_play_services_notification_ticker = 2131624344;
        public static final int common_google_play_services_unknown_issue = 2131624345;
        public static final int common_google_play_services_unsupported_text = 2131624346;
        public static final int common_google_play_services_update_button = 2131624347;
        public static final int common_google_play_services_update_text = 2131624348;
        public static final int common_google_play_services_update_title = 2131624349;
        public static final int common_google_play_services_updating_text = 2131624350;
        public static final int common_google_play_services_wear_update_text = 2131624351;
        public static final int common_open_on_phone = 2131624352;
        public static final int common_signin_button_text = 2131624353;
        public static final int common_signin_button_text_long = 2131624354;
        public static final int password_toggle_content_description = 2131624355;
        public static final int path_password_eye = 2131624356;
        public static final int path_password_eye_mask_strike_through = 2131624357;
        public static final int path_password_eye_mask_visible = 2131624358;
        public static final int path_password_strike_through = 2131624359;
        public static final int search_menu_title = 2131624360;
        /**
         * Last and highest value, 2131624361; the run starting at _Active holds 231 consecutive
         * values up to here.
         */
        public static final int status_bar_notification_info_overflow = 2131624361;

        static {
            // Runs once, when StringIds is initialized on the first read of a member that is not a
            // compile-time constant, here only _ErrorNoGoogleServices; it is the single assignment
            // the blank final allows, and removing it would fail compilation.
            _ErrorNoGoogleServices = 2131624184;
        }
    }
}
