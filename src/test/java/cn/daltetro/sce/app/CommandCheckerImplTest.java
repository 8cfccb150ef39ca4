/*
 * Tests the filter that decides which incoming commands reach the app. Some command numbers pass
 * without a request, provided they name the current device. Replies pass only once for a request
 * recorded with addCommand. They are matched by number, and for 49 and 51 also by sub-command. A
 * request stops matching after twenty seconds of looper time.
 */
package cn.daltetro.sce.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.daltetro.common.socket.Command;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommandCheckerImplTest {
    private static final String SN = "DY09000001";
    private CommandCheckerImpl mChecker;

    @Before
    public void setUp() {
        // The checker compares each incoming SN with the app's current SN, so the SN is set before
        // the checker is built.
        ClientApp.getInstance().setCurrentSN(SN);
        mChecker = new CommandCheckerImpl();
    }

    /**
     * Puts the SN in argument 0 and, when given, a single sub-command byte in argument 1. For
     * example, command(51, SN, (byte) 0xC6) has two arguments.
     */
    private static Command command(int cmd, String sn, byte... sub) {
        Command command = new Command((short) cmd, 2).addArgument(sn.getBytes());
        return sub.length == 0 ? command : command.addArgument(sub);
    }

    @Test
    public void pushesPassWithoutRequestButNotForAnotherDevice() {
        for (int cmd : new int[]{16, 48, 49, 50, 55, 56, 70}) {
            assertTrue("push " + cmd, mChecker.shouldAllow(command(cmd, SN, (byte) 1)));
        }
        assertFalse(mChecker.shouldAllow(command(56, "DY09000002", (byte) 1)));
    }

    @Test
    public void replyPassesOnceForItsOwnRequest() {
        // With no recorded request, a 28 is dropped.
        assertFalse(mChecker.shouldAllow(command(28, SN)));
        mChecker.addCommand(command(25, SN));
        assertFalse("29 does not answer 25", mChecker.shouldAllow(command(29, SN)));
        assertTrue(mChecker.shouldAllow(command(28, SN)));
        assertFalse("one request, one reply", mChecker.shouldAllow(command(28, SN)));

        // The other request-to-reply pairs checked are 63 answered by 65 and 35 answered by 15.
        mChecker.addCommand(command(63, SN));
        assertTrue(mChecker.shouldAllow(command(65, SN)));
        mChecker.addCommand(command(35, SN));
        assertTrue(mChecker.shouldAllow(command(15, SN)));
    }

    @Test
    public void reply51MatchesTheSubCommandOf49() {
        mChecker.addCommand(command(49, SN, (byte) 0xC6));
        assertFalse(mChecker.shouldAllow(command(51, SN, (byte) 0xC7)));
        assertTrue(mChecker.shouldAllow(command(51, SN, (byte) 0xC6)));

        // The live video request 0xB0 is answered as 0xB1.
        mChecker.addCommand(command(49, SN, (byte) 0xB0));
        assertTrue(mChecker.shouldAllow(command(51, SN, (byte) 0xB1)));
    }

    @Test
    public void requestExpiresAfterTwentySeconds() {
        mChecker.addCommand(command(25, SN));
        // Moves the looper clock 21 seconds ahead without waiting in real time. Only this makes
        // the recorded 25 expire before the 28 arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(mChecker.shouldAllow(command(28, SN)));
    }
}
