/*
 * Answers fixed yes-or-no questions about a VelnovexApiCmdType by scanning one of five private
 * static arrays, and turns command and status enums into display text. Each is_* method walks only
 * its own array with ==. It returns true on the first match and false after a full scan, so a null
 * argument simply yields false. The arrays are filled once at class initialization and are not
 * written anywhere in the class afterwards, so the methods share no changing state and may be
 * called in any order. Both text methods instead compare the argument's ordinal with a sentinel
 * constant and fall back to a fixed string at or beyond it.
 */
package com.velnovex.sdk;

/**
 * Fixed command sets and lookup helpers that classify VelnovexApiCmdType values and turn commands and
 * statuses into readable text. A command may sit in several sets; each set is checked on its own.
 */
class VelnovexApiType {
	
	/**
	 * Returned by get_velnoVex_API_ERROR_STRING for any status whose ordinal is at or past
	 * VELNOVEX_API_ERROR_LAST_DUMMY, the sentinel itself included.
	 */
	private static final String unknow_API_error_code = "Unknown API error";
	/**
	 * Fallback command text; VELNOVEX_API_CMD_LAST_DUMMY_CMD itself maps here as well as anything
	 * declared after it.
	 */
	private static final String unknow_API_type = "UNKNOWN API TYPE";
	/**
	 * Text for each VelnovexApiStatus, looked up by the status's ordinal, so position N must describe
	 * the constant with ordinal N. Adding, removing or reordering a status constant below
	 * VELNOVEX_API_ERROR_LAST_DUMMY needs the same change here. A status with no entry would throw
	 * ArrayIndexOutOfBoundsException instead of reaching the unknown fallback.
	 */
	private static final String[] velnoVex_API_ERROR_STRING = {
    		"VELNOVEX_API_CMD_OK",
    		"VELNOVEX_API_PROXY_CMD_OK",
    		"VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_EXPIRE",
    		"VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_START_DATE_EXPIRE",
    		"VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_EXIST_ALREADY",
    		"VELNOVEX_API_ERROR_CODE_SET_ALARM_FAIL_TOO_MANY",
    		"VELNOVEX_API_ERROR_CODE_DEL_ARLARM_FAIL_NOEXIST",
    		"VELNOVEX_API_ERROR_CODE_ADD_SCENE_OVERFLOW",
    		"VELNOVEX_API_ERROR_CODE_DEL_SCENE_NOEXIST",
    		"VELNOVEX_API_ERROR_CODE_OUT_OF_MEMORY",
    		"VELNOVEX_API_ERROR_INVALID_PARAMETER",
    		"VELNOVEX_API_ERROR_INCORRECT_NETWORK_KEY",
    		"VELNOVEX_API_ERROR_ALREADY_SET_NETWORK_KEY",
    		"VELNOVEX_API_ERROR_ADD_GROUP_OVERFLOW",
    		"VELNOVEX_API_ERROR_GROUP_ID_ALREADY_EXIST",
    		"VELNOVEX_API_ERROR_FTOA_AUTHORIZATION_FAILED",
    		"VELNOVEX_API_RESPONSE_FTOA_AUTHORIZATION_SUCCESS",
    		"VELNOVEX_API_ERROR_PROXY_TTL_TIMEOUT",
    		"VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE",
    		"VELNOVEX_API_ERROR_PROXY_EXE_ERROR",
    		"VELNOVEX_API_ERROR_DUPLICATED_SEQ_NUM",
    		"VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT",
    		"VELNOVEX_API_ERROR_SPI_ACCESS_FAIL",
    		"VELNOVEX_API_ERROR_FTOA_INCORRECT_MODEL_NUM" ,
    		"VELNOVEX_API_FTOA_CRC_OK" ,
    		"VELNOVEX_API_FTOA_CRC_ERROR" ,
    		"VELNOVEX_DIM_START" ,
    		"VELNOVEX_DIM_DOWN",
    		"VELNOVEX_DIM_UP",
    		"VELNOVEX_DIM_END"

    };  
	
	
    /**
     * Twelve commands for which is_api_require_longtime_flash_access answers true. Only membership
     * matters, not position, and a command listed twice would behave as if listed once.
     */
    private static final VelnovexApiCmdType[] api_msg_long_access_flash = new VelnovexApiCmdType[]{
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_PATTERN,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DAILY_ALARM,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CALENDAR_EVENT,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_NTH_DAY_EVENT,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALARM,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALL_ALARMS,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_COLOR_PATTERN,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALL_COLOR_PATTERNS,
            VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA,
            VelnovexApiCmdType.VELNOVEX_API_CMD_ADD_ACTION,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DEL_ACTION,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_USER_COLOR_ARRAY
    };

