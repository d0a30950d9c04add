/*
 * Builds the byte arrays for the device command API and unpacks a few received ones. Most public
 * builders create one message struct from the nested classes, set message_type and its fields, and
 * serialize it through getByteBuffer and extracByteArrayFromByteBuffer. For variable-length
 * commands they then copy that header into a larger array and append entries, MAC addresses or raw
 * data after it. Time spans pass through convertInterval, and clock times through
 * convertToGMTHourMinute and bin2bcd. Each of those two helpers returns a shared static result
 * object that the next call overwrites, so a caller reads the result before calling again.
 */
package com.velnovex.sdk;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The nested message classes are protected, so code outside the package or subclasses gets their
 * bytes only through the public static builders below. Each builder allocates a fresh struct per
 * call.
 */
public class VelnovexPacking
{
	/**
	 * Fixed payload sizes of gatt_velnovex_tree_mesh_proxy_msg_t and gatt_velnovex_data_chunk_t. Longer
	 * input to their builders throws.
	 */
	protected static final int VELNOVEX_TREE_MESH_PROXY_PAYLOAD_SIZE = 8;
    protected static final int VELNOVEX_PERPARE_WRITE_DATA_CHUNK_SIZE = 10;

    /**
     * Unit tag stored next to a 16-bit count in time fields. convertInterval only ever picks
     * MILLISECOND through WEEK. MONTH and YEAR are declared, but no code here selects them.
     */
    private static enum TimeUnit
    {
        TIME_UNIT_MILLISECOND,
        TIME_UNIT_SECOND,
        TIME_UNIT_MINUTE,
        TIME_UNIT_HOUR,
        TIME_UNIT_DAY,
        TIME_UNIT_WEEK,
        TIME_UNIT_MONTH,
        TIME_UNIT_YEAR
    }


    /**
     * Count-and-unit pair filled by convertInterval. Builders copy interval into a 16-bit time
     * field and unit into the Enum8 unit field beside it.
     */
    private static class TIME_VAL {
   	int interval;
    	TimeUnit unit;
    }

    /**
     * The single TIME_VAL that every convertInterval call fills and returns. A later call
     * overwrites an earlier result, so each builder copies interval and unit into its message
     * right after converting and before any other conversion.
     */
    private static final TIME_VAL convertResult = new TIME_VAL(); 

    /**
     * Common leading fields of every gatt_velnovex_* command. The builders in this class set only
     * message_type, so network_key and seq_num keep their constructed values in every array
     * returned here. injectAdvertisementPacket uses the size of a bare instance as its header
     * length.
     */
    protected static class gatt_api_base extends VelnovexDef.velnoVex_base {
        public Unsigned32 network_key = new Unsigned32();
        public Unsigned8 seq_num = new Unsigned8();
        public Enum8<VelnovexApiCmdType> message_type=new Enum8<VelnovexApiCmdType>(VelnovexApiCmdType.values());

        public gatt_api_base() {}

