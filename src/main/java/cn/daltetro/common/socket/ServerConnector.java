/*
 * Keeps one TCP connection to the host. connect closes any previous socket and starts a reader
 * thread, which opens the socket, posts a SocketState, then loops reading frames and posting
 * accepted commands through EventBus. mReader marks which reader thread is current. close clears
 * it and shuts the socket, so the old thread's blocking read fails and it exits without reporting
 * anything. Sends from any thread go through the synchronized write on the socket the current
 * reader published, and are dropped while none is set.
 */
package cn.daltetro.common.socket;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;

/**
 * 与主机（经中转服务器）之间的 TCP 连接。connect 在自己的线程上连接并发出 SocketState，
 * 之后读取每一帧，检验器放行的命令通过 EventBus 发出。
 */
public class ServerConnector {
    private static final String TAG = "ServerConnector";
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Cap of 1 MiB on a declared frame length, so a corrupt length cannot make read allocate an
     * arbitrarily large array.
     */
    private static final int MAX_FRAME = 1024 * 1024;
    // 心跳帧：命令号 0，无参数；主机回的心跳不发给应用
    private static final short CMD_HEART_BEAT = 0;

    private static ServerConnector sInstance;

    private CommandChecker mChecker;
    private Socket mSocket;
    private Thread mReader;

    public static synchronized ServerConnector getInstance() {
        if (sInstance == null) {
            sInstance = new ServerConnector();
        }
        return sInstance;
    }

    /**
     * The checker is read on the reader thread for each command; with none set, every
     * non-heartbeat command is posted.
     */
    public void setChecker(CommandChecker checker) {
        mChecker = checker;
    }

    /**
     * Synchronized with close and write, so the new reader replaces the old one atomically. The
     * connection itself is made on the new thread, so this returns at once and the result arrives
     * as a SocketState event.
     */
    public synchronized void connect(final String host, final int port) {
        close();
        mReader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(host, port);
            }
        }, TAG);
        mReader.start();
    }

    /**
     * Clearing mReader before closing the socket makes the old reader see itself as not current
     * when its read fails, so it returns silently instead of posting CONNECT_FAILED. With no
     * connection this only clears mReader.
     */
    public synchronized void close() {
        mReader = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e);
            }
            mSocket = null;
        }
    }

    /**
     * Packs on the caller's thread and hands the frame to write, which drops it if no socket is
     * set.
     */
    public void sendCommand(Command cmd) {
        write(cmd.pack());
    }

    public void sendHeartBeat() {
        write(new Command(CMD_HEART_BEAT, 0).pack());
    }

    /**
     * Synchronized so whole frames from different threads are not interleaved on the stream and a
     * socket that close is shutting down is not written to. Write errors are only logged and do
     * not end the connection.
     */
    private synchronized void write(byte[] frame) {
        if (mSocket == null) {
            Log.e(TAG, "not connected, command dropped");
            return;
        }
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "send: " + e);
        }
    }

    /**
     * Compares against mReader: true only on the thread started by the latest connect, until close
     * or this thread's own failure clears it.
     */
    private synchronized boolean isCurrent() {
        return mReader == Thread.currentThread();
    }

    private void read(String host, int port) {
        // A fresh socket per attempt; it is published to mSocket only after connect succeeds and
        // this thread is still current.
        Socket socket = new Socket();
        try {
            // Blocks up to CONNECT_TIMEOUT (5000 ms) for the TCP handshake.
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        } catch (IOException e) {
            Log.e(TAG, "connect " + host + ":" + port + ": " + e);
            // A reader replaced during its connect attempt stays silent, so a stale failure is not
            // reported over a newer connection.
            if (isCurrent()) {
                EventBus.getDefault().post(new SocketState(SocketState.State.CONNECT_FAILED));
            }
            return;
        }
        // The check and the publish share the lock with close. If close ran during connect, this
        // thread closes its own socket instead of publishing one that nothing else would close.
        synchronized (this) {
            if (!isCurrent()) {
                closeQuietly(socket);
                return;
            }
            mSocket = socket;
        }
        EventBus.getDefault().post(new SocketState(SocketState.State.CONNECTED));
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Checked between frames; a reader cleared by close mostly leaves through the
            // exception from its closed socket, since readShort blocks.
            while (isCurrent()) {
                short marker = in.readShort();
                int length = in.readInt();
                // Either MARKER or 0x0901 is accepted as the first field, and the declared length
                // must lie between 10 and MAX_FRAME. Anything else throws, which ends the
                // connection like a read error.
                if ((marker != Command.MARKER && marker != 0x0901)
                        || length < Command.HEADER_LENGTH || length > MAX_FRAME) {
                    throw new IOException("bad frame");
                }
                byte[] frame = new byte[length];
                // The marker and length already consumed are written back big-endian into bytes 0
                // to 5, so Command.from receives a complete frame starting at offset 0.
                frame[0] = (byte) (marker >> 8);
                frame[1] = (byte) marker;
                frame[2] = (byte) (length >> 24);
                frame[3] = (byte) (length >> 16);
                frame[4] = (byte) (length >> 8);
                frame[5] = (byte) length;
                // Reads the remaining length - 6 bytes; for a minimal 10-byte frame that is the 4
                // bytes of command number and argument count. readFully blocks until they arrive,
                // or throws EOFException if the stream ends.
                in.readFully(frame, 6, length - 6);
                // A malformed frame makes Command.from throw IllegalArgumentException, which
                // reaches the outer catch and drops the connection.
                dispatch(Command.from(frame));
            }
        } catch (Exception e) {
            // 连接被关闭或中断；不是 close() 造成的才报告连接失败
            synchronized (this) {
                // A reader that is no longer current was replaced or closed on purpose, so it
                // leaves without touching the newer state.
                if (!isCurrent()) {
                    return;
                }
                // Clearing both fields makes later writes drop and makes isCurrent false for this
                // thread.
                mSocket = null;
                mReader = null;
            }
            closeQuietly(socket);
            Log.e(TAG, "connection lost: " + e);
            EventBus.getDefault().post(new SocketState(SocketState.State.CONNECT_FAILED));
        }
    }

    /**
     * Heartbeat replies are swallowed here; other commands pass through the checker, and with no
     * checker set all of them are posted.
     */
    private void dispatch(Command cmd) {
        if (cmd.getCmd() == CMD_HEART_BEAT) {
            return;
        }
        try {
            if (mChecker == null || mChecker.shouldAllow(cmd)) {
                EventBus.getDefault().post(cmd);
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the checker or from posting drops only this command, and the
            // read loop continues.
            Log.e(TAG, "command " + cmd.getCmd() + " dropped: " + e);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
