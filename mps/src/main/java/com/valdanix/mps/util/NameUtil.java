package com.valdanix.mps.util;

import java.io.UnsupportedEncodingException;

public class NameUtil {

	/**
	 * 计算种子: name的UTF-8字节之和对count取模
	 */
	public static int calcSeed(String name, int count) {
		// A null name returns 0.
		int seed = 0;
		if (name != null) {
			try {
				byte[] bytes = name.getBytes("UTF-8");
				int sum = 0;
				for (byte b : bytes) {
					sum += b;
				}
				// Bytes are signed, so non-ASCII characters add negative values; floorMod still
				// gives 0 to count - 1. For example, "ab" gives 97 + 98 = 195, and 195 % 2 = 1.
				seed = Math.floorMod(sum, count);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return seed;
	}
}
