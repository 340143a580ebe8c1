/*
 * Kinds of filter that QueryBuildRequest keys its filter texts by.
 */
package org.lanlatra.query.dao;

public enum FilterType {
    
    FROM_EQTL_TISSUE,
    TO_EQTL_TISSUE,
    GENE_SPECIES,
    VARIANT_SPECIES
}
