/*
 * Pairs a picture file string with a selected flag; the file is null and the flag false until set.
 */
package cn.daltetro.sce.presentation.model;

public class PictureStatus {
    /**
     * 图片信息
     */
    private String file;

    /**
     * 图片是否被选中
     */
    private boolean isChoose;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }
}
