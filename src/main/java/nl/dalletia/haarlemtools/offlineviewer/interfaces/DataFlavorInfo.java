/*
 * Pairs an AWT DataFlavor with an int tag (FLAVOR_NONE, FLAVOR_LINUX or FLAVOR_WINDOWS). Both
 * values are set once in the constructor and are only read afterwards.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.datatransfer.DataFlavor;

public class DataFlavorInfo {
    public static final int FLAVOR_NONE = 0;
    public static final int FLAVOR_LINUX = 1;
    public static final int FLAVOR_WINDOWS = 2;

    private DataFlavor fFlavor = null;
    private int fFlavorType = FLAVOR_NONE;

    public DataFlavorInfo(DataFlavor flavor, int flavorType) {
        fFlavor = flavor;
        fFlavorType = flavorType;
    }

    public DataFlavor getFlavor () {
        return fFlavor;
    }

    public int getFlavorType() {
        return fFlavorType;
    }
}
