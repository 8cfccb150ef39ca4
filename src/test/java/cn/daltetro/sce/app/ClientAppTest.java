/*
 * Robolectric tests of the app's device-socket client against the local device server. The test
 * registers on the EventBus and records every Command the app posts. waitFor runs the main looper
 * until a command with a given number arrives. One test logs in with the right password and asks
 * for status; the other is refused and then unsubscribes.
 */
package cn.daltetro.sce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.presentation.model.DeviceStatus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ClientAppTest {
    /**
     * A copy-on-write list because EventBus delivers on the posting thread, which can differ from
     * the test thread that scans the list.
     */
    private final List<Command> mReceived = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onCommand(Command cmd) {
        mReceived.add(cmd);
    }

    @Before
    public void setUp() {
        Servers.start();
        EventBus.getDefault().register(this);
    }

    /**
     * Unregistering and closing the connection keep one test's socket and events from reaching the
     * next test.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        ClientApp.closeServer();
    }

    /**
     * Returns the first recorded command with that number, since find scans in arrival order.
     */
    private Command waitFor(final int cmd) throws Exception {
        Waits.until("command " + cmd, () -> find(cmd) != null);
        return find(cmd);
    }

    private Command find(int cmd) {
        for (Command c : mReceived) {
            if (c.getCmd() == cmd) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void connectsSubscribesAndGetsStatus() throws Exception {
        ClientApp app = ClientApp.getInstance();
        app.setCurrentSN(Servers.SN);
        app.setCurrentPassword(Servers.PASSWORD);
        app.setTAG("ClientAppTest");

        // CONNECTED makes the app subscribe (25) with the stored SN, password and tag.
        ClientApp.connectServer("127.0.0.1", String.valueOf(DeviceServer.PORT));
        // The 28 reply carries the SN as argument 0 and a status text as argument 1. A "0:" prefix
        // is what counts as a successful login here.
        Command login = waitFor(28);
        assertEquals(Servers.SN, new String(login.getArgument(0)));
        assertTrue(new String(login.getArgument(1)).startsWith("0:"));

        // Sends command 54 with the SN. The test expects a 55 reply whose text starts with "1:",
        // then a 56 whose argument 1 parses into a status of 80 battery and Wi-Fi, as the server
        // reports for this device.
        app.sendCommand(new Command((short) 54, 1).addArgument(Servers.SN.getBytes()));
        assertTrue(new String(waitFor(55).getArgument(1)).startsWith("1:"));
        DeviceStatus status = DeviceStatus.from(waitFor(56).getArgument(1));
        assertEquals(80, status.getBatteryRemaining());
        assertEquals(DeviceStatus.NetworkStatus.WIFI, status.getNetworkStatus());
    }

    @Test
    public void wrongPasswordIsRefusedAndUnsubscribeAnswered() throws Exception {
        ClientApp app = ClientApp.getInstance();
        app.setCurrentSN(Servers.SN);
        app.setCurrentPassword("000000");
        ClientApp.connectServer("127.0.0.1", String.valueOf(DeviceServer.PORT));
        // With a wrong password the same 28 reply arrives, but its text starts with "503:" instead
        // of "0:".
        assertTrue(new String(waitFor(28).getArgument(1)).startsWith("503:"));

        // unSubscribe is still answered after a refused login, and the 29 reply names the SN.
        app.unSubscribe();
        assertEquals(Servers.SN, new String(waitFor(29).getArgument(0)));
    }
}
