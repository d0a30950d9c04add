/*
 * Declares the packed, little-endian byte layouts that the SDK's advertising, scan-response,
 * API-response, OAD and colour messages are read from and written into, plus the constants and
 * enums used to fill and check them. Every layout extends velnoVex_base, which fixes the byte
 * order, turns off field padding and offers a constructor that maps the struct onto an existing
 * byte array. So a received packet is decoded by passing its bytes to a struct constructor and
 * reading fields. A packet is built by creating a struct, setting fields and reading back its
 * buffer. The size constants and getNonPayLoadSize values must stay in step with the field lists
 * of the structs they describe.
 */
package com.velnovex.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javolution.io.Struct;
import javolution.io.Union;

/**
 * Groups the wire-format definitions; every nested type is static except alarm_body, so the rest
 * can be built without a VelnovexDef instance.
 */
class VelnovexDef {
    /**
     * Forwarding modes 0, 1 and 2 are consecutive small integers written as single values, not bit
     * flags, so they are never combined.
     */
    protected static final int VELNOVEX_FORWARD_ONLY_TYPE = 0x00;
    protected static final int VELNOVEX_FORWARD_AND_EXECUTE_TYPE = 0x01;
    protected static final int VELNOVEX_FORWARD_WITH_BROADCAST = 0x02;
    protected static final int NETWORK_KEY_UNCOMMISSIONED = -857870593;
    /**
     * Must match the length of velnovex_resp_chunk_t.resp_data.
     */
    protected static final int VELNOVEX_RESP_CHUNK_SIZE = 0x10;
    /**
     * 262144 bytes is 256 KiB; the image_byte_size of an img_hdr_without_crc_t would be checked
     * against this cap.
     */
    protected static final int MAX_OAD_FIRMWARE_BYTE_SIZE = 262144;
    /**
     * The ID constants split the 16-bit ID space into ranges. Each range's end value equals the
     * next range's start: node 256..16384, experience 20480..40960 and group 40960..57344.
     */
    protected static final int VELNOVEX_ID_NODE_START_NUM = 256;
    protected static final int VELNOVEX_ID_NODE_END_NUM = 16384;
    /**
     * The controller ID is the same value as VELNOVEX_ID_EXPERIENCE_START_NUM, so a range test on
     * experience IDs also matches the controller unless it is checked first.
     */
    protected static final int VELNOVEX_ID_CONTROLLER = 20480;
    protected static final int VELNOVEX_ID_EXPERIENCE_START_NUM = 20480;
    protected static final int VELNOVEX_ID_EXPERIENCE_END_NUM = 40960;
    protected static final int VELNOVEX_ID_GROUP_START_NUM = 40960;
    protected static final int VELNOVEX_ID_GROUP_END_NUM = 57344;
    /**
     * The group broadcast ID 61680 lies above VELNOVEX_ID_GROUP_END_NUM, so a plain group-range
     * check does not cover it.
     */
    protected static final int VELNOVEX_ID_GROUP_BROADCAST = 61680;
    protected static final int VELNOVEX_COMPANY_ID = 64206;
    /**
     * Payload sizes of the advertising API frames. Each one must equal the length of the matching
     * array, or header plus array, in the structs below; for example, 13 is the payload array of
     * velnoVex_adv_api_no_src_t.
     */
    protected static final int VELNOVEX_ADV_API_WITH_SRC_PAYLOAD_SIZE = 7;
    protected static final int VELNOVEX_ADV_API_RESP_MAC_ADDR_ALL_SIZE = 7;
    protected static final int VELNOVEX_ADV_API_NO_SRC_PAYLOAD_SIZE = 13;
    protected static final int VELNOVEX_ADV_API_RESP_MAC_FLOOD_PAYLOAD_SIZE = 18;
    protected static final int VELNOVEX_ADV_API_ID_PACKMULTI_PAYLOAD_SIZE = 24;
    protected static final int VELNOVEX_ADV_API_ID_ADDR_PAYLOAD_SIZE = 22;
    /**
     * Upper bound for the TTL carried in the ttl_seq_num byte of the API frames.
     */
    protected static final int VELNOVEX_ADV_API_MSG_TTL_MAX = 4;

