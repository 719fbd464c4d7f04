/*
 * Parses one piece of a locator into a query strategy and value, and splits off a trailing bracket
 * suffix. The factories set the strategy and value, then parseIndex strips "[...]" from the value.
 * A numeric suffix becomes hashIndex, and any other suffix is parsed again as a nested part in
 * hashPart. The XPath factory skips that step, so its bracket fields stay null.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;

public final class TTLocatorPart {
	public static TTLocatorPart initPathPartWithString(String strPathPart) {
		TTLocatorPart part = new TTLocatorPart();
		part.setQueryBy(TTLocator.TTLocationStrategy.CLASSNAME);
		part.setQueryValue(strPathPart);
		
		part.parseIndex();
		TTLog.log("PATH PART value:" + part.queryValue + ", hash:" + part.hash + ", index:" + part.hashIndex);
		
		return part;
	}
	
	public static TTLocatorPart initSimplePartWithXPath(String strPart) {
		TTLocatorPart part = new TTLocatorPart();
		part.setQueryBy(TTLocator.TTLocationStrategy.XPATH);
		part.setQueryValue(strPart);
		
		// XPath strings keep their brackets, so hash and index log as null here.
		TTLog.log("SIMPLE PART value:" + part.queryValue + ", hash:" + part.hash + ", index:" + part.hashIndex);
		
		return part;
	}
	
	public static TTLocatorPart initSimplePartWithString(String strPart) {
		TTLocatorPart part = new TTLocatorPart();
		
		// Splits at the first '=' only, so "text=a=b" gives strategy text and value "a=b". With no
		// '=', the whole string is the value under DEFAULT. A leading '=' gives an empty name,
		// which maps to PARENT_PATH.
		String[] strLocatorPieces = strPart.split("=", 2);
		if (strLocatorPieces.length > 1) {
			part.setQueryBy(TTLocator.TTLocationStrategy.locationStrategyFromString(strLocatorPieces[0].toLowerCase()));
			part.setQueryValue(strLocatorPieces[1]);
		} else {
			part.setQueryBy(TTLocator.TTLocationStrategy.DEFAULT);
			part.setQueryValue(strPart);
		}

		part.parseIndex();
		TTLog.log("SIMPLE PART value:" + part.queryValue + ", hash:" + part.hash + ", index:" + part.hashIndex);
		
		return part;
	}
	
	/* Attibutes */
	private TTLocator.TTLocationStrategy queryBy;
	private String queryValue;
	private String hash;
	private Integer hashIndex;
	private TTLocatorPart hashPart;
	
	/* Not meant to be used outside the class, use initWith... for the difference cases */
	private TTLocatorPart() {
	}
	
	public TTLocator.TTLocationStrategy getQueryBy() {
		return queryBy;
	}
	
	public void setQueryBy(TTLocator.TTLocationStrategy queryBy) {
		this.queryBy = queryBy;
	}
	
	public String getQueryValue() {
		return queryValue;
	}
	
	public void setQueryValue(String queryValue) {
		this.queryValue = queryValue;
	}
	
	public String getHash() {
		return hash;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public Integer getHashIndex() {
		return hashIndex;
	}
	
	public void setHashIndex(Integer hashIndex) {
		this.hashIndex = hashIndex;
	}
	
	public TTLocatorPart getHashPart() {
		return this.hashPart;
	}
	
	public void setHashPart (TTLocatorPart hashPart) {
		this.hashPart = hashPart;
	}
	
	/* Methods */
	
	public boolean hasHash() {
		if (this.hash != null) {
			return true;
		}
	
		return false;
	}
	
	/**
	 * Needs hash as well, so setHashIndex alone does not make this true.
	 */
	public boolean hasIndex() {
		if ((this.hash != null) &&
			(this.hashIndex != null)) {
			return true;
		}
	
		return false;
	}
	
	public boolean hasCondition() {
		if (this.hashPart != null) {
			return true;
		}
	
		return false;
	}
	
	private void parseIndex() {
		// Uses the first '[' and the last ']'. For "a[b[2]]", hash is "b[2]" and queryValue is
		// "a". That hash is not numeric, so it becomes a nested part with value "b" and index 2.
		int nIndexStartLocation = this.queryValue.indexOf('[');
		this.hash = null;
		this.hashIndex = null;
		this.hashPart = null;
		if (nIndexStartLocation >= 0) {
			int nIndexEndLocation = this.queryValue.lastIndexOf(']');
			if (nIndexEndLocation >= 0) {
				this.hash = this.queryValue.substring(nIndexStartLocation + 1, nIndexEndLocation);
				
				try {
					// For example, "Button[3]" gives hash "3", hashIndex 3 and queryValue
					// "Button".
					this.hashIndex = Integer.valueOf(this.hash);
				} catch (NumberFormatException e) {
					// For "Button[text=OK]", the nested part queries by text for "OK".
					this.hashPart = TTLocatorPart.initSimplePartWithString(this.hash);
				}
				
				// Drops everything from '[' on, including any text after ']'.
				this.queryValue = this.queryValue.substring(0, nIndexStartLocation);
			} else {
				/* XXX throw parsing exception? */
				TTLog.log("The query value \"" + this.queryValue + "\" could not be parsed (has an open bracket, but no closing bracket).");
			}
		}
	}
}
