/*
 * Turns a locator string into a TTLocator that holds the raw string and a list of parts, and maps
 * location strategies to and from their string names. initWithString always builds exactly one
 * part. A string that starts with "//" becomes a single XPath part, and anything else is parsed by
 * TTLocatorPart as a strategy=value pair. The separator is left null in both branches.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.List;

public final class TTLocator {
	public static final String INTERNAL_XPATH_ATTRIBUTE_NAME = "__internal_xpath_id__";
	
	public static TTLocator initWithString(String strLocator) {
        TTLog.log("Locator (1):" + strLocator);
		TTLocator locator = new TTLocator();
		locator.setLocator(strLocator);
		locator.setParts(new ArrayList<TTLocatorPart>());
		// A null strLocator throws NullPointerException here. A value such as "//Button" is kept
		// whole as XPath, with no splitting or bracket parsing.
		if (strLocator.startsWith("//")) {
			locator.setSeparator(null);
			
			TTLocatorPart part = TTLocatorPart.initSimplePartWithXPath(strLocator);
			locator.getParts().add(part);
		} else {
			locator.setSeparator(null);
		
			TTLocatorPart part = TTLocatorPart.initSimplePartWithString(strLocator);
			locator.getParts().add(part);
		}
		
		return locator;
	}
	
	private String separator;
	private String locator;
	private List<TTLocatorPart> parts;

	private TTLocator() {
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getLocator() {
		return locator;
	}

	public void setLocator(String locator) {
		this.locator = locator;
	}

	public List<TTLocatorPart> getParts() {
		return parts;
	}

	public void setParts(List<TTLocatorPart> parts) {
		this.parts = parts;
	}
	
	public static enum TTLocationStrategy {
		KINDOF("kindof"),
		CLASSNAME("classname"),
		/**
		 * PARENT_PATH, PATH, DEFAULT and UNKNOWN all share the empty value, so
		 * locationStrategyFromString("") returns PARENT_PATH, the first one declared.
		 */
		PARENT_PATH(""),
		PATH(""),
		PARTIAL_TEXT("partialtext"),
		TEXT_STARTS_WITH("textstartswith"),
		TEXT_ENDS_WITH("textendswith"),
		TEXT("text"),
		/**
		 * TITLE shares "text" with TEXT, and the lookup returns the earlier TEXT, so TITLE never
		 * comes back from a string.
		 */
		TITLE("text"),
		INDEX("index"),
		PLACEHOLDER("placeholder"),
		ID("id"),
		ACCESSIBILITY_LABEL("accessibilitylabel"),
		TAG("tag"),
		DEFAULT(""),
		UNKNOWN(""),
		XPATH("xpath"),
		XPATH_ID("xpathid"),
		XPATH_CLASSNAME("xpathclassname"),
		XPATH_FULL("xpathfull");
		
		private String value;
		
		private TTLocationStrategy(String value) {
			this.value = value;
		}
		
		/**
		 * Compares case-insensitively in declaration order and returns the first match, so
		 * "XPathId" yields XPATH_ID. A null or unmatched string falls through to UNKNOWN.
		 */
		public static TTLocationStrategy locationStrategyFromString (String stringValue) {
			for (TTLocationStrategy locationStrategy : TTLocationStrategy.values()) {
				if (locationStrategy.value.equalsIgnoreCase(stringValue)) {
					return locationStrategy;
				}
			}
			
			return UNKNOWN;
		}
	}

	/**
	 * Some names come back in camel case, such as "partialText", unlike the enum values, but the
	 * case-insensitive lookup still reads them back. PARENT_PATH, PATH, DEFAULT, UNKNOWN and the
	 * four XPATH strategies give "".
	 */
	public static String locationStrateyToString(TTLocationStrategy locationStrategy) {
		switch (locationStrategy) {
			case KINDOF:
				return "kindof";
			case CLASSNAME:
				return "classname";
			case PARTIAL_TEXT:
				return "partialText";
			case TEXT_STARTS_WITH:
				return "textStartsWith";
			case TEXT_ENDS_WITH:
				return "textEndsWith";
			case TEXT:
				/* fall through */
			case TITLE:
				return "text";
			case INDEX:
				return "index";
			case PLACEHOLDER:
				return "placeholder";
			case ID:
				return "id";
			case ACCESSIBILITY_LABEL:
				return "accessibilityLabel";
			case TAG:
				return "tag";
			default:
				return "";
		}
	}

}