        public gatt_api_base(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_inject_adv_t extends gatt_api_base {

        /**
         * Room for 31 bytes of advertisement data. injectAdvertisementPacket fills the first slots
         * and cuts the serialized array after the last written byte, so unused slots are not sent.
         */
        public Unsigned8 payload[]=array(new Unsigned8[31]);

        public gatt_velnovex_inject_adv_t() {}

        public gatt_velnovex_inject_adv_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_data_chunk_t extends gatt_api_base {
        /**
         * Both 16-bit fields come from buildDataChunkPacket arguments: total_byte_size is the
         * length of the whole transfer, and byte_offset is where this chunk's payload starts
         * within it.
         */
        public Unsigned16 total_byte_size = new Unsigned16();
        public Unsigned16 byte_offset = new Unsigned16();
        public Unsigned8 payload[]=array(new Unsigned8[VELNOVEX_PERPARE_WRITE_DATA_CHUNK_SIZE]);

        public gatt_velnovex_data_chunk_t() {}

        public gatt_velnovex_data_chunk_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Shared by the four turnOn and turnOff builders, where only message_type tells on from off.
     * Both times are whole seconds, and the no-argument builders send zero for both.
     */
    protected static class gatt_velnovex_turnonoff_t extends gatt_api_base {
        public Unsigned16 turn_onoff_after_delay_in_second = new Unsigned16();
        public Unsigned16 turn_onoff_transit_period_in_second = new Unsigned16();

        public gatt_velnovex_turnonoff_t() {}

        public gatt_velnovex_turnonoff_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_blink_default_t extends gatt_api_base {
        public Unsigned16 time = new Unsigned16();
        public Enum8<TimeUnit> unit = new Enum8<TimeUnit>(TimeUnit.values());
        public Unsigned8 repeat_times = new Unsigned8();

        public gatt_velnovex_blink_default_t() {}

        public gatt_velnovex_blink_default_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Used by blinkWithColor and blinkWithColorWithResp. time and unit come from
     * convertInterval(intervalInSecond), repeat_times comes from the caller, and new_color is
     * filled from the VelnovexColor fields with Reserved cleared.
     */
    protected static class gatt_velnovex_blink_t extends gatt_api_base {
        public Unsigned16 time = new Unsigned16();
        public Enum8<TimeUnit> unit = new Enum8<TimeUnit>(TimeUnit.values());
        public Unsigned8 repeat_times = new Unsigned8();
        public VelnovexColorInternal new_color = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));

        public gatt_velnovex_blink_t() {}

        public gatt_velnovex_blink_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_random_color_t extends gatt_api_base {
        public Unsigned16 time = new Unsigned16();
        public Enum8<TimeUnit> unit = new Enum8<TimeUnit>(TimeUnit.values());
        public Unsigned8 repeat_times = new Unsigned8();
        public Unsigned8 brightness = new Unsigned8();

        public gatt_velnovex_random_color_t() {}

        public gatt_velnovex_random_color_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_random_color_sequence_t extends gatt_api_base {
        /**
         * Embedded parameter block that setRandomColorSequence fills field by field through
         * params.
         */
        public random_color_sequence_param_t params = inner(new random_color_sequence_param_t());

        public gatt_velnovex_random_color_sequence_t() {}

        public gatt_velnovex_random_color_sequence_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Parameter block with no command header of its own. Its only use is as the params field of
     * gatt_velnovex_random_color_sequence_t.
     */
    protected static class random_color_sequence_param_t extends VelnovexDef.velnoVex_base {
        public VelnovexColorInternal color_weight = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
        /**
         * Times are stored as counts of 32 ms steps for the ramp fields and 128 ms steps for
         * sustain and interval. setRandomColorSequence rounds its second values up to these steps.
         */
        public Unsigned8 ramp_up_time_in_32ms = new Unsigned8();
        public Unsigned8 ramp_down_time_in_32ms = new Unsigned8();
        public Unsigned8 sustain_time_in_128ms = new Unsigned8();
        public Unsigned8 sequence_interval_in_128ms = new Unsigned8();
        public Unsigned8 repeat_times = new Unsigned8();
        public Unsigned8 ramp_down_cut_in = new Unsigned8();
        /**
         * Each of these two bytes holds two variances, the one named first in the high four bits.
         */
        public Unsigned8 ramp_down_random_variance_hi_AND_ramp_up_random_variance_lo = new Unsigned8();
        public Unsigned8 sequence_interval_random_variance_hi_AND_sustain_random_variance_lo = new Unsigned8();
        public Unsigned8 color_generation_bitmask = new Unsigned8();

        public random_color_sequence_param_t() {}

        public random_color_sequence_param_t(byte[] b) {
            super(b);
        }
    }

    /**
     * time and unit come from convertInterval. action_delay_in_second is a single byte, so
     * setSmoothColor stores its delay in 8 bits.
     */
    protected static class gatt_velnovex_set_color_smooth_t extends gatt_api_base {
        public Unsigned16 time = new Unsigned16();
        public Enum8<TimeUnit> unit = new Enum8<TimeUnit>(TimeUnit.values());
        public VelnovexColorInternal new_color = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
        public Unsigned8 action_delay_in_second = new Unsigned8();

        public gatt_velnovex_set_color_smooth_t() {}

        public gatt_velnovex_set_color_smooth_t(byte[] b) {
            super(b);
        }
    }

    /**
     * One-byte index command. setPredefineColor sends it with a color index, and
     * setDefaultActionIdx reuses the same layout with an action index in color_index.
     */
    protected static class gatt_velnovex_set_color_index_t extends gatt_api_base {
        public Unsigned8 color_index = new Unsigned8();

        public gatt_velnovex_set_color_index_t() {}

        public gatt_velnovex_set_color_index_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Layout for setPredefineColorWithEffect. Color index, effect index and the sustain and
     * transit times, in 100 ms steps, are declared with width 4, while repeat_times keeps a full
     * byte.
     */
    protected static class gatt_velnovex_set_color_index_with_effect_t extends gatt_api_base{
        public Unsigned8 color_index = new Unsigned8(4);
        public Unsigned8 effect_index = new Unsigned8(4);
        public Unsigned8 repeat_times = new Unsigned8();
        public Unsigned8 sustain_time_in_100ms = new Unsigned8(4);
        public Unsigned8 transit_time_in_100ms = new Unsigned8(4);

        public gatt_velnovex_set_color_index_with_effect_t() {}

        public gatt_velnovex_set_color_index_with_effect_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_set_brigtness_t extends gatt_api_base {
        public Unsigned8 brigtness = new Unsigned8();

        public gatt_velnovex_set_brigtness_t() {}

        public gatt_velnovex_set_brigtness_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Shared by setColor, setDefaultColor, setCandleModeWithColor and setColorWithResp. All four
     * fill the same fields, clear Reserved and fix color_type to DEFAULT_COLOR_DAY, so only
     * message_type differs.
     */
    protected static class gatt_velnovex_set_color_t extends gatt_api_base {
        public VelnovexColorInternal new_color = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
        public Enum8<VelnovexDefaultColorType> color_type=new Enum8<VelnovexDefaultColorType>(VelnovexDefaultColorType.values());

        public gatt_velnovex_set_color_t() {}

        public gatt_velnovex_set_color_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_add_action_hdr_t extends gatt_api_base {
        /**
         * Header for a variable-length command. setActionData serializes this struct and appends
         * the raw action bytes after it, with action_header.data_length giving their count.
         */
        public velnovex_action_hdr_t action_header = inner(new velnovex_action_hdr_t());

        public gatt_velnovex_add_action_hdr_t() {}

        public gatt_velnovex_add_action_hdr_t(byte[] b) {
            super(b);
        }
    }

    /**
     * interval and unit come from convertInterval, and next_action_idx names the action to follow.
     * setActionData always sends timer_start_after_current_done as 0.
     */
    protected static class velnovex_action_hdr_t extends VelnovexDef.velnoVex_base {
        public Unsigned8 action_idx = new Unsigned8();
        public Unsigned8 next_action_idx = new Unsigned8();
        public Unsigned16 interval = new Unsigned16();
        public Enum8<TimeUnit> unit = new Enum8<TimeUnit>(TimeUnit.values());
        public Unsigned8 timer_start_after_current_done = new Unsigned8();
        public Unsigned16 data_length = new Unsigned16();

        public velnovex_action_hdr_t() {}

        public velnovex_action_hdr_t(byte[] b) {
            super(b);
        }
    }

    /**
     * One-byte index command used by startColorPattern. delActionData also uses it, with an action
     * index carried in scene_idx.
     */
    protected static class gatt_velnovex_start_scene_t extends gatt_api_base {
        public Unsigned8 scene_idx = new Unsigned8();

        public gatt_velnovex_start_scene_t() {}

        public gatt_velnovex_start_scene_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Unlike most message classes here, it has only the implicit no-argument constructor.
     * getAlarmData is its one user.
     */
    protected static class gatt_velnovex_read_alarm_t extends gatt_api_base {
        public Unsigned8 alarm_idx = new Unsigned8();
    }

    /**
     * new_config_amount is the number of 8-byte circadian entries that setCircadianData appends
     * after this struct. When no entries follow, it holds 1 or 0 instead.
     */
    protected static class gatt_velnovex_enable_circadian_t extends gatt_api_base {
        public Unsigned8 enable = new Unsigned8();
        public Unsigned8 new_config_amount = new Unsigned8();

        public gatt_velnovex_enable_circadian_t() {}

        public gatt_velnovex_enable_circadian_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Header for setUserDefinedColorArray. The color bytes are appended after the serialized
     * struct and are not part of it.
     */
    protected static class gatt_velnovex_set_user_color_array_t extends gatt_api_base {
        public Unsigned8 color_amount = new Unsigned8();
        public Unsigned8 color_byte_size = new Unsigned8();

        public gatt_velnovex_set_user_color_array_t() {}

        public gatt_velnovex_set_user_color_array_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Header of a color pattern. payload_size covers this struct plus every appended
     * internal_color_scheme entry, array_size is the entry count, and start_now is 1 when start
     * was true.
     */
    protected static class gatt_velnovex_set_scene_t extends gatt_api_base {
        public Unsigned16 payload_size = new Unsigned16();
        public Unsigned8 scene_idx = new Unsigned8();
        public Unsigned8 array_size = new Unsigned8();
        public Unsigned8 repeatable = new Unsigned8();
        public Unsigned8 next_idx = new Unsigned8();
        public Unsigned8 start_now = new Unsigned8();

        public gatt_velnovex_set_scene_t() {}

        public gatt_velnovex_set_scene_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_nth_day_event_t extends gatt_api_base {
        public Unsigned16 payload_size = new Unsigned16();
        public Unsigned8 alarmIdx = new Unsigned8();
        public Unsigned8 action_idx = new Unsigned8();
        public VelnovexDef.bcd_time startDateAndAlarmTime = inner(new VelnovexDef.bcd_time());
        public Signed8 NthDay = new Signed8();
        public Unsigned8 reserved = new Unsigned8();

        public gatt_velnovex_nth_day_event_t() {}

        public gatt_velnovex_nth_day_event_t(byte[] b) {
            super(b);
        }
    }


    /**
     * Calendar event with start and end as whole seconds since the Unix epoch and a repeat
     * interval from convertInterval. payload_size holds this struct's own size, because nothing is
     * appended.
     */
    protected static class gatt_velnovex_calendar_event_t extends gatt_api_base {
        public Unsigned16 payload_size = new Unsigned16();
        public Unsigned8 alarmIdx = new Unsigned8();
        public Unsigned8 action_idx = new Unsigned8();
        public Unsigned16 interval = new Unsigned16();
        public Enum8<TimeUnit> unit = new Enum8<TimeUnit>(TimeUnit.values());
        public Unsigned8 enable_random = new Unsigned8();
        public Unsigned32 start_unixt_time = new Unsigned32();
        public Unsigned32 end_unix_time = new Unsigned32();

        public gatt_velnovex_calendar_event_t() {}

        public gatt_velnovex_calendar_event_t(byte[] b) {
            super(b);
        }
    }


    /**
     * Daily alarm with GMT hour and minute in BCD and a 7-bit weekday mask that setDailyAlarm has
     * already shifted to the GMT day.
     */
    protected static class gatt_velnovex_daily_alarm_t extends gatt_api_base {
        public Unsigned8 alarmIdx = new Unsigned8();
        public Unsigned8 action_idx = new Unsigned8();
        public Unsigned8 hour = new Unsigned8();
        public Unsigned8 minute = new Unsigned8();
        public Unsigned8 weekDays = new Unsigned8();

        public gatt_velnovex_daily_alarm_t() {}

        public gatt_velnovex_daily_alarm_t(byte[] b) {
            super(b);
        }
    }

    /**
     * unix_time is whole seconds since the Unix epoch, taken from the system clock by
     * setDateTimeSameAsiOS.
     */
    protected static class gatt_velnovex_set_data_time_t extends gatt_api_base {
        public Unsigned32 unix_time = new Unsigned32();

        public gatt_velnovex_set_data_time_t() {}

        public gatt_velnovex_set_data_time_t(byte[] b) {
            super(b);
        }
    }


    protected static class gatt_velnovex_del_alarm_t extends gatt_api_base {
        public Unsigned8 alarmIdx = new Unsigned8();

        public gatt_velnovex_del_alarm_t() {}

        public gatt_velnovex_del_alarm_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_general_del__t extends gatt_api_base {
        public Unsigned8 item_idx = new Unsigned8();

        public gatt_velnovex_general_del__t() {}

        public gatt_velnovex_general_del__t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_assign_id_t extends gatt_api_base {
        public Unsigned16 new_node_id = new Unsigned16();

        public gatt_velnovex_assign_id_t() {}

        public gatt_velnovex_assign_id_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Shared by setGroupID and delGroupID. Only message_type tells adding the 16-bit group id from
     * removing it.
     */
    protected static class gatt_velnovex_assign_group_id_t extends gatt_api_base {
        public Unsigned16 new_group_id = new Unsigned16();

        public gatt_velnovex_assign_group_id_t() {}

        public gatt_velnovex_assign_group_id_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_change_group_id_t extends gatt_api_base {
        public Unsigned16 old_group_id = new Unsigned16();
        public Unsigned16 new_group_id = new Unsigned16();

        public gatt_velnovex_change_group_id_t() {}

        public gatt_velnovex_change_group_id_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_add_route_t extends gatt_api_base {
        /**
         * addRouteInfo always sets addr_amount to 1. The destination MAC, the next-hop MAC and a
         * hop byte follow the struct, not inside it.
         */
        public Unsigned8 addr_amount = new Unsigned8();
        public Unsigned8 reserved = new Unsigned8();

        public gatt_velnovex_add_route_t() {}

        public gatt_velnovex_add_route_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_check_route_reachable_t extends gatt_api_base {
        /**
         * isMACAddrListReachable sets addr_amount to the list size and appends six bytes per
         * address after the struct.
         */
        public Unsigned8 addr_amount = new Unsigned8();
        public Unsigned8 reserved = new Unsigned8();

        public gatt_velnovex_check_route_reachable_t() {}

        public gatt_velnovex_check_route_reachable_t(byte[] b) {
            super(b);
        }
    }


    protected static class gatt_velnovex_ftoa_img_info_t extends gatt_api_base {
        public VelnovexSDK.img_hdr_short_t img_info = inner(new VelnovexSDK.img_hdr_short_t());

        public gatt_velnovex_ftoa_img_info_t() {}

        public gatt_velnovex_ftoa_img_info_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Commissioning header with a 32-bit network key and 16-bit node and group ids, all three
     * filled by commissionWithId.
     */
    protected static class gatt_velnovex_commission_with_id_t extends gatt_api_base {
    	public Unsigned32 new_network_key = new Unsigned32();
    	public Unsigned16 node_id = new Unsigned16();
    	public Unsigned16 group_id = new Unsigned16();

        public gatt_velnovex_commission_with_id_t() {}

        public gatt_velnovex_commission_with_id_t(byte[] b) {
            super(b);
        }
    }
    
    /**
     * Used by commission to send only a new 32-bit network key.
     */
    protected static class gatt_velnovex_set_network_key_t extends gatt_api_base {
    	public Unsigned32 new_network_key = new Unsigned32();

        public gatt_velnovex_set_network_key_t() {}

        public gatt_velnovex_set_network_key_t(byte[] b) {
            super(b);
        }
    }

    protected static class gatt_velnovex_heart_beat_t extends gatt_api_base {
        /**
         * heartBeat always sends 1 here.
         */
        public Unsigned8 hops_from_controller = new Unsigned8();

        public gatt_velnovex_heart_beat_t() {}

        public gatt_velnovex_heart_beat_t(byte[] b) {
            super(b);
        }
    }
    
    /**
     * getValue is the byte sent in gatt_velnovex_tree_mesh_t.mesh_op_cmd.
     */
    public enum mesh_op_type{
	    MESH_OP_MOVE_UP(2);

        private int value;

        private mesh_op_type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };
    
    /**
     * Fields built with a width argument share bytes as bit fields, as the 4-bit enable and
     * max_depth do. setTreeMeshParameter fills the options with mesh_op_cmd 0, while
     * moveUpMeshTree sets only mesh_op_cmd and paylaod.
     */
    protected static class gatt_velnovex_tree_mesh_t extends gatt_api_base {
    	public Unsigned8 enable = new Unsigned8(4); 
    	public Unsigned8 max_depth = new Unsigned8(4);
		public Unsigned8 depth = new Unsigned8();
		public Unsigned8 group_flood_to_children = new Unsigned8(1);
		public Unsigned8 connect_after_parent_full = new Unsigned8(1);
		public Unsigned8 enable_child_after_full = new Unsigned8(1);
		public Unsigned8 connect_unparied_velnovex = new Unsigned8(1);
		public Unsigned8 connect_better_parent = new Unsigned8(1);
		public Unsigned8 reserved = new Unsigned8(3);
		public Unsigned8 max_connection = new Unsigned8(); 
		public Unsigned8 enable_debug = new Unsigned8(); 
		public Unsigned8 mesh_op_cmd = new Unsigned8();
		public Unsigned8 paylaod = new Unsigned8();

        public gatt_velnovex_tree_mesh_t() {}

        public gatt_velnovex_tree_mesh_t(byte[] b) {
            super(b);
        }
    }
    
    /**
     * Header for apiProxyByMAC. proxy_data_len counts the appended MAC bytes plus the proxy data,
     * and addr_amount counts the MACs.
     */
    protected static class gatt_velnovex_proxy_msg_t extends gatt_api_base {
        public Unsigned8 service_type_ttl = new Unsigned8();
        public Unsigned8 addr_amount = new Unsigned8();
        public Unsigned16 proxy_data_len = new Unsigned16();

        public gatt_velnovex_proxy_msg_t() {}

        public gatt_velnovex_proxy_msg_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Header for apiProxyByGroup. Here proxy_data_len counts only the appended proxy data, as no
     * addresses follow.
     */
    protected static class gatt_velnovex_proxy_msg_group_t extends gatt_api_base {
		public Unsigned8 service_type_ttl = new Unsigned8();
		public Unsigned8 enable_fwd = new Unsigned8();
		public Unsigned16 group_id = new Unsigned16();
		public Unsigned16 proxy_data_len = new Unsigned16();

        public gatt_velnovex_proxy_msg_group_t() {}

        public gatt_velnovex_proxy_msg_group_t(byte[] b) {
            super(b);
        }
	}
    
    /**
     * Fixed-size tree mesh proxy message. apiProxyTreeMeshByMAC returns the whole struct, so every
     * message is the same length whatever the input sizes.
     */
    protected static class gatt_velnovex_tree_mesh_proxy_msg_t extends gatt_api_base {
        public Unsigned8 dst_mac_address[] =array(new Unsigned8[6]);
        public Unsigned8 payload[]=array(new Unsigned8[VELNOVEX_TREE_MESH_PROXY_PAYLOAD_SIZE]);

        public gatt_velnovex_tree_mesh_proxy_msg_t() {}

        public gatt_velnovex_tree_mesh_proxy_msg_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Header of a consolidated message. sendConsolidatedAPIPacket follows it with a table of
     * 2-byte lengths and then the packed commands.
     */
    protected static class gatt_velnovex_multi_consolidated_api_t extends gatt_api_base {
        public Unsigned8 packed_api_amount = new Unsigned8();
        public Unsigned8 reserved = new Unsigned8();

        public gatt_velnovex_multi_consolidated_api_t() {}

        public gatt_velnovex_multi_consolidated_api_t(byte[] b) {
            super(b);
        }
    }

    protected static class velnovex_strip_config_t extends VelnovexDef.velnoVex_base {
        public Unsigned16 num_leds = new Unsigned16();
        public Unsigned8 interface_idx = new Unsigned8();

        public velnovex_strip_config_t() {}

        public velnovex_strip_config_t(byte[] b) {
            super(b);
        }
    }

    protected static class velnovex_mic_config_t extends VelnovexDef.velnoVex_base {
        public Unsigned8 low_sensitivity = new Unsigned8();
        public Unsigned8 middle_sensitivity = new Unsigned8();
        public Unsigned8 high_sensitivity = new Unsigned8();
        public Unsigned8 mic_gain = new Unsigned8();

        public velnovex_mic_config_t() {}

        public velnovex_mic_config_t(byte[] b) {
            super(b);
        }
    }

    
    protected static class gatt_velnovex_config_bridge_wifi_t extends VelnovexDef.velnoVex_base {
    	public Unsigned8 ssid_length = new Unsigned8();
    	public Unsigned8 password_length = new Unsigned8();
    	/**
    	 * Room for 63 + 80 = 143 bytes, the longest SSID plus the longest password, going by the
    	 * two limits declared below.
    	 */
    	public Unsigned8 payload[]=array(new Unsigned8[MAX_SUPPORTED_NETWORK_ID_LENGHT+MAX_SUPPORTED_PASSSWORD_LENGHT]);

        public gatt_velnovex_config_bridge_wifi_t() {}

        public gatt_velnovex_config_bridge_wifi_t(byte[] b) {
            super(b);
        }
    }
    
    protected static class gatt_velnovex_config_bridge_userid_t extends VelnovexDef.velnoVex_base {
    	public Unsigned8 user_id_length = new Unsigned8();
    	/**
    	 * The user id payload is sized by MAX_SUPPORTED_PASSSWORD_LENGHT, which is 80 bytes.
    	 */
    	public Unsigned8 payload[]=array(new Unsigned8[MAX_SUPPORTED_PASSSWORD_LENGHT]);

        public gatt_velnovex_config_bridge_userid_t() {}

        public gatt_velnovex_config_bridge_userid_t(byte[] b) {
            super(b);
        }
    }

    
    /**
     * Non-final. It both sizes cmd_str and caps the copy loop in VelnovexStripSetCmdString.
     */
    static public int VELNOVEX_STRIP_CMD_STR_MAX_LENGHT = 200;
    protected static class gatt_velnovex_strip_str_t extends gatt_api_base {
    	public Unsigned8 string_length = new Unsigned8();
    	/**
    	 * cmd_str takes its length from VELNOVEX_STRIP_CMD_STR_MAX_LENGHT when each instance is
    	 * created, so a change to that field affects only messages built afterwards.
    	 */
    	public Unsigned8 cmd_str[] =array(new Unsigned8[VELNOVEX_STRIP_CMD_STR_MAX_LENGHT]);

        public gatt_velnovex_strip_str_t() {}

        public gatt_velnovex_strip_str_t(byte[] b) {
            super(b);
        }
    }
    
    /**
     * Length limits that size the payload arrays of the bridge Wi-Fi and user id structs above.
     */
    static public int MAX_SUPPORTED_NETWORK_ID_LENGHT = 63;
    static public int MAX_SUPPORTED_PASSSWORD_LENGHT = 80;

    /**
     * Generic config command. cmd_type picks the setting and the four parameter bytes carry its
     * arguments, and any parameter a builder does not set stays zero.
     */
    protected static class gatt_velnovex_config_t extends gatt_api_base {
    	public Unsigned8 cmd_type = new Unsigned8();
    	public Unsigned8 parameter[] = array(new Unsigned8[4]);

        public gatt_velnovex_config_t() {}

        public gatt_velnovex_config_t(byte[] b) {
            super(b);
        }
    }
    
    protected static class gatt_velnovex_set_ibeacon_t extends gatt_api_base {
    	/**
    	 * Filled by setiBeaconInfo with the 16 UUID bytes in big-endian order, most significant
    	 * half first.
    	 */
    	public Unsigned8 UUID[] =array(new Unsigned8[16]);
    	public Unsigned16 major_num = new Unsigned16();
    	public Unsigned16 minor_num = new Unsigned16();

        public gatt_velnovex_set_ibeacon_t() {}

        public gatt_velnovex_set_ibeacon_t(byte[] b) {
            super(b);
        }
    }

    /**
     * Holder that convertToGMTHourMinute returns, with plain binary hour 0 to 23 and minute 0 to
     * 59. Callers do the BCD conversion themselves.
     */
    protected static class GMT_TIME extends VelnovexDef.velnoVex_base
    {
        public Unsigned8 gmt_hour = new Unsigned8();
        public Unsigned8 gmt_minute = new Unsigned8();

        public GMT_TIME() {}

        public GMT_TIME(byte[] b) {
            super(b);
        }
    }

    /**
     * Header-only message for commands and queries that carry no parameters, so builders using it
     * differ only in message_type.
     */
    protected static class gatt_velnovex_general_t extends gatt_api_base {

        public gatt_velnovex_general_t() {}

        public gatt_velnovex_general_t(byte[] b) {
            super(b);
        }
    }
    /**
     * The single GMT_TIME that every convertToGMTHourMinute call fills and returns, overwritten by
     * the next call.
     */
    private static final GMT_TIME gmtResult = new GMT_TIME();

    /**
     * Converts a local hour and minute to GMT using the zone offset at the current instant. For a
     * zone two hours ahead, local 01:30 gives 90 + 1440 − 120 = 1410 minutes, which is 23:30 GMT.
     * The day change is not reported here, so setDailyAlarm computes it separately.
     */
    private static GMT_TIME convertToGMTHourMinute(TimeZone tz, int localHour, int localMinute)
    {
        // getOffset returns milliseconds, including any daylight saving in force right now.
        // Dividing by 60000 gives whole minutes, so 7200000 ms becomes 120.
        long minuteOffsetBetweenLocalGMT = tz.getOffset(new Date().getTime())/60000;
        long minuteInAday = 60 * 24;
        // Adding a full day keeps the value positive after the offset is subtracted, because
        // Java's % keeps the sign of the dividend. With any zone offset under a day, the next line
        // leaves 0 to 1439.
        long minuteOffset = localHour * 60 + localMinute + minuteInAday;
        minuteOffset = (minuteOffset - minuteOffsetBetweenLocalGMT) % minuteInAday;
        long gmtAlarmMinute = minuteOffset % 60;
        // Subtracting the minute part first makes the division exact. For 1410 minutes this gives
        // 1350 / 60 = 23.
        long gmtAlarmHour = (minuteOffset - gmtAlarmMinute)/60;
        gmtResult.gmt_hour.set((short)gmtAlarmHour);
        gmtResult.gmt_minute.set((short)(gmtAlarmMinute));
        return gmtResult;
    }

    // picks the finest time unit whose value still fits into 16 bits
    private static TIME_VAL convertInterval(float intervalInSecond)
    {

        // Both conversions truncate toward zero, so 2.9999 s gives 2999 ms and 2 s.
        long mti = (long)(intervalInSecond * 1000); // millisecond interval 
        long ti= (long)intervalInSecond; // second interval

        // Placeholder values only. Every branch below assigns both _time and unit.
        long _time = mti;
        TimeUnit unit = TimeUnit.TIME_UNIT_MILLISECOND;

        // The comparison is strict, so a count must be at most 65534. Example: 2.5 s gives 2500
        // ms, while 65.535 s gives 65535 ms, fails here and is sent as 65 seconds.
        if(mti < 0xFFFF)
        {
            _time = mti;
            unit = TimeUnit.TIME_UNIT_MILLISECOND;
        }
        else if(ti < 0xFFFF)
        {
            _time = ti;
            unit = TimeUnit.TIME_UNIT_SECOND;
        }
        else if(ti/(float)60 < 0xFFFF)
        {
            _time = (long)(ti/(float)60);
            unit = TimeUnit.TIME_UNIT_MINUTE;
        }
        else if(ti/(float)3600 < 0xFFFF)
        {
            _time = (long)(ti/(float)3600);
            unit = TimeUnit.TIME_UNIT_HOUR;
        }
        else if(ti/(float)(60 * 60 *24) < 0xFFFF)
        {
            _time = (long)(ti/(float)(60 * 60 * 24));
            unit = TimeUnit.TIME_UNIT_DAY;
        }
        else if(ti/(float)(60 * 60 * 24 * 7) < 0xFFFF)
        {
            _time = (long)(ti/(float)(60 * 60 * 24 * 7));
            unit = TimeUnit.TIME_UNIT_WEEK;
        }
        else
        {
            _time = 0xFFFF;
            unit = TimeUnit.TIME_UNIT_WEEK;
        }
        convertResult.interval = (int)_time;
        convertResult.unit = unit;
        return convertResult;
    }

    public static byte[] extracByteArrayFromByteBuffer(ByteBuffer exitByteBuffer)
    {
    	// Copies capacity bytes from the start of the buffer and ignores position and limit. The
    	// result is always the full struct length, including any unused slots of fixed-size
    	// payload arrays.
    	int capacity = exitByteBuffer.capacity();
    	final byte[] new_array=new byte[capacity];
    	// Read through a duplicate, since a direct buffer (the JVM's) has no array() to copy from.
    	((ByteBuffer) exitByteBuffer.duplicate().clear()).get(new_array);
        return new_array;
    }

    /**
     * Sends the full color, including White and Brightness, under the plain set color message
     * type.
     */
    public static byte[] setColor(VelnovexSDK.VelnovexColor color) {
        VelnovexPacking.gatt_velnovex_set_color_t msgPayload = new VelnovexPacking.gatt_velnovex_set_color_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR);
        msgPayload.new_color.Red.set((short) color.Red);
        msgPayload.new_color.Green.set((short) color.Green);
        msgPayload.new_color.Blue.set((short) color.Blue);
        msgPayload.new_color.White.set((short) color.White);
        msgPayload.new_color.Brightness.set((short) color.Brightness);
        msgPayload.new_color.Reserved.set((short) 0);
        msgPayload.color_type.set(VelnovexDefaultColorType.DEFAULT_COLOR_DAY);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    
    /**
     * Header-only query whose message holds message_type plus the default header values.
     */
    public static byte[] getTempVoltage() {
        VelnovexPacking.gatt_velnovex_general_t msg_payload = new VelnovexPacking.gatt_velnovex_general_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_TEMP_VOLTAGE);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }

    /**
     * Drops the first 5 bytes of a message, so 12 bytes in gives 7 bytes out. Input of 5 bytes or
     * fewer returns null, not an empty array, so callers must check for null.
     */
    public static byte[] removeAPICommonHeader(byte[] data) {
    	byte [] payLoadWithoutHeader = null;
    	int length = data.length;
    
		if (length > 5){
			int newLength = (length - 5);
			payLoadWithoutHeader = new byte[newLength];
			System.arraycopy(data,5, payLoadWithoutHeader, 0, newLength);
		}
		return payLoadWithoutHeader;
    }
    
      
    /**
     * Same as removeAPICommonHeader but drops only the first 4 bytes. Input of 4 bytes or fewer
     * returns null.
     */
    public static byte[] removeAPINetworkKey(byte[] data) {
    	byte [] payLoadWithoutHeader = null;
    	int length = data.length;
    
		if (length > 4){
			int newLength = (length - 4);
			payLoadWithoutHeader = new byte[newLength];
			System.arraycopy(data,4, payLoadWithoutHeader, 0, newLength);
		}
		return payLoadWithoutHeader;
    }

    
    /**
     * Builds a group advertisement frame from already packed command bytes. data goes into the
     * payload array slot by slot, cmdSize is stored unchanged in packed_cmd_size, and the result
     * is cut to the non-payload size plus data.length.
     */
    public static byte[] buildAdvGroupPackMulti(byte[] data, int cmdSize,  int seqNum) {
		VelnovexDef.velnoVex_adv_api_multi_group_t msgPayload = new VelnovexDef.velnoVex_adv_api_multi_group_t();
		msgPayload.velnovex_id.set(64206);
		msgPayload.msg_type.set((short)VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_PROXY_API_GROUP_PACKMULTI.getValue());
		msgPayload.packed_cmd_size.set((short) (cmdSize));
		// data may not be longer than the payload array of velnoVex_adv_api_multi_group_t, or the
		// loop throws.
		for (int i =0; i <  data.length; i++){
    			msgPayload.payload[i].set((short) (data[i] ));
		}
		// Only the low four bits of seqNum are kept and added to 64. For example, seqNum 0x1A
		// gives 64 + 10 = 74, and sequence numbers 16 apart produce the same byte.
		msgPayload.ttl_seq_num.set((short) (64 +(seqNum & 0x0F)));
		// Trimming drops the unused tail of the payload array. For 9 data bytes the result is
		// getNonPayLoadSize() + 9 bytes long.
		int usefulSize =msgPayload.getNonPayLoadSize()+ data.length;
		byte[] msgPtr = new byte[usefulSize];
		System.arraycopy(extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()),0,msgPtr,0,usefulSize);
		return msgPtr;
	}
    
    /**
     * Wraps data as one Bluetooth advertising data structure: a length byte counting the type byte
     * plus data, then 0xFF, the Manufacturer Specific Data type. Example: 10 data bytes give a
     * 12-byte array starting 11, 0xFF. The length byte is capped at 30 while every data byte is
     * still copied, so 35 bytes give a 37-byte array with length byte 30.
     */
    public static byte[] buildBLEAdvManufacturerOption(byte[] data){
    int length = 29;
   	byte [] buffer = new byte[data.length + 2];
   	if (data.length <= length){
   		length = data.length;
   	}
   	
    buffer[0] = (byte) (length + 1);
    buffer[1] = (byte) 0xFF;
    for (int i = 0; i < data.length; i ++){
    	buffer[i+2] = data[i];
    }
    return buffer;
    }
    
	/**
	 * Serializes the 31-slot struct, then keeps only the header plus data.length bytes, with the
	 * header length measured from a bare gatt_api_base. For example, 20 data bytes give header
	 * size + 20, and more than 31 bytes throws in the copy loop.
	 */
	public static byte[] injectAdvertisementPacket(byte[] data) { // new advertisement data
		VelnovexPacking.gatt_velnovex_inject_adv_t msgPayload = new VelnovexPacking.gatt_velnovex_inject_adv_t();
		msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_INJECT_ADV_PKT);
		for (int i =0; i < data.length; i ++){
			msgPayload.payload[i].set((short)(data[i]));
		}
		VelnovexPacking.gatt_api_base base = new VelnovexPacking.gatt_api_base();
		int nonPayloadLen = base.size();
		byte[] msgPtr = new byte[nonPayloadLen + data.length];
		System.arraycopy(extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()), 0, msgPtr, 0, nonPayloadLen + data.length);
		return msgPtr;
	}
	
	/**
	 * One piece of a chunked write. Example: 25 bytes of data take three calls with offsets 0, 10
	 * and 20 and totalSize 25, and the third call carries 5 bytes followed by 5 zero slots.
	 */
	public static byte[] buildDataChunkPacket(byte[] data, int totalSize, int offset) {
		VelnovexPacking.gatt_velnovex_data_chunk_t msgPayload = new VelnovexPacking.gatt_velnovex_data_chunk_t();
		msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DATA_CHUNK);
		msgPayload.total_byte_size.set(totalSize);
		msgPayload.byte_offset.set(offset);
		// At most VELNOVEX_PERPARE_WRITE_DATA_CHUNK_SIZE (10) bytes per chunk. The packet is not
		// trimmed, so a shorter last chunk is sent padded with zeros, and the receiver relies on
		// total_byte_size and byte_offset.
		for (int i =0; i < data.length; i ++){
			msgPayload.payload[i].set((short)(data[i]));
		}
		return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
	}
	
    /**
     * Requests the stored data for one alarm slot. alarm_idx arrives as a short and is stored in a
     * one-byte field.
     */
    public static byte[] getAlarmData(short alarm_idx){
        VelnovexPacking.gatt_velnovex_read_alarm_t msg_payload = new VelnovexPacking.gatt_velnovex_read_alarm_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_ALARM_DATA);
        msg_payload.alarm_idx.set(alarm_idx);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    

    /**
     * Concatenates already built command arrays into one message: the serialized header, then one
     * 2-byte length per command with the low byte first, then the commands back to back in list
     * order. Example: commands of 6 and 10 bytes give the header, then 06 00 0A 00, then 16 bytes,
     * for S + 4 + 16 bytes in all. An empty list yields just the header with packed_api_amount 0.
     */
    public static byte[] sendConsolidatedAPIPacket(ArrayList<byte []> apiCallPayloadArray) {
    	VelnovexPacking.gatt_velnovex_multi_consolidated_api_t msgPayload = new VelnovexPacking.gatt_velnovex_multi_consolidated_api_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_MULTI_CONSOLIDATED_API);
    	msgPayload.packed_api_amount.set((short) apiCallPayloadArray.size());

    	int total_payload_size = 0;
    	// The table is sized from the count read back from packed_api_amount, and the loop below
    	// fills one entry per list item.
    	int []length_field = new int[msgPayload.packed_api_amount.get()];
    	int offset=0;
    	for(byte [] item:apiCallPayloadArray)
    	{
    		total_payload_size += item.length;
    		length_field[offset++] = item.length;
    	}
    	int total_size =msgPayload.size() + msgPayload.packed_api_amount.get()*2 + total_payload_size;
    	byte[] buffer = new byte[total_size];

    	System.arraycopy(extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()),0,buffer,0,msgPayload.size());
    	offset = msgPayload.size();
		for(int i=0;i < length_field.length;i++)
		{
			buffer[i*2+offset] = (byte)(length_field[i]&0xff);
			buffer[i*2+offset+1] = (byte)((length_field[i]>>8)&0xff);
		}
		// The commands start right after the length table, which takes two bytes per entry.
		offset = msgPayload.size() + length_field.length*2;
		for(byte [] item:apiCallPayloadArray)
		{
			System.arraycopy(item, 0, buffer, offset, item.length);
			offset += item.length;
		}

    	return buffer;
    }

    /**
     * Same layout as setColor, with only message_type changed.
     */
    public static byte[] setDefaultColor(VelnovexSDK.VelnovexColor color) {
        VelnovexPacking.gatt_velnovex_set_color_t msgPayload = new VelnovexPacking.gatt_velnovex_set_color_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DEAULT_COLOR);
        msgPayload.new_color.Red.set((short) color.Red);
        msgPayload.new_color.Green.set((short) color.Green);
        msgPayload.new_color.Blue.set((short) color.Blue);
        msgPayload.new_color.White.set((short) color.White);
        msgPayload.new_color.Brightness.set((short) color.Brightness);
        msgPayload.new_color.Reserved.set((short) 0);
        msgPayload.color_type.set(VelnovexDefaultColorType.DEFAULT_COLOR_DAY);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    
    /**
     * Same layout as setColor, with the candle mode message_type.
     */
    public static byte[] setCandleModeWithColor(VelnovexSDK.VelnovexColor color) {
        VelnovexPacking.gatt_velnovex_set_color_t msgPayload = new VelnovexPacking.gatt_velnovex_set_color_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CANDL_MODE);
        msgPayload.new_color.Red.set((short) color.Red);
        msgPayload.new_color.Green.set((short) color.Green);
        msgPayload.new_color.Blue.set((short) color.Blue);
        msgPayload.new_color.White.set((short) color.White);
        msgPayload.new_color.Brightness.set((short) color.Brightness);
        msgPayload.new_color.Reserved.set((short) 0);
        msgPayload.color_type.set(VelnovexDefaultColorType.DEFAULT_COLOR_DAY);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    
    public static byte[] getColor() {
        VelnovexPacking.gatt_velnovex_general_t msg_payload = new VelnovexPacking.gatt_velnovex_general_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_GET_BULB_COLOR);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    

    /**
     * Example: intervalInSecond 0.5 is sent as 500 with unit MILLISECOND. repeatTimes is cast to
     * short for the one-byte repeat_times field.
     */
    public static byte[] blinkWithColor(VelnovexSDK.VelnovexColor color, float intervalInSecond, int repeatTimes) {
        VelnovexPacking.gatt_velnovex_blink_t msgPayload = new VelnovexPacking.gatt_velnovex_blink_t();
        TIME_VAL result = convertInterval(intervalInSecond);
        msgPayload.time.set(result.interval);
        msgPayload.unit.set(result.unit);

        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_BLINK_WITH_COLOR);
        msgPayload.new_color.Red.set((short) color.Red);
        msgPayload.new_color.Green.set((short) color.Green);
        msgPayload.new_color.Blue.set((short) color.Blue);
        msgPayload.new_color.White.set((short) color.White);
        msgPayload.new_color.Brightness.set((short) color.Brightness);
        msgPayload.new_color.Reserved.set((short) 0);
        msgPayload.repeat_times.set((short) repeatTimes);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Produces the same bytes as turnOn(0, 0), with no delay and no transition time.
     */
    public static byte[] turnOn() {
        VelnovexPacking.gatt_velnovex_turnonoff_t msgPayload = new VelnovexPacking.gatt_velnovex_turnonoff_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_ON);
        msgPayload.turn_onoff_after_delay_in_second.set(0);
        msgPayload.turn_onoff_transit_period_in_second.set(0);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Produces the same bytes as turnOff(0, 0).
     */
    public static byte[] turnOff() {
        VelnovexPacking.gatt_velnovex_turnonoff_t msgPayload = new VelnovexPacking.gatt_velnovex_turnonoff_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_OFF);
        msgPayload.turn_onoff_after_delay_in_second.set(0);
        msgPayload.turn_onoff_transit_period_in_second.set(0);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * delayInSecond and transitInSecond go into 16-bit fields as whole seconds, without
     * convertInterval.
     */
    public static byte[] turnOn(int delayInSecond, int transitInSecond) {
        VelnovexPacking.gatt_velnovex_turnonoff_t msgPayload = new VelnovexPacking.gatt_velnovex_turnonoff_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_ON);
        msgPayload.turn_onoff_after_delay_in_second.set(delayInSecond);
        msgPayload.turn_onoff_transit_period_in_second.set(transitInSecond);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    public static byte[] turnOff(int delayInSecond, int transitInSecond) {
        VelnovexPacking.gatt_velnovex_turnonoff_t msgPayload = new VelnovexPacking.gatt_velnovex_turnonoff_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TURN_OFF);
        msgPayload.turn_onoff_after_delay_in_second.set(delayInSecond);
        msgPayload.turn_onoff_transit_period_in_second.set(transitInSecond);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * The transition time goes through convertInterval, so 0.3 s becomes 300 ms. The delay is
     * whole seconds stored in a single byte.
     */
    public static byte[] setSmoothColor(VelnovexSDK.VelnovexColor color, float intervalInSecond, int delayInSecond) {
        VelnovexPacking.gatt_velnovex_set_color_smooth_t msgPayload = new VelnovexPacking.gatt_velnovex_set_color_smooth_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_SMOOTH);
        msgPayload.new_color.Red.set((short) color.Red);
        msgPayload.new_color.Green.set((short) color.Green);
        msgPayload.new_color.Blue.set((short) color.Blue);
        msgPayload.new_color.White.set((short) color.White);
        msgPayload.new_color.Brightness.set((short) color.Brightness);
        msgPayload.new_color.Reserved.set((short) 0);
        TIME_VAL result = convertInterval(intervalInSecond);
        msgPayload.time.set(result.interval);
        msgPayload.unit.set(result.unit);
        msgPayload.action_delay_in_second.set((short) delayInSecond);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    public static byte[] setRandomColor() {
        VelnovexPacking.gatt_velnovex_general_t msg_payload = new VelnovexPacking.gatt_velnovex_general_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_RANDOM_COLOR);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }

    /**
     * index is stored in one byte. This is the plain form of setPredefineColorWithEffect, with no
     * effect or timing fields.
     */
    public static byte[] setPredefineColor(int index) {
        VelnovexPacking.gatt_velnovex_set_color_index_t msgPayload = new VelnovexPacking.gatt_velnovex_set_color_index_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_INDEX);
        msgPayload.color_index.set((short) index);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    public static byte[] setPredefineColorWithEffect(int colorIdx,int effectIdx, int repeatTimes, int sustain_time_in_100ms, int transit_time_in_100ms) {
        VelnovexPacking.gatt_velnovex_set_color_index_with_effect_t msgPayload = new VelnovexPacking.gatt_velnovex_set_color_index_with_effect_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_INDEX_WITH_EFFECT);
        // Each of these four values is masked to its low four bits, to fit the 4-bit fields of
        // gatt_velnovex_set_color_index_with_effect_t. For example, an index of 17 is sent as 1.
        msgPayload.color_index.set((short) (colorIdx  & 0x0F));
        msgPayload.effect_index.set((short) (effectIdx & 0x0F));
        // repeat_times keeps its full byte and is not masked like the other four values.
        msgPayload.repeat_times.set((short) repeatTimes);
        msgPayload.sustain_time_in_100ms.set((short) (sustain_time_in_100ms & 0x0F));
        msgPayload.transit_time_in_100ms.set((short) (transit_time_in_100ms & 0x0F));
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Same layout as setColor under the NEED_RESP message_type.
     */
    public static byte[] setColorWithResp(VelnovexSDK.VelnovexColor color) {
        VelnovexPacking.gatt_velnovex_set_color_t msgPayload = new VelnovexPacking.gatt_velnovex_set_color_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_NEED_RESP);
        msgPayload.new_color.Red.set((short) color.Red);
        msgPayload.new_color.Green.set((short) color.Green);
        msgPayload.new_color.Blue.set((short) color.Blue);
        msgPayload.new_color.White.set((short) color.White);
        msgPayload.new_color.Brightness.set((short) color.Brightness);
        msgPayload.new_color.Reserved.set((short) 0);
        msgPayload.color_type.set(VelnovexDefaultColorType.DEFAULT_COLOR_DAY);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }


    /**
     * Same fields as blinkWithColor under the NEED_RESP message_type. The order in which the
     * fields are set does not change the bytes.
     */
    public static byte[] blinkWithColorWithResp(VelnovexSDK.VelnovexColor color, float intervalInSecond, int repeatTimes) {
        VelnovexPacking.gatt_velnovex_blink_t msgPayload = new VelnovexPacking.gatt_velnovex_blink_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_BLINK_WITH_COLOR_NEED_RESP);
        msgPayload.new_color.Red.set((short) color.Red);
        msgPayload.new_color.Green.set((short) color.Green);
        msgPayload.new_color.Blue.set((short) color.Blue);
        msgPayload.new_color.White.set((short) color.White);
        msgPayload.new_color.Brightness.set((short) color.Brightness);
        msgPayload.new_color.Reserved.set((short) 0);        
        TIME_VAL result = convertInterval(intervalInSecond);
        msgPayload.time.set(result.interval);
        msgPayload.unit.set(result.unit);
        msgPayload.repeat_times.set((short) repeatTimes);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }


    /**
     * Reuses the color index layout, putting an action index in color_index.
     */
    public static byte[] setDefaultActionIdx(int index) {
        VelnovexPacking.gatt_velnovex_set_color_index_t msgPayload = new VelnovexPacking.gatt_velnovex_set_color_index_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DEFAULT_ACTION_IDX);
        msgPayload.color_index.set((short) index);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * brightness goes into a single byte field.
     */
    public static byte[] setBrightness(int brightness) {
        VelnovexPacking.gatt_velnovex_set_brigtness_t msgPayload = new VelnovexPacking.gatt_velnovex_set_brigtness_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_BRIGHTNESS);
        msgPayload.brigtness.set((short) brightness);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Starts a stored pattern by index, with scene_idx held in one byte.
     */
    public static byte[] startColorPattern(int idx) {
        VelnovexPacking.gatt_velnovex_start_scene_t msgPayload = new VelnovexPacking.gatt_velnovex_start_scene_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_START_COLOR_PATTERN);
        msgPayload.scene_idx.set((short) idx);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }


    /**
     * Builds a variable-length pattern message: the set_scene_t header followed by one
     * internal_color_scheme per pattern entry, converted from the public color_scheme objects in
     * order. next_idx and repeatable are sent unchanged, and start_now is 1 when start is true.
     */
    public static byte[] setColorPattern(int idx, int repeatable, int next_idx, VelnovexSDK.color_scheme[] pattern,boolean start) {
    	VelnovexDef.internal_color_scheme[] internal_pattern = new VelnovexDef.internal_color_scheme[pattern.length];
    	for(int i=0;i<pattern.length;i++)
    		internal_pattern[i] = new VelnovexDef.internal_color_scheme(pattern[i].newColor, pattern[i].sustain_time_msed, pattern[i].transit_time_msed, pattern[i].loopback_index, pattern[i].loopback_times);
    	
    	// The entry size comes from the first converted entry and is used for every entry. An
    	// empty pattern makes this index throw ArrayIndexOutOfBoundsException.
    	int internal_color_scheme_size = internal_pattern[0].size();

    	int pattern_size = internal_color_scheme_size * pattern.length;

    	
        VelnovexPacking.gatt_velnovex_set_scene_t msgPayload = new VelnovexPacking.gatt_velnovex_set_scene_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_COLOR_PATTERN);
        msgPayload.array_size.set((short) (pattern.length));
        msgPayload.repeatable .set( (short) (repeatable));
        msgPayload.scene_idx.set((short)idx);
        // payload_size counts the header too. With a header of H bytes and 3 entries of E bytes it
        // is H + 3E, the same as the array length allocated below.
        msgPayload.payload_size.set(msgPayload.size() + pattern_size);
        msgPayload.next_idx.set((short) (next_idx));
        msgPayload.start_now.set((short) (start ? 1 : 0));

        byte[] myMutableData = new byte[msgPayload.size() + pattern_size];
        // The header is serialized only after every field is set. Each entry is then serialized on
        // its own and copied at the running offset.
        System.arraycopy( extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()),0,myMutableData,0,msgPayload.size());
    	int offset = msgPayload.size();
        for(int i=0;i<pattern.length;i++)
        {
            System.arraycopy( extracByteArrayFromByteBuffer(internal_pattern[i].getByteBuffer()),0,myMutableData,offset,internal_color_scheme_size);
        	offset += internal_color_scheme_size;
        }

        return myMutableData;
    }


    /**
     * Builds the add-action message: the header with sizes and timing, then actionData copied
     * verbatim. interval is in seconds and goes through convertInterval, so 1.5 gives 1500 ms, and
     * 12 bytes of action data give header size + 12 in all.
     */
    public static byte[] setActionData(int actionIdx, int nextActionIdx, float interval, byte[] actionData) {

    	gatt_velnovex_add_action_hdr_t msgPayload = new gatt_velnovex_add_action_hdr_t();
        TIME_VAL conversion = convertInterval(interval);

        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_ADD_ACTION);
        msgPayload.action_header.action_idx.set((short) actionIdx);
        msgPayload.action_header.data_length.set(actionData.length);
        msgPayload.action_header.interval.set(conversion.interval);
        msgPayload.action_header.unit.set(conversion.unit);
        msgPayload.action_header.next_action_idx.set((short) nextActionIdx);
        msgPayload.action_header.timer_start_after_current_done.set((short)0);
        int data_buffer_size = msgPayload.size() + msgPayload.action_header.data_length.get();
        byte[] data_buffer = new byte[data_buffer_size];

        // The header fills the first msgPayload.size() bytes and actionData starts right after it.
        int offset = msgPayload.size();
        System.arraycopy( extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()),0,data_buffer,0,offset);
        System.arraycopy(actionData, 0, data_buffer, offset, actionData.length);
        return data_buffer;
    }

    /**
     * Reuses the start_scene_t layout, carrying the action index in scene_idx.
     */
    public static byte[] delActionData(int actionIdx) {
    	VelnovexPacking.gatt_velnovex_start_scene_t msgPayload = new VelnovexPacking.gatt_velnovex_start_scene_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DEL_ACTION);
        msgPayload.scene_idx.set((short) actionIdx);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }


    /**
     * Header with the two count fields as given, then colorArray copied verbatim. The buffer
     * length follows colorArray.length alone.
     */
    public static byte[] setUserDefinedColorArray(int colorAmount, int colorByteSize, byte[] colorArray) {
    	
    	VelnovexPacking.gatt_velnovex_set_user_color_array_t msgPayload = new VelnovexPacking.gatt_velnovex_set_user_color_array_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_USER_COLOR_ARRAY);
        msgPayload.color_amount.set((short) colorAmount);
        msgPayload.color_byte_size.set((short) colorByteSize);
        byte[] buffer = new byte[msgPayload.size() + colorArray.length];
        System.arraycopy( extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()),0,buffer,0,msgPayload.size());
        System.arraycopy(colorArray, 0, buffer, msgPayload.size(), colorArray.length);
        return buffer;
    }

    //region Set Circadian Data
    public static byte[] setCircadianData(boolean enable, boolean deleteAfterDisable, ArrayList<VelnovexSDK.CircadianConfig> circadianData) {

        // Entries are used only for 2 to 20 items. A null list, fewer than 2 or more than 20 all
        // count as empty.
        boolean circadianDataEmpty = (circadianData == null || circadianData.size() < 2 || circadianData.size() > 20);
    	gatt_velnovex_enable_circadian_t msg_payload = new gatt_velnovex_enable_circadian_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_ENABLE_CIRCADIAN);
        msg_payload.enable.set((short) (enable ? 1 : 0));
        // Disabling while keeping the data sends amount 1 and enabling with 3 valid entries sends
        // 3. Every other case, such as enabling with one entry or disabling with deletion, sends
        // 0.
        if (!enable && deleteAfterDisable == false)
        {
            msg_payload.new_config_amount.set((short)1);
        }
        else if (enable && !circadianDataEmpty)
        { 
            msg_payload.new_config_amount.set((short)circadianData.size());
        }
        else
        {
            msg_payload.new_config_amount.set((short)0);
        }
        byte[] buffer;
        // Entries are appended only when enabling with a valid list. Every other case sends the
        // header alone.
        if (enable == true && circadianDataEmpty == false)
        {
        	// 8 bytes per entry means 2 BCD time bytes plus the color struct. This matches the
        	// offset steps below only while VelnovexColorInternal.size() is 6. If that struct
        	// changes, this constant must change with it.
        	int data_buffer_size =msg_payload.size() + msg_payload.new_config_amount.get() * 8;
        	buffer = new byte[data_buffer_size];
            System.arraycopy(extracByteArrayFromByteBuffer(msg_payload.getByteBuffer()), 0, buffer, 0, msg_payload.size());
            int offset = msg_payload.size();

        	// Each entry's clock time is converted with the default zone's current offset and
        	// stored as two BCD bytes, hour then minute, before its color bytes. For example,
        	// 18:05 in a zone one hour ahead becomes 0x17, 0x05.
        	TimeZone tz = TimeZone.getDefault();
            for(VelnovexSDK.CircadianConfig cfg: circadianData)
            {
                // convertToGMTHourMinute returns the shared gmtResult, so both bytes are read
                // before the next pass calls it again.
                GMT_TIME gmt_hour_min = convertToGMTHourMinute(tz, cfg.hour, cfg.minute);
                buffer[offset++] = bin2bcd((byte) gmt_hour_min.gmt_hour.get());
                buffer[offset++] = bin2bcd((byte) gmt_hour_min.gmt_minute.get());
                // The public color is copied into a VelnovexColorInternal only so it can be
                // serialized, and its bytes follow the two time bytes.
                VelnovexColorInternal temp_color = new VelnovexColorInternal(cfg.color.Red, cfg.color.Green, cfg.color.Blue, cfg.color.White, cfg.color.Brightness);
            	System.arraycopy(extracByteArrayFromByteBuffer(temp_color.getByteBuffer()), 0, buffer, offset, temp_color.size());
            	offset += temp_color.size();
            }
            Log.d("setCircadianData"," setCircadianData buffer =  " + VelnovexSDK.bytesToString(buffer) );
        }
        else
        {
        	// Without entries, the message is just the serialized header.
        	byte[] msgPtr = new byte[msg_payload.size()];
            System.arraycopy(extracByteArrayFromByteBuffer(msg_payload.getByteBuffer()), 0, msgPtr, 0, msg_payload.size());
            buffer =  msgPtr;
        }

        return buffer;
    }
    //endregion

    public static byte[] setRandomColorSequence(VelnovexSDK.VelnovexColor color_weight, float ramp_up_time_in_second, float ramp_down_time_in_second,
                                         float sustain_time_in_second, float intervalInSecond, int repeatTimes, int ramp_up_variance,
                                         int ramp_down_variance, int sustain_variance, int sequence_interval_variance, int colorBitMask,
                                         int ramp_down_cutin_variance)
    {
    	// Fills the params block. The color weights pass through unchanged with Reserved cleared,
    	// and colorBitMask and repeatTimes go into single bytes.
    	gatt_velnovex_random_color_sequence_t msg_payload = new gatt_velnovex_random_color_sequence_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_RANDOM_COLOR_SEQUENCE);
        msg_payload.params.color_weight.Red.set((short) color_weight.Red);
        msg_payload.params.color_weight.Green.set((short) color_weight.Green);
        msg_payload.params.color_weight.Blue.set((short) color_weight.Blue);
        msg_payload.params.color_weight.White.set((short) color_weight.White);
        msg_payload.params.color_weight.Brightness.set((short) color_weight.Brightness);
        msg_payload.params.color_weight.Reserved.set((short) 0);
        // Seconds become step counts rounded up. A 1.0 s ramp gives 1000 / 32 = 31.25, sent as 32,
        // and a 2.0 s sustain gives 2000 / 128 = 15.625, sent as 16, while zero seconds gives 0.
        msg_payload.params.ramp_up_time_in_32ms.set((short)Math.ceil((ramp_up_time_in_second * 1000) / (float)32));
        msg_payload.params.ramp_down_time_in_32ms.set((short)Math.ceil((ramp_down_time_in_second * 1000) / (float)32));
        msg_payload.params.sustain_time_in_128ms.set((short)Math.ceil((sustain_time_in_second * 1000) / (float)128));
        msg_payload.params.sequence_interval_in_128ms.set((short)Math.ceil((intervalInSecond * 1000) / (float)128));
        msg_payload.params.repeat_times.set((short)repeatTimes);
        // ramp_down_cut_in takes the ramp_down_cutin_variance argument unchanged.
        msg_payload.params.ramp_down_cut_in.set((short)ramp_down_cutin_variance);
        msg_payload.params.color_generation_bitmask.set((short)colorBitMask);
        // Two variances share a byte, with the first shifted left by four. ramp_down 3 and ramp_up
        // 5 give 48 + 5 = 53, which is 0x35. The parts are added, so each must stay within 0 to 15
        // to keep its own half.
        msg_payload.params.ramp_down_random_variance_hi_AND_ramp_up_random_variance_lo.set((short)((ramp_down_variance << 4) + ramp_up_variance));
        msg_payload.params.sequence_interval_random_variance_hi_AND_sustain_random_variance_lo.set((short)((sequence_interval_variance << 4) + sustain_variance));
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    
    /**
     * Converts packed BCD to binary by subtracting 6 for each tens digit held in the high nibble.
     * For example, 0x23 (35) gives 35 − 2 × 6 = 23.
     */
    static byte bcd2bin(byte val) { return (byte) (val - (val>>4)*6); }
    /**
     * Converts binary 0 to 99 to packed BCD by adding 6 per ten. For example, 23 gives 23 + 2 × 6
     * = 35, which is 0x23.
     */
    static byte bin2bcd(byte val) { return (byte) (val + (val/10)*6); }
    
    public static byte[] setDateTimeSameAsiOS(){
        VelnovexPacking.gatt_velnovex_set_data_time_t msgPayload = new VelnovexPacking.gatt_velnovex_set_data_time_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DATE_TIME);

        // Whole seconds since the Unix epoch. This value does not depend on the default time zone.
        msgPayload.unix_time.set(System.currentTimeMillis() / 1000);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Header-only query. It and the following getNextAlarmTime, getHardwareType and getDeviceInfo
     * differ only in message_type.
     */
    public static byte[] getDateTime(){
        VelnovexPacking.gatt_velnovex_general_t msgPayload = new VelnovexPacking.gatt_velnovex_general_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_DATE_TIME);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    public static byte[] getNextAlarmTime(){
        VelnovexPacking.gatt_velnovex_general_t msgPayload = new VelnovexPacking.gatt_velnovex_general_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    public static byte[] getHardwareType(){
        VelnovexPacking.gatt_velnovex_general_t msgPayload = new VelnovexPacking.gatt_velnovex_general_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_HARDWARE_TYPE);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    public static byte[] getDeviceInfo(){
        VelnovexPacking.gatt_velnovex_general_t msgPayload = new VelnovexPacking.gatt_velnovex_general_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_DEVICE_INFO);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Sends a daily alarm given in local time. Hour and minute are converted to GMT with the
     * zone's current offset and then to BCD. weekDays is a 7-bit mask, rotated by one place when
     * the conversion moves the time into the previous or next day.
     */
    public static byte[] setDailyAlarm(int alarmIdx, int hour, int minute, int weekDays, int actionIdx) {
        TimeZone tz = TimeZone.getDefault();
        GMT_TIME gmt_hour_min = convertToGMTHourMinute(tz, hour, minute);
        gatt_velnovex_daily_alarm_t msgPayload = new gatt_velnovex_daily_alarm_t();

        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_DAILY_ALARM);
        msgPayload.alarmIdx.set((short)alarmIdx);
        msgPayload.action_idx.set((short)actionIdx);
        // The alarm is sent as GMT hour and minute in BCD. When the GMT conversion crosses
        // midnight, the weekday bits (Sunday first) move to the GMT day as well.
        msgPayload.hour.set((short) bin2bcd((byte) gmt_hour_min.gmt_hour.get()));
        msgPayload.minute.set((short) bin2bcd((byte) gmt_hour_min.gmt_minute.get()));
        // gmtDay is −1, 0 or 1, the floorDiv of the GMT minute count by one day. In a zone two
        // hours ahead, 01:30 gives floorDiv(90 − 120, 1440) = −1, and in a zone five hours behind,
        // 22:00 gives floorDiv(1320 + 300, 1440) = 1.
        long gmtDay = Math.floorDiv(hour * 60 + minute - tz.getOffset(new Date().getTime()) / 60000, 60 * 24);
        // Rotates left within seven bits, with bit 6 wrapping to bit 0, so 0b1000001 becomes
        // 0b0000011.
        if (gmtDay > 0) weekDays = ((weekDays << 1) | (weekDays >> 6)) & 0x7F;
        // Rotates right, with bit 0 wrapping to bit 6, so 0b0000011 becomes 0b1000001.
        if (gmtDay < 0) weekDays = ((weekDays >> 1) | (weekDays << 6)) & 0x7F;
        msgPayload.weekDays.set((short)weekDays);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Dates are cut to whole seconds since the Unix epoch, and interval, in seconds, goes through
     * convertInterval. enableRandom becomes 1 or 0, and a null date throws at getTime().
     */
    public static byte[] setCalendarEvent(int alarmIdx, int actionIdx, float interval,
                                          Date startDateTime, Date endDateTime, boolean enableRandom)
    {
        long startUnixTime = startDateTime.getTime() / 1000;
        long endUnixTime = endDateTime.getTime() / 1000;
        gatt_velnovex_calendar_event_t msgPayload = new gatt_velnovex_calendar_event_t();

        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_CALENDAR_EVENT);
        msgPayload.alarmIdx.set((short)alarmIdx);
        msgPayload.action_idx.set((short) actionIdx);

        TIME_VAL result = convertInterval(interval);
        msgPayload.interval.set(result.interval);
        msgPayload.unit.set(result.unit);

        msgPayload.start_unixt_time.set(startUnixTime);
        msgPayload.end_unix_time.set(endUnixTime);
        msgPayload.enable_random.set((short)(enableRandom == true ? 1 : 0));
        // payload_size is the size of this fixed struct, since no data is appended.
        msgPayload.payload_size.set(msgPayload.size());
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * One-off event built through setCalendarEvent. The window ends one day after eventDateTime,
     * random mode is off, and the interval is the constant below.
     */
    public static byte[] setSingleEventAlarm(int alarmIdx, int actionIdx, Date eventDateTime)
    {
        // 60 * 60 * 24 * 1000 = 86400000 ms, which is one day.
        Date endDateTime = new Date(eventDateTime.getTime() + 60 * 60 * 24 * 1000);
        // 60 * 60 * 24 * 2 * 1000 = 172800000, passed as the float interval of setCalendarEvent.
        long interval = (60 * 60 * 24 * 2 * 1000);

        return setCalendarEvent(alarmIdx, actionIdx, interval, eventDateTime, endDateTime, false);
    }

    /**
     * Deletes one alarm slot by index, stored in a single byte.
     */
    public static byte[] deleteAlarm(int alarmIdx) {
    	gatt_velnovex_del_alarm_t msgPayload = new gatt_velnovex_del_alarm_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DELETE_ALARM);
        msgPayload.alarmIdx.set((short) alarmIdx);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Header-only query for the routing table.
     */
    public static byte[] getRouteInfo() {
    	gatt_velnovex_general_t msgPayload = new gatt_velnovex_general_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_QUERY_ROUTING);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Builds a route entry message: the header with addr_amount 1, the 6-byte destination MAC, the
     * 6-byte next-hop MAC, then one hop-count byte.
     */
    public static byte[] addRouteInfo(byte[] dstMac, byte[] nxtHopMac, int hops) {
    	
    	gatt_velnovex_add_route_t msgPayload = new gatt_velnovex_add_route_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_ADD_ROUTING_ENTRY);
    	msgPayload.addr_amount.set((short)1);
    	
    	// The header plus 6 + 6 + 1 bytes, so the whole message is header size + 13.
    	byte[] buffer = new byte[msgPayload.size() + 6 + 6 + 1];
    	
    	System.arraycopy(extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()), 0, buffer, 0, msgPayload.size());
	    	
    	int offset = msgPayload.size();
    	// Exactly six bytes are copied from each MAC array, so shorter arrays throw
    	// IndexOutOfBoundsException and longer ones are cut.
    	System.arraycopy(dstMac, 0, buffer, offset, 6);
	    offset += 6;
    	System.arraycopy(nxtHopMac, 0, buffer, offset, 6);
        offset += 6;
    	// hops keeps only its low eight bits, so 300 is stored as 44.
    	buffer[offset] = (byte)hops;
    	
    	return buffer;
    }
    

    /**
     * Group proxy message: the header with the 16-bit group id, the forward flag and the data
     * length, then proxyData copied verbatim. For 10 data bytes the result is header size + 10.
     */
    public static byte[] apiProxyByGroup(int dstNodeGroupID, byte[] proxyData, boolean enableForwarding) {
        gatt_velnovex_proxy_msg_group_t proxy_msg = new gatt_velnovex_proxy_msg_group_t();
        proxy_msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG_GROUP);
        proxy_msg.group_id.set(dstNodeGroupID);
        // Fixed service_type_ttl value for group proxying. apiProxyByMAC uses the same value for
        // short data.
        proxy_msg.service_type_ttl.set((short)47);
        proxy_msg.proxy_data_len.set(proxyData.length);
        proxy_msg.enable_fwd.set((short)(enableForwarding == true ? 1 : 0));

        int data_buffer_size = proxy_msg.size() + proxyData.length;
        byte[] data_buffer= new byte[data_buffer_size];
        
        int offset = proxy_msg.size();
        System.arraycopy(extracByteArrayFromByteBuffer(proxy_msg.getByteBuffer()), 0, data_buffer, 0, offset);
        System.arraycopy(proxyData, 0, data_buffer, offset, proxyData.length);
        return data_buffer;
    }
    
    /**
     * Returns the full serialized struct with all 6 MAC slots and all 8 payload slots, not trimmed
     * to the input lengths.
     */
    public static byte[] apiProxyTreeMeshByMAC(byte[] targetMac, byte[] proxyData) {
        gatt_velnovex_tree_mesh_proxy_msg_t msgPayload = new gatt_velnovex_tree_mesh_proxy_msg_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH_PROXY);
        
        // targetMac may hold at most 6 bytes, and proxyData at most
        // VELNOVEX_TREE_MESH_PROXY_PAYLOAD_SIZE (8). Longer input throws
        // ArrayIndexOutOfBoundsException. Shorter input leaves the rest of each array zero.
        for (int j =0; j < targetMac.length; j ++){
        msgPayload.dst_mac_address[j].set((short)(targetMac[j]));
        }
        
        for (int i =0; i< proxyData.length; i++){
        	msgPayload.payload[i].set((short)proxyData[i]);
        }
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * Proxy message addressed by MAC list: the header, six bytes per address, then proxyData. The
     * header fields are set while building and serialized last.
     */
    public static byte[] apiProxyByMAC(ArrayList<byte []> targetMac,byte[] proxyData){
        byte[] data_buffer = null;
        // A null or empty MAC list returns null before anything is built.
        if(targetMac == null || targetMac.size() == 0)
        	return data_buffer;
        
        VelnovexPacking.gatt_velnovex_proxy_msg_t proxy_msg = new VelnovexPacking.gatt_velnovex_proxy_msg_t();
        proxy_msg.addr_amount.set((short) (0));

        proxy_msg.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG);
        int data_buffer_size = proxy_msg.size() + targetMac.size() * 6 + proxyData.length;
        data_buffer= new byte[data_buffer_size];
        int offset = proxy_msg.size();
        
        // The choice rests only on the proxyData length: up to 17 bytes selects 47, and longer
        // data selects 15.
        boolean proxyBroadcast = (proxyData.length <= 17 ? true : false);
        for(byte []item:targetMac)
        {
        	// Each address takes a 6-byte slot. Shorter arrays leave the rest zero, longer ones
        	// are cut to six, and the offset always moves by six.
        	System.arraycopy(item, 0, data_buffer, offset, Math.min(item.length, 6));
        	offset += 6;
	        // addr_amount counts the copied addresses and equals targetMac.size() after the loop.
	        proxy_msg.addr_amount.set((short) (proxy_msg.addr_amount.get()+1));
	    }
	
	    if(proxyBroadcast)
	    {
		    proxy_msg.service_type_ttl.set((short)47);
	    }
	    else
	    {
		    proxy_msg.service_type_ttl.set((short)15);
	    }
	    // Example: two addresses and 10 data bytes give proxy_data_len 2 × 6 + 10 = 22 and a
	    // buffer of header size + 22 bytes.
	    proxy_msg.proxy_data_len.set(proxy_msg.addr_amount.get() * 6 + proxyData.length);
	    
	    // The header is serialized only now, after addr_amount, service_type_ttl and
	    // proxy_data_len are final. Serializing it earlier would copy their initial values into
	    // data_buffer instead.
	    System.arraycopy( extracByteArrayFromByteBuffer(proxy_msg.getByteBuffer()),0,data_buffer,0,proxy_msg.size());
	    System.arraycopy(proxyData, 0, data_buffer, offset, proxyData.length);
        return data_buffer;
    }

    /**
     * Builds the header with the address count, then each address as six bytes in list order.
     * Every array must hold at least six bytes or the copy throws, extra bytes are ignored, and an
     * empty list gives just the header.
     */
    public static byte[] isMACAddrListReachable(ArrayList<byte [] > macAddressArray) {
    	
    	gatt_velnovex_check_route_reachable_t msgPayload = new gatt_velnovex_check_route_reachable_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CHECK_REACHABLE);
	    msgPayload.addr_amount.set((short)(macAddressArray.size()));

	    byte[] buffer = new byte[msgPayload.size() +msgPayload.addr_amount.get() * 6];
	    
	    int offset = msgPayload.size();
	    System.arraycopy( extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()),0,buffer,0,offset);
	
