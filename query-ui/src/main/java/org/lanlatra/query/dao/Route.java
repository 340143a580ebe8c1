package org.lanlatra.query.dao;

import java.util.Collection;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Enumeration of routes between variants and genes.
 *
 */
public enum Route {
  // For variants to genes
  VEG("veg.png"), //variant -> eQTL -> gene
  VTG("vtg.png"), //variant -> transcript -> gene
  // For genes to variants
  GEV("gev.png"), //gene -> eQTL -> variant
  GTV("gtv.png"); //gene -> transcript -> variant

  private ImageDescriptor des;

  Route(String imageName) {
    // The image is resolved once per constant when the enum loads. It is looked up by bare file
    // name from the class-path root of Route's class loader.
    des = ImageDescriptor.createFromURL(getClass().getClassLoader().getResource(imageName));
  }

  /**
   * The image representation of this enumeration
   *
   * @return the des
   */
  public ImageDescriptor getImageDescriptor() {
    return des;
  }

  /**
   * Returns true if the specified routes contain routes to a transcript
   *
   * @param routes collection to evaluate routes
   * @return true if one or more of the routes is a transcript, otherwise false
   */
  public static boolean isTranscript(Collection<Route> routes) {
    // A null collection and an empty one both count as having no such route.
    if (routes == null || routes.isEmpty()) {
      return false;
    }
    for (Route r : routes) {
      // VTG and GTV are the transcript routes, while VEG and GEV go through an eQTL. A collection
      // can therefore satisfy both checks or neither.
      if (r == Route.VTG || r == Route.GTV) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the specified routes contain routes through an eQTL
   *
   * @param routes collection to evaluate routes
   * @return true if one or more of the routes is an eQTL, otherwise false
   */
  public static boolean isEQTL(Collection<Route> routes) {
    if (routes == null || routes.isEmpty()) {
      return false;
    }
    for (Route r : routes) {
      if (r == Route.VEG || r == Route.GEV) {
        return true;
      }
    }
    return false;
  }

}
