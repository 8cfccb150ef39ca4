/*
 * Holds the call data parsed from CALL, CALLED and ANSWER notifications. LineId names the channel,
 * and Object holds the join credentials.
 */
package cn.daltetro.sce.rtc;

import java.util.Map;

public class CallRsp {
    public String CallId;
    public String Target;
    public String LineId;
    public Map<String, String> Caller;
    public Map<String, String> Callee;
    public CallRspObject Object;
    public String Notify;
    public String Status;
    public boolean Joined;
}
