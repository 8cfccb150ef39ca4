/*
 * Drives GetOfflineMsgInteractorImpl against the stub cloud server and keeps whichever of its two
 * callbacks fires in a field, which the test then polls. One test stores memos on both sides of a
 * time window and expects only the one inside it back. The other passes a bad password and expects
 * the failure callback.
 */
package cn.daltetro.sce.domain.interactors.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.daltetro.common.utils.DateAndTime;
import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.domain.interactors.GetOfflineMsgInteractor;
import cn.daltetro.sce.domain.model.MemoMsg;
import cn.daltetro.sce.domain.model.Memos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import stubs.CloudServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class GetOfflineMsgInteractorImplTest implements GetOfflineMsgInteractor.Callback {
    /**
     * Set only by the callbacks. Both start null on each test's fresh instance, so a non-null
     * value means the interactor has answered.
     */
    private Memos mMemos;
    private String mError;

    @Override
    public void getMsgSucess(Memos memos) {
        mMemos = memos;
    }

    @Override
    public void failedToGetMsg(String error) {
        mError = error;
    }

    @Before
    public void setUp() {
        Servers.start();
    }

    /**
     * Formats in the year-to-second pattern that the interactor's time bounds are passed in.
     */
    private static String time(long millis) {
        return DateAndTime.getTimeInFormat(new Date(millis), DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);
    }

    @Test
    public void returnsTheMemosOfTheTimeRange() throws Exception {
        long now = System.currentTimeMillis();
        // One minute old, so inside the three-day window queried below. The next memo is five days
        // old and falls outside it, so exactly one memo should come back.
        CloudServer.addMemo(Servers.SN2, new CloudServer.Memo("alarm", "门被打开", now - 60000));
        CloudServer.addMemo(Servers.SN2, new CloudServer.Memo("alarm", "太早", now - 5 * 86400000L));

        new GetOfflineMsgInteractorImpl(Servers.SN2, Servers.PASSWORD2, time(now - 3 * 86400000L), time(now), this).execute();
        // Ends on either callback, so a failure stops the wait as well as a success.
        Waits.until("memos", () -> mMemos != null || mError != null);

        MemoMsg[] data = mMemos.getMemos().getData();
        assertEquals(1, data.length);
        // The memo's text comes back in the Url element of the returned XML.
        assertEquals("门被打开", Utils.getXmlElementByTag(data[0].getXml(), "Url"));
        assertEquals("alarm", Utils.getXmlElementByTag(data[0].getXml(), "MemoType"));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        long now = System.currentTimeMillis();
        new GetOfflineMsgInteractorImpl(Servers.SN2, "000000", time(now - 86400000L), time(now), this).execute();
        Waits.until("failure", () -> mMemos != null || mError != null);
        assertNotNull(mError);
    }
}
