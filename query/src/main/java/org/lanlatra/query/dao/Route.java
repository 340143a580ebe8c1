/*
 * Four route kinds, each tied to an image file name. The static checks report whether a collection
 * of routes includes a transcript route (VTG or GTV) or a VEG or GEV route.
 */
package org.lanlatra.query.dao;

import java.util.Collection;

/**
 * Paths in the graph database between gene variants and other entities.
 * Used in configuring querying. 
 */
public enum Route {
    
    VEG ("veg.png"),
    VTG ("vtg.png"),
    GEV ("gev.png"),
    GTV ("gtv.png");
    
    private final String imageName;
    private Route(String imageName) {
        this.imageName = imageName;
    }

    /**
     * Null or empty gives false; otherwise it returns true as soon as VTG or GTV appears.
     */
    public static boolean isTranscript(Collection<Route> routes) {
        if (routes == null || routes.isEmpty()) {
            return false;
        }
        
        for (Route r : routes) {
            if (r == VTG || r == GTV) {
                return true;
            }
            
        }
        return false;
    }
    
    /**
     * Same scan as isTranscript, but it looks for VEG or GEV.
     */
    public static boolean isEQTL(Collection<Route> routes) {
        if (routes == null || routes.isEmpty()) {
            return false;
        }
        
        for (Route r : routes) {
            if (r == VEG|| r == GEV) {
                return true;
            }
            
        }
        return false;
    }

    public String getImageName() {
        return imageName;
    }
}
