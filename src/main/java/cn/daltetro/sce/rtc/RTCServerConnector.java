/*
 * Keeps a TCP connection to the signalling server on a background thread. The thread logs in on
 * each connect, splits the byte stream into Command packets and acts on JSON call notifications.
 * connect starts the thread, which reconnects five seconds after any failure until it is
 * interrupted during that wait. sendCommand writes on whichever socket the thread opened last.
 * Notifications update the static call state in AgoraRTCManager, start NetworkCallActivity for
 * incoming calls and join the voice channel once an answer is READY. callDevice, pickupCall and
 * hangUp send the client's own requests.
 */
package cn.daltetro.sce.rtc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.daltetro.common.mainthread.MainThreadImpl;
import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.activities.NetworkCallActivity;
import cn.daltetro.sce.storage.SimpleSharedPreference;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;

public class RTCServerConnector implements Runnable {
    private static final int SOCKET_CONNECT_TIMEOUT = 5000;
    private static final int BUFFER_SIZE = 1024 * 1024;
    /** Setting: the address of the signalling server, the one below when unset. */
    public static final String SERVER_IP = "rtc_server_ip";

    private String mServerIP = "203.0.113.10";
    private int mPort = 4443;
    private Socket socket;
    private Thread listenThread;
    private String mobile;
    private String password;
    private Context context;
    private boolean isVideoCall;

    private static RTCServerConnector sServerConnector;

    /**
     * Only the first caller's context is stored; later arguments are ignored.
     */
    public static RTCServerConnector getInstance(Context context) {
        if (sServerConnector == null) {
            sServerConnector = new RTCServerConnector();
            sServerConnector.context = context;
        }
        return sServerConnector;
    }

    public void connect(String mobile, String password) {
        // close runs first, so the old thread and socket are dropped before the new credentials
        // and thread are set. The stored server setting then overrides the default address on each
        // connect.
        close();
        this.mobile = mobile;
        this.password = password;
        mServerIP = SimpleSharedPreference.getInstance(context).get(SERVER_IP, mServerIP);
        listenThread = new Thread(this);
        listenThread.start();
    }

    public void close() {
        // An interrupt alone does not end a blocking read. Closing the socket makes the read
        // throw, which moves the loop to its sleep, and the interrupt then breaks the loop there.
        if (listenThread != null) listenThread.interrupt();
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        socket = null;
        listenThread = null;
    }

