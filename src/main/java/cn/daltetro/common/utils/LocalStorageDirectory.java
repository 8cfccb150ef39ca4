/*
 * Builds and scans folders for each file type under an S09 directory at the root of external
 * storage. A path has these parts in order: the root, an optional serial folder, the type folder,
 * an optional yyyyMMdd date folder, and the file name. getFileLocalPath creates the missing
 * folders as a side effect and returns the full file path. getAllFiles lists one type's date
 * folders, newest date first, and groups each folder's file paths. For picture, thumbnail and
 * media types, the listing filters delete any entry whose extension does not match, so reading a
 * folder can remove files from disk.
 */
package cn.daltetro.common.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LocalStorageDirectory {
    // 手机外部存储的根路径
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "S09";

    /**
     * Accepts names ending in .jpg. Any other listed entry is deleted when it is rejected, and the
     * result of delete is ignored. A subfolder is deleted only if it is empty.
     */
    private static FilenameFilter sValidPictureFilter = new FilenameFilter() {
        public boolean accept(File directory, String fileName) {
            if (fileName.endsWith(".jpg")) {
                return true;
            } else {
                File file = new File(directory, fileName);
                file.delete();
                return false;
            }
        }
    };

    /**
     * Works like the picture filter but keeps .mp4 and .amr. The suffix match is case-sensitive,
     * so a name ending in .MP4 counts as another type and is deleted.
     */
    private static FilenameFilter sValidVideoOrAudioFilter = new FilenameFilter() {
        public boolean accept(File directory, String fileName) {
            if (fileName.endsWith(".mp4") || fileName.endsWith(".amr"))
                return true;
            else {
                File file = new File(directory, fileName);
                file.delete();
                return false;
            }
        }
    };

    /**
     * 支持的文件类型
     */
    public enum FileType {
        /**
         * Each constant's description is the folder name used in built paths; for example, PICTURE
         * maps to Pictures.
         */
        PICTURE("Pictures"),
        MEDIA_RECEIVED("MediaReceived"),
        MEDIA_SEND("MediaSend"),
        THUMBNAIL("Thumbnail"),
        LOG("Log"),
        RECORD_VIDEO("RecordVideo"),
        ALARM_FILES("AlarmFiles"),
        DATA("Data"),
        ACTIVITIES("Activities"),
        RECORDER("SoundRecorder");


        private final String description;

        private FileType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * 过滤获取指定的文件路径
     * 并以逆序返回
     * 即返回结果集中，最上面的是最新的文件
     *
     * @param dir      要获取文件的文件夹路径，类型为文件对象
     * @param fileType 文件类型
     * @return 逆序后的文件路径的字符串列表
     */
    private static List<String> getAllFilesFrom(File dir, FileType fileType) {
        List<String> result = new ArrayList<String>();
        // Types not listed below are listed unfiltered, so none of their files are deleted.
        FilenameFilter filenameFilter = null;

        switch (fileType) {
            case PICTURE:
            case THUMBNAIL:
                filenameFilter = sValidPictureFilter;
                break;
            case RECORD_VIDEO:
            case MEDIA_RECEIVED:
            case MEDIA_SEND:
                filenameFilter = sValidVideoOrAudioFilter;
                break;
            default:
                break;
        }

        // With a null filter, list returns every name. list returns null if dir cannot be read as
        // a directory; getAllFiles only calls this for folders that have just listed at least one
        // entry.
        String[] fileArray = dir.list(filenameFilter);

        int length = fileArray.length;
        for (int i = 0; i < fileArray.length; i++) {
            // Indexes from the end, so the names come out in the reverse of the order list
            // returned; for example, a list of [a, b, c] yields the paths for c, b, a. File.list
            // does not promise any order.
            result.add(dir + File.separator + fileArray[length - 1 - i]);
        }

        return result;
    }

    private static String getFileTypeDir(FileType fileType) {
        return getFileTypeDir(null, fileType);
    }

    /**
     * Builds the same prefix as getFileLocalPath but with no date folder, and it creates nothing.
     * A null sn leaves out the serial level, giving ROOT_DIR/Log for LOG.
     */
    private static String getFileTypeDir(String sn, FileType fileType) {
        StringBuilder sb = new StringBuilder();
        sb.append(ROOT_DIR);
        sb.append(File.separator);
        if (sn != null) {
            sb.append(sn);
            sb.append(File.separator);
        }
        sb.append(fileType.getDescription());

        return sb.toString();
    }

    /**
     * 获取文件在本地的保存路径
     *
     * @param fileType 文件类型
     * @param fileName 文件名称
     * @return String 文件在本地的保存路径
     */
    public static String getFileLocalPath(FileType fileType, String fileName) {
        // A null date skips the date folder, so the file goes directly into the type folder.
        return getFileLocalPath(null, fileType, null, fileName);
    }

    public static String getFileLocalPath(String sn, FileType fileType, String fileName) {
        // Uses the current date, so the file goes into a yyyyMMdd folder for today.
        return getFileLocalPath(sn, fileType, new Date(), fileName);
    }

    public static String getFileLocalPath(String sn, FileType fileType, Date date, String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append(ROOT_DIR);
        sb.append(File.separator);
        if (sn != null) {
            sb.append(sn);
            sb.append(File.separator);
        }
        sb.append(fileType.getDescription());

        // 创建日期文件夹
        if (date != null) {
            sb.append(File.separator);
            sb.append(DateAndTime.getTimeInFormat(date, DateAndTime.Format.YYYYMMDD));
        }

        File file = new File(sb.toString());

        if (!file.exists()) {
            // mkdirs also creates missing parent folders. Its result is ignored, so the path is
            // returned even if the folder could not be created.
            file.mkdirs();
        }

        sb.append(File.separator);
        sb.append(fileName);

        // For example, a null sn, PICTURE, a null date and the name a.jpg give
        // ROOT_DIR/Pictures/a.jpg.
        return sb.toString();
    }

    /**
     * 取得文件夹列表，此列表以日期排序
     *
     * @param fileType 文件类型
     * @return List<List<String>>
     */
    public static List<List<String>> getAllFiles(FileType fileType) {
        return getAllFiles(null, fileType);
    }

    public static List<List<String>> getAllFiles(String sn, FileType fileType) {
        List<List<String>> fileArrayList = new ArrayList<List<String>>();

        String fileTypeDir = getFileTypeDir(sn, fileType);

        File fileTypeLists = new File(fileTypeDir);

        // 文件夹名称的过滤器
        FileFilter dirFileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                }
                return false;
            }
        };

        // listFiles returns null when the type folder does not exist; the result list then stays
        // empty.
        File[] dirs = fileTypeLists.listFiles(dirFileFilter);

        // 对日期文件夹排序
        if (dirs != null) {
            Arrays.sort(dirs, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Each folder name is parsed as an int, so every subfolder needs a numeric
                    // name such as a yyyyMMdd date; any other name throws NumberFormatException.
                    // The sort is ascending by that number.
                    long result = Integer.parseInt(lhs.getName()) - Integer.parseInt(rhs.getName());
                    return result > 0 ? 1 : (result == 0 ? 0 : -1);
                }
            });
        }

        List<String> tempList;

        // 分组保存日期文件夹下的所有文件
        if (dirs != null) {
            int length = dirs.length;
            for (int i = 0; i < dirs.length; i++) {
                // Empty folders are skipped, and so is a folder whose files all fail the filter.
                if (dirs[length - 1 - i].list().length > 0) {
                    // Walks the sorted array from its end, so groups come out newest date first.
                    // Listing a folder can delete its mismatched files.
                    tempList = getAllFilesFrom(dirs[length - 1 - i], fileType);
                    if (!tempList.isEmpty()) {
                        fileArrayList.add(tempList);
                    }
                }
            }
        }

        return fileArrayList;
    }
}
