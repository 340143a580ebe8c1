// Stand-in for the graph domain library, which no registry serves: an eQTL relationship.
package org.lanlatra.domain;

public class EQTL implements Entity {
}
