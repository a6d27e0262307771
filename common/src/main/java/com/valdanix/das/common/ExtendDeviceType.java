/*
 * String tags that mark extended device kinds: oil and water level gauges, RFID readers, weighing
 * scales and handheld scales.
 */
package com.valdanix.das.common;

/**
 * Interface fields are implicitly public static final, so these tags act as compile-time
 * constants.
 */
public interface ExtendDeviceType {
	/**
	 * 油位仪设备标记
	 */
	public final static String OIL = "OIL";
	
	/**
	 * 水位仪设备标记
	 */
	public final static String WATER = "WATER";
	
	/**
	 * RFID设备标记
	 */
	public final static String RFID = "RFID";
	
	/**
	 * 称重设备标记
	 */
	public final static String WEIGHT = "WEIGHT";
	
	/**
	 * 手持电子秤标记
	 */
	public final static String WEIGHT_HAND = "WEIGHT_HAND";
}
