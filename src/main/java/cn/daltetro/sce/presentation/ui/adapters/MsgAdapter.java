/*
 * Shows a list of chat messages as rows, each drawn either on the left or on the right depending
 * on who sent it. The constructor reads the screen width once, and getView inflates or reuses a
 * row, fills it from the message at that position, and then calls setAlignment to mirror the
 * bubble and its children to one side. Every row view carries its ViewHolder as its tag, so the
 * child lookups happen only when a row is first inflated. Because rows are recycled, every
 * visibility and gravity that one message sets is explicitly reset for the next message that uses
 * the same row.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.MultiMediaMsg;

import com.bumptech.glide.Glide;

import java.util.List;

public class MsgAdapter extends ArrayAdapter<MultiMediaMsg> {

    private LayoutInflater layoutInflater;
    private List<MultiMediaMsg> mDatas;
    private Context mContext;
    /**
     * Widths derived from the screen width in pixels and truncated by the int cast: on a
     * 1080-pixel-wide screen the maximum is 756 and the minimum is 324.
     */
    private int mMaxItemWidth;
    private int mMinItemWidth;

    public MsgAdapter(Context context, List<MultiMediaMsg> datas) {

        // Resource id -1 is never used to inflate anything, because getView below inflates
        // msg_list_item itself.
        super(context, -1, datas);
        mDatas = datas;
        this.mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
        // The metrics are read once here, so the two widths do not follow later changes in screen
        // width.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        mMaxItemWidth = (int) (outMetrics.widthPixels * 0.7f);
        mMinItemWidth = (int) (outMetrics.widthPixels * 0.3f);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so the row is inflated and its
        // children are looked up once and cached in a new ViewHolder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(
                    R.layout.msg_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtInfo = (TextView) convertView
                    .findViewById(R.id.txtInfo);
            viewHolder.txtMessage = (ImageView)
                    convertView.findViewById(R.id.txtMessage);
            viewHolder.voiceMessage = (ImageView)
                    convertView.findViewById(R.id.tv_voice_msg);
            viewHolder.content = (LinearLayout) convertView.findViewById(R.id.content);
            viewHolder.contentWithBG = (LinearLayout) convertView.findViewById(R.id.contentWithBackground);
            viewHolder.notRead = (ImageView) convertView.findViewById(R.id.msg_not_read);
            viewHolder.sendNotRead = (ImageView) convertView.findViewById(R.id.msg_send_not_read);
            viewHolder.sendFail = (TextView) convertView.findViewById(R.id.tv_send_fail);
            // Storing the holder as the tag is what lets the else branch recover it without
            // calling findViewById again.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The creation time is set on every bind, because a recycled row still shows the previous
        // message's time.
        viewHolder.txtInfo.setText(mDatas.get(position).getMsgCreationTime());
        //如果是其他用户发送的
        if (!mDatas.get(position).getMsgSender().equals(ClientApp.getInstance().getCurrentUserName())) {
            // A sender that differs from the current user name puts the row on the left with the
            // bubble_yellow background, and the content depends on the file type.
            setAlignment(viewHolder, false);

            MultiMediaMsg.FileType type = mDatas.get(position).getMsgFileType();
            switch (type) {
                // VIDEO and PICTURE are handled the same way: Glide loads the file path into the
                // txtMessage image, cropped to the centre with a cross-fade, and the voice icon is
                // hidden.
                case VIDEO:
                    viewHolder.voiceMessage.setVisibility(View.GONE);
                    viewHolder.txtMessage.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(mDatas.get(position).getMsgFilePath())
                            .centerCrop().crossFade().into(viewHolder.txtMessage);
                    break;
                case PICTURE:
                    viewHolder.voiceMessage.setVisibility(View.GONE);
                    viewHolder.txtMessage.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(mDatas.get(position).getMsgFilePath())
                            .centerCrop().crossFade().into(viewHolder.txtMessage);
                    break;
                // Audio shows the left-facing voice icon and hides the image view that a recycled
                // row may have left visible.
                case AUDIO:
                    viewHolder.voiceMessage.setVisibility(View.VISIBLE);
                    viewHolder.txtMessage.setVisibility(View.GONE);
                    viewHolder.voiceMessage.setImageResource(R.drawable.msg_list_item_audio_left);
                    break;
            }
        } else {
            //如果是用户自己发送的
            setAlignment(viewHolder, true);
            //目前只支持语音
            viewHolder.voiceMessage.setVisibility(View.VISIBLE);
            // The own-message branch does not read the file type, so every message sent by the
            // current user shows as the right-facing voice icon.
            viewHolder.txtMessage.setVisibility(View.GONE);
            viewHolder.voiceMessage.setImageResource(R.drawable.msg_list_item_audio_right);
        }
        MultiMediaMsg.Status msgStatus = mDatas.get(position).getMsgStatus();
        Log.e("status===", msgStatus + "" + position + "Time=" + mDatas.get(position).getMsgCreationTime());
        // Each case sets all three indicators explicitly, so that a row recycled from a message in
        // another status does not keep a stale badge.
        switch (msgStatus) {
            case RECEIVED_READ:
                viewHolder.sendNotRead.setVisibility(View.GONE);
                viewHolder.notRead.setVisibility(View.GONE);
                viewHolder.sendFail.setVisibility(View.GONE);
                break;
            case RECEIVED_NOT_READ:
                viewHolder.sendNotRead.setVisibility(View.GONE);
                viewHolder.notRead.setVisibility(View.VISIBLE);
                viewHolder.sendFail.setVisibility(View.GONE);
                break;
            case SEND_NOT_READ:
                viewHolder.sendNotRead.setVisibility(View.VISIBLE);
                viewHolder.notRead.setVisibility(View.GONE);
                viewHolder.sendFail.setVisibility(View.GONE);
                break;
            case SEND_READ:
                viewHolder.notRead.setVisibility(View.GONE);
                viewHolder.sendNotRead.setVisibility(View.GONE);
                viewHolder.sendFail.setVisibility(View.GONE);
                break;
            // NOT_RECEIVED is the only status that shows the send-failure text.
            case NOT_RECEIVED:
                viewHolder.notRead.setVisibility(View.GONE);
                viewHolder.sendNotRead.setVisibility(View.GONE);
                viewHolder.sendFail.setVisibility(View.VISIBLE);
                break;
        }
        return convertView;
    }

    /**
     * Mirrors one row: isSend true gives the bubble_green background and right gravity, false
     * gives bubble_yellow and left gravity. Both branches touch the same five views, so a recycled
     * row is fully switched to the new side. The casts assume that contentWithBG, txtMessage,
     * voiceMessage and txtInfo sit in LinearLayouts and that content sits in a RelativeLayout.
     */
    private void setAlignment(ViewHolder holder, boolean isSend) {

        if (isSend) {
            holder.contentWithBG.setBackgroundResource(R.drawable.bubble_green);

            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) holder.contentWithBG
                    .getLayoutParams();
            lps.gravity = Gravity.RIGHT;
            holder.contentWithBG.setLayoutParams(lps);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // Passing 0 removes the left-parent rule that a recycled left-side row may still
            // carry; if both rules stayed, RelativeLayout would pin both edges and stretch content
            // across the width.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);

            LinearLayout.LayoutParams parames = (LinearLayout.LayoutParams) holder.txtMessage
                    .getLayoutParams();
            parames.gravity = Gravity.RIGHT;
            holder.txtMessage.setLayoutParams(parames);

            parames = (LinearLayout.LayoutParams) holder.voiceMessage
                    .getLayoutParams();
            parames.gravity = Gravity.RIGHT;
            holder.voiceMessage.setLayoutParams(parames);

            parames = (LinearLayout.LayoutParams) holder.txtInfo
                    .getLayoutParams();
            parames.gravity = Gravity.RIGHT;
            holder.txtInfo.setLayoutParams(parames);
        } else {
            holder.contentWithBG.setBackgroundResource(R.drawable.bubble_yellow);

            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) holder.contentWithBG
                    .getLayoutParams();
            lps.gravity = Gravity.LEFT;
            holder.contentWithBG.setLayoutParams(lps);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // Clears the right-parent rule for the same reason before the row is aligned to the
            // left.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);

            LinearLayout.LayoutParams parames = (LinearLayout.LayoutParams) holder.txtMessage
                    .getLayoutParams();
            parames.gravity = Gravity.LEFT;
            holder.txtMessage.setLayoutParams(parames);

            parames = (LinearLayout.LayoutParams) holder.voiceMessage
                    .getLayoutParams();
            parames.gravity = Gravity.LEFT;
            holder.voiceMessage.setLayoutParams(parames);

            parames = (LinearLayout.LayoutParams) holder.txtInfo
                    .getLayoutParams();
            parames.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(parames);
        }
    }

    /**
     * Caches the children of one row: txtMessage is an image view for pictures and video,
     * voiceMessage is the audio icon, and notRead, sendNotRead and sendFail are the status
     * indicators.
     */
    class ViewHolder {

        TextView txtInfo;
        ImageView txtMessage, voiceMessage, notRead, sendNotRead;
        LinearLayout content, contentWithBG;
        TextView sendFail;
    }
}
