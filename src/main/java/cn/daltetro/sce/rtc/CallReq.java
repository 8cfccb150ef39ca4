/*
 * Gson body for an outgoing call from caller to callee.
 */
package cn.daltetro.sce.rtc;

public class CallReq {
    public String Method = "Call";

    public String Caller;
    public String Callee;

    public CallReq(String caller, String callee) {
        this.Caller = caller;
        this.Callee = callee;
    }
}
