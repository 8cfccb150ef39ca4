/*
 * RECEIPT notification whose Config supplies the app id for creating the engine.
 */
package cn.daltetro.sce.rtc;

// IPC、NVR或者第三方主机注册后，云平台发给IPC、NVR或者第三方主机
public class RegisterRsp {
    public String Notify;
    public RegisterRspConfig Config;
    public String Origin;
}
