/*
 * Shows the peripherals of a device as a RecyclerView list, one row per Peripheral, with a name, a
 * status text, an optional description, an alarm checkbox and edit and delete buttons. update
 * swaps in the list and the guard flag; each bind then rebuilds the row's text and re-attaches
 * click handlers that check the guard flag and the user's privileges. Allowed actions are reported
 * to the host through ItemOperationListener; refusals are reported through its showText.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.model.Peripheral;
import cn.daltetro.sce.presentation.ui.activities.PeripheralEditActivity;

import com.google.gson.Gson;

import fit.Fit;

import java.util.ArrayList;
import java.util.List;

public class PeripheralsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private List<Peripheral> mData;
    private ItemOperationListener mListener;
    /**
     * The guard state from the last update call, read by the checkbox and delete handlers when
     * they are clicked.
     */
    private boolean isGuardOn;
    private Context mContext;

    public PeripheralsAdapter(Context context, ItemOperationListener listener) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mListener = listener;
        mData = new ArrayList<>();
    }

    /**
     * Keeps the given list itself and redraws every row. data must not be null, because
     * getItemCount calls size on it.
     */
    public void update(List<Peripheral> data, boolean isGuardOn) {
        this.isGuardOn = isGuardOn;
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.peripherals_list_item, parent, false);
        return new PeripheralViewHolder(itemView);
    }

    /**
     * Builds the status suffix from the flag bits; for example, status 6 (bits 2 and 1) gives "(
     * 未闭合 低电量 )", and status 0 gives an empty string so no status text shows.
     */
    private String getStatusDescription(int status) {
        String str = "";
        if (status == 0) {
            return str;
        } else {
            // bit 2: not closed
            if ((status & 4) != 0) {
                str += "( 未闭合 ";
            } else {
                str += "( ";
            }
            // bit 1: low battery
            if ((status & 2) != 0) {
                str += "低电量 ";
            }
            // bit 0: heartbeat failure
            if ((status & 1) != 0) {
                str += "心跳异常 ";
            }
            str += ")";
            return str;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PeripheralViewHolder viewHolder = (PeripheralViewHolder) holder;
        viewHolder.mTypeName.setText(mData.get(position).getName());
        viewHolder.mStatus.setText(getStatusDescription(mData.get(position).getStatus()));
        // The description must not be null. A leading "#" or "@" is stripped for display, so
        // "#Door" shows "Door"; the edit button is shown only when a description exists.
        String des = mData.get(position).getDescription();
        if (!des.equals("")) {
            viewHolder.mDescription.setVisibility(View.VISIBLE);
            viewHolder.mEdit.setVisibility(View.VISIBLE);
            if (des.startsWith("#")) {
                viewHolder.mDescription.setText(des.substring(1));
            } else if (des.startsWith("@")) {
                viewHolder.mDescription.setText(des.substring(1));
            } else
                viewHolder.mDescription.setText(des);
        } else {
            viewHolder.mDescription.setVisibility(View.GONE);
            viewHolder.mEdit.setVisibility(View.GONE);
        }
        // Listeners are set again on every bind so a recycled holder acts on its current position.
        // The name opens the editor of the peripheral's type name and note.
        viewHolder.mTypeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, PeripheralEditActivity.class)
                        .putExtra(PeripheralEditActivity.INTENT_EXTRAL_DEVICE_INFO, new Gson().toJson(mData.get(position)))
                        .putExtra(PeripheralEditActivity.INTENT_EXTRAL_IS_EDITING, true));
            }
        });
        viewHolder.mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing user name means no signed-in account, so the privilege message is
                // shown instead of the edit callback.
                if (ClientApp.getInstance().getUserName() == null) {
                    mListener.showText(R.string.insufficient_privilege);
                } else
                    mListener.onItemEdit(position);
            }
        });
        viewHolder.mCheckForAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has already toggled when onClick runs, so newChecked is the state
                // the user asked for.
                boolean newChecked = ((CheckBox) v).isChecked();
                // While guard is on, unchecking is refused and the box is forced back to checked.
                // Checking the box, or any change while guard is off, goes to the listener.
                if (isGuardOn && !viewHolder.mCheckForAlarm.isChecked()) {
                    mListener.showText(R.string.peripheral_cannot_guardoff);
                    viewHolder.mCheckForAlarm.setChecked(true);
                } else {
                    mListener.onItemCheckedChanged(position, newChecked);
                }

            }
        });
        viewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting needs the stored Device's isMaster to equal 1. Even then, while guard
                // is on, a peripheral that is checked for alarm cannot be deleted.
                if (Fit.get(ClientApp.getInstance().getApplicationContext(), "DEVICE", Device.class).getIsMaster() == 1) {
                    if (isGuardOn && viewHolder.mCheckForAlarm.isChecked()) {
                        mListener.showText(R.string.peripheral_cannot_guardoff);
                    } else
                        mListener.onItemDelete(position);
                } else {
                    try {
                        mListener.showText(R.string.insufficient_privilege);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        // The low four bits of usage set the checkbox: 1 gives enabled and checked, 0 gives
        // enabled and unchecked, and 2 gives disabled and unchecked. For example, usage 0x21 masks
        // to 1. Any other value leaves the checkbox as it was.
        int usage = mData.get(position).getUsage() & 0x0F;
        switch (usage) {
            case 1:
                viewHolder.mCheckForAlarm.setEnabled(true);
                viewHolder.mCheckForAlarm.setChecked(true);
                break;
            case 0:
                viewHolder.mCheckForAlarm.setEnabled(true);
                viewHolder.mCheckForAlarm.setChecked(false);
                break;
            case 2:
                viewHolder.mCheckForAlarm.setEnabled(false);
                viewHolder.mCheckForAlarm.setChecked(false);
                break;

        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    static class PeripheralViewHolder extends RecyclerView.ViewHolder {
        TextView mTypeName;
        CheckBox mCheckForAlarm;
        TextView mDescription;
        Button mEdit;
        Button mDelete;
        TextView mStatus;

        PeripheralViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            mEdit = (Button) view.findViewById(R.id.edit);
            mCheckForAlarm = (CheckBox) view.findViewById(R.id.cb_mark_for_alarm);
            mDescription = (TextView) view.findViewById(R.id.tv_description);
            mTypeName = (TextView) view.findViewById(R.id.tv_name);
            mDelete = (Button) view.findViewById(R.id.delete);
            mStatus = (TextView) view.findViewById(R.id.tv_status);
        }
    }

    /**
     * Implemented by the host screen; each position refers to the list last passed to update.
     */
    public interface ItemOperationListener {
        void onItemCheckedChanged(int position, boolean checked);

        void onItemEdit(int position);

        void onItemDelete(int position);

        void showText(int resId);
    }
}
