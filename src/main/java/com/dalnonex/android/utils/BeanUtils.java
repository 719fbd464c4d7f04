package com.dalnonex.android.utils;

import java.lang.reflect.Method;

/**
 * Reads bean properties through their public getters.
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Returns the value of the named property of the bean, read with its getter
     * (getName(), or isName() for boolean properties).
     *
     * @throws NoSuchMethodException when the bean has no getter for the property
     */
    public static Object getPropertyValue(Object bean, String propertyName) throws Exception {
        // An empty name throws StringIndexOutOfBoundsException. For example, "visible" tries
        // getVisible() and then isVisible().
        String suffix = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        Method getter;
        try {
            getter = bean.getClass().getMethod("get" + suffix);
        } catch (NoSuchMethodException e) {
            // Tried only when there is no public get-getter. If the is-getter is missing too, its
            // NoSuchMethodException propagates.
            getter = bean.getClass().getMethod("is" + suffix);
        }
        return getter.invoke(bean);
    }
}
