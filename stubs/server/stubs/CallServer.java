/*
 * Stand-in for the RTC signalling server (the call platform RTCServerConnector talks to), on
 * loopback port 4443, speaking the Command frame. Phones log in with their account; devices are
 * the device stand-in's, each answering a call from a phone as its DeviceState says. When a call
 * is answered, the device takes part in the media channel through the Agora stand-in.
 *   1 [mobile, password]                 -> 8 (register), or the connection is closed
 *   73 {"Method":"Register",...}         -> 73 RECEIPT {Config{APPID, LIFETIME, TIMEOUT}, Origin}
 *   73 {"Method":"Call","Callee":"SN@S09"} -> 73 CALLED {CallId, LineId, Status: callee online},
 *                                           then ANSWER {Status READY|BUSY|OFFLINE, ...} when
 *                                           the device answers (it may only ring)
 *   73 {"Method":"Answer",CallId,Status} -> a device's call to the phone is answered; READY is
 *                                           confirmed with ANSWER READY and the channel to join
 *   73 {"Method":"HangUp",CallId}        -> the call ends; the device leaves the channel
 * A device's call to a phone (call) sends 73 CALL; its hang-up (hangUp) sends 73 HANG_UP.
 * Frames to one phone are sent at least 100 ms apart, as the app reads one frame at a time.
 */
package stubs;

