/*
 * Node kinds a mapped column refers to, with the same name, index and lookup helpers as
 * GraphAttribute.
 */
package org.lanlatra.query.dao;

import java.util.Arrays;

public enum GraphNode {
    
    Variant, Gene, Transcript;


    /**
     * Uses the constant names, giving {"Variant", "Gene", "Transcript"}.
     */
    public static String[] names() {
        var oa = Arrays.stream(values()).map((o)-> o.toString()).toArray();
        return Arrays.copyOf(oa, oa.length, String[].class);
    }
    
    
    public static int indexOf(GraphNode sel) {
        for (int i = 0; i < GraphNode.values().length; i++) {
            if (GraphNode.values()[i] == sel) {
                return i;
            }   
        }
        return -1;
    }
    
    public static GraphNode get(int i) {
        return GraphNode.values()[i];
    }
}
