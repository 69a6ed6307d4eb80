/*
 * Gathers shared string keys, byte modes, UUIDs and integer codes that name broadcast actions,
 * intent extras, device modes and notification types. Apart from one private instance field, every
 * member is static, so code refers to them through the class.
 */
package com.zenvelix.bleservice;

import java.util.UUID;

public class MessageClass {

	public static final String BLE_DEVICE_LIST_UPDATED = "BLE_DEVICE_LIST_UPDATED"; // 广播发现的设备列表

	/**
	 * These extra keys are plain strings, so sender and receiver must use the same constant for
	 * the values to match.
	 */
	public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS"; // 地址
	public static final String DEVICE_NAME = "DEVICE_NAME"; // 名字
	public static final String DEVICE_RSSI = "DEVICE_RSSI"; // 信号强度

	public static final String BLE_DATA_UPDATED = "BLE_DATA_UPDATED"; // 广播绑定的设备数据

	public static final String BLE_CLOSED = "BLE_CLOSED"; // 蓝牙关闭

	/**
	 * These status actions carry the "ZENVELIX." prefix and the actions above do not, so always
	 * match on the constant.
	 */
	public final static String BLE_STATUS_START_CONNECT = "ZENVELIX.BLE_STATUS_START_CONNECT";
	public final static String BLE_STATUS_CONNECTED = "ZENVELIX.BLE_STATUS_CONNECTED";
	public final static String BLE_STATUS_DISCONNECTED = "ZENVELIX.BLE_STATUS_DISCONNECTED";

	public final static String BLE_STATUS_START_CONNECT_CONFIG = "ZENVELIX.BLE_STATUS_START_CONNECT_CONFIG";
	public final static String BLE_STATUS_CONNECTED_CONFIG = "ZENVELIX.BLE_STATUS_CONNECTED_CONFIG";
	public final static String BLE_STATUS_CONNECT_ERROR_CONFIG = "ZENVELIX.BLE_STATUS_CONNECT_ERROR_CONFIG";

	public final static String BLE_STATUS_WRITE_SUCCESS = "ZENVELIX.BLE_STATUS_WRITE_SUCCESS";
	public final static String BLE_STATUS_WRITE_FAIL = "ZENVELIX.BLE_STATUS_WRITE_FAIL";

	public static final String BLE_CONNECT_ERROR = "BLE_CONNECT_ERROR"; // IDIAPER连接错误;
	public static final String BLE_AUTH_ERROR = "BLE_AUTH_ERROR"; // IDIAPER认证错误
	public static final String BLE_AUTH_RIGHT = "BLE_AUTH_RIGHT"; // IDIAPER认证通过
	public static final String BLE_PEE = "BLE_PEE"; // IDIAPER检测到尿湿

	public static final String BLE_RSSI_UPDATED = "BLE_RSSI_UPDATED"; // IDIAPER信号强度

	public static final String BLE_CONFIG_WRITE_SUCCESS = "BLE_CONFIG_WRITE_SUCCESS";
	/**
	 * The value ends in FAIL while the name ends in ERROR, so filters must use the constant, not a
	 * string built from the name.
	 */
	public static final String BLE_CONFIG_WRITE_ERROR = "BLE_CONFIG_WRITE_FAIL";

	public static final String BLE_MISS = "BLE_MISS";

	public static final String ZENVELIX_BAT = "ZENVELIX.ZENVELIX_BAT";
	public static final String ZENVELIX_HUMI = "ZENVELIX.ZENVELIX_HUMI";
	public static final String ZENVELIX_TEMP = "ZENVELIX.ZENVELIX_TEMP";
	public static final String ZENVELIX_RSSI = "ZENVELIX.ZENVELIX_RSSI";
	public static final String ZENVELIX_TIME = "ZENVELIX.ZENVELIX_TIME";

	/**
	 * These are typed as byte to fit the mode parameter of BLEinterface.writeConfig, and the
	 * values 0, 1 and 2 are distinct.
	 */
	public static final byte ZENVELIX_LED_CLOSE = 0x00;
	public static final byte ZENVELIX_LED_BLINK = 0x01;
	public static final byte ZENVELIX_KEEP_CONNECT = 0x02;

	/**
	 * This is the only instance member, and every other member here is static.
	 */
	private String mMonitorDeviceAddress = "";
	
	/**
	 * Each UUID is parsed once at class load. UUID.fromString throws IllegalArgumentException on a
	 * malformed string, which would make class initialization fail.
	 */
	public final static UUID UUID_ZENVELIX_SERVICE = UUID
			.fromString("31306563-6976-7265-5372-657061694469");
	public final static UUID UUID_ZENVELIX_CONFIG = UUID
			.fromString("2d86686a-53dc-25b3-0c4a-f0e10c8dee20");
	public final static UUID UUID_ZENVELIX_DATA = UUID
			.fromString("5a87b4ef-3bfa-76a8-e642-92933c31434f");

	/**
	 * 通知相关
	 */
	public static int NOTIFICATION_PEE = 7856; //尿湿通知id
	public static int NOTIFICATION_MISS = 7857; //离开通知id
	public static int NOTIFICATION_BATT = 7858; //电池电量低通知id
	public static int NOTIFICATION_BLE = 7859; //蓝牙错误通知id
	
	/**
	 * These ints are static but not final, so any code can reassign them at runtime, and they
	 * cannot serve as switch case labels.
	 */
	public static int NOTIFI_TYPE_NULL = 1; //通知消息类型 - 一般消息
	public static int NOTIFI_TYPE_PEE = 2; //通知消息类型 - 尿湿
	public static int NOTIFI_TYPE_MISS = 3; //通知消息类型 - 离开
	public static int NOTIFI_TYPE_ALL = 4; //通知消息类型 - 全部

	/**
	 * The values 1 to 4 repeat across groups, so a value only has meaning alongside the group it
	 * was taken from.
	 */
	public static int PEE_NOTIFY_ONE = 1;
	public static int PEE_NOTIFY_TWO = 2;
	public static int PEE_NOTIFY_THREE = 3;
	public static int PEE_NOTIFY_NO = 4;
	
	public static int TYPE_ONELY_SHAKE = 1;
	public static int TYPE_ONELY_BELL = 2;
	public static int TYPE_ONELY_BELLANDSHAKE = 3;
	
	public static int BELL_ONE = 1;
	public static int BELL_TWO = 2;
	public static int BELL_THREE = 3;
	public static int BELL_FOUR = 4;
}
