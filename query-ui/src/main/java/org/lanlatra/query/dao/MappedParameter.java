package org.lanlatra.query.dao;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class is for mapping the user data to {@link GraphAttribute} classes so it can be used for
 * population/rendering
 *
 */
public class MappedParameter implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The string from the inputs that will be used to query against the {@link GraphAttribute}
   */
  private String inputName;

  /**
   * The attribute, if null then no attribute has been matched
   */
  private GraphAttribute attribute;
  /**
   * This indicates what the data is associated to.
   */
  private GraphNode node;


  /**
   * The string from the inputs that will be used to query against the {@link GraphAttribute}
   *
   * @return the inputName
   */
  public String getInputName() {
    return inputName;
  }

  /**
   * The string from the inputs that will be used to query against the {@link GraphAttribute}
   *
   * @param originalLabel the inputName to set
   */
  public void setInputName(final String originalLabel) {
    this.inputName = originalLabel;
  }

  /**
   * The attribute
   *
   * @return the attribute
   */
  public GraphAttribute getAttribute() {
    return attribute;
  }

  /**
   * Assigns the attribute
   *
   * @param attribute the attribute to set
   */
  public void setAttribute(final GraphAttribute attribute) {
    this.attribute = attribute;
  }

  /**
   * Returns the node represented by this attribute
   *
   * @return node
   */
  public GraphNode getNode() {
    return node;
  }

  /**
   * Assigns the node to this attribute
   *
   * @param node
   */
  public void setNode(final GraphNode node) {
    this.node = node;
  }


  /**
   * The hash uses the same three fields that equals compares, so equal instances hash alike.
   * Changing any field after the object is put in a hash set strands the entry.
   */
  @Override
  public int hashCode() {
    return Objects.hash(attribute, inputName, node);
  }


  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
      } if (!(obj instanceof MappedParameter)) {
        return false;
        }
    final MappedParameter other = (MappedParameter) obj;
    // attribute and node are compared by reference and inputName by value. Two mappings holding
    // distinct but equal-looking attribute objects are not equal.
    return attribute == other.attribute && Objects.equals(inputName, other.inputName) && node == other.node;
  }

}