    /**
     * Eleven commands for which is_api_read_type answers true. VELNOVEX_API_CMD_GET_IBEACON_UUID
     * is also in the connection set below, so a caller checking both gets true from each.
     */
    private static final VelnovexApiCmdType[] api_msg_read_value = new VelnovexApiCmdType[]{
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_DATE_TIME,
            VelnovexApiCmdType.VELNOVEX_API_GET_BULB_COLOR,
            VelnovexApiCmdType.VELNOVEX_API_GET_CURRENT_EVENT,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_NODE_ID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_GROUP_IDS,
            VelnovexApiCmdType.VELNOVEX_API_CMD_QUERY_ROUTING,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_DEVICE_INFO,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_IBEACON_MAJOR_MINOR,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_IBEACON_UUID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_TEMP_VOLTAGE
    };

    /**
     * Commands for which is_proxy_api_require_response answers true. Membership is independent of
     * the flash set: VELNOVEX_API_CMD_ADD_ACTION is in both, while VELNOVEX_API_CMD_DEL_ACTION is
     * only in the flash set and so gets false here.
     */
    private static final VelnovexApiCmdType[] api_proxy_msg_require_response = new VelnovexApiCmdType[] { 
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_NTH_DAY_EVENT,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CALENDAR_EVENT,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_USER_COLOR_ARRAY,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_PATTERN,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DATE_TIME,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_DATE_TIME,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALARM,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALL_ALARMS,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DAILY_ALARM,
            VelnovexApiCmdType.VELNOVEX_API_GET_BULB_COLOR,
            VelnovexApiCmdType.VELNOVEX_API_GET_CURRENT_EVENT,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_COLOR_PATTERN,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALL_COLOR_PATTERNS,
            VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_NODE_ID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_NODE_ID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_ADD_GROUP_ID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_DEL_GROUP_ID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_GROUP_IDS,
            VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_GROUP_IDS,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_NETWORK_KEY,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_DEVICE_INFO,
            VelnovexApiCmdType.VELNOVEX_API_CMD_ADD_ACTION,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_IBEACON,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_IBEACON_MAJOR_MINOR,
            VelnovexApiCmdType.VELNOVEX_API_CMD_GET_IBEACON_UUID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_NEED_RESP,
            VelnovexApiCmdType.VELNOVEX_API_CMD_BLINK_WITH_COLOR_NEED_RESP,
            VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DEFAULT_ACTION_IDX,
            VelnovexApiCmdType.VELNOVEX_API_CMD_CHANGE_GROUP_ID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_COMMISSION_WITH_ID,
            VelnovexApiCmdType.VELNOVEX_API_CMD_MULTI_CONSOLIDATED_API,
            VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH,
            VelnovexApiCmdType.VELNOVEX_API_CMD_ENABLE_CIRCADIAN

    };
    
    /**
     * Eleven commands for which is_proxy_api_require_connection answers true.
     * VELNOVEX_API_CMD_DATA_CHUNK and VELNOVEX_API_CMD_INJECT_ADV_PKT appear in no other set, so
     * every other predicate returns false for them.
     */
    private static final VelnovexApiCmdType[] api_proxy_required_conneciont = new VelnovexApiCmdType[] {
		VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_PATTERN,
		VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DAILY_ALARM,
		VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CALENDAR_EVENT,
		VelnovexApiCmdType.VELNOVEX_API_CMD_SET_NTH_DAY_EVENT,
		VelnovexApiCmdType.VELNOVEX_API_CMD_SET_IBEACON,
		VelnovexApiCmdType.VELNOVEX_API_CMD_ADD_ACTION,
		VelnovexApiCmdType.VELNOVEX_API_CMD_DATA_CHUNK,
		VelnovexApiCmdType.VELNOVEX_API_CMD_INJECT_ADV_PKT,
		VelnovexApiCmdType.VELNOVEX_API_CMD_SET_USER_COLOR_ARRAY,
		VelnovexApiCmdType.VELNOVEX_API_CMD_MULTI_CONSOLIDATED_API,
		VelnovexApiCmdType.VELNOVEX_API_CMD_GET_IBEACON_UUID
	};

