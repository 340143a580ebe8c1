/*
 * Kinds of path a query follows between species, each with a readable label.
 */
package org.lanlatra.query.dao;

import java.util.Arrays;
import java.util.stream.Stream;

public enum GraphTraverse {
    
    GENE_TO_GENE("Just Gene to Gene"), 
    VARIANT_TO_GENE("Variant in one species to gene in another"), 
    VARIANT_TO_VARIANT("Complete path from variant in one species to another"),
    GENE_TO_VARIANT("Gene in one species to variant in another");
    
    private final String label;
    private GraphTraverse(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    
    /**
     * Labels in declaration order, copied from the stream's Object[] into a String[].
     */
    public static String[] getLabels() {
        Object[] lbls = Stream.of(values())
                .map(e -> e.getLabel())
                .toArray();
        return Arrays.copyOf(lbls, lbls.length, String[].class);
    }
    
    /**
     * True for every traverse except GENE_TO_GENE, that is, whenever a variant sits at either end.
     */
    public boolean isVariantTraverse() {
        return this != GraphTraverse.GENE_TO_GENE;
    }

    boolean isEQTL() {
        return false;
    }
    
}
