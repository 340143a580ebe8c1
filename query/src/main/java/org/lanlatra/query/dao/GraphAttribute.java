/*
 * Attributes a mapped input column can hold, each with the name used for it. The static helpers
 * return those names as a String array and convert between constants and their declaration-order
 * positions.
 */
package org.lanlatra.query.dao;

import java.util.Arrays;

public enum GraphAttribute {

    rsId("rsId"),
    geneName("geneName"),
    geneId("geneId"),
    transcriptId("transcriptId"),
    species("species");
    
    private final String attributeName;
    
    private GraphAttribute(String label) {
        this.attributeName = label;
    }

    public String getAttributeName() {
        return attributeName;
    }
    
    /**
     * Gives {"rsId", "geneName", "geneId", "transcriptId", "species"}; copyOf turns the stream's
     * Object[] into a String[].
     */
    public static String[] names() {        
        var oa = Arrays.stream(GraphAttribute.values()).map((o)-> o.getAttributeName()).toArray();
        return Arrays.copyOf(oa, oa.length, String[].class);
    }
    
    /**
     * Equal to the ordinal; -1 only for null.
     */
    public static int indexOf(GraphAttribute sel) {
        for (int i = 0; i < GraphAttribute.values().length; i++) {
            if (GraphAttribute.values()[i] == sel) {
                return i;
            }   
        }
        return -1;
    }
    
    /**
     * Throws ArrayIndexOutOfBoundsException outside 0 to 4.
     */
    public static GraphAttribute get(int i) {
        return GraphAttribute.values()[i];
    }
}
