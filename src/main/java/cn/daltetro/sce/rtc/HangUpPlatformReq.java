/*
 * Shape of a hang-up notification from the platform, keyed by CallId and LineId.
 */
package cn.daltetro.sce.rtc;

public class HangUpPlatformReq {
    public String CallId;
    public String Notify;
    public String Target;
    public String LineId;
    public boolean Leaved;
}
