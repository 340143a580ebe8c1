// Stand-in for the graph domain library, which no registry serves: a variant node.
package org.lanlatra.domain;

public class Variant implements Entity {

    private String rsId;
    private String species;

    public String getRsId() {
        return rsId;
    }

    public void setRsId(String rsId) {
        this.rsId = rsId;
    }

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species;
    }
}