	    for (int i = 0; i < msgPayload.addr_amount.get(); i++)
	    {
	        System.arraycopy(macAddressArray.get(i), 0, buffer, offset, 6);
	        offset+=6;
	    }
	    return buffer;
    }
     
    
    /**
     * major and minor go into 16-bit fields, and the UUID is written as 16 bytes, most significant
     * half first.
     */
    public static byte[] setiBeaconInfo(int MajorNumber, int MinorNumber, UUID userUUID){
    	gatt_velnovex_set_ibeacon_t msgPayload = new gatt_velnovex_set_ibeacon_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_IBEACON);
    	msgPayload.major_num.set(MajorNumber);
    	msgPayload.minor_num.set(MinorNumber);
    	// A wrapped ByteBuffer is big-endian by default, so each putLong writes its long high byte
    	// first.
    	ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
    	bb.putLong(userUUID.getMostSignificantBits());
        bb.putLong(userUUID.getLeastSignificantBits());
        byte[] newarray = bb.array();
    	for (int i = 0; i< newarray.length; i ++){
    		msgPayload.UUID[i].set((short)newarray[i]);
    	}
    	return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());     
    }
    
    
    public static byte[] getiBeaconMajorMinor(){
    	 gatt_velnovex_general_t msgPayload = new gatt_velnovex_general_t();
    	 msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_IBEACON_MAJOR_MINOR);
    	 return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    
    public static byte[] getiBeaconUUID(){
    	 gatt_velnovex_general_t msgPayload = new gatt_velnovex_general_t();
    	 msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_IBEACON_UUID);
    	 return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * cmd_type selects iBeacon-only mode and parameter[0] is 1 to enable it. disableBeaconOnlyMode
     * sends the same command with 0.
     */
    public static byte[] enableBeaconOnlyMode(){
        gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_IBEACON_ONLY_MODE.getValue()));
        msgPayload.parameter[0].set((short)(1));
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    public static byte[] disableBeaconOnlyMode(){
        gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_IBEACON_ONLY_MODE.getValue()));
        msgPayload.parameter[0].set((short)(0));
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }


    /**
     * Splits dfuKey into four bytes, lowest first, so 0x12345678 is sent as 0x78, 0x56, 0x34,
     * 0x12.
     */
    public static byte[] enterDFUMode(int dfuKey){
    	gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
    	msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_ENTER_BOOTLOADER.getValue()));
        msgPayload.parameter[0].set((short)(dfuKey & 0xFF));
        msgPayload.parameter[1].set((short)((dfuKey >> 8) & 0xFF));
        msgPayload.parameter[2].set((short)((dfuKey >> 16) & 0xFF));
        msgPayload.parameter[3].set((short)((dfuKey >> 24) & 0xFF));
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    
    /**
     * restartVelnovex, dropConnectionWithMaster and dropConnectionWithSlave differ only in
     * cmd_type, and each sends parameter[0] as 0.
     */
    public static byte[] restartVelnovex(){
    	gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
    	msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_RESTART.getValue()));
        msgPayload.parameter[0].set((short)0);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    
    public static byte[] dropConnectionWithMaster(){
    	gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
    	msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_DROP_CONNECTION_WITH_MASTER.getValue()));
        msgPayload.parameter[0].set((short)0);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    
    public static byte[] dropConnectionWithSlave() {
    	gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
    	msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_DROP_CONNECTION_WITH_SLAVE.getValue()));
        msgPayload.parameter[0].set((short)0);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    
    /**
     * setAdvRepeatTimes and setConnectionDebugMode pass their single byte argument through as
     * parameter[0].
     */
    public static byte[] setAdvRepeatTimes(byte repeatTimes){
    	gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
    	msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_API_BROADCAST_TIMES.getValue()));
        msgPayload.parameter[0].set((short)repeatTimes);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    
    public static byte[] setConnectionDebugMode(byte debug){
    	gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
    	msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_EN_CONNECTION_DEBUG.getValue()));
        msgPayload.parameter[0].set((short)debug);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * The parameter order differs from the argument order: low, middle and high sensitivity go in
     * parameter[0..2], and gain goes last in parameter[3].
     */
    public static byte[] VelnovexAudioSensitiviy(int gain,int lowSensitivity,int middleSensitivity,int highSensitivity){
    	gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
    	msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
    	msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_SET_MIC_SENSITIVITY.getValue()));
        msgPayload.parameter[0].set((short)lowSensitivity);
        msgPayload.parameter[1].set((short)middleSensitivity);
        msgPayload.parameter[2].set((short)highSensitivity);
        msgPayload.parameter[3].set((short)gain);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * stripLength is split into two bytes, low first, and stripID follows. For example, 300 gives
     * 0x2C, 0x01, then the id.
     */
    public static byte[] VelnovexStripSetLength(int stripID,int stripLength){
        gatt_velnovex_config_t msgPayload = new gatt_velnovex_config_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CONFIG);
        msgPayload.cmd_type.set((short)(VelnovexConfigCmdType.VELNOVEX_CONFIG_SET_STRIP.getValue()));
        msgPayload.parameter[0].set((short)(stripLength&0xFF));
        msgPayload.parameter[1].set((short)(stripLength>>8));
        msgPayload.parameter[2].set((short)stripID);
        return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }

    /**
     * nodeID goes into a 16-bit field.
     */
    public static byte[] setNodeID(int nodeID) {
    	gatt_velnovex_assign_id_t msg_payload = new gatt_velnovex_assign_id_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_NODE_ID);
        msg_payload.new_node_id.set(nodeID);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }

    public static byte[] setGroupID(int groupID) {
    	gatt_velnovex_assign_group_id_t msg_payload = new gatt_velnovex_assign_group_id_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_ADD_GROUP_ID);
        msg_payload.new_group_id.set(groupID);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    
    /**
     * Same layout as setGroupID, with the delete message_type.
     */
    public static byte[] delGroupID(int groupID) {	
    	gatt_velnovex_assign_group_id_t msg_payload = new gatt_velnovex_assign_group_id_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_DEL_GROUP_ID);
        msg_payload.new_group_id.set(groupID);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    
    public static byte[] delAllGroupID(){
    	gatt_velnovex_general_t msg_payload = new gatt_velnovex_general_t();
    	msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_GROUP_IDS);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }

    public static byte[] getNodeID() {
    	gatt_velnovex_general_t msg_payload = new gatt_velnovex_general_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_NODE_ID);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }

    public static byte[] getGroupIDs() {
    	gatt_velnovex_general_t msg_payload = new gatt_velnovex_general_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_GET_GROUP_IDS);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    
    /**
     * new_group_id and old_group_id are separate 16-bit fields, so the order of the two setter
     * calls does not affect the bytes.
     */
    public static byte[] changeGroupID(int OldGroupID,int newGroupID) {
    	gatt_velnovex_change_group_id_t msg_payload = new gatt_velnovex_change_group_id_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CHANGE_GROUP_ID);
        msg_payload.new_group_id.set(newGroupID);
        msg_payload.old_group_id.set(OldGroupID);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }

    /**
     * Sends only the new 32-bit network key. commissionWithId also carries node and group ids.
     */
    public static byte[] commission(int newNetworkKey) {
        gatt_velnovex_set_network_key_t msg_payload = new gatt_velnovex_set_network_key_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_SET_NETWORK_KEY);
        msg_payload.new_network_key.set(newNetworkKey);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    
    public static byte[] commissionWithId(int newNetworkKey, int groupID, int nodeID) {
        gatt_velnovex_commission_with_id_t msg_payload = new gatt_velnovex_commission_with_id_t();
        msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_COMMISSION_WITH_ID);
        msg_payload.new_network_key.set(newNetworkKey);
        msg_payload.group_id.set(groupID);
        msg_payload.node_id.set(nodeID);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }

    /**
     * Header-only command with the CLEAR_ALL_USER_DATA message type.
     */
    public static byte[] manufacturerReset() {
    	gatt_velnovex_general_t msg_payload = new gatt_velnovex_general_t();
    	msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    
    /**
     * The full struct is returned untrimmed, so the array length does not depend on cmd, and slots
     * past the string stay zero.
     */
    public static byte[] VelnovexStripSetCmdString(int stripID, String cmd){
    	gatt_velnovex_strip_str_t msg_payload = new gatt_velnovex_strip_str_t();
    	msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP_STR_CMD);
    	// string_length is the full Java string length. Only the first
    	// VELNOVEX_STRIP_CMD_STR_MAX_LENGHT characters are copied, one byte slot per char.
    	msg_payload.string_length.set((short)cmd.length());
    	for(int i = 0; i <  Math.min(cmd.length(), VELNOVEX_STRIP_CMD_STR_MAX_LENGHT); i ++){
    		msg_payload.cmd_str[i].set((short)cmd.charAt(i));
    	}
    	return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    
    public static byte[] heartBeat() {
    	gatt_velnovex_heart_beat_t msg_payload = new gatt_velnovex_heart_beat_t();
    	msg_payload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_HEARTBEAT);
        msg_payload.hops_from_controller.set((short)1);
        return extracByteArrayFromByteBuffer(msg_payload.getByteBuffer());
    }
    
    /**
     * Sets the tree mesh options with mesh_op_cmd 0. connect_after_parent_full,
     * enable_child_after_full and connect_better_parent are always sent as 0, and reserved and
     * paylaod keep their constructed values.
     */
    public static byte[] setTreeMeshParameter(boolean enable, short depth, boolean group_flood_to_children, short max_onnection, boolean enable_debug, boolean connect_unparied_velnovex) {
    	gatt_velnovex_tree_mesh_t msgPayload = new gatt_velnovex_tree_mesh_t();
		msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH);
		msgPayload.enable.set((short)(enable ? 1 : 0));
		msgPayload.max_depth.set((short)9); // default max depth
		// depth and max_connection are passed as shorts straight into one-byte fields.
		msgPayload.depth.set(depth);
		msgPayload.group_flood_to_children.set((short)(group_flood_to_children? 1 : 0));
		msgPayload.connect_after_parent_full.set((short)0);
		msgPayload.enable_child_after_full.set((short)0);
		msgPayload.connect_unparied_velnovex.set((short)(connect_unparied_velnovex ? 1 : 0));
		msgPayload.connect_better_parent.set((short)0);
		msgPayload.max_connection.set(max_onnection);
		msgPayload.enable_debug.set((short)(enable_debug ? 1 : 0));
		msgPayload.mesh_op_cmd.set((short)0);
		return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()); 	
    }
    
    /**
     * Reuses the tree mesh layout for an operation, setting only mesh_op_cmd to MESH_OP_MOVE_UP's
     * value and paylaod to parentMeshLevel. enable, depth and the option bits keep their
     * constructed values.
     */
    public static byte[] moveUpMeshTree(short parentMeshLevel) {
    	gatt_velnovex_tree_mesh_t msgPayload = new gatt_velnovex_tree_mesh_t();
		msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH);
		msgPayload.mesh_op_cmd.set((short)mesh_op_type.MESH_OP_MOVE_UP.getValue());
		msgPayload.paylaod.set(parentMeshLevel);
		return extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()); 
    }
}
