/*
 * APPID is passed by AgoraRTCManager to RtcEngine.create.
 */
package cn.daltetro.sce.rtc;

//IPC、NVR或者第三方主机注册后，云平台发给IPC、NVR或者第三方主机
public class RegisterRspConfig {
    public String APPID;
    public int LIFETIME;
    public int TIMEOUT;
}
