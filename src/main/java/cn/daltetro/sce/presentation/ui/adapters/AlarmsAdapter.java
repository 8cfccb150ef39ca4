/*
 * Feeds a RecyclerView list of AlarmMsg entries, one row per entry. Each row shows the entry's
 * date. Entries whose local path ends in ".mp4" also show a read/unread label, a play icon and a
 * Glide-loaded thumbnail; tapping the thumbnail reports the row's position to the
 * ItemClickListener. Other entries hide both images and show their path in the label. The list is
 * kept by reference, and updata swaps it and rebinds every row.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.domain.model.AlarmMsg;

import com.bumptech.glide.Glide;

import java.util.List;

public class AlarmsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AlarmMsg> mAlarmMsgs;
    private Context mContext;

    private ItemClickListener mItemClickListener;

    //创建新view，被LayoutManager所调用
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(mContext).inflate(R.layout.activity_alarm_list_item,null);
         RecyclerView.ViewHolder holder = new AlarmViewHolder(view);
        return holder;
    }

    //将数据与界面进行绑定的操作
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AlarmViewHolder mHolder = (AlarmViewHolder)holder;
        // Builds a 1-based label, so position 0 gives "1.", but the view is hidden just below.
        mHolder.mPostion.setText(position + 1 + ".");
        mHolder.mAlarmDate.setText(mAlarmMsgs.get(position).getDate());
        mHolder.mPostion.setVisibility(View.GONE);

        String path = mAlarmMsgs.get(position).getLocalPath();
        // The match is case-sensitive, so a path ending in ".MP4" takes the else branch.
        if(path.endsWith(".mp4")){
            if(mAlarmMsgs.get(position).getState().equals(AlarmMsg.State.READ)){
                mHolder.mReadStatue.setText("已读");
            }else{
                mHolder.mReadStatue.setText("未读");
            }

            if(mAlarmMsgs.get(position).getLocalPath().endsWith(".mp4")){
                mHolder.mPlayicon.setVisibility(View.VISIBLE);
                mHolder.mAlarmImage.setVisibility(View.VISIBLE);
            }else{
                mHolder.mPlayicon.setVisibility(View.GONE);
            }

            Glide.with(mContext).load(mAlarmMsgs.get(position).getLocalPath()).centerCrop().crossFade().into(mHolder.mAlarmImage);
            // The listener captures the position from this bind, so it reports where the row sat
            // when it was last bound.
            mHolder.mAlarmImage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    mItemClickListener.onItemClicked(position);
                }
            });
        }else{
            mHolder.mAlarmImage.setVisibility(View.GONE);
            mHolder.mPlayicon.setVisibility(View.GONE);
            // Non-video rows reuse the read-state label to show their raw path.
            mHolder.mReadStatue.setText(path);
        }
    }

    public AlarmsAdapter(Context context, ItemClickListener listener, List<AlarmMsg> list){
        mContext = context;
        mItemClickListener = listener;
        mAlarmMsgs = list;
    }

    /**
     * The new list is stored as given, and notifyDataSetChanged rebinds all visible rows.
     */
    public void updata(List<AlarmMsg> list){
        mAlarmMsgs = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mAlarmMsgs.size();
    }

    //删除重复的警报签
    public void deleteRepeat(List<AlarmMsg> list){
        // Keeps the first entry for each local path and removes later ones from the passed list in
        // place; an empty or one-item list skips the loop.
        for(int i=0;i<list.size()-1;i++){
            for(int j=i+1;j<list.size();j++){
                if(list.get(i).getLocalPath().equals(list.get(j).getLocalPath())){
                    list.remove(j);
                    // Stepping j back rechecks the slot the removal shifted into. For paths
                    // [a,b,a,a], removing index 2 leaves [a,b,a], and j is checked at 2 again,
                    // which leaves [a,b].
                    j--;
                }
            }
        }
    }

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * Looks up its child views once, in the constructor, so each later bind only sets their
     * contents.
     */
    class AlarmViewHolder extends RecyclerView.ViewHolder {
        TextView mAlarmDate;
        TextView mReadStatue;
        ImageView mPlayicon;
        ImageView mAlarmImage;
        TextView  mPostion;

        public AlarmViewHolder(View itemView) {
            super(itemView);
            mAlarmDate = (TextView) itemView.findViewById(R.id.alarm_list_item_date);
            mAlarmImage = (ImageView) itemView.findViewById(R.id.iv_alarm_list_item);
            mReadStatue = (TextView) itemView.findViewById(R.id.tv_read_statue);
            mPlayicon = (ImageView) itemView.findViewById(R.id.iv_play_icon);
            mPostion = (TextView) itemView.findViewById(R.id.tv_position);
        }
    }
}
