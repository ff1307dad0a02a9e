package com.bm.sc.bebasbayar.setting;

import com.bm.sc.bebasbayar.BuildConfig;

/**
 * Account levels and the privilege list stored under "prop:app:privilege" (menu codes joined by
 * ":").
 */
public class Privilege {

    /**
     * Used when the server names no privileges: only the account's own pages stay open (1005
     * account detail, 1001 change PIN, 103 summary and reports, 1020 mail); every payment menu is
     * closed.
     */
    public static String getLimitedPrivilege() {
        return "1005:1001:103:1020";
    }

    /** Label of a level code: 101 and 102 per BuildConfig.LEVEL_1/2, 103 and 104 LEVEL_3/4. */
    public static String getLevelLabel(String levelCode) {
        if ("101".equals(levelCode)) return BuildConfig.LEVEL_1;
        if ("102".equals(levelCode)) return BuildConfig.LEVEL_2;
        if ("103".equals(levelCode)) return BuildConfig.LEVEL_3;
        if ("104".equals(levelCode)) return BuildConfig.LEVEL_4;
        return levelCode == null ? "" : levelCode;
    }
}
