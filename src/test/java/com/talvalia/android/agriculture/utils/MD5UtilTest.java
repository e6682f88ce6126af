/*
 * Checks that string2MD5 returns 32 lowercase hex digits, keeping leading zeros, including for
 * empty input.
 */
package com.talvalia.android.agriculture.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilTest {

    @Test
    public void hexKeepsLeadingZeros() {
        assertEquals("00ab1ea7dd59b22469cb2f2a60446f2b", MD5Util.string2MD5("farm50"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.string2MD5(""));
    }
}
