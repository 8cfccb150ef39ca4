/*
 * Serialised by hangUp with the stored call's CallId.
 */
package cn.daltetro.sce.rtc;

// 客户端发给云平台挂电话请求
public class HangUpClientReq {
    public String Method = "HangUp";
    // 参数
    public String CallId;

    public HangUpClientReq(String callId) {
        CallId = callId;
    }
}
