/*
 * Uid and token passed to RtcEngine.joinChannel when the call is joined.
 */
package cn.daltetro.sce.rtc;

public class CallRspObject {
    public int UID;
    public String TOKEN_OR_KEY;
}
