/*
 * Builds a readable dump of an object's public fields, inherited ones included, as one "name:
 * value" line each; fields that cannot be read are silently skipped.
 */
package com.bm.sc.util.common;

import java.lang.reflect.Field;

public class Reflects {
    public static String printFields(Object obj) {
        String str = "";
        for (Field field : obj.getClass().getFields()) {
            String name = field.getName();
            try {
                str += name + ": " + field.get(obj) + "\n";
            } catch (IllegalAccessException e) {
            } catch (NullPointerException e) {
            }
        }
        return str;
    }
}
