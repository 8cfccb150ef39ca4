/*
 * Lists the phone accounts a device is shared with, leaving out the signed-in user. A long press
 * on an entry asks the view to remove that share.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.presenters.ShareDevicePresenter;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceAdapter extends RecyclerView.Adapter<ShareDeviceAdapter.ShareDeviceViewHolder> {
    private LayoutInflater inflater;
    private ShareDevicePresenter.View mView;
    private Context mContext;
    private List<String> mDatas;

    public ShareDeviceAdapter(ShareDevicePresenter.View view, Context context) {
        mContext = context;
        mView = view;
        mDatas = new ArrayList<>();
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * Entries equal to the current user name are removed from the caller's own list, and that same
     * list is then kept. The list must not be null.
     */
    public void setDatas(List<String> mDatas) {
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).equals(ClientApp.getInstance().getUserName())) {
                mDatas.remove(i);
            }
        }
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }

    @Override
    public ShareDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_share_device_item, parent, false);
        ShareDeviceViewHolder holder = new ShareDeviceViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ShareDeviceViewHolder holder, final int position) {
        holder.mPhone.setText(mDatas.get(position));
        // The long press passes the entry's text straight to deleteShare and consumes the event.
        // No confirmation is asked here.
        holder.mPhone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mView.deleteShare(mDatas.get(position));
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class ShareDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView mPhone;

        public ShareDeviceViewHolder(View itemView) {
            super(itemView);
            mPhone = (TextView) itemView.findViewById(R.id.tv_share_device_mobile);
        }
    }
}
