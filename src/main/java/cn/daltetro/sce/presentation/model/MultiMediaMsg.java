/*
 * Holds one picture, audio, video or callback message: its file path and type, sender, receiver,
 * duration, status and creation time. All of these are set and read through plain accessors.
 * Sender, receiver and creation time are kept as plain strings, with no parsing or checks.
 */
package cn.daltetro.sce.presentation.model;

/**
 * 多媒体消息：图片/音频/视频文件及其收发信息
 */
public class MultiMediaMsg {
    private String mMsgFilePath;
    private FileType mMsgFileType;
    private String mMsgSender;
    /**
     * Duration is a plain int with no unit check, and it is 0 until set.
     */
    private int mMsgDuration;
    /**状态，时间，发送者，接收者（暂时用字符串）**/
    private String mMsgReceiver;
    private Status mMsgStatus;
    private String mMsgCreationTime;

    public String getMsgReceiver() {
        return mMsgReceiver;
    }

    public void setMsgReceiver(String mMsgReceiver) {
        this.mMsgReceiver = mMsgReceiver;
    }

    public String getMsgCreationTime() {
        return mMsgCreationTime;
    }

    public void setMsgCreationTime(String mMsgCreationTime) {
        this.mMsgCreationTime = mMsgCreationTime;
    }

    public String getMsgFilePath() {
        return mMsgFilePath;
    }

    public void setMsgFilePath(String mMsgFilePath) {
        this.mMsgFilePath = mMsgFilePath;
    }

    public FileType getMsgFileType() {
        return mMsgFileType;
    }

    public void setMsgFileType(FileType mMsgFileType) {
        this.mMsgFileType = mMsgFileType;
    }

    public String getMsgSender() {
        return mMsgSender;
    }

    public void setMsgSender(String mMsgSender) {
        this.mMsgSender = mMsgSender;
    }

    public int getMsgDuration() {
        return mMsgDuration;
    }

    public void setMsgDuration(int mMsgDuration) {
        this.mMsgDuration = mMsgDuration;
    }

    public Status getMsgStatus() {
        return mMsgStatus;
    }

    public void setMsgStatus(Status mMsgStatus) {
        this.mMsgStatus = mMsgStatus;
    }

    /**
     * Each value combines direction and read state: sent or received, each read or not yet read,
     * plus NOT_RECEIVED.
     */
    public enum Status {
        SEND_NOT_READ, SEND_READ, RECEIVED_NOT_READ, RECEIVED_READ, NOT_RECEIVED
    }

    /**
     * The file type tells the kind of media that mMsgFilePath points to.
     */
    public enum FileType {
        PICTURE, AUDIO, VIDEO, CALLBACK
    }
}
