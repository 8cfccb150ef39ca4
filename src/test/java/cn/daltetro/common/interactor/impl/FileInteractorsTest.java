/*
 * Robolectric tests that run the download and upload interactors against the test servers. The
 * test instance is itself the callback: each callback stores the path or url it reports in a
 * field. Each test runs the main looper until one of those fields is set. Downloads are then
 * checked on disk and in the per-day listing, and uploads by fetching the returned url and asking
 * the server who uploaded it.
 */
package cn.daltetro.common.interactor.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.daltetro.common.interactor.DownloadFileInteractor;
import cn.daltetro.common.interactor.UploadFileInteractor;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubs.CloudServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class FileInteractorsTest implements DownloadFileInteractor.Callback, UploadFileInteractor.Callback {
    /**
     * These fields start null in every test because JUnit makes a new instance for each test
     * method, so results from one test never carry over.
     */
    private String mDone;
    private String mFailed;
    private String mUploaded;

    @Override
    public void downloadDone(String localPath) {
        mDone = localPath;
    }

    @Override
    public void downloadFailed(String url) {
        mFailed = url;
    }

    @Override
    public void fileUploaded(String fileUrl) {
        mUploaded = fileUrl;
    }

    @Before
    public void setUp() {
        Servers.start();
    }

    @Test
    public void downloadedPictureIsListedUnderItsDate() throws Exception {
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        String url = CloudServer.putFile("pic_1.jpg", picture);
        new DownloadFileInteractorImpl(Collections.singletonList(url), Servers.SN,
                LocalStorageDirectory.FileType.PICTURE, this).execute();
        // The wait ends on either callback, so a failed download does not turn into a ten-second
        // timeout; the assertions below then show which callback fired.
        Waits.until("download", () -> mDone != null || mFailed != null);

        assertTrue(mDone.endsWith("/pic_1.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(Paths.get(mDone)));
        // getAllFiles groups files by day. After this single download there is one group, and it
        // holds only the downloaded path.
        List<List<String>> days = LocalStorageDirectory.getAllFiles(Servers.SN, LocalStorageDirectory.FileType.PICTURE);
        assertEquals(Collections.singletonList(mDone), days.get(0));

        // Listing another type keeps its files whatever their names.
        String log = LocalStorageDirectory.getFileLocalPath(Servers.SN, LocalStorageDirectory.FileType.LOG, "host.txt");
        Files.write(Paths.get(log), picture);
        assertEquals(Collections.singletonList(log), LocalStorageDirectory.getAllFiles(Servers.SN, LocalStorageDirectory.FileType.LOG).get(0));
    }

    @Test
    public void missingFileFails() throws Exception {
        // A url under the file root that was never stored, so the server has nothing to serve. The
        // interactor has to report that same url as failed.
        String url = CloudServer.FILES_URL + "none.jpg";
        new DownloadFileInteractorImpl(Collections.singletonList(url), Servers.SN,
                LocalStorageDirectory.FileType.PICTURE, this).execute();
        Waits.until("failure", () -> mDone != null || mFailed != null);
        assertEquals(url, mFailed);
    }

    @Test
    public void uploadedFileIsServedAtTheReturnedUrl() throws Exception {
        // The upload is attributed to the app's current SN, which the last assertion checks, so it
        // is set before anything runs.
        ClientApp.getInstance().setCurrentSN(Servers.SN);
        byte[] clip = {'#', '!', 'A', 'M', 'R', 0, (byte) 0x80};
        String path = LocalStorageDirectory.getFileLocalPath(Servers.SN, LocalStorageDirectory.FileType.RECORDER, null, "clip.amr");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(clip);
        }
        new UploadFileInteractorImpl(ClientApp.getInstance(), path, this).execute();
        Waits.until("upload", () -> mUploaded != null);

        // Fetches the returned url with a plain OkHttp client and compares the bytes with those
        // written to the local file.
        assertArrayEquals(clip, new OkHttpClient().newCall(new Request.Builder().url(mUploaded).build())
                .execute().body().bytes());
        // uploadedBy is asked with the part of the url after the last slash, e.g. "clip.amr" from
        // ".../clip.amr".
        assertEquals(Servers.SN, CloudServer.uploadedBy(mUploaded.substring(mUploaded.lastIndexOf('/') + 1)));
    }
}
