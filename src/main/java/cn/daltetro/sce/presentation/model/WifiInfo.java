/*
 * Holds one WiFi network's SSID, strength, status and network id through plain accessors, all 0 or
 * null until set.
 */
package cn.daltetro.sce.presentation.model;

public class WifiInfo {
    private String mSSID;
    private int mStrength;
    private int mStatus;
    private int mNetworkId;

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String SSID) {
        this.mSSID = SSID;
    }

    public int getStrength() {
        return mStrength;
    }

    public void setStrength(int strength) {
        this.mStrength = strength;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public void setNetworkId(int networkId) {
        this.mNetworkId = networkId;
    }

    /**
     * Returns the SSID alone, or null if none was set, so anything that prints this object shows
     * just the network name.
     */
    @Override
    public String toString() {
        return mSSID;
    }
}