    /**
     * Twenty-one commands for which is_proxy_api_allowed_in_group_adv answers true.
     * VELNOVEX_API_CMD_DELETE_ALARM is here and also in the flash and response sets, so all three
     * of those predicates return true for it.
     */
    private static final VelnovexApiCmdType[] api_proxy_allowed_in_group_adv = new VelnovexApiCmdType[] { 
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DEAULT_COLOR,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_BLINK_WITH_COLOR,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_BLINK_WITH_DEAULT_COLOR,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_ON,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_OFF,
                                                                          VelnovexApiCmdType.VELNOVEX_API_TURN_OFF_ALARM,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALARM,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALL_ALARMS,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_COLOR_PATTERN,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALL_COLOR_PATTERNS,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CANDL_MODE,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_SMOOTH ,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_SET_RANDOM_COLOR ,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_INDEX ,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_DEL_ACTION,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_SET_BRIGHTNESS,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_ENABLE_CIRCADIAN,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG,
                                                                          VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_INDEX_WITH_EFFECT 
                                                                            };
	
	/**
	 * Linear scan of the read set: the cost grows with the array's length on every call, and the
	 * search stops at the first match.
	 */
	public static boolean is_api_read_type(VelnovexApiCmdType api_type)
	{

		for(int i = 0; i < api_msg_read_value.length; i++)
		{
			// Enum constants are single instances, so == is an exact match; a null api_type equals
			// no entry and falls through to false.
			if(api_type == api_msg_read_value[i])
				return true;
		}
		
		return false;
	}
	
	/**
	 * Same scan over the group-advertising set; a command not listed, such as
	 * VELNOVEX_API_CMD_SET_COLOR_NEED_RESP, returns false.
	 */
	public static boolean is_proxy_api_allowed_in_group_adv(VelnovexApiCmdType api_type)
	{
		int i;
		for(i = 0; i < api_proxy_allowed_in_group_adv.length; i++)
		{
			if(api_type == api_proxy_allowed_in_group_adv[i])
				return true;
		}
		return false;
	}

	/**
	 * Same scan over the connection set; VELNOVEX_API_CMD_SET_COLOR_PATTERN returns true, while
	 * VELNOVEX_API_CMD_SET_COLOR returns false.
	 */
	public static boolean is_proxy_api_require_connection(VelnovexApiCmdType api_type)
	{
		int i;
		for(i = 0; i < api_proxy_required_conneciont.length; i++)
		{
			if(api_type == api_proxy_required_conneciont[i])
				return true;
		}
		return false;
	}
	
	/**
	 * Same scan over the response set; VELNOVEX_API_CMD_GET_DATE_TIME returns true here and also
	 * from is_api_read_type.
	 */
	public static boolean is_proxy_api_require_response(VelnovexApiCmdType api_type)
	{
		
		 for( int  i = 0; i < api_proxy_msg_require_response.length; i++)
		 {
		    	if(api_type == api_proxy_msg_require_response[i])
		    	 return true;
		 }
		 return false;
	}
	

	/**
	 * Same scan over the flash set; VELNOVEX_API_CMD_SET_DATE_TIME returns false here even though
	 * the response set lists it.
	 */
	public static boolean is_api_require_longtime_flash_access(VelnovexApiCmdType api_type)
	{
		
		for( int  i = 0; i < api_msg_long_access_flash.length; i++)
		{
			if(api_type == api_msg_long_access_flash[i])
			{
				return true;
			}
		}
      return false;
	}
	
	/**
	 * The sentinel test depends only on declaration order in VelnovexApiCmdType, so any constant
	 * declared after VELNOVEX_API_CMD_LAST_DUMMY_CMD gets the generic text rather than its
	 * toString().
	 */
	public static String get_velnoVex_API_CMD_STRING(VelnovexApiCmdType api_type)
	{
		// Constants at or past VELNOVEX_API_CMD_LAST_DUMMY_CMD get the generic text. Everything
		// before it is reported by its toString(). A null api_type throws NullPointerException
		// here.
		if(api_type.ordinal() >= VelnovexApiCmdType.VELNOVEX_API_CMD_LAST_DUMMY_CMD.ordinal())
			return unknow_API_type;
		return api_type.toString();
	}
	
	/**
	 * A null error_code throws NullPointerException at the first ordinal() call.
	 */
	public static String get_velnoVex_API_ERROR_STRING(VelnovexApiStatus error_code)
	{
		if(error_code.ordinal() >= VelnovexApiStatus.VELNOVEX_API_ERROR_LAST_DUMMY.ordinal())
			return unknow_API_error_code;
		// Ordinals below the sentinel index straight into the text array: ordinal 0 gives
		// VELNOVEX_API_CMD_OK and ordinal 1 gives VELNOVEX_API_PROXY_CMD_OK.
		return velnoVex_API_ERROR_STRING[error_code.ordinal()];
	}

}