    /**
     * If there is no socket, before the first connect or between retries, the exception is only
     * printed and the command is lost.
     */
    public void sendCommand(Command cmd) {
        try {
            socket.getOutputStream().write(cmd.pack());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Each attempt uses a new socket. The login is sent as soon as it connects, before
                // anything is read.
                socket = new Socket();
                InetSocketAddress addr = new InetSocketAddress(mServerIP, mPort);
                socket.connect(addr, SOCKET_CONNECT_TIMEOUT);

                loginRTC();
                byte[] data = new byte[BUFFER_SIZE];
                int offset, length, size;
                while (true) {
                    InputStream is = socket.getInputStream();
                    // length counts the valid bytes at the start of data. End of stream counts as
                    // a dropped connection and leads to a reconnect.
                    length = is.read(data);
                    if (length <= 0)
                        throw new Exception("read error");
                    do {
                        // Fewer than two bytes cannot hold the marker, so parsing waits for the
                        // next read.
                        if (length <= 1) break;
                        size = Command.getShort(data, 0);
                        // packet header markers accepted by the client
                        if (size == 2049 || size == 2305) {
                            // Bytes from index 2 hold the total packet size, measured from the
                            // start of data. Bounding it by the buffer keeps the reads below
                            // inside data.
                            size = Command.getInteger(data, 2);
                            if (size < 0 || size > BUFFER_SIZE)
                                throw new Exception("read error");
                            offset = length;
                            // For example, a size of 300 with 120 bytes read keeps reading until
                            // offset reaches at least 300.
                            while (offset < size) {
                                length = is.read(data, offset, BUFFER_SIZE - offset);
                                if (length <= 0)
                                    throw new Exception("read error");
                                offset += length;
                            }
                            Command cmd = Command.from(data);
                            if (cmd.getCmd() == 8) {
                                // server asks the client to register with the RTC service
                                registerRTC();
                            } else if (cmd.getCmd() == 73) {
                                // Commands with this code carry a JSON notification in argument 0.
                                String msg = new String(cmd.getArgument(0));
                                Log.d("AndroidClient", msg);
                                Gson gson = new Gson();
                                BaseNotify notifyBase = gson.fromJson(msg, BaseNotify.class);
                                // A Notify value matching no case is skipped, but the command is
                                // still posted below.
                                switch (notifyBase.Notify) {
                                    case "RECEIPT":
                                        AgoraRTCManager.registerRsp = gson.fromJson(msg, RegisterRsp.class);
                                        break;
                                    case "HANG_UP":
                                        // A video call is not ended here. A voice call leaves its
                                        // channel without sending a hang-up back to the server.
                                        if (!isVideoCall) {
                                            AgoraRTCManager.newInstance().leaveChannel(false);
                                        }
                                        break;
                                    case "CALL":
                                        // A call answered busy leaves the current call's response in place.
                                        CallRsp call = gson.fromJson(msg, CallRsp.class);
                                        // Busy means an outgoing call is awaiting its answer or a
                                        // channel is joined.
                                        if (AgoraRTCManager.isOutgoing || AgoraRTCManager.isInChannel) {
                                            // 网络忙
                                            Command callCmd = new Command((short) 73, 1);
                                            callCmd.addArgument(gson.toJson(new AnswerReq(call.CallId, mobile, "BUSY")).getBytes());
                                            sendCommand(callCmd);
                                        } else {
                                            // Stored before the activity starts, because the
                                            // posted runnable reads the caller's name from callRsp
                                            // and pickupCall later answers with its CallId.
                                            AgoraRTCManager.callRsp = call;
                                            MainThreadImpl.getInstance().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(context, NetworkCallActivity.class);
                                                    // NEW_TASK lets a non-activity context, such as the
                                                    // application, start the activity from the posted
                                                    // runnable.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra("incoming", true);
                                                    intent.putExtra("deviceSN", AgoraRTCManager.callRsp.Caller.get("name"));
                                                    context.startActivity(intent);
                                                }
                                            });
                                        }
                                        break;
                                    case "CALLED":
                                        CalledRsp calledRsp = gson.fromJson(msg, CalledRsp.class);
                                        if (calledRsp.Status) {
                                            // Marking an outgoing call makes later incoming calls
                                            // get BUSY until hangUp, leaveChannel or a non-READY
                                            // answer clears it.
                                            AgoraRTCManager.isOutgoing = true;
                                            // Kept so that hanging up before the answer ends this call.
                                            AgoraRTCManager.callRsp = gson.fromJson(msg, CallRsp.class);
                                        } else {
                                            AgoraRTCManager.isOutgoing = false;
                                        }
                                        break;
                                    case "ANSWER":
                                        // callRsp is replaced whatever the Status is. A non-READY
                                        // answer also clears isOutgoing.
                                        AgoraRTCManager.callRsp = gson.fromJson(msg, CallRsp.class);
                                        if (AgoraRTCManager.callRsp.Status.equals("READY")) {
                                            // Video calls skip the voice join.
                                            if (!isVideoCall) {
                                                // 接听
                                                AgoraRTCManager.newInstance().joinChannel(context);
                                            }
                                        } else {
                                            AgoraRTCManager.isOutgoing = false;
                                        }
                                        break;
                                }
                                // Posted after handling, so subscribers see the static call state
                                // already updated.
                                EventBus.getDefault().post(cmd);
                            }
                            // 多读到的字节是下一个包的开头，移到缓冲区前面接着解析
                            length = offset - size;
                            System.arraycopy(data, size, data, 0, length);
                            continue;
                        }
                        break;
                    } while (length > 1);
                }
            } catch (Exception e) {
                // Clearing socket makes sendCommand fail instead of writing to the dead connection
                // during the five-second wait.
                socket = null;
                try {
                    Thread.sleep(5000);
                } catch (Exception e1) {
                    // An interrupt during the wait, such as close causes, ends the thread.
                    break;
                }
            }
        }
    }

    private void loginRTC() {
        // Two arguments, mobile then password, as bytes in the platform charset. They are sent
        // once per connection.
        Command cmd = new Command((short) 1, 2);
        cmd.addArgument(mobile.getBytes());
        cmd.addArgument(password.getBytes());
        sendCommand(cmd);
    }

    private void registerRTC() {
        Command cmd = new Command((short) 73, 1);
        Gson gson = new Gson();
        // Registers the stored mobile as caller with audio only, since hasVideo is false.
        cmd.addArgument(gson.toJson(new RegisterReq(mobile, false)).getBytes());
        sendCommand(cmd);
    }

    public void callDevice(boolean isVideoCall) {
        // Remembered so that later HANG_UP and READY answers leave the voice engine alone for a
        // video call.
        this.isVideoCall = isVideoCall;
        Command cmd = new Command((short) 73, 1);
        Gson gson = new Gson();
        cmd.addArgument(gson.toJson(new CallReq(mobile, ClientApp.getInstance().getCurrentSN() + "@S09")).getBytes());
        sendCommand(cmd);
    }

    public void pickupCall() {
        // With no stored call there is nothing to answer.
        if (AgoraRTCManager.callRsp == null) {
            return;
        }
        // A call picked up here is a voice call, whatever call came before.
        isVideoCall = false;
        Command cmd = new Command((short) 73, 1);
        Gson gson = new Gson();
        cmd.addArgument(gson.toJson(new AnswerReq(AgoraRTCManager.callRsp.CallId, mobile, "READY")).getBytes());
        sendCommand(cmd);
    }

    public void hangUp() {
        // Cleared before the null check, so a pending outgoing state ends even when no call is
        // stored.
        AgoraRTCManager.isOutgoing = false;
        if (AgoraRTCManager.callRsp == null) {
            return;
        }
        Command cmd = new Command((short) 73, 1);
        Gson gson = new Gson();
        cmd.addArgument(gson.toJson(new HangUpClientReq(AgoraRTCManager.callRsp.CallId)).getBytes());
        sendCommand(cmd);
    }
}
