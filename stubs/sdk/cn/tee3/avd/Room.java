/*
 * Plain stand-in for the 3tee AVD engine's conference room (no registry serves it): only the
 * members this app calls. A join succeeds at once (result 0) through the listener; no media
 * flows.
 */
package cn.tee3.avd;

import java.util.HashMap;
import java.util.Map;

public class Room {
    private static final Map<String, Room> sRooms = new HashMap<>();

    private final String mRoomId;
    private final Map<Option, String> mOptions = new HashMap<>();
    private User mUser;

    public enum Option {
        ro_media_use_dtls
    }

    public interface JoinResultListener {
        void onJoinResult(int result);
    }

    private Room(String roomId) {
        mRoomId = roomId;
    }

    public static synchronized Room obtain(String roomId) {
        if (roomId == null || roomId.isEmpty()) {
            return null;
        }
        Room room = sRooms.get(roomId);
        if (room == null) {
            room = new Room(roomId);
            sRooms.put(roomId, room);
        }
        return room;
    }

    public static synchronized void destoryRoom(Room room) {
        if (room != null) {
            sRooms.remove(room.mRoomId);
        }
    }

    public void setOption(Option option, String value) {
        mOptions.put(option, value);
    }

    public int join(User user, String password, JoinResultListener listener) {
        mUser = user;
        listener.onJoinResult(0);
        return 0;
    }

    public int leave(int reason) {
        mUser = null;
        return 0;
    }
}
