/*
 * Stand-in for the relay server and the S09 devices behind it (a device: plain), on loopback.
 * It speaks the Command frame (cn.daltetro.common.socket.Command) and keeps each device's state
 * in memory, so what one command sets is what a later one reads.
 *   25 [sn, password, ...] -> 28 [sn, "code:text"]: 0 logged in, 503 wrong password, 504 offline
 *   26 [sn]                -> 29 [sn]
 *   54 [sn]                -> 55 [sn, "1:text"], then 56 [sn, status bytes]
 *   49 [sn, sub, ...]      -> 51 [sn, sub, ...] (see answer49), only to a client logged in to sn
 *   0 (heartbeat)          -> 0
 */
package stubs;

import cn.daltetro.common.socket.Command;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceServer {
    public static final int PORT = 9500;

    private static final Map<String, DeviceState> sDevices = new ConcurrentHashMap<>();

    /** One device: its password, whether it is online, its settings and its status bytes. */
    public static class DeviceState {
        public final String sn;
        public volatile String password;
        public volatile boolean online = true;
        /** "C": a device without camera. */
        public volatile String deviceType = "N";
        public volatile String version = "V2.2.0";
        /**
         * guard, battery %, charging, network (1 Wi-Fi), signal, temperature integer and
         * decimal parts, humidity, -, local recording, activities (low byte), unread messages,
         * activities (high byte), mode
         */
        public byte[] status = {0, 80, 0, 1, 9, 25, 5, 60, 0, 0, 3, 0, 0, 0};

        DeviceState(String sn, String password) {
            this.sn = sn;
            this.password = password;
        }
    }

    public static DeviceState addDevice(String sn, String password) {
        DeviceState device = new DeviceState(sn, password);
        sDevices.put(sn, device);
        return device;
    }

    public static DeviceState device(String sn) {
        return sDevices.get(sn);
    }

    static void start() throws IOException {
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void serve(Socket socket) {
        Set<String> subscribed = new HashSet<>();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[6];
                in.readFully(head);
                int length = Command.getInteger(head, 2);
                byte[] frame = new byte[length];
                System.arraycopy(head, 0, frame, 0, 6);
                in.readFully(frame, 6, length - 6);
                handle(Command.from(frame), subscribed, out);
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void handle(Command cmd, Set<String> subscribed, OutputStream out) throws IOException {
        if (cmd.getCmd() == 0) {
            send(out, new Command((short) 0, 0));
            return;
        }
        String sn = new String(cmd.getArgument(0));
        DeviceState device = sDevices.get(sn);
        switch (cmd.getCmd()) {
            case 25:
                String result;
                if (device == null || !device.online) {
                    result = "504:设备不在线";
                } else if (!device.password.equals(new String(cmd.getArgument(1)))) {
                    result = "503:密码错误";
                } else {
                    subscribed.add(sn);
                    result = "0:登录成功";
                }
                send(out, reply(28, sn, result.getBytes()));
                break;
            case 26:
                subscribed.remove(sn);
                send(out, reply(29, sn));
                break;
            case 54:
                if (!subscribed.contains(sn)) {
                    send(out, reply(55, sn, "503:未登录主机".getBytes()));
                    break;
                }
                send(out, reply(55, sn, "1:正在获取状态".getBytes()));
                send(out, reply(56, sn, device.status));
                break;
            case 49:
                if (subscribed.contains(sn)) {
                    byte[][] answer = answer49(device, cmd);
                    if (answer != null) {
                        send(out, reply(51, sn, answer));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The arguments after the SN of the 51 that answers a 49, the sub-command first; null when
     * the device does not answer it.
     *   0xA7 -> the device's version; 0xD0 -> the URL of its log
     */
    private static byte[][] answer49(DeviceState device, Command cmd) {
        byte[] sub = cmd.getArgument(1);
        switch (sub[0] & 0xFF) {
            case 0xA7:
                return new byte[][]{sub, device.version.getBytes()};
            case 0xD0:
                String log = "主机 " + device.sn + " 日志\n版本 " + device.version + "\n";
                return new byte[][]{sub, CloudServer.putFile("log_" + device.sn + ".txt", log.getBytes()).getBytes()};
            default:
                return null;
        }
    }

    private static Command reply(int cmd, String sn, byte[]... arguments) {
        Command reply = new Command((short) cmd, arguments.length + 1).addArgument(sn.getBytes());
        for (byte[] argument : arguments) {
            reply.addArgument(argument);
        }
        return reply;
    }

    private static void send(OutputStream out, Command cmd) throws IOException {
        synchronized (out) {
            out.write(cmd.pack());
            out.flush();
        }
    }

    static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
