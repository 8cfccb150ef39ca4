/*
 * Shows Peripheral items for a door-magnet setting, each row with a check mark, the peripheral's
 * name and description, and one alarm time string that every row shares. getView reuses rows
 * through a holder stored in the view tag. A row is checked when the peripheral's subtype equals
 * SUBTYPE_DOOR_MAGNET_GETUP, and a list with one item has that subtype forced onto its only
 * element.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.model.Peripheral;

import java.util.List;

public class DoorMagnetListAdapter extends ArrayAdapter<Peripheral> {

	/**
	 * The subtype value that getView treats as the checked item.
	 */
	public static final int SUBTYPE_DOOR_MAGNET_GETUP = 2;
	private String mAlarmTime;
	private LayoutInflater mInflater;
	private List<Peripheral>data;
	public DoorMagnetListAdapter(Context context, List<Peripheral> items, String date) {
		// A resource id of -1 is passed because getView always inflates door_magnet_list_item
		// itself and never uses ArrayAdapter's default view.
		super(context,-1,items);
		mAlarmTime = date;
		this.mInflater = LayoutInflater.from(context);
		this.data = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DoorMagnetItemHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.door_magnet_list_item,
					parent, false);
			holder = new DoorMagnetItemHolder();
			holder.mCheckedImg = (ImageView) convertView
					.findViewById(R.id.doormagnet_check);
			holder.mDoorMagnetName = (TextView) convertView
					.findViewById(R.id.doormagnet_name);
			holder.mDoorMagnetTime = (TextView) convertView
					.findViewById(R.id.doormagnet_time);
			convertView.setTag(holder);
		} else {
			holder = (DoorMagnetItemHolder) convertView.getTag();
		}

		Peripheral mDoorWarningSettingData= getItem(position);
		// With a single item, setSubtype is called on the Peripheral itself, so that item always
		// shows checked and the caller's object keeps the changed subtype.
		if(data.size() == 1){
			mDoorWarningSettingData.setSubtype(SUBTYPE_DOOR_MAGNET_GETUP);
		}

		if (mDoorWarningSettingData.getSubtype() == SUBTYPE_DOOR_MAGNET_GETUP) {
			holder.mCheckedImg.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the check mark's space, so unchecked rows keep the
			// same layout as checked ones.
			holder.mCheckedImg.setVisibility(View.INVISIBLE);
		}
		holder.mDoorMagnetName.setText(mDoorWarningSettingData.getName()+" "+mDoorWarningSettingData.getDescription());
		// Every row shows the same mAlarmTime passed to the constructor.
		holder.mDoorMagnetTime.setText(mAlarmTime);
		return convertView;
	}

	/**
	 * ViewHolder类
	 */
	private class DoorMagnetItemHolder {
		ImageView mCheckedImg;
		TextView mDoorMagnetName;
		TextView mDoorMagnetTime;
	}
}
