// Stand-in for Crosswalk's XWalkSettings: keeps the settings it is given.
package org.xwalk.core;

public class XWalkSettings {

    private boolean blockNetworkImage;
    private boolean loadsImagesAutomatically = true;

    public void setBlockNetworkImage(boolean flag) {
        blockNetworkImage = flag;
    }

    public boolean getBlockNetworkImage() {
        return blockNetworkImage;
    }

    public void setLoadsImagesAutomatically(boolean flag) {
        loadsImagesAutomatically = flag;
    }

    public boolean getLoadsImagesAutomatically() {
        return loadsImagesAutomatically;
    }

    /**
     * Empty in this stub, so DOM storage, database and zoom settings are dropped; Crosswalk
     * applies them.
     */
    public void setDomStorageEnabled(boolean flag) {
    }

    public void setDatabaseEnabled(boolean flag) {
    }

    public void setSupportZoom(boolean support) {
    }
}
