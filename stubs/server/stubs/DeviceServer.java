/*
 * Stand-in for the relay server and the S09 devices behind it (a device: plain), on loopback.
 * It speaks the Command frame (cn.daltetro.common.socket.Command) and keeps each device's state
 * in memory, so what one command sets is what a later one reads.
 *   25 [sn, password, ...] -> 28 [sn, "code:text"]: 0 logged in, 503 wrong password, 504 offline
 *   26 [sn]                -> 29 [sn]
 *   54 [sn]                -> 55 [sn, "1:text"], then 56 [sn, status bytes]; 55 [sn, "504:..."]
 *                             for a device offline, "503:..." when not logged in to it
 *   49 [sn, sub, ...]      -> 51 [sn, sub, ...] and device pushes (DeviceCommands), only to a
 *                             client logged in to sn
 *   63 [sn]                -> 65 [sn, number 1..5, "note1|...|note5", number 6] (phone book)
 *   34 [sn, number 1..5(, "note1|...|note5", number 6)] -> 43 [sn]
 *   35 [sn]                -> 15 [sn, URL of the picture taken, served by CloudServer]
 *   37 [sn]                -> 45 [sn]: armed and disarmed in turn (status byte 0)
 *   0 (heartbeat)          -> 0 (counted in HEARTBEATS)
 * pushMemo leaves a memo in the cloud and pushes it as 70 [sn, type, url, memo XML].
 * Reports to the phones logged in to a device: 49 [sn, 0xD6, viewers] each time a live video
 * link to it opens or closes (as GLMediaView's streamer side hears), and reportStation's
 * 49 [sn, 0xE5, mode, id, pos, sn, ip, name].
 */
package stubs;

import cn.daltetro.common.socket.Command;

