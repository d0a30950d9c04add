/*
 * Shared constants for the app: preference and intent keys, activity request codes, positions for
 * the left menu, a few feature flags and a default set of repeat days. Most values are static
 * final, but dip and the ENABLE_ and SHOW_ flags are plain statics that can be reassigned while
 * the app runs.
 */
package com.velnovex;

import com.velnovex.models.DaysOfWeek;

public class Constants {

	/**
	 * Non-final and starts at 0, so any code that reads it before something assigns it gets 0.
	 */
	public static int dip = 0;
	/**
	 * Each key's value is its own name, so the name and the stored string can be looked up
	 * interchangeably.
	 */
	public static final String BLE_FEATURE_MARKETING_NAME = "BLE_FEATURE_MARKETING_NAME";
	public static final String BLE_FEATURE_MAX_CONNECTION = "BLE_FEATURE_MAX_CONNECTION";
	public static final String BLE_FEATURE_CONSURRENT_SUPPORT = "BLE_FEATURE_CONSURRENT_SUPPORT";

	public static final String SUPPORT_EMAIL = "support@brightbulb.example";
	public static final String SUPPORT_PHONE_NUMBER = "18885550100";
	public static final String SUPPORT_PHONE_NUMBER_FORMATTED = "(888) 555-0100";
	
	public static final int TOAST_DURATION = 500;
	public static final String ORANGE_COLOR = "#FFA500";
	public static final String PURPLE_COLOR = "#800080";
	public static final String IS_DEFAULT_COLORPALLETE_SET = "IS_DEFAULT_COLORPALLETE_SET";
	public static final String COLOR_SWATCHES_PREF = "COLOR_SWATCHES_PREF";
	public static final String CONFIG_ID = "CONFIG_ID";
	public static final int DELAY_TILL_SLEEP = 5000;

	public static final String PREFS_NAME = "velnoVexPref";
	public static final String FIRST_RUN_DONE_PREF = "FIRST_RUN_DONE_PREF";
	public static final String ILUMIGLOBALNETWORKKEY = "velnoVexGlobalNetworkKey";
	public static final String VELNOVEX = "velnoVex";
	public static final String IGROUP = "iGroup";
	public static final int SHAKE_SENSITIVITY_MAX = 100;
	/**
	 * Request codes for activity results must differ from every other code that the same activity
	 * handles, or onActivityResult cannot tell which request a result belongs to.
	 */
	public static final int REQUEST_CODE_CAMERA_PICTURE = 99985000;
	public static final int REQUEST_CODE_EMAIL_INVTE = 99984893;
	// Left menu items
	//Do noy change the order. It is specified in BaseACBActivity.java or you can update the swticth case
	//If the order needs to be changed for some reason
	public static final int LEFTMENU_GROUPS = 1;
	/**
	 * onLeftMenuClicked matches these values 1 to 8 by case, so each value must stay unique.
	 */
	public static final int LEFTMENU_EXPERIENCES = 2;
	public static final int LEFTMENU_SCENES = 3;
	public static final int LEFTMENU_ADD_VELNOVEX = 4;
	public static final int LEFTMENU_ACCOUNT = 5;
	public static final int LEFTMENU_SUPPORT = 6;
	public static final int LEFTMENU_SETTINGS = 7;
	public static final int LEFTMENU_EXTENSIONS = 8;

	public static final String IS_EDIT_SCENES = "EDIT_SCENES";

	/**
	 * These flags are not final, so they can be flipped at runtime. They all start false.
	 * SHOW_QA_MODE_EXTRA here is separate from the BuildConfig field of the same name, and that
	 * one cannot change.
	 */
	public static boolean ENABLE_SUNSET_EXPERIENCE = false;
	public static boolean ENABLE_EXTENTIONS = false;
	public static boolean ENABLE_EFFECT_EXPERIENCE = false;
	public static boolean SHOW_QA_MODE_EXTRA = false;
	
	public static boolean SHOW_DEBUG_CONSOLE = false;

	/**
	 * Both base activities pass this value, 3, to their PageManager constructor.
	 */
	public static final int MAX_PAGE_BUFFER = 3;

	public static final String URL_HOME = "http://www.brightbulb.example";
	public static final String URL_NEED_ONE = "http://www.brightbulb.example/order";
	public static final String URL_FAQ = "https://support.brightbulb.example/hc/en-us/categories/200096220-FAQ";
	public static final String URL_GETTIG_STARTED = "https://support.brightbulb.example/hc/en-us/categories/200096120-GETTING-STARTED";
	public static final String URL_TROUBLESHOOTING = "https://support.brightbulb.example/hc/en-us/sections/200467380-Troubleshooting";
	public static final String URL_SUPPORT = "https://support.brightbulb.example/hc/en-us";
	public static final String URL_LEGAL = "http://www.brightbulb.example/legal";

	public static final String SCENE_NAME = "SCENE_NAME";

	public static final String SETUP_DONE_KEY = "SETUP_DONE_KEY";


	public static final int TIME_FOR_CONFIG_REFERSH = 10000;

	//  Repeat Days param and request code.
	public static final String REPEAT_DAYS_RESULT = "REPEAT_DAYS_RESULT";
	/**
	 * The request code and result code are distinct numbers so a handler can check both. The
	 * THEMES pair below follows the same pattern, with each number one higher: 3652 and 1235.
	 */
	public static final int REPEAT_DAYS_REQUEST_CODE = 3651;
	public static final int REPEAT_DAYS_RESULT_CODE = 1234;

	//  Themes param and request code.
	public static final String THEMES_RESULT = "THEMES_RESULT";
	public static final int THEMES_REQUEST_CODE = 3652;
	public static final int THEMES_RESULT_CODE = 1235;

	/**
	 * ORs together the values of all seven DaysOfWeek constants, so the default repeat set
	 * includes every day. Because it is computed from method calls, it is not a compile-time
	 * constant and cannot be used as a switch case label.
	 */
	public static final int DAYS_OF_WEEK_DEFAULT = DaysOfWeek.DaysOfWeek_Sunday.getValue()
			| DaysOfWeek.DaysOfWeek_Monday.getValue()
			| DaysOfWeek.DaysOfWeek_Tuesday.getValue()
			| DaysOfWeek.DaysOfWeek_Wednesday.getValue()
			| DaysOfWeek.DaysOfWeek_Thursday.getValue()
			| DaysOfWeek.DaysOfWeek_Friday.getValue()
			| DaysOfWeek.DaysOfWeek_Saturday.getValue();
}
