/*
 * Starts the server stand-ins once per process, all on loopback: CloudServer (HTTP, ports 8080
 * and 80) with Accounts (the account and binding services it serves), DeviceServer (device
 * socket, port 9500) and CallServer (call platform, port 4443); stubs/hosts maps the app's host
 * names there.
 * It also adds the stand-in's devices and an account (Accounts.MOBILE) that is the master of
 * the first one.
 */
package stubs;

public class Servers {
    public static final String SN = "DY09000001";
    public static final String PASSWORD = "123456";
    public static final String SN2 = "DY09000002";
    public static final String PASSWORD2 = "654321";

    private static boolean sStarted;

    public static synchronized void start() {
        if (sStarted) {
            return;
        }
        try {
            DeviceServer.start();
            CloudServer.start();
            CallServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
        DeviceServer.addDevice(SN, PASSWORD);
        DeviceServer.addDevice(SN2, PASSWORD2);
        Accounts.addAccount(Accounts.MOBILE, Accounts.PASSWORD);
        Accounts.bind(Accounts.MOBILE, SN, true, "客厅");
        sStarted = true;
    }
}
