package com.valdanix.mps.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * The seed that picks a device's publish worker is an index into the workers.
 */
class NameUtilTest {

    /**
     * A negative byte sum must still map into 0..1 when there are two workers.
     */
    @Test
    void seedOfANonAsciiKeyIsAnIndex() {
        // The signed UTF-8 bytes of "设备1" sum to -363.
        assertThat(NameUtil.calcSeed("设备1", 2)).isBetween(0, 1);
    }
}
