/*
 * Fragment that shows a room id in its layout. newInstance stores the id in the argument bundle,
 * and onCreateView reads it back and formats it into a string resource.
 */
package cn.daltetro.sce.presentation.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.daltetro.sce.R;

/**
 * 视频会议房间（3tee）：设备页面加入房间后显示的视频区域
 */
public class RoomFragment extends Fragment {
    private static final String ARGUMENT_KEY_ROOM_ID = "ROOM_ID";

    /**
     * The id is kept in the arguments rather than a field because Android restores a fragment's
     * arguments when it recreates the fragment.
     */
    public static RoomFragment newInstance(String roomId) {
        RoomFragment fragment = new RoomFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_KEY_ROOM_ID, roomId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_room, container, false);
        ((TextView) view.findViewById(R.id.tv_room_id)).setText(
                getString(R.string.fragment_room_id, getArguments().getString(ARGUMENT_KEY_ROOM_ID)));
        return view;
    }
}