    /**
     * Copies each Unsigned8 value into a plain byte array of the same length; an empty array gives
     * an empty result and a null array throws on payload.length.
     */
    public static byte[] Unsigned8ArrayToBytes(Struct.Unsigned8[] payload) {
        byte[] buffer = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            // get() returns the value as 0..255 and the cast keeps only the low 8 bits, so 200 is
            // stored as the byte -56 with the same bit pattern.
            buffer[i] = (byte) payload[i].get();
        }
        return buffer;
    }

    /**
     * Units for interval_repeat_alarm.type, ordered from millisecond to year.
     */
    protected enum time_unit {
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
     * The four alarm kinds match the four layouts in alarm_body: single, interval repeat, daily
     * repeat and monthly nth day.
     */
    protected enum velnovex_alarm_type {
        VELNOVEX_ALARM_TYPE_SINGLE,
        VELNOVEX_ALARM_TYPE_TIME_REPEAT,
        VELNOVEX_ALARM_TYPE_DAILY_REPEAT,
        VELNOVEX_ALARM_TYPE_NTH_DAY
    }

    /**
     * Message-type codes for the msg_type byte of advertising frames. The codes are not contiguous
     * (0x01..0x07, 0x40..0x43, 0x50..0x52, 0x60..0x62), so they cannot be derived from ordinal().
     */
    protected enum velnoVex_adv_pkt_type {
        VELNOVEX_AD_MSG_MAC_ADDR(0x01),
        VELNOVEX_AD_MSG_ROUTE_UPDATE_NEW(0x02),
        VELNOVEX_AD_MSG_ROUTE_UPDATE_DEL(0x03),
        VELNOVEX_AD_MSG_ROUTE_BROADCAST_PARTIAL(0x04),
        VELNOVEX_AD_MSG_API_CMD(0x05),
        VELNOVEX_AD_MSG_ROUTE_HEART_BEAT(0x06),
        VELNOVEX_AD_MSG_ROUTE_RESTART_FLUSH(0x07),
        VELNOVEX_AD_MSG_PROXY_API_SRC_CMD(0x40),
        VELNOVEX_AD_MSG_PROXY_API_NO_SRC_CMD(0x41),
        VELNOVEX_AD_MSG_PROXY_API_RESP(0x42),
        VELNOVEX_AD_MSG_PROXY_API_RESP_FLOOD(0x43),
        VELNOVEX_AD_MSG_PROXY_API_GROUP_ID(0x50),
        VELNOVEX_AD_MSG_PROXY_API_GROUP_NO_FWD(0x51),
        VELNOVEX_AD_MSG_PROXY_API_GROUP_PACKMULTI(0x52),
        VELNOVEX_AD_MSG_TIME_SYNC_REQ(0x60),
        VELNOVEX_AD_MSG_TIME_SYNC_RESP(0x61),
        VELNOVEX_AD_MSG_TIME_SYNC_NEW_TIME(0x62);
        
        /**
         * Wire code of this constant; it is fixed by the constructor and never changes.
         */
        private int value;

        private velnoVex_adv_pkt_type(int i) {
            this.value = i;
        }

        /**
         * Use this, not ordinal(), when writing or matching msg_type bytes. For example,
         * VELNOVEX_AD_MSG_PROXY_API_RESP has ordinal 9 but value 0x42.
         */
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Six bytes wide; pass a 6-byte array to the byte[] constructor to view an address already in
     * hand.
     */
    protected static class MAC_ADDRESS_t extends velnoVex_base {
        public Unsigned8[] bytes = array(new Unsigned8[6]);

        public MAC_ADDRESS_t() {
        }

        public MAC_ADDRESS_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Union gives its members overlapping storage, so the alarm body holds one of the four alarm
     * layouts at a time; general_alarm.type tells which one applies.
     */
    public class alarm_body extends Union {
        single_alarm only_once_alarm;
        daily_repeat_alarm day_rep_alarm;
        interval_repeat_alarm int_rep_alarm;
        monthly_nth_day_alarm nth_day_alarm;
    }

    /**
     * next chains alarm items into a singly linked list, and nxt_firing_time stores the next
     * firing time as an unsigned 32-bit value.
     */
    protected static class alarm_item extends velnoVex_base {
        public alarm_item next;
        public Unsigned32 nxt_firing_time;
        public general_alarm alarm_info;
    }

    /**
     * Six one-byte fields, second first and year last, so the struct spans 6 bytes.
     */
    protected static class bcd_time extends velnoVex_base {
        public Unsigned8 second = new Unsigned8();
        public Unsigned8 minute = new Unsigned8();
        public Unsigned8 hour = new Unsigned8();
        public Unsigned8 day = new Unsigned8();
        public Unsigned8 month = new Unsigned8();
        public Unsigned8 year = new Unsigned8();

        public bcd_time() {
        }

        public bcd_time(byte[] payload) {
            super(payload);
        }
    }

    protected static class daily_repeat_alarm extends velnoVex_base {
        ArrayList<Unsigned8> reserved = new ArrayList<>(4);
        Unsigned8 daily_mask;
        Unsigned8 expire_day;
        Unsigned8 expire_month;
        Unsigned8 expire_year;
        Unsigned8 hour;
        Unsigned8 minute;
    }

    /**
     * Three bytes: a 16-bit little-endian temperature at offset 0, then the dim status byte at
     * offset 2.
     */
    protected static class device_dim_status_t extends velnoVex_base {
        public Unsigned16 temp_Cdegree = new Unsigned16();
        public Unsigned8 dim_status = new Unsigned8();

        public device_dim_status_t() {
        }

        public device_dim_status_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Four 16-bit little-endian fields, 8 bytes in all. The battery voltage field name implies a
     * reading scaled by 10, so 33 would mean 3.3.
     */
    protected static class device_temp_voltage_t extends velnoVex_base {
        public Unsigned16 cpu_temp_celsius = new Unsigned16();
        public Unsigned16 board_temp_celsius = new Unsigned16();
        public Unsigned16 backup_battery_voltagex10 = new Unsigned16();
        public Unsigned16 reserved = new Unsigned16();

        public device_temp_voltage_t() {
        }

        public device_temp_voltage_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Ten bytes: firmware and bootloader versions (2 each), commission status and model number (1
     * each), then reset reason and BLE stack version (2 each).
     */
    protected static class device_info_t_internal extends velnoVex_base {
        public Unsigned16 firmware_ver = new Unsigned16();
        public Unsigned16 bootloader_ver = new Unsigned16();
        public Unsigned8 commission_status = new Unsigned8();
        public Unsigned8 model_number = new Unsigned8();
        public Unsigned16 reset_reason = new Unsigned16();
        public Unsigned16 ble_stack_ver = new Unsigned16();

        public device_info_t_internal() {
        }

        public device_info_t_internal(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Eight bytes of four 16-bit fields. The first gives the block number from which an
     * interrupted transfer resumes.
     */
    protected static class gatt_velnovex_ftoa_resume_response_t extends velnoVex_base {
        public Unsigned16 resume_expected_block_num = new Unsigned16();
        public Unsigned16 company_id = new Unsigned16();
        public Unsigned16 connection_interval_msecond = new Unsigned16();
        public Unsigned16 reserved = new Unsigned16();

        public gatt_velnovex_ftoa_resume_response_t() {
        }

        public gatt_velnovex_ftoa_resume_response_t(byte[] payload) {
            super(payload);
        }
    }

    protected static class general_alarm extends velnoVex_base {
        public alarm_body body;
        public Unsigned8 action_idx;
        public Unsigned8 alarm_idx;
        public Unsigned8 reserved;
        velnovex_alarm_type type;
    }

    /**
     * Enum8 fields store one byte that is decoded by position in the values() array passed in.
     * That gives 1 + 1 + 16 = 18 bytes, the same as VELNOVEX_ADV_API_RESP_MAC_FLOOD_PAYLOAD_SIZE.
     */
    protected static class velnoVex_adv_api_error_flood_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        public Enum8<VelnovexApiStatus> status = new Enum8<>(VelnovexApiStatus.values());
        public Unsigned8[] result = array(new Unsigned8[16]);

        public velnoVex_adv_api_error_flood_t() {
        }

        public velnoVex_adv_api_error_flood_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Same total size as the error flood layout; it trades the status byte for an extra result
     * byte, so both can be parsed from one 18-byte payload once api_type or status is known.
     */
    protected static class velnoVex_adv_api_read_resp_flood_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        /**
         * 1 byte api_type + 17 result bytes = 18, equal to
         * VELNOVEX_ADV_API_RESP_MAC_FLOOD_PAYLOAD_SIZE.
         */
        public Unsigned8[] result = array(new Unsigned8[17]);

        public velnoVex_adv_api_read_resp_flood_t() {
        }

        public velnoVex_adv_api_read_resp_flood_t(byte[] payload) {
            super(payload);
        }
    }

    protected static class velnoVex_adv_api_read_resp_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        /**
         * 1 + 6 = 7 bytes, equal to VELNOVEX_ADV_API_RESP_MAC_ADDR_ALL_SIZE.
         */
        public Unsigned8[] result = array(new Unsigned8[6]);

        public velnoVex_adv_api_read_resp_t() {
        }

        public velnoVex_adv_api_read_resp_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Two bytes: the command type, then its status.
     */
    protected static class velnoVex_adv_api_write_resp_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        public Enum8<VelnovexApiStatus> status = new Enum8<>(VelnovexApiStatus.values());

        public velnoVex_adv_api_write_resp_t() {
        }

        public velnoVex_adv_api_write_resp_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Its byte[] constructor needs at least 11 bytes to read model_num.
     */
    protected static class velnoVex_adv_hello_mac_addr_t extends velnoVex_base {
        public Unsigned16 velnovex_id = new Unsigned16();
        public Unsigned8 msg_type = new Unsigned8();
        public Unsigned8 status = new Unsigned8();
        /**
         * Offset 4 after velnovex_id, msg_type and status; model_num follows at offset 10, giving 11
         * bytes.
         */
        public Unsigned8[] mac_address = array(new Unsigned8[6]);
        public Unsigned8 model_num = new Unsigned8();

        public velnoVex_adv_hello_mac_addr_t() {
        }

        public velnoVex_adv_hello_mac_addr_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Fourteen bytes: service UUID 2, routing entry count 1, status 1, MAC 6, firmware version 2,
     * network ID 2.
     */
    protected static class velnoVex_scanresp_servicedata_t extends velnoVex_base {
        public Unsigned16 service_uuid = new Unsigned16();
        public Unsigned8 routing_entry_amount = new Unsigned8();
        public Unsigned8 status = new Unsigned8();
        public Unsigned8[] mac_address = array(new Unsigned8[6]);
        public Unsigned16 firmware_ver = new Unsigned16();
        public Unsigned16 network_id = new Unsigned16();

        public velnoVex_scanresp_servicedata_t() {
        }

        public velnoVex_scanresp_servicedata_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Sixteen bytes. msg_type sits at offset 2 as in the other advertising frames, so it can be
     * read before the rest of the frame is interpreted.
     */
    protected static class velnoVex_adv_heart_beat_t extends velnoVex_base {
        public Unsigned16 velnovex_id = new Unsigned16();
        public Unsigned8 msg_type = new Unsigned8();
        public Unsigned8 other_seq_num = new Unsigned8();
        public Unsigned8 dsdv_seq_num = new Unsigned8();
        public Unsigned8 model_num = new Unsigned8();
        public Unsigned16 firmware_ver = new Unsigned16();
        public Unsigned16 network_id = new Unsigned16();
        public Unsigned8 status = new Unsigned8();
        public Unsigned8 mesh_depth = new Unsigned8();
        public Unsigned16 bootload_ver = new Unsigned16();
        public Unsigned16 ble_stack_ver = new Unsigned16();

        public velnoVex_adv_heart_beat_t() {
        }

        public velnoVex_adv_heart_beat_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Frame with a 16-bit group or node target; the header and payload together fill 29 bytes.
     */
    protected static class velnoVex_adv_api_id_t extends velnoVex_base {
        public Unsigned16 velnovex_id = new Unsigned16();
        public Unsigned8 msg_type = new Unsigned8();
        public Unsigned8 ttl_seq_num = new Unsigned8();
        public Unsigned16 group_node_id = new Unsigned16();
        public Unsigned8 payload_size = new Unsigned8();
        /**
         * Length equals VELNOVEX_ADV_API_ID_ADDR_PAYLOAD_SIZE; 7 header bytes + 22 = 29 bytes in all.
         */
        public Unsigned8[] payload = array(new Unsigned8[22]);

        public velnoVex_adv_api_id_t() {
        }

        public velnoVex_adv_api_id_t(byte[] payload) {
            super(payload);
        }

        /**
         * Header bytes ahead of payload: velnovex_id 2 + msg_type 1 + ttl_seq_num 1 + group_node_id 2
         * + payload_size 1 = 7. This must change if a header field changes.
         */
        public int getNonPayLoadSize() {
            return 7;
        }
    }

    /**
     * Header bytes ahead of payload: velnovex_id 2 + msg_type 1 + ttl_seq_num 1 + packed_cmd_size
     * 1 = 5. Adding the 24-byte payload gives 29, the same total as the other API frames.
     */
    protected static class velnoVex_adv_api_multi_group_t extends velnoVex_base {
        public Unsigned16 velnovex_id = new Unsigned16();
        public Unsigned8 msg_type = new Unsigned8();
        public Unsigned8 ttl_seq_num = new Unsigned8();
        public Unsigned8 packed_cmd_size = new Unsigned8();
        /**
         * Length equals VELNOVEX_ADV_API_ID_PACKMULTI_PAYLOAD_SIZE.
         */
        public Unsigned8[] payload = array(new Unsigned8[24]);

        public velnoVex_adv_api_multi_group_t() {
        }

        public velnoVex_adv_api_multi_group_t(byte[] payload) {
            super(payload);
        }

        public int getNonPayLoadSize() {
            return 5;
        }
    }

    /**
     * Addresses the target by 6-byte next-hop and destination addresses instead of an ID; 16
     * header bytes + 13 payload = 29.
     */
    protected static class velnoVex_adv_api_no_src_t extends velnoVex_base {
        public Unsigned16 velnovex_id = new Unsigned16();
        public Unsigned8 msg_type = new Unsigned8();
        public Unsigned8 ttl_seq_num = new Unsigned8();
        public Unsigned8[] nxh_hop_addr = array(new Unsigned8[6]);
        public Unsigned8[] dst_addr = array(new Unsigned8[6]);
        /**
         * Length equals VELNOVEX_ADV_API_NO_SRC_PAYLOAD_SIZE.
         */
        public Unsigned8[] payload = array(new Unsigned8[13]);

        public velnoVex_adv_api_no_src_t() {
        }

        public velnoVex_adv_api_no_src_t(byte[] payload) {
            super(payload);
        }

        /**
         * Header bytes ahead of payload: 2 + 1 + 1 + 6 + 6 = 16; this must change with the address
         * fields.
         */
        public int getNonPayLoadSize() {
            return 16;
        }
    }

    /**
     * Ten bytes: command type, status, the 6-byte address of the responding device, and a 16-bit
     * payload size that tells how many result bytes follow.
     */
    protected static class velnovex_api_call_proxy_exec_result_response_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        public Enum8<VelnovexApiStatus> api_response = new Enum8<>(VelnovexApiStatus.values());
        public Unsigned8[] responder_addr = array(new Unsigned8[6]);
        public Unsigned16 payload_size = new Unsigned16();

        public velnovex_api_call_proxy_exec_result_response_t() {
        }

        public velnovex_api_call_proxy_exec_result_response_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Fourteen bytes: command type, status, the address of the device that reported the failure,
     * and the destination that could not be reached.
     */
    protected static class velnovex_api_call_proxy_unreachable_response_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        public Enum8<VelnovexApiStatus> api_response = new Enum8<>(VelnovexApiStatus.values());
        public Unsigned8[] notifier_addr = array(new Unsigned8[6]);
        public Unsigned8[] dst_addr = array(new Unsigned8[6]);

        public velnovex_api_call_proxy_unreachable_response_t() {
        }

        public velnovex_api_call_proxy_unreachable_response_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Four-byte response header: command type, status, and a 16-bit little-endian count of payload
     * bytes.
     */
    protected static class velnovex_api_call_response_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        public Enum8<VelnovexApiStatus> api_response = new Enum8<>(VelnovexApiStatus.values());
        public Unsigned16 payload_size = new Unsigned16();

        public velnovex_api_call_response_t() {
        }

        public velnovex_api_call_response_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Four bytes; block_number is the 16-bit little-endian block index that the device reports for
     * the firmware transfer.
     */
    protected static class velnovex_api_oad_blk_num_response_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        public Enum8<VelnovexApiStatus> api_response = new Enum8<>(VelnovexApiStatus.values());
        public Unsigned16 block_number = new Unsigned16();

        public velnovex_api_oad_blk_num_response_t() {
        }

        public velnovex_api_oad_blk_num_response_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Twenty bytes: five 16-bit fields starting with the company ID, then a 6-byte MAC and 4 key
     * bytes, read from a device's manufacturer data.
     */
    protected static class velnovex_dfu_manufacture_data_t extends velnoVex_base {
        public Unsigned16 company_id = new Unsigned16();
        public Unsigned16 app_ver = new Unsigned16();
        public Unsigned16 bootloader_ver = new Unsigned16();
        public Unsigned16 ble_stack_ver = new Unsigned16();
        public Unsigned16 model_num = new Unsigned16();
        public Unsigned8[] mac_address = array(new Unsigned8[6]);
        public Unsigned8[] randomkey8 = array(new Unsigned8[4]);

        public velnovex_dfu_manufacture_data_t() {
        }

        public velnovex_dfu_manufacture_data_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Twenty bytes. Each chunk carries at most 16 response bytes in resp_data, so a reply whose
     * payload_size is, for example, 40 takes three chunks (16 + 16 + 8).
     */
    protected static class velnovex_resp_chunk_t extends velnoVex_base {
        public Enum8<VelnovexApiCmdType> api_type = new Enum8<>(VelnovexApiCmdType.values());
        public Enum8<VelnovexApiStatus> api_response = new Enum8<>(VelnovexApiStatus.values());
        public Unsigned16 payload_size = new Unsigned16();
        public Unsigned8[] resp_data = array(new Unsigned8[16]);

        public velnovex_resp_chunk_t() {
        }

        public velnovex_resp_chunk_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * Eighteen bytes: crc_shadow 2, image size 4, version 2, model number 2, uid 4, reserved 4.
     */
    protected static class img_hdr_without_crc_t extends velnoVex_base {
        public Unsigned16 crc_shadow = new Unsigned16();
        public Unsigned32 image_byte_size = new Unsigned32();
        public Unsigned16 ver = new Unsigned16();
        public Unsigned16 model_num = new Unsigned16();
        public Unsigned8[] uid = array(new Unsigned8[4]);
        public Unsigned8[] res = array(new Unsigned8[4]);

        public img_hdr_without_crc_t() {
        }

        public img_hdr_without_crc_t(byte[] payload) {
            super(payload);
        }
    }

    protected static class interval_repeat_alarm extends velnoVex_base {
        Unsigned8 enable_random;
        Unsigned8 expire_day;
        Unsigned8 expire_hour;
        Unsigned8 expire_minute;
        Unsigned8 expire_month;
        Unsigned8 expire_year;
        Unsigned8 hour;
        Unsigned16 interval;
        Unsigned8 minute;
        Unsigned8 start_day;
        Unsigned8 start_month;
        Unsigned8 start_year;
        time_unit type;
    }

    /**
     * The colour sub-struct comes first and its fields are followed by the two 32-bit timing
     * fields and four single-byte fields (12 bytes).
     */
    protected static class internal_color_scheme extends velnoVex_base {
        public VelnovexColorInternal newColor = inner(new VelnovexColorInternal(0, 0, 0, 0, 0));
        public Unsigned32 sustain_time_msed = new Unsigned32();
        public Unsigned32 transit_time_msed = new Unsigned32();
        public Unsigned8 sustain_effect = new Unsigned8();
        public Unsigned8 transit_effect = new Unsigned8();
        public Unsigned8 loopback_index = new Unsigned8();
        public Unsigned8 loopback_times = new Unsigned8();

        public internal_color_scheme() {
        }

        public internal_color_scheme(byte[] payload) {
            super(payload);
        }

        /**
         * Copies the caller's colour and timings into this struct's own storage. sustain_effect
         * and transit_effect are not set here and keep their initial value.
         */
        public internal_color_scheme(VelnovexSDK.VelnovexColor newColor, int sustain_time_msed, int transit_time_msed, byte loopback_index, byte loopback_times) {
            this.newColor.Red.set((short) newColor.Red);
            this.newColor.Green.set((short) newColor.Green);
            this.newColor.Blue.set((short) newColor.Blue);
            this.newColor.White.set((short) newColor.White);
            this.newColor.Brightness.set((short) newColor.Brightness);
            this.sustain_time_msed.set(sustain_time_msed);
            this.transit_time_msed.set(transit_time_msed);
            // The byte parameters are widened to short for Unsigned8.set, so a byte of -1 arrives
            // as the short -1.
            this.loopback_index.set((short) loopback_index);
            this.loopback_times.set((short) loopback_times);
        }
    }

    /**
     * Base of every layout here. Fields are laid out in declaration order, and the two overrides
     * below fix how they are encoded.
     */
    protected static class velnoVex_base extends Struct {
        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        @Override
        public boolean isPacked() {
            return true;
        }

        public velnoVex_base() {
        }

        // Maps the struct fields directly onto the given little-endian bytes
        public velnoVex_base(byte[] input) {
            // wrap shares the input array instead of copying it, so field reads decode from it and
            // field sets write into it; input must be long enough for every field that is read.
            ByteBuffer buf = ByteBuffer.wrap(input);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // Offset 0 places the struct's first field at input[0].
            setByteBuffer(buf, 0);
        }
    }

    protected static class monthly_nth_day_alarm extends velnoVex_base {
        Unsigned8 expire_day;
        Unsigned8 expire_month;
        Unsigned8 expire_year;
        Unsigned8 hour;
        Unsigned8 minute;
        Signed8 nth_day;
        Unsigned8 reserverd;
        Unsigned8 start_day;
        Unsigned8 start_month;
        Unsigned8 start_year;
    }

    /**
     * Eight bytes: a 6-byte destination MAC, an unsigned hop count, and a signed RSSI byte.
     */
    protected static class route_query_t extends velnoVex_base {
        public Unsigned8[] dst_mac_addr = array(new Unsigned8[6]);
        public Unsigned8 hops = new Unsigned8();
        /**
         * Signed8 because RSSI values are negative; for example, the byte 0xC4 reads as -60.
         */
        public Signed8 rssi = new Signed8();

        public route_query_t() {
        }

        public route_query_t(byte[] payload) {
            super(payload);
        }
    }

    protected static class single_alarm extends velnoVex_base {
        ArrayList<Unsigned8> reserved = new ArrayList<>(5);
        Unsigned8 day;
        Unsigned8 hour;
        Unsigned8 minute;
        Unsigned8 month;
        Unsigned8 year;
    }
}
