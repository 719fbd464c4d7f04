/*
 * Holds the settings for choosing locator types: an on/off switch, an ordered list of preferred
 * types, a list of fallback types and an optional label. The constructor fills in the defaults,
 * and the setters replace whole lists rather than merging them.
 */
package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.locator.Locator.LocatorType;

import java.util.LinkedList;
import java.util.List;

public class LocatorOptions {

    /**
     * Starts as false, but the constructor turns it on, so every new instance is enabled.
     */
    private boolean enabled = false;
    private List<LocatorType> preferredTypes = new LinkedList<LocatorType>();
    private List<LocatorType> fallbackTypes = new LinkedList<LocatorType>();
    private String label = null;

    public LocatorOptions() {
        super();

        setEnabled(true);

        // Insertion order is kept by the LinkedList, so ID comes first and XPATH_FULL last in the
        // default list.
        preferredTypes.add(LocatorType.ID);
        preferredTypes.add(LocatorType.PLACEHOLDER);
        preferredTypes.add(LocatorType.TEXT);
        preferredTypes.add(LocatorType.XPATH_ID);
        preferredTypes.add(LocatorType.PARENT_PATH);
        preferredTypes.add(LocatorType.CLASSNAME);
        preferredTypes.add(LocatorType.XPATH_CLASSNAME);
        preferredTypes.add(LocatorType.ACCESSIBILITY_LABEL);
        preferredTypes.add(LocatorType.TAG);
        preferredTypes.add(LocatorType.XPATH_FULL);


        fallbackTypes.add(LocatorType.TEXT);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the live list, so changes made through the returned list change these options
     * directly.
     */
    public List<LocatorType> getPreferredTypes() {
        return preferredTypes;
    }

    public void setPreferredTypes(List<LocatorType> preferredTypes) {
        this.preferredTypes = preferredTypes;
    }

    public List<LocatorType> getFallbackTypes() {
        return fallbackTypes;
    }

    public void setFallbackTypes(List<LocatorType> fallbackTypes) {
        this.fallbackTypes = fallbackTypes;
    }
}
