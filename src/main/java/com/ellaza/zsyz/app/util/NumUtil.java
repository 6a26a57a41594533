/*
 * Rounds prices to cents for display.
 */
package com.ellaza.zsyz.app.util;

public class NumUtil {

    /** Money rounded to two decimals. */
    public static float getFloat(float f) {
        // For example, 3 × 19.9f is about 59.699997; ×100 rounds to 5970, giving 59.7.
        return Math.round(f * 100) / 100f;
    }
}
