// Stand-in for the Nebula graphics helper, which no registry serves.
package org.eclipse.nebula.widgets.opal.commons;

import org.eclipse.swt.graphics.Color;

public class SWTGraphicUtil {

    /**
     * The colour with these red, green and blue values. It needs no disposal.
     */
    public static Color getColorSafely(int red, int green, int blue) {
        return new Color(red, green, blue);
    }
}