import com.taltavik.rvs.viewer.ui.GLMediaView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceServer {
    public static final int PORT = 9500;

    private static final Map<String, DeviceState> sDevices = new ConcurrentHashMap<>();

    /** One device: its password, whether it is online, its settings and its status bytes. */
    public static class DeviceState {
        public final String sn;
        public volatile String password;
        public volatile boolean online = true;
        /** How the device answers a phone's call (CallServer): READY, BUSY, or null to only ring. */
        public volatile String callAnswer = "READY";
        /** "C": a device without camera. */
        public volatile String deviceType = "N";
        public volatile String version = "V2.2.0";
        /** A newer firmware the update check offers, or null. */
        public volatile String newFirmware;
        /**
         * guard, battery %, charging, network (1 Wi-Fi), signal, temperature integer and
         * decimal parts, humidity, -, local recording, activities (low byte), unread messages,
         * activities (high byte), mode
         */
        public byte[] status = {0, 80, 0, 1, 9, 25, 5, 60, 0, 0, 3, 0, 0, 0};

        // Settings (DeviceCommands reads and writes them)
        public volatile int mode;
        public volatile int activeVideo;
        public volatile int bdSpeech = 2;
        public volatile int volume = 60;
        public volatile int photoResolution;
        public volatile int videoResolution = 1;
        public volatile byte doorTip = 1;
        public volatile boolean reminderOn;
        public volatile int reminderDays = 3;
        public volatile boolean alarmOn;
        public volatile boolean fillLight;
        public volatile int alarmStart = 8;
        public volatile int alarmEnd = 20;
        public volatile String voiceUrl;
        public final byte[][] schedules = new byte[3][10];
        public volatile boolean wifiOn = true;
        public volatile boolean hasSim = true;
        public volatile boolean apOn;
        public volatile String apName;
        public volatile String apPassword = "12345678";
        /** Saved networks, as WifiInfo's JSON (mSSID, mStrength, mStatus 0 = connected, mNetworkId). */
        public final List<JSONObject> wifi = new ArrayList<>();
        /** Networks in range. */
        public final List<String> ssidsInRange = new ArrayList<>();
        /**
         * Peripherals as the app's Peripheral JSON: id (the device's number for it), type,
         * subtype, name, description, usage, status.
         */
        public final List<JSONObject> peripherals = new ArrayList<>();
        /** Temperature readings by day (yyyyMMdd): lines "HHmm" + tenths of a degree, e.g. "0830235". */
        public final Map<String, List<String>> temperatures = new ConcurrentHashMap<>();
        /** Activity records by day (yyyyMMdd), as the app's ActivityRecord JSON. */
        public final Map<String, List<JSONObject>> activities = new ConcurrentHashMap<>();
        /** Phone book: six numbers and the notes of the first five. */
        public final String[] numbers = {"", "", "", "", "", ""};
        public final String[] notes = {"", "", "", "", ""};
        /** Phone users bound to the device (0xA5), and the codes sent to phones (0xA4). */
        public final Set<String> users = ConcurrentHashMap.newKeySet();
        public final Map<String, String> userCodes = new ConcurrentHashMap<>();
        /** The peripheral whose pairing button is pressed: the next pairing (0xBA) reports it. */
        public volatile JSONObject pairing;
        /** Whether the device is pairing: from 0xBA until 0xBD. */
        public volatile boolean pairingOpen;
        private int mNextPeripheralId = 1;

        DeviceState(String sn, String password) {
            this.sn = sn;
            this.password = password;
            apName = "S09-" + sn.substring(sn.length() - 4);
            try {
                wifi.add(new JSONObject().put("mSSID", "Home").put("mStrength", 80).put("mStatus", 0).put("mNetworkId", 1));
                ssidsInRange.add("Home");
                ssidsInRange.add("Office");
                peripherals.add(newPeripheral(14, 1, "门磁", "@大门", 1, 0));
                peripherals.add(newPeripheral(8, 1, "SOS按钮", "@卧室", 1, 0));
                // What the device measured and saw today and the day before
                Calendar day = Calendar.getInstance();
                for (int back = 0; back < 2; back++) {
                    List<String> readings = new ArrayList<>();
                    int hours = back == 0 ? day.get(Calendar.HOUR_OF_DAY) + 1 : 24;
                    for (int hour = 0; hour < hours; hour++) {
                        int tenths = 235 + (int) Math.round(30 * Math.sin((hour - 9) * Math.PI / 12));
                        readings.add(String.format("%02d00%03d", hour, tenths));
                    }
                    String date = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
                    temperatures.put(date, readings);
                    activities.put(date, new ArrayList<>(Arrays.asList(
                            new JSONObject().put("time", "07:10:05").put("triggerName", "门磁").put("description", "大门"),
                            new JSONObject().put("time", "07:42:30").put("triggerName", "人体感应"))));
                    day.add(Calendar.DAY_OF_MONTH, -1);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** A peripheral with a new number, not yet added. */
        public synchronized JSONObject newPeripheral(int type, int subtype, String name, String description, int usage,
                                                     int status) throws Exception {
            return new JSONObject().put("id", mNextPeripheralId++).put("type", type).put("subtype", subtype)
                    .put("name", name).put("description", description).put("usage", usage).put("status", status);
        }

        JSONObject peripheral(int id) throws Exception {
            for (JSONObject p : peripherals) {
                if (p.getInt("id") == id) {
                    return p;
                }
            }
            return null;
        }

        String peripheralsJson() {
            return new JSONArray(peripherals).toString();
        }
    }

    /** One client connection and the devices it is logged in to. */
    static class Session {
        private final OutputStream mOut;
        final Set<String> subscribed = ConcurrentHashMap.newKeySet();

        Session(OutputStream out) {
            mOut = out;
        }

        void send(int cmd, String sn, byte[]... arguments) throws IOException {
            Command command = new Command((short) cmd, arguments.length + 1).addArgument(sn.getBytes());
            for (byte[] argument : arguments) {
                command.addArgument(argument);
            }
            synchronized (mOut) {
                mOut.write(command.pack());
                mOut.flush();
            }
        }

        /** Sends later, from another thread, as a device's own report does. */
        void sendLater(final long delayMillis, final int cmd, final String sn, final byte[]... arguments) {
            daemon(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delayMillis);
                        send(cmd, sn, arguments);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    public static final AtomicInteger HEARTBEATS = new AtomicInteger();
    private static final Set<Session> sSessions = ConcurrentHashMap.newKeySet();

    /** The device leaves a memo in the cloud and pushes it to the phones logged in to it. */
    public static void pushMemo(String sn, CloudServer.Memo memo) throws IOException {
        CloudServer.addMemo(sn, memo);
        for (Session session : sSessions) {
            if (session.subscribed.contains(sn)) {
                session.send(70, sn, memo.type.getBytes(), memo.url.getBytes("UTF-8"), memo.xml().getBytes("UTF-8"));
            }
        }
    }

    /** Sends a device's report to the phones logged in to it, from another thread. */
    private static void report(String sn, byte[]... arguments) {
        for (Session session : sSessions) {
            if (session.subscribed.contains(sn)) {
                session.sendLater(0, 49, sn, arguments);
            }
        }
    }

    /** The device reports a station it passed: mode 0 up, 1 down; id and pos as the device has them. */
    public static void reportStation(String sn, int mode, int id, int pos, String ip, String name) throws IOException {
        report(sn, new byte[]{(byte) 0xE5}, new byte[]{(byte) mode}, new byte[]{(byte) id}, new byte[]{(byte) pos},
                sn.getBytes(), ip.getBytes(), name.getBytes("UTF-8"));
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
        // A live video link's cid is the device's SN's digits (see the 0xB0 answer).
        GLMediaView.sViewerCountListener = new GLMediaView.ViewerCountListener() {
            @Override
            public void onViewerCount(long cid, int count) {
                for (String sn : sDevices.keySet()) {
                    if (Long.parseLong(sn.replaceAll("\\D", "")) == cid) {
                        report(sn, new byte[]{(byte) 0xD6}, String.valueOf(count).getBytes());
                    }
                }
            }
        };
        listen(PORT, new Connection() {
            @Override
            public void serve(Socket socket) {
                DeviceServer.serve(socket);
            }
        });
    }

    /** How a stand-in serves one accepted connection. */
    interface Connection {
        void serve(Socket socket);
    }

    /** Accepts connections on a loopback port, each served on a daemon thread of its own. */
    static void listen(int port, final Connection connection) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                connection.serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    /** Reads the next Command frame: its head holds the frame's length. */
    static Command read(DataInputStream in) throws IOException {
        byte[] head = new byte[6];
        in.readFully(head);
        byte[] frame = new byte[Command.getInteger(head, 2)];
        System.arraycopy(head, 0, frame, 0, 6);
        in.readFully(frame, 6, frame.length - 6);
        return Command.from(frame);
    }

    private static void serve(Socket socket) {
        Session session = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            session = new Session(socket.getOutputStream());
            sSessions.add(session);
            while (true) {
                handle(read(in), session);
            }
        } catch (Exception e) {
            // A closed connection gets no more pushes.
            if (session != null) {
                sSessions.remove(session);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void handle(Command cmd, Session session) throws Exception {
        if (cmd.getCmd() == 0) {
            HEARTBEATS.incrementAndGet();
            synchronized (session.mOut) {
                session.mOut.write(new Command((short) 0, 0).pack());
                session.mOut.flush();
            }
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
                    session.subscribed.add(sn);
                    result = "0:登录成功";
                }
                session.send(28, sn, result.getBytes());
                break;
            case 26:
                session.subscribed.remove(sn);
                session.send(29, sn);
                break;
            case 54:
                if (device == null || !device.online) {
                    session.send(55, sn, "504:设备不在线".getBytes());
                    break;
                }
                if (!session.subscribed.contains(sn)) {
                    session.send(55, sn, "503:未登录主机".getBytes());
                    break;
                }
                session.send(55, sn, "1:正在获取状态".getBytes());
                session.send(56, sn, device.status);
                break;
            case 49:
                if (session.subscribed.contains(sn)) {
                    DeviceCommands.answer(device, cmd, session);
                }
                break;
            case 35:
                if (session.subscribed.contains(sn)) {
                    session.send(15, sn, CloudServer.putFile("pic_" + sn + "_" + System.currentTimeMillis() + ".jpg",
                            DeviceCommands.picture()).getBytes());
                }
                break;
            case 37:
                if (session.subscribed.contains(sn)) {
                    device.status[0] = (byte) (device.status[0] == 0 ? 1 : 0);
                    session.send(45, sn);
                }
                break;
            case 63:
                if (session.subscribed.contains(sn)) {
                    String[] n = device.numbers;
                    session.send(65, sn, n[0].getBytes(), n[1].getBytes(), n[2].getBytes(), n[3].getBytes(),
                            n[4].getBytes(), String.join("|", device.notes).getBytes("UTF-8"), n[5].getBytes());
                }
                break;
            case 34:
                if (session.subscribed.contains(sn)) {
                    for (int i = 0; i < 5; i++) {
                        device.numbers[i] = new String(cmd.getArgument(i + 1));
                    }
                    if (cmd.getArgumentNumber() == 8) {
                        System.arraycopy(new String(cmd.getArgument(6), "UTF-8").split("\\|", -1), 0, device.notes, 0, 5);
                        device.numbers[5] = new String(cmd.getArgument(7));
                    }
                    session.send(43, sn);
                }
                break;
            default:
                break;
        }
    }

    static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
