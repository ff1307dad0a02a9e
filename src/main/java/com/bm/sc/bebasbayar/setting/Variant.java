package com.bm.sc.bebasbayar.setting;

import com.bm.sc.bebasbayar.BuildConfig;

/**
 * The product variant this build is (BuildConfig.FLAVOR). The SpeedCash (wallet) variant differs
 * in login (OTP), registration and the deposit options.
 */
public class Variant {

    private static final String SPEEDCASH = "speedcash";

    public static boolean isSpeedCash() {
        return SPEEDCASH.equalsIgnoreCase(BuildConfig.FLAVOR);
    }
}
