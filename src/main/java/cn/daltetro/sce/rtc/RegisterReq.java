/*
 * Sent by registerRTC; the connector passes hasVideo false.
 */
package cn.daltetro.sce.rtc;

public class RegisterReq {
    public String Method = "Register";  // 关键字
    // 参数
    public String Caller;     // 用户SN
    public boolean hasVideo;  // 是否有视频
    public boolean hasAudio = true;  // 是否有音频

    public RegisterReq(String sn, boolean hasVideo) {
        this.Caller = sn;
        this.hasVideo = hasVideo;
    }
}
