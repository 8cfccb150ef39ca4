/*
 * Plain stand-in for the 3tee AVD video-conference engine (no registry serves it): only the
 * members this app calls. init reports success to the listener; there is no conference server.
 */
package cn.tee3.avd;

import android.content.Context;

import java.util.List;

public class AVDEngine {
    private static final AVDEngine sInstance = new AVDEngine();

    private Listener mListener;

    public interface Listener {
        void onInitResult(int result);

        void onFindRoomsResult(int result, List<RoomInfo> rooms);

        void onGetRoomResult(int result, RoomInfo room);

        void onScheduleRoomResult(int result, String roomId);

        void onUninitResult(int result);

        void onCancelRoomResult(int result, String roomId);
    }

    public static AVDEngine instance() {
        return sInstance;
    }

    public int init(Context context, Listener listener, String server, String appKey, String secretKey) {
        mListener = listener;
        listener.onInitResult(0);
        return 0;
    }

    public int uninit() {
        if (mListener != null) {
            mListener.onUninitResult(0);
            mListener = null;
        }
        return 0;
    }
}
