// Stand-in for the graph domain library, which no registry serves: a transcript node.
package org.lanlatra.domain;

public class Transcript implements Entity {

    private String transcriptId;

    public String getTranscriptId() {
        return transcriptId;
    }

    public void setTranscriptId(String transcriptId) {
        this.transcriptId = transcriptId;
    }
}
