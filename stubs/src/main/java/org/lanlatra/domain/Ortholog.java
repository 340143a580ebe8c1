// Stand-in for the graph domain library, which no registry serves: an orthology relationship.
package org.lanlatra.domain;

public class Ortholog implements Entity {

    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
