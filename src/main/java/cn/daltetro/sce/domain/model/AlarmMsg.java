/*
 * Holds one alarm record as a mutable bean: the sending device, where the alarm video is stored
 * locally, the alarm time as text, and whether it has been read. Every field stays null until its
 * setter is called.
 */
package cn.daltetro.sce.domain.model;

public class AlarmMsg {
    public enum State {
        READ,
        NOT_READ
    }

    /*发送报警信息的设备SN*/
    private String mSender ;

    /*报警视频到达本地的路径*/
    private String mlocalPath;

    /*报警信息的时间*/
    private String mDate;

    /*报警信息状态，包括看了和未看*/
    private State mState;

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getLocalPath() {
        return mlocalPath;
    }

    public void setLocalPath(String localPath) {
        this.mlocalPath = localPath;
    }


    public State getState() {
        return mState;
    }

    public void setState(State state) {
        this.mState = state;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        this.mSender = sender;
    }
}
