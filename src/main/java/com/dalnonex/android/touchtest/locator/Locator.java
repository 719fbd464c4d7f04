package com.dalnonex.android.touchtest.locator;

import android.view.View;

import com.dalnonex.lib.json.JsonCodec;
import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds every locator known for one element, keyed by typeName. XPath kinds go in xpathLocators
 * and all others in locators. The primary type decides what getValue and toJson produce.
 */
public class Locator {

    private LocatorType type = LocatorType.UNKNOWN;
    private Map<String, String> locators = new HashMap<String, String>();
    private Map<String, String> xpathLocators = new HashMap<String, String>();
    private View view;
    private View parentView;

    String rawLocator;  // Only used with deprecated locators

    public static final String INTERNAL_XPATH_ID_KEY = "__internal_xpath_id__";

    // Supported locator types (as defined by TouchTest)
    public enum LocatorType {
        ACCESSIBILITY_LABEL, CLASSNAME, DEPRECATED, DEFAULT, FRAME, ID, INDEX, ISSE, KINDOF, PARENT_PATH, PATH,
        PARTIAL_TEXT, PLACEHOLDER, TAG, TEXT, TEXT_STARTS_WITH, TEXT_ENDS_WITH, TITLE, TTXPATH, XPATH,
        XPATH_1, XPATH_ID, XPATH_CLASSNAME, XPATH_FULL, LINK, NAME, TAGNAME, UNKNOWN, XPATH_POS
    }

    /**
     * Only rawLocator is set, so both maps stay empty and getValue returns the raw string
     * unchanged.
     */
    public static Locator ofDeprecated(String rawLocator) {
        Locator locator = new Locator();

        locator.type = LocatorType.DEPRECATED;
        locator.rawLocator = rawLocator;

        return locator;
    }

    // JSON locators start with '{', anything else is treated as a deprecated locator
    public static Locator fromString(String locatorString) {
        // A null string also goes to ofDeprecated, giving a deprecated locator whose raw value is
        // null.
        if (null != locatorString && locatorString.startsWith("{")) {
            try {
                // Any exception is caught here, not only JSON syntax errors. A missing "selected"
                // field (null reaches typeOf) or a non-string value (ClassCastException) also ends
                // in the deprecated fallback.
                return fromJson(locatorString);
            } catch (Exception e) {
                // Not valid JSON
                TTLog.log("Invalid JSON string received as locator value: " + locatorString);
                return ofDeprecated(locatorString);
            }
        }
        else {
            return ofDeprecated(locatorString);
        }
    }

    /**
     * Expected shape, matching what toJson writes:
     * {"selected":"xpath.xpath_id","locators":{"id":"a","xpath":{"xpath_id":"//b"}}}.
     */
    private static Locator fromJson(String locatorJson) throws Exception {
        JsonCodec codec = new JsonCodec();
        Map<String, Object> locatorJsonMap = codec.decode(locatorJson.getBytes(), Map.class);
        Locator locator = new Locator();

        // Parse "selected" field to get the locator type
        String typeString = (String) locatorJsonMap.get("selected");
        locator.setType(typeOf(typeString));

        // Parse locator value
        Map locatorInner = (Map) locatorJsonMap.get("locators");
        for (Object entryObject : locatorInner.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            // The "xpath" key is matched ignoring case, and its value must be an object of string
            // values.
            if (((String)entry.getKey()).equalsIgnoreCase("xpath")) {
                // handle Xpath
                locator.xpathLocators.putAll((Map<String,String>)entry.getValue());
            } else {
                locator.locators.put((String)entry.getKey(), (String)entry.getValue());
            }
        }

        return locator;
    }

    /**
     * Stores a new value within the map for the given type, overwriting any currently stored information.
     *
     * Note: There is special parsing for type=TEXT in this method. If the locator value contains prefixes
     * like text=, id=, etc. they will be parsed out and to create a more proper locator.
     */
    public void addLocator(View view, String locator, LocatorType type) {

        // Check for special TEXT locator (text might contain prefixes like "id=", "css=", etc.)
        if (type == LocatorType.TEXT) {
            // A limit of 2 keeps any later '=' in the value: "id=a=b" gives type ID and value
            // "a=b". An unrecognised prefix such as "foo=bar" gives UNKNOWN, which is stored under
            // the empty key "".
            String[] tokens = locator.split("=", 2);
            if (tokens.length > 1) {
                // A special prefix is present; a simple text value is left as it is
                String prefix = tokens[0];
                locator = tokens[1];
                type = typeOf(prefix);
            }
        }

        // Update the primary type if one has not already been set
        if (this.type == LocatorType.UNKNOWN) {
            this.type = type;
        }

        // Depending on the type, this will go into either the locators or xpathLocators map
        switch (type) {
            case XPATH:
            case XPATH_1:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
            case XPATH_POS:
                xpathLocators.put(typeName(type), locator);
                break;
            default:
                locators.put(typeName(type), locator);
                break;
        }

        // Remember the View the locator was created from
        setView(view);
    }

