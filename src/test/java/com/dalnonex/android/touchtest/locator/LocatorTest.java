package com.dalnonex.android.touchtest.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

    @Test
    public void jsonLocatorAsTheControllerSendsIt() {
        Locator id = Locator.fromString(
                "{\"selected\":\"id\",\"locators\":{\"id\":\"okButton\",\"text\":\"OK\",\"xpath\":{\"xpath_id\":\"//Button[@id='okButton']\"}}}");
        assertEquals(Locator.LocatorType.ID, id.getType());
        assertEquals("id=okButton", id.getValue());

        Locator xpath = Locator.fromString(
                "{\"selected\":\"xpath.xpath_id\",\"locators\":{\"id\":\"okButton\",\"xpath\":{\"xpath_id\":\"//Button[@id='okButton']\"}}}");
        assertEquals(Locator.LocatorType.XPATH_ID, xpath.getType());
        assertEquals("//Button[@id='okButton']", xpath.getValue());
    }

    @Test
    public void deprecatedStringLocator() {
        Locator locator = Locator.fromString("id=okButton");
        assertEquals(Locator.LocatorType.DEPRECATED, locator.getType());
        assertEquals("id=okButton", locator.getValue());
        assertEquals("okButton", locator.getValueOf(Locator.LocatorType.DEPRECATED));
    }

    @Test
    public void titleLocatorComesBackAsTitleBesideTtxp() {
        Locator locator = new Locator();
        locator.addLocator(null, "OK", Locator.LocatorType.TITLE);
        locator.addLocator(null, "//LinearLayout//Button", Locator.LocatorType.TTXPATH);
        Locator back = Locator.fromString(locator.toJson());
        assertEquals(Locator.LocatorType.TITLE, back.getType());
        assertEquals("title=OK", back.getValue());
        assertEquals("//LinearLayout//Button", back.getValueOf(Locator.LocatorType.TTXPATH));
    }

    @Test
    public void plainXpathLocatorComesBackFromJson() {
        Locator locator = new Locator();
        locator.addLocator(null, "//Button[1]", Locator.LocatorType.XPATH);
        Locator back = Locator.fromString(locator.toJson());
        assertEquals(Locator.LocatorType.XPATH, back.getType());
        assertEquals("//Button[1]", back.getValue());
    }

    @Test
    public void prefixedTextLocatorKeepsItsEqualsSigns() {
        Locator locator = new Locator();
        locator.addLocator(null, "xpath_id=//Button[@id='okButton']", Locator.LocatorType.TEXT);
        assertEquals(Locator.LocatorType.XPATH_ID, locator.getType());
        assertEquals("//Button[@id='okButton']", locator.getValue());
    }

    @Test
    public void prefixedPathKeepsItsEqualsSigns() {
        assertEquals("//Button[@id='okButton']",
                LocatorPath.parse("xpath=//Button[@id='okButton']").getSegments().get(0).getQuery());
        LocatorSegment text = LocatorPath.parse("text=a=b").getSegments().get(0);
        assertEquals(Locator.LocatorType.TEXT, text.getType());
        assertEquals("a=b", text.getQuery());
    }

    @Test
    public void nestedLocatorInBracketHasNoIndex() {
        LocatorSegment segment = LocatorPath.parse("ttxp=//ListView[text=OK]").getSegments().get(0);
        assertEquals("ListView", segment.getQuery());
        assertEquals("OK", segment.getNested().getQuery());
        assertFalse(segment.hasIndex());
    }
}
