/*
 * CALLED notification; a true Status marks the call as outgoing.
 */
package cn.daltetro.sce.rtc;

import java.util.Map;

public class CalledRsp {
    public String CallId;
    public String Target;   // 被叫方
    public String LineId;
    public Map<String, String> Caller;
    public Map<String, String> Callee;
    public String Notify;
    public boolean Status;
}
