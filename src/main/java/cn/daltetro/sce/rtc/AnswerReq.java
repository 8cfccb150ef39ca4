/*
 * Gson body for answering a call. Status is READY or BUSY, and Caller and Callee both take the
 * given sn.
 */
package cn.daltetro.sce.rtc;

public class AnswerReq {
    public String Method = "Answer";

    public String CallId;
    public String Caller;
    public String Callee;
    public String Status;

    public AnswerReq(String callId, String sn, String status) {
        this.CallId = callId;
        this.Caller = sn;
        this.Callee = sn;
        this.Status = status;
    }
}
