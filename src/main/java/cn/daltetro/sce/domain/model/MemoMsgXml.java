/*
 * Carries one memo message as a mutable bean with a numeric creation time and three text fields
 * for memo type, URL and file type. The time defaults to 0 and the strings to null until set.
 */
package cn.daltetro.sce.domain.model;

/*
  备忘录消息的数据模型
 */
public class MemoMsgXml {
    private long mCeateTime;
    private String mMemoType;
    private  String mUrl;
    private String mFileType;

    public long getCeateTime() {
        return mCeateTime;
    }

    public void setCeateTime(long ceateTime) {
        this.mCeateTime = ceateTime;
    }

    public String getMemoType() {
        return mMemoType;
    }

    public void setMemoType(String memoType) {
        this.mMemoType = memoType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String fileType) {
        this.mFileType = fileType;
    }
}
