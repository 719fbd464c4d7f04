/*
 * Turns a raw locator string into a path of segments, keeping the trimmed input as the source.
 * parse picks a branch by prefix: "//" and "xpath=" give one XPATH segment and mark the path
 * absolute; "ttxp=" splits the rest on "//" into class-name segments under a "//" prefix. Any
 * other input becomes one segment parsed for its own "type=" prefix. Only the first two branches
 * set absolute, so the others leave it false.
 */
package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.TTLog;

import java.util.LinkedList;
import java.util.List;

public class LocatorPath {

    private String prefix;
    private String source;
    private List<LocatorSegment> segments = new LinkedList<LocatorSegment>();
    private boolean absolute;

    /**
     * A null argument fails on the trim call with a NullPointerException.
     */
    public static LocatorPath parse(String locator) {

        // Clean up input
        locator = locator.trim();

        TTLog.log("Locator (1): "+ locator);

        // Create the LocatorPath - the main object breaking up the locator into its parts
        LocatorPath path = new LocatorPath();
        path.setSource(locator);

        // Parse the input locator
        if (locator.startsWith("//")) {

            path.setAbsolute(true);
            path.setPrefix(null);

            LocatorSegment segment = LocatorSegment.ofXpath(locator);

            if (segment != null) {
                path.addSegment(segment);
            }
        }
        else if(locator.startsWith("xpath=")) {

            // The limit of 2 keeps any later "=" in the value, so "xpath=//a[@n='x=y']" gives the
            // segment query "//a[@n='x=y']".
            String[] tokens = locator.split("=", 2);

            path.setAbsolute(true);
            path.setPrefix(null);

            LocatorSegment segment = LocatorSegment.ofXpath(tokens[1]);

            if (segment != null) {
                path.addSegment(segment);
            }
        }
        else if (locator.startsWith("ttxp=")) {
            // replace removes every occurrence of "ttxp=" in the string, not only the leading one.
            locator = locator.replace("ttxp=", "");

            path.setPrefix("//");

            if (!locator.startsWith("//")) {
                TTLog.log("No leading double slash");
            }
            else {
                // Dropping the leading "//" stops the split below from yielding an empty first
                // segment; without it the string is logged and split as it is.
                locator = locator.substring(2);
            }

            // Example: "ttxp=//LinearLayout//Button[2]" becomes "LinearLayout" and "Button[2]",
            // and the second segment gets index 2 with query "Button".
            String[] segments = locator.split("//");

            // Start processing segments
            for (String segment : segments) {

                LocatorSegment locatorSegment = LocatorSegment.ofClassName(segment);

                path.addSegment(locatorSegment);
            }

        }
        else {
            // Default case
            path.setPrefix(null);
            // Example: "id=login" gives one segment of type ID with query "login"; text without
            // "=" gives a DEFAULT segment.
            LocatorSegment segment = LocatorSegment.parse(locator);

            if (segment != null) {
                path.addSegment(segment);
            }
        }

        return path;

    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<LocatorSegment> getSegments() {
        return segments;
    }

    public void setSegments(List<LocatorSegment> segments) {
        this.segments = segments;
    }

    public void addSegment(LocatorSegment segment) {
        this.segments.add(segment);
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

}
