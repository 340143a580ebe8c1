// Stand-in for the graph domain library, which no registry serves: the type of every node and
// relationship bean.
package org.lanlatra.domain;

public interface Entity {
}
