/*
 * Lenient conversions of untyped values to primitives, strings and collections that fall back to a
 * caller-given default instead of throwing, plus bounds-tolerant array reads, a blank-dropping
 * string filter and two comparators for sorting SupplierProductEntity lists. The numeric and
 * boolean converters take the matching boxed type directly and parse String input; anything else,
 * including null, yields the default.
 */
package com.bm.sc.util.common;

import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class Var {
    /**
     * Any Number is converted through doubleValue; a String such as " 2.5 " parses because
     * Double.parseDouble trims surrounding whitespace, while "abc" returns defaultValue.
     */
    public static double toDouble(Object result, double defaultValue) {
        if(result instanceof Number) return ((Number) result).doubleValue();
        if(result instanceof String) {
            try {
                return Double.parseDouble(result.toString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A Double of 7.9 passes the range check, since longValue 7 equals intValue 7, and is
     * truncated to 7; Integer.parseInt does not trim, so " 7" gives the default.
     */
    public static int toInt(Object result, int defaultValue) {
        // A number outside the int range gives the default, as an out-of-range text does.
        if(result instanceof Number && ((Number) result).longValue() == ((Number) result).intValue()) return ((Number) result).intValue();
        if(result instanceof String) {
            try {
                return Integer.parseInt(result.toString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long toLong(Object result, long defaultValue) {
        // Fractional numbers are truncated toward zero by longValue, so 9.99 gives 9, but the
        // String "9.99" fails Long.parseLong and gives the default.
        if(result instanceof Number) return ((Number) result).longValue();
        if(result instanceof String) {
            try {
                return Long.parseLong(result.toString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static float toFloat(Object result, float defaultValue) {
        if(result instanceof Number) return ((Number) result).floatValue();
        if(result instanceof String) {
            try {
                return Float.parseFloat(result.toString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean never throws: it returns true only for "true" in any letter case and
     * false for every other string, so defaultValue applies only to input that is neither Boolean
     * nor String.
     */
    public static boolean toBoolean(Object result, boolean defaultValue) {
        if(result instanceof Boolean) {
            return (boolean) result;
        }
        if(result instanceof String) {
            try {
                return Boolean.parseBoolean(result.toString());
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String toString(Object result, String defaultValue) {
        // String is itself a CharSequence, so this branch also covers StringBuilder and similar
        // types; null falls through to the default below.
        if(result instanceof String || result instanceof CharSequence) {
            return result.toString();
        }
        if(result == null) return defaultValue;
        try {
            // Any other object goes through its own toString, so the default comes back here only
            // when that call throws.
            return String.valueOf(result);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The same list instance is returned, not a copy, and the cast is unchecked, so elements are
     * not verified as V; any non-ArrayList, including null or other List types, gives a new empty
     * list.
     */
    public static <V> ArrayList<V> toArrayList(Object result) {
        if(result instanceof ArrayList) try {
            return (ArrayList<V>) result;
        } catch (Exception e) { }
        return new ArrayList<>();
    }

    /**
     * Same contract as toArrayList: a HashMap, including a LinkedHashMap since it extends HashMap,
     * is returned as the same instance with unchecked key and value types, while anything else
     * gives a new empty map.
     */
    public static <K,V> HashMap<K, V> toHashMap(Object result) {
        if(result instanceof HashMap) try {
            return (HashMap<K,V>) result;
        } catch (Exception e) { }
        return new HashMap<>();
    }

    /**
     * Indexes at or past the end yield defaultValue, and a null element also yields defaultValue
     * through toString.
     */
    public static String getIgnoreBound(String[] array, int index, String defaultValue) {
        if (index >= array.length) return defaultValue;
        return toString(array[index], defaultValue);
    }

    public static double getIgnoreBound(double[] array, int index, double defaultValue) {
        if (index >= array.length) return defaultValue;
        return array[index];
    }

    public static boolean getIgnoreBound(boolean[] array, int index, boolean defaultValue) {
        if (index >= array.length) return defaultValue;
        return array[index];
    }

    public static int getIgnoreBound(int[] array, int index, int defaultValue) {
        if (index >= array.length) return defaultValue;
        return array[index];
    }

    /**
     * True when at least one argument is null; with no arguments the loop never runs and the
     * result is false.
     */
    public static boolean isNull(Object... objList) {
        for(Object obj:objList) {
            if(obj == null) return true;
        }
        return false;
    }

    /**
     * Keeps the original order while dropping null and zero-length entries, so {"a", null, "",
     * "b"} becomes {"a", "b"}; whitespace-only strings are kept.
     */
    public static String[] arrayFilter(String[] array) {
        ArrayList<String> newArray = new ArrayList<>();
        for (String str:array) {
            if(str != null && str.length() > 0) {
                newArray.add(str);
            }
        }
        return newArray.toArray(new String[newArray.size()]);
    }

    /**
     * Ascending, case-insensitive order by product name, lower-casing both names with the default
     * locale on each comparison.
     */
    public static Comparator<SupplierProductEntity> byName = new Comparator<SupplierProductEntity>() {
        @Override
        public int compare(SupplierProductEntity obj1, SupplierProductEntity obj2) {
            return obj1.getProductName().toLowerCase().compareTo(obj2.getProductName().toLowerCase());
        }

    };

    /**
     * Ascending order by added-fee price, taking the sign of the price difference after it is cast
     * to int.
     */
    public static Comparator<SupplierProductEntity> byPrice = new Comparator<SupplierProductEntity>() {
        @Override
        public int compare(SupplierProductEntity obj1, SupplierProductEntity obj2) {
            return (int) (obj1.getAddedFeePrice() - obj2.getAddedFeePrice());
        }

    };
}