import cn.daltetro.common.socket.Command;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CallServer {
    public static final int PORT = 4443;
    public static final String APPID = "stand-in-app";

    private static final Map<String, Phone> sPhones = new ConcurrentHashMap<>();
    private static final Map<String, Call> sCalls = new ConcurrentHashMap<>();
    private static final AtomicInteger sIds = new AtomicInteger();

    /** A call between a phone and a device; state RINGING, TALKING, BUSY, OFFLINE or ENDED. */
    public static class Call {
        public final String id;
        public final String mobile;
        public final String sn;
        public final boolean fromDevice;
        public volatile String state = "RINGING";
        final String line;
        final int phoneUid;
        final int deviceUid;
        private RtcEngine mDeviceMedia;

        Call(String mobile, String sn, boolean fromDevice) {
            int n = sIds.incrementAndGet();
            id = "call-" + n;
            line = "line-" + n;
            phoneUid = 1000 + 2 * n;
            deviceUid = phoneUid + 1;
            this.mobile = mobile;
            this.sn = sn;
            this.fromDevice = fromDevice;
            sCalls.put(id, this);
        }

        JSONObject notice(String notify) throws Exception {
            return new JSONObject().put("Notify", notify).put("CallId", id).put("LineId", line)
                    .put("Target", fromDevice ? mobile : sn + "@S09")
                    .put("Caller", new JSONObject().put("name", fromDevice ? sn : mobile))
                    .put("Callee", new JSONObject().put("name", fromDevice ? mobile : sn))
                    .put("Object", new JSONObject().put("UID", phoneUid).put("TOKEN_OR_KEY", "token-" + id));
        }

        /** Talking: the device joins the channel, with video when it has a camera. */
        synchronized void talk() throws Exception {
            state = "TALKING";
            mDeviceMedia = RtcEngine.create(null, APPID, new IRtcEngineEventHandler() {
                @Override
                public void onUserOffline(int uid, int reason) {
                    end();
                }
            });
            DeviceServer.DeviceState device = DeviceServer.device(sn);
            if (device != null && !"C".equals(device.deviceType)) {
                mDeviceMedia.enableVideo();
            }
            mDeviceMedia.joinChannel("token-" + id, line, "device", deviceUid);
        }

        synchronized void end() {
            if (state.equals("RINGING") || state.equals("TALKING")) {
                state = "ENDED";
            }
            if (mDeviceMedia != null) {
                mDeviceMedia.leaveChannel();
                mDeviceMedia = null;
            }
        }
    }

    /** Whether the phone with this account is logged in and registered. */
    public static boolean online(String mobile) {
        Phone phone = sPhones.get(mobile);
        return phone != null && phone.registered;
    }

    /** The device calls the phone; OFFLINE at once when the phone is not logged in. */
    public static Call call(String sn, String mobile) throws Exception {
        Call call = new Call(mobile, sn, true);
        Phone phone = sPhones.get(mobile);
        if (phone == null || !phone.registered) {
            call.state = "OFFLINE";
        } else {
            phone.send(call.notice("CALL").put("Status", "").put("Joined", false));
        }
        return call;
    }

    /** The device hangs up: the phone hears HANG_UP. */
    public static void hangUp(Call call) throws Exception {
        call.end();
        Phone phone = sPhones.get(call.mobile);
        if (phone != null) {
            phone.send(call.notice("HANG_UP").put("Leaved", true));
        }
    }

    /** The newest call between these two, or null. */
    public static Call lastCall(String mobile, String sn) {
        Call last = null;
        for (Call call : sCalls.values()) {
            if (call.mobile.equals(mobile) && call.sn.equals(sn)
                    && (last == null || Integer.parseInt(call.id.substring(5)) > Integer.parseInt(last.id.substring(5)))) {
                last = call;
            }
        }
        return last;
    }

    static class Phone {
        final String mobile;
        private final OutputStream mOut;
        volatile boolean registered;
        private long mLastSent;

        Phone(String mobile, OutputStream out) {
            this.mobile = mobile;
            mOut = out;
        }

        synchronized void send(JSONObject notice) throws Exception {
            frame(new Command((short) 73, 1).addArgument(notice.toString().getBytes("UTF-8")));
        }

        synchronized void frame(Command command) throws Exception {
            long wait = mLastSent + 100 - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
            mOut.write(command.pack());
            mOut.flush();
            mLastSent = System.currentTimeMillis();
        }
    }

    static void start() throws IOException {
        DeviceServer.listen(PORT, new DeviceServer.Connection() {
            @Override
            public void serve(Socket socket) {
                CallServer.serve(socket);
            }
        });
    }

    private static void serve(Socket socket) {
        Phone phone = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                Command cmd = DeviceServer.read(in);
                if (cmd.getCmd() == 1) {
                    String mobile = new String(cmd.getArgument(0));
                    if (!new String(cmd.getArgument(1)).equals(Accounts.password(mobile))) {
                        break;
                    }
                    phone = new Phone(mobile, socket.getOutputStream());
                    sPhones.put(mobile, phone);
                    phone.frame(new Command((short) 8, 0));
                } else if (cmd.getCmd() == 73 && phone != null) {
                    handle(phone, new JSONObject(new String(cmd.getArgument(0), "UTF-8")));
                }
            }
        } catch (Exception ignored) {
        }
        if (phone != null) {
            sPhones.remove(phone.mobile, phone);
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void handle(Phone phone, JSONObject request) throws Exception {
        switch (request.getString("Method")) {
            case "Register":
                phone.registered = true;
                phone.send(new JSONObject().put("Notify", "RECEIPT").put("Origin", phone.mobile)
                        .put("Config", new JSONObject().put("APPID", APPID).put("LIFETIME", 7200).put("TIMEOUT", 60)));
                break;
            case "Call":
                String sn = request.getString("Callee").replace("@S09", "");
                DeviceServer.DeviceState device = DeviceServer.device(sn);
                Call call = new Call(phone.mobile, sn, false);
                boolean online = device != null && device.online;
                phone.send(call.notice("CALLED").put("Status", online));
                String answer = online ? device.callAnswer : "OFFLINE";
                if (answer == null) {
                    break;
                }
                if (answer.equals("READY")) {
                    call.talk();
                } else {
                    call.state = answer;
                }
                phone.send(call.notice("ANSWER").put("Status", answer));
                break;
            case "Answer":
                Call called = sCalls.get(request.getString("CallId"));
                if (called == null || !called.state.equals("RINGING")) {
                    break;
                }
                if (request.getString("Status").equals("READY")) {
                    called.talk();
                    phone.send(called.notice("ANSWER").put("Status", "READY"));
                } else {
                    called.state = request.getString("Status");
                }
                break;
            case "HangUp":
                Call ended = sCalls.get(request.getString("CallId"));
                if (ended != null) {
                    ended.end();
                }
                break;
            default:
                break;
        }
    }
}
