package com.syravio.util;

import android.text.TextUtils;

import com.syravio.R;

/**
 * Small string and resource helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * "dark forest" gives "Dark forest". Null and empty strings are returned as they are.
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Returns the id of the array resource with this name, or null when there is none.
     */
    public static Integer getArrayId(String name) {
        try {
            return R.array.class.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
