/*
 * Builds a matcher from either a literal value or a "keyword:value" specification string, then
 * tests candidate strings against it. The two factory methods are the only way to create one; each
 * sets the comparison type and expected value once, and matchesValue then branches on that type.
 */
package com.dalnonex.android.touchtest.automation;

public final class TTWaitComparison {
    public static TTWaitComparison comparisonWithExactValue(String value) {
        TTWaitComparison comparison = new TTWaitComparison();
        comparison.type = TTWaitComparisonType.EXACT;
        comparison.expectedValue = value;
        return comparison;
    }
    
    public static TTWaitComparison comparisonWithSpecification(String specification) {
        TTWaitComparison comparison = new TTWaitComparison();
        comparison.parseSpecification(specification);
        return comparison;
    }
    
    private TTWaitComparison() {
        
    }
    
    /**
     * Only the first colon splits. For example, "regexp:a:b" gives REGULAR_EXPRESSION with value
     * "a:b", while "abc" has no colon and becomes GLOB with value "abc". An unknown keyword such
     * as "foo:x" makes typeFromString throw.
     */
    private void parseSpecification(String specification) {
        // Split into type and value
        int typeDelimiter = specification.indexOf(':');
        
        if (typeDelimiter >= 0) {
            this.type = TTWaitComparisonType.typeFromString(specification.substring(0, typeDelimiter));
            this.expectedValue = specification.substring(typeDelimiter + 1);
        } else {
            this.type = TTWaitComparisonType.GLOB;
            this.expectedValue = specification;
        }
    }
    
    private TTWaitComparisonType type;
    private String expectedValue;
    
    public String getExpectedValue() {
        return expectedValue;
    }
    
    public boolean matchesValue(String value) {
        switch(this.type) {
            case EXACT:
                // A null candidate gives false. A null expected value, possible through
                // comparisonWithExactValue(null), throws NullPointerException here.
                return expectedValue.equals(value);
                
            case GLOB:
                return false; // glob patterns are not supported
            
            case REGULAR_EXPRESSION:
                return false; // regular expressions are not supported
            
            default:
                throw new IllegalArgumentException("Comparison type not recognized.");
        }
    }
    
    public static enum TTWaitComparisonType {
        EXACT      ("exact"),
        GLOB       ("glob"),
        REGULAR_EXPRESSION  ("regexp");
        
        private String keyword;
        
        private TTWaitComparisonType(String typeName) {
            this.keyword = typeName;
        }

        /**
         * Keywords match case-sensitively, so "Exact" is rejected with IllegalArgumentException.
         */
        public static TTWaitComparisonType typeFromString(String specifierTypeName) {
            for (TTWaitComparisonType type : values()) {
                if (type.keyword.equals(specifierTypeName)) {
                    return type;
                }
            }
            
            throw new IllegalArgumentException("Comparison type not recognized.");
        }
    }
}