    /**
     * Adds the locator and makes its type the primary type of this Locator.
     */
    public void replaceLocator(View view, String locator, LocatorType type) {
        addLocator(view, locator, type);
        // The primary type is the type passed in, even when addLocator re-keyed a prefixed TEXT
        // value. For example, "id=x" with TEXT is stored under "id", but the primary type becomes
        // TEXT.
        this.type = type;
    }

    /**
     * Returns true if this Locator is considered a "reliable" locator. This is determined by the type.
     * For example a CLASSNAME locator or XPATH locator is considered unreliable.
     */
    public boolean isReliable() {
        // All other types count as reliable, including DEPRECATED and ISSE.
        if(type == LocatorType.CLASSNAME || type == LocatorType.XPATH || type == LocatorType.XPATH_FULL || type == LocatorType.UNKNOWN) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if a locator with the given type is stored with in this Locator instance
     */
    public boolean hasLocator(LocatorType type){
        // Only the non-XPath map is checked, so XPath types always give false here.
        return locators.containsKey(typeName(type));
    }

    /**
     * Returns the value that TouchTest must use to perform queries for this locator.
     */
    public String getValue() {

        // Examples: ID with "ok" gives "id=ok", while DEFAULT, ISSE and the XPath kinds give the
        // bare stored value.
        switch (type) {
            case DEPRECATED: // Deprecated locators are special, rawLocator should be returned
                return rawLocator;
            case DEFAULT:
            case ISSE: // ISSE locators are special, only the locator value (not the "isse=" prefix) should be returned
                return locators.get(typeName(type));
            case XPATH: // No break
            case XPATH_1:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
            case XPATH_POS:
                return xpathLocators.get(typeName(type));
            default: {
                String value = locators.get(typeName(type));

                // In all other cases we return a string in the format [type][=][value]
                return new String(typeName(type) + "=" + value);
            }
        }
    }

    // Returns a JSON representation of the locator
    public String toJson() {

        // First construct the locators JSON (add xpath locators to its own object)
        Map<String, Object> allLocators = new HashMap<String, Object>();

        allLocators.putAll(locators);
        allLocators.put("xpath", new JSONObject(xpathLocators));

        // Handle the deprecated case
        if(type == LocatorType.DEPRECATED)
        {
            // A deprecated locator is written out as its raw string, not as JSON. fromString
            // therefore reads it back as deprecated unless the raw string starts with '{'.
            return getValue();
        }

        // Create 'selected' string (based on type)
        String selectedString = null;

        switch (type) {
            case XPATH:
            case XPATH_1:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
            case XPATH_POS:
                // For example, XPATH_ID becomes "xpath.xpath_id"; typeOf strips the "xpath." part
                // when this is read back.
                selectedString = new String("xpath." + typeName(type));
                break;
            default:
                selectedString = typeName(type);
                break;
        }

        // Construct final map
        Map<String, Object> wrapperMap = new HashMap<String, Object>();
        wrapperMap.put("selected", selectedString);
        wrapperMap.put("locators", new JSONObject(allLocators));

        // Return JSON string
        try {
            // The backing maps are HashMaps, so key order in the output is not fixed.
            return new JSONObject(wrapperMap).toString();
        }
        catch (Exception e) {
            TTLog.log("Unable to convert Locator object to JSON string.", e);
        }

        // Default return value
        return getValue();
    }

    /**
     * Plain locators become "type=value" and XPath locators their bare expression. Order follows
     * HashMap iteration, not insertion.
     */
    public List<String> getLocatorStrings() {
        List<String> locItems = new ArrayList<String>();

        for(Map.Entry<String, String> entry : locators.entrySet()) {
            String type = entry.getKey();
            String value = entry.getValue();

            locItems.add(new String(type + "=" + value));
        }

        // Add all of the xpaths to the list
        for(Map.Entry<String, String> entry : xpathLocators.entrySet()) {
            String value = entry.getValue();

            locItems.add(value);
        }

        return locItems;
    }

    /**
     * Inverse of typeOf, which compares ignoring case, so "partialText" maps back. DEPRECATED has
     * no typeOf match and reads back as UNKNOWN. UNKNOWN gives "".
     */
    public static String typeName(LocatorType type) {
        switch(type) {
            case ACCESSIBILITY_LABEL:   return "accessibilityLabel";
            case CLASSNAME:             return "classname";
            case DEPRECATED:            return "deprecated";
            case DEFAULT:               return "default";
            case FRAME:                 return "frame";
            case ID:                    return "id";
            case INDEX:                 return "index";
            case ISSE:                  return "isse";
            case KINDOF:                return "kindof";
            case PARENT_PATH:           return "parentpath";
            case PATH:                  return "path";
            case PARTIAL_TEXT:          return "partialText";
            case PLACEHOLDER:           return "placeholder";
            case TAG:                   return "tag";
            case TEXT:                  return "text";
            case TEXT_STARTS_WITH:      return "textStartsWith";
            case TEXT_ENDS_WITH:        return "textEndsWith";
            case TITLE:                 return "title";
            case TTXPATH:               return "ttxp";
            case XPATH:                 return "xpath";
            case XPATH_1:               return "xpath_1";
            case XPATH_ID:              return "xpath_id";
            case XPATH_CLASSNAME:       return "xpath_classname";
            case XPATH_FULL:            return "xpath_full";
            case LINK:                  return "link";
            case NAME:                  return "name";
            case TAGNAME:               return "tagname";
            case XPATH_POS:             return "xpath_position";
            default:                    return "";
        }
    }

    /**
     * Returns the locator value corresponding to the given type.
     */
    public String getValueOf(LocatorType type) {
        if(isXpathType(type)) {
            return xpathLocators.get(typeName(type));
        }
        else if(type == LocatorType.DEPRECATED) {
            // There is no split limit: "id=a" yields "a", while "id=a=b" or a value without '='
            // yields the whole raw string.
            String[] tokens = rawLocator.split("=");

            if(tokens.length == 2) {
                return tokens[1];
            }
            else {
                return rawLocator;
            }
        }
        else {
            return locators.get(typeName(type));
        }
    }


    private boolean isXpathType(LocatorType type) {
        switch (type) {
            case XPATH: // No break
            case XPATH_1:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
            case XPATH_POS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Input is lowercased and a leading "xpath." is removed, so "XPath.xpath_id" gives XPATH_ID.
     * Unmatched names give UNKNOWN, and a null name throws. DEPRECATED is never returned.
     */
    public static LocatorType typeOf(String typeName) {

        typeName = typeName.toLowerCase();

        if(typeName.startsWith("xpath.")) {
            typeName = typeName.substring(6, typeName.length());
        }

        if(typeName.equalsIgnoreCase("accessibilitylabel"))
            return LocatorType.ACCESSIBILITY_LABEL;
        else if(typeName.equalsIgnoreCase("classname"))
            return LocatorType.CLASSNAME;
        else if(typeName.equalsIgnoreCase("default"))
            return LocatorType.DEFAULT;
        else if(typeName.equalsIgnoreCase("frame"))
            return LocatorType.FRAME;
        else if(typeName.equalsIgnoreCase("id"))
            return LocatorType.ID;
        else if(typeName.equalsIgnoreCase("index"))
            return LocatorType.INDEX;
        else if(typeName.equalsIgnoreCase("isse"))
            return LocatorType.ISSE;
        else if(typeName.equalsIgnoreCase("kindof"))
            return LocatorType.KINDOF;
        else if(typeName.equalsIgnoreCase("path"))
            return LocatorType.PATH;
        else if(typeName.equalsIgnoreCase("parentpath"))
            return LocatorType.PARENT_PATH;
        else if(typeName.equalsIgnoreCase("partialtext"))
            return LocatorType.PARTIAL_TEXT;
        else if(typeName.equalsIgnoreCase("placeholder"))
            return LocatorType.PLACEHOLDER;
        else if(typeName.equalsIgnoreCase("tag"))
            return LocatorType.TAG;
        else if(typeName.equalsIgnoreCase("tagname"))
            return LocatorType.TAGNAME;
        else if(typeName.equalsIgnoreCase("text"))
            return LocatorType.TEXT;
        else if(typeName.equalsIgnoreCase("textstartswith"))
            return LocatorType.TEXT_STARTS_WITH;
        else if(typeName.equalsIgnoreCase("textendswith"))
            return LocatorType.TEXT_ENDS_WITH;
        else if(typeName.equalsIgnoreCase("title"))
            return LocatorType.TITLE;
        else if(typeName.equalsIgnoreCase("ttxp"))
            return LocatorType.TTXPATH;
        else if(typeName.equalsIgnoreCase("xpath"))
            return LocatorType.XPATH;
        else if(typeName.equalsIgnoreCase("xpath_1"))
            return LocatorType.XPATH_1;
        else if(typeName.equalsIgnoreCase("xpath_classname"))
            return LocatorType.XPATH_CLASSNAME;
        else if(typeName.equalsIgnoreCase("xpath_full"))
            return LocatorType.XPATH_FULL;
        else if(typeName.equalsIgnoreCase("xpath_id"))
            return LocatorType.XPATH_ID;
        else if(typeName.equalsIgnoreCase("link"))
            return LocatorType.LINK;
        else if(typeName.equalsIgnoreCase("name"))
            return LocatorType.NAME;
        else if(typeName.equalsIgnoreCase("xpath_position"))
            return LocatorType.XPATH_POS;
        else
            return LocatorType.UNKNOWN;
    }

    public LocatorType getType() {
        return type;
    }

    public void setType(LocatorType type) {
        this.type = type;
    }

    /**
     * The live map is returned, so changes made by callers change this Locator.
     */
    public Map<String, String> getLocators() {
        return locators;
    }

    public void setLocators(Map<String, String> locators) {
        this.locators = locators;
    }

    public Map<String, String> getXpathLocators() {
        return xpathLocators;
    }

    public void setXpathLocators(Map<String, String> xpathLocators) {
        this.xpathLocators = xpathLocators;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getParentView() {
        return parentView;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }


}
