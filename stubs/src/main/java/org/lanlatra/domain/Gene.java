// Stand-in for the graph domain library, which no registry serves: a gene node.
package org.lanlatra.domain;

public class Gene implements Entity {

    private String geneName;
    private String geneId;
    private String species;

    public String getGeneName() {
        return geneName;
    }

    public void setGeneName(String geneName) {
        this.geneName = geneName;
    }

    public String getGeneId() {
        return geneId;
    }

    public void setGeneId(String geneId) {
        this.geneId = geneId;
    }

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species;
    }
}
