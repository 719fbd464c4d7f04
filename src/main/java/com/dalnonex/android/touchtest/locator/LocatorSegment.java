/*
 * Models one step of a locator: a type, a query string and, from a single trailing bracket pair,
 * either an integer index or a nested segment. ofClassName and parse run parseIndex, which strips
 * the brackets from the query. ofXpath does not, so an XPath keeps its brackets. A nested segment
 * comes from parsing the bracket text recursively.
 */
package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator.LocatorType;

public class LocatorSegment {

    private LocatorType type = LocatorType.UNKNOWN;
    private String query = null;
    private String indexText = null;
    private Integer index = null;
    private LocatorSegment nested = null;

    public static LocatorSegment ofClassName(String query) {

        LocatorSegment segment = new LocatorSegment();

        segment.setType(LocatorType.CLASSNAME);
        segment.setQuery(query);
        segment.parseIndex();

        return segment;

    }

    public static LocatorSegment ofXpath(String query) {

        LocatorSegment segment = new LocatorSegment();

        segment.setType(LocatorType.XPATH);
        segment.setQuery(query);

        return segment;

    }

    public static LocatorSegment parse(String src) {
        LocatorSegment segment = new LocatorSegment();

        // The limit of 2 splits only at the first "="; an unknown prefix such as "foo=bar" maps to
        // UNKNOWN through typeOf.
        String[] tokens = src.split("=", 2);

        if (tokens.length > 1) {
            segment.setType(Locator.typeOf(tokens[0].toLowerCase()));
            segment.setQuery(tokens[1]);
        }
        else {
            segment.setType(LocatorType.DEFAULT);
            segment.setQuery(src);
        }

        segment.parseIndex();

        return segment;
    }

    public boolean hasIndexText() {
        if(indexText != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean hasIndex() {
        // A non-numeric bracket sets nested and leaves index null, so this returns false in that
        // case; an index of -1 counts as no index.
        if(indexText != null && index != null && index != -1) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean hasNested() {
        if(nested != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Requires a non-null query. The fields are cleared first, so a second call on an already
     * stripped query finds no bracket and leaves all three null.
     */
    public void parseIndex() {

        int start = query.indexOf('[');
        int lastStart = query.lastIndexOf('[');

        indexText = null;
        index = null;
        nested = null;

        // Only a query with exactly one "[" is handled; with two or more, nothing is parsed and
        // nothing is logged.
        if (start >= 0 && lastStart == start) {

            int end = query.lastIndexOf(']');
            int firstEnd = query.indexOf(']');

            // The single "]" must come after the "[". Example: in "Button[2]" start is 6 and end
            // is 8, so indexText is "2", index is 2 and the query becomes "Button".
            if (end >= 0 && end > start && end == firstEnd) {

                indexText = query.substring(start+1, end);

                try {
                    // Integer case
                    index = Integer.valueOf(indexText);
                }
                catch (NumberFormatException e) {

                    // Example: "ListView[text=Save]" yields a nested TEXT segment with query
                    // "Save". The bracket text holds no brackets, so the recursion stops one level
                    // down.
                    nested = parse(indexText); // recursive

                }


                query = query.substring(0, start);

            }
            else {
                // This also fires when the "]" comes before the "[" or appears more than once.
                TTLog.log("The query value \"" + this.query + "\" could not be parsed " +
                        "(has an open bracket, but no closing bracket).");
            }
        }

    }

    public LocatorType getType() {
        return type;
    }

    public void setType(LocatorType type) {
        this.type = type;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getIndexText() {
        return indexText;
    }

    public void setIndexText(String indexText) {
        this.indexText = indexText;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public LocatorSegment getNested() {
        return nested;
    }

    public void setNested(LocatorSegment nested) {
        this.nested = nested;
    }
}
