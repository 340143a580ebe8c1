/*
 * Serializable bean that ties an input column name to the graph node kind and the attribute it
 * supplies. QueryBuildRequest keeps a collection of these.
 */
package org.lanlatra.query.dao;

import java.io.Serializable;
import java.util.Objects;

public class MappedParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inputName;
    private GraphAttribute attribute;
    private GraphNode node;
    
    public MappedParameter() {}
    
    /**
     * The argument order puts node before attribute, which differs from the field order.
     */
    public MappedParameter(String inputName, GraphNode node, GraphAttribute att) {
        super();
        this.inputName = inputName;
        this.node = node;
        this.attribute = att;
    }
    
    public String getInputName() {
        return inputName;
    }

    public void setInputName(String originalLabel) {
        this.inputName = originalLabel;
    }

    /**
     * What the field contains (rsId, species (taxon), etc.).
     */
    public GraphAttribute getAttribute() {
        return attribute;
    }

    public void setAttribute(GraphAttribute param) {
        this.attribute = param;
    }

    /**
     * What the field is (Gene, Variant, Transcript).
     */
    public GraphNode getNode() {
        return node;
    }

    public void setNode(GraphNode object) {
        this.node = object;
    }


    /**
     * Equality and the hash both use all three fields, so mapping the same column to two different
     * attributes gives two distinct objects. The enums compare by identity, and a null name is
     * allowed.
     */
    @Override
    public int hashCode() {
        return Objects.hash(attribute, inputName, node);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ( ! (obj instanceof MappedParameter))
            return false;
        MappedParameter other = (MappedParameter) obj;
        return attribute == other.attribute
                && Objects.equals(inputName, other.inputName) && node == other.node;
    }
}
