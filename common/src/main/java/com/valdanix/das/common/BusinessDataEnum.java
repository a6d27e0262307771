package com.valdanix.das.common;

/**
 * 数据枚举
 *
 */
public enum BusinessDataEnum {

	/**
	 * 车载gps
	 */
	VEHICLE_GPS,
    /**
     * 车载油水
     */
	VEHICLE_OIL_WATER,
    /**
     * RFID
     */
	VEHICLE_RFID,
    /**
     * 载重
     */
	VEHICLE_WEIGHT,
    /**
     * 车载机 司机IC卡
     */
	VEHICLE_DRIVER_IC,

    /**
     * 人员电池数据
     */
	STAFF_BATTERY,
    /**
     * 人员计步器
     */
	STAFF_STEPS,
    /**
     * 人员信号强度
     */
	STAFF_SIGNAL,
    /**
     * 人员佩戴检测
     */
	STAFF_WEAR_DETECTION,
    /**
     * 人员心率
     */
	STAFF_HEART_RATE,
    /**
     * 人员GPS
     */
	STAFF_GPS,
    /**
     * 人员 lbs/wifi
     */
	STAFF_LBS_WIFI,
    /**
     * 人员 sos数据
     */
	STAFF_SOS,
    /**
     * 人员 时钟校正指令
     */
	STAFF_CLOCK,
    /**
     * 人员 文本读取
     */
	STAFF_TEXT_READ,
    /**
     * 人员 音频读取
     */
    STAFF_AUDIO_READ,
    /**
     * 人员 多媒体数据
     */
	STAFF_MULTI_MEDIA_DATA,
    /**
     * 地磅
     */
	WEIGH
	;

}
