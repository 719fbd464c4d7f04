package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the application's layout XML resources: the ids of the elements of given tags,
 * the included layouts and the android:onClick handlers declared in the layouts.
 */
public final class TTXmlResourceParser {

    /**
     * Namespace in which the android:id and android:onClick attributes are looked up.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    // view id -> name of its android:onClick handler, over all layouts of the application
    private static Map<Integer, String> onClickMethods;

    private TTXmlResourceParser() {
    }

    /**
     * @return the ids of the elements of the layout whose tag is one of tagNames (elements without id are left out)
     */
    public static List<Integer> getElementsByTagName(XmlResourceParser layout, String... tagNames) {
        List<Integer> ids = new ArrayList<Integer>();
        List<String> tags = Arrays.asList(tagNames);
        try {
            // A parse error ends the walk early, but the ids collected up to that point are still
            // returned.
            for (int event = layout.getEventType(); event != XmlPullParser.END_DOCUMENT; event = layout.next()) {
                if (event == XmlPullParser.START_TAG && tags.contains(layout.getName())) {
                    int id = layout.getAttributeResourceValue(ANDROID_NS, "id", 0);
                    // The default of 0 marks an element without a resource id, so that element is
                    // skipped.
                    if (id != 0) {
                        ids.add(id);
                    }
                }
            }
        } catch (Exception e) {
            TTLog.log("Unable to parse layout for " + tags, e);
        } finally {
            // The parser is always closed, so the caller must not read from it afterwards.
            layout.close();
        }
        return ids;
    }

    /**
     * @return the names of the layouts included (&lt;include layout="@layout/name"/&gt;) by the layout
     */
    public static List<String> getIncludedLayouts(XmlResourceParser layout) {
        List<String> names = new ArrayList<String>();
        try {
            for (int event = layout.getEventType(); event != XmlPullParser.END_DOCUMENT; event = layout.next()) {
                if (event == XmlPullParser.START_TAG && "include".equals(layout.getName())) {
                    // The layout attribute of an include tag has no namespace, so it is looked up
                    // with a null namespace.
                    int layoutId = layout.getAttributeResourceValue(null, "layout", 0);
                    // Includes whose layout id cannot be resolved to a name are left out.
                    String name = layoutId != 0 ? TTR.getString("layout", layoutId) : null;
                    if (name != null) {
                        names.add(name);
                    }
                }
            }
        } catch (Exception e) {
            TTLog.log("Unable to parse layout for included layouts", e);
        } finally {
            layout.close();
        }
        return names;
    }

    /**
     * @return view id -> android:onClick handler name, read once from all layouts of the application
     */
    public static synchronized Map<Integer, String> getOnClickMethods() {
        // After the first full read, every call returns the same cached map.
        if (onClickMethods != null) {
            return onClickMethods;
        }
        Activity activity = TouchTestCache.getInstance().getActivity();
        // With no activity yet, an empty map is returned without being cached, so a later call
        // tries again.
        if (activity == null) {
            return new HashMap<Integer, String>();
        }
        Map<Integer, String> methods = new HashMap<Integer, String>();
        Field[] layoutFields;
        try {
            layoutFields = TTR.getRInnerClass(activity, "layout").getDeclaredFields();
        } catch (ClassNotFoundException e) {
            TTLog.log("No layout resources found to read onClick handlers from", e);
            // With no layout class, the empty result is still cached below.
            layoutFields = new Field[0];
        }
        for (Field field : layoutFields) {
            XmlResourceParser layout = null;
            try {
                // Each layout field is a static int that holds the resource id. A layout that
                // fails is logged and skipped, and the other layouts are still read.
                layout = activity.getResources().getLayout(field.getInt(null));
                for (int event = layout.getEventType(); event != XmlPullParser.END_DOCUMENT; event = layout.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        int id = layout.getAttributeResourceValue(ANDROID_NS, "id", 0);
                        String method = layout.getAttributeValue(ANDROID_NS, "onClick");
                        if (id != 0 && method != null) {
                            // When an id appears in several layouts, the handler from the layout
                            // read last wins.
                            methods.put(id, method);
                        }
                    }
                }
            } catch (Exception e) {
                TTLog.log("Unable to read onClick handlers from layout " + field.getName(), e);
            } finally {
                if (layout != null) {
                    layout.close();
                }
            }
        }
        onClickMethods = methods;
        return onClickMethods;
    }
}
