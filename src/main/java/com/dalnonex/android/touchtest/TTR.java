/*
 * Builds two-way lookup tables between resource names and integer ids for the app's generated R
 * class, covering its id, layout and string inner classes. init reads them once by reflection from
 * the activity's package. getString then maps an integer back to a name, and getInt maps a name to
 * an integer. All tables are static, so every caller shares the first load.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class TTR {

    /**
     * Set after the first load attempt even when R cannot be found, so a failed load leaves the
     * tables empty and is never retried.
     */
    private static boolean initialized = false;

    private static final Map<Integer,String> idNames                   = new HashMap<Integer, String>();
    private static final Map<Integer,String> layoutNames               = new HashMap<Integer, String>();
    private static final Map<Integer,String> stringNames               = new HashMap<Integer, String>();               

    private static final Map<String,Integer> idValues                   = new HashMap<String,Integer>();
    private static final Map<String,Integer> layoutValues               = new HashMap<String,Integer>();
    private static final Map<String,Integer> stringValues               = new HashMap<String,Integer>();

    static public void init(final Activity activity) {
        if (!initialized) {
            loadResourceIds(activity);
            initialized = true;
        }
    }
    
    public static Class<?> getRInnerClass(final Activity activity, final String innerClassName)
            throws ClassNotFoundException {
        // Inner classes have binary names with '$', so package com.example and "layout" give
        // com.example.R$layout.
        return Class.forName(activity.getPackageName() + ".R$" + innerClassName);
    }

    /**
     * Reads resource Ids
     * 
     * @param activity
     *            the current activity
     */
    private static final void loadResourceIds(final Activity activity) {
        try {
            final String r = activity.getPackageName() + ".R";
            // Only the three inner class names matched below are read; any other R inner class,
            // such as drawable, is skipped.
            final Class<?>[] innerClasses = Class.forName(r).getDeclaredClasses();
            for (int i = 0; i < innerClasses.length; ++i) {
                final String cls = innerClasses[i].getName();
                if (cls.equals(r + "$id")) {
                    TTR.collectFields(innerClasses[i], TTR.idNames, TTR.idValues, "id");
                }
                if (cls.equals(r + "$layout")) {
                    TTR.collectFields(innerClasses[i], TTR.layoutNames, TTR.layoutValues, "layout");
                }
                if (cls.equals(r + "$string")) {
                    TTR.collectFields(innerClasses[i], TTR.stringNames, TTR.stringValues, "string");
                }
            }
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();

        }
    }

    private static final void collectFields(final Class<?> rInnerClass,
            final Map<Integer, String> names, final Map<String, Integer> values,
            final String resourceTypeName) {
        final Field[] fields = rInnerClass.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            try {
                final String n = fields[i].getName();
                // getInt on a static field ignores its object argument. If two fields share a
                // value, the later one in getDeclaredFields order replaces the earlier name in the
                // names map.
                final Integer v = fields[i].getInt(fields[i]);
                names.put(v, n);
                values.put(n, v);
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns name of resource from the specified type identifier and integer
     * value
     * 
     * @param type
     *            the type of the resource the query is about
     * @param value
     *            the resource value
     * @return the query resource name.
     */
    public static final String getString(final String type, final Integer value) {
        // The result stays "" only for a type other than id, layout or string; for a known type,
        // an unmapped value gives null from the map.
        String name = "";
        if (!initialized) {
            throw new RuntimeException("TTR.init must be called once before TTR.getString");
        }

        if ("id".equals(type)) {
            name = idNames.get(value);
        } else if ("layout".equals(type)) {
            name = layoutNames.get(value);
        } else if ("string".equals(type)) {
            name = stringNames.get(value);
        }

        return name;
    }

    /**
     * Returns resource value from the specified string.
     *
     * @param id
     *            the resource name
     * @return the resource value
     */
    public static final int getInt(final String id) {
        // Names are looked up in ids first, then strings, so R.id.title wins over R.string.title.
        // Layouts are never consulted, and an unknown name, or any name before init, returns 0.
        final Integer intId = TTR.idValues.get(id);
        if (intId != null) {
            return intId;
        }

        final Integer intString = TTR.stringValues.get(id);
        if (intString != null) {
            return intString;
        }

        return 0;
    }
}
