package com.dalnonex.android.touchtest.locator;

import static org.junit.Assert.assertEquals;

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
}
