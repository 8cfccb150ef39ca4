/*
 * Renders scanned Wi-Fi networks in a ListView, one row per WifiInfo, showing a connected mark,
 * the SSID and a signal icon chosen from four strength bands.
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
import cn.daltetro.sce.presentation.model.WifiInfo;

import java.util.List;

public class WifiListAdapter extends ArrayAdapter<WifiInfo> {
    private LayoutInflater mInflater;
    /**
     * The same list passed to the superclass; getView reads rows from it directly.
     */
    private List<WifiInfo> objects;

    public WifiListAdapter(Context context, List<WifiInfo> objects) {
        // The resource id -1 is never used, because getView inflates wifi_list_item itself.
        super(context, -1, objects);
        mInflater = LayoutInflater.from(context);
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiListViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.wifi_list_item, parent, false);
            holder = new WifiListViewHolder();
            holder.mWifiCheck = (ImageView) convertView.findViewById(R.id.wifi_connected_check);
            holder.mWifiSSID = (TextView) convertView.findViewById(R.id.wifi_ssid);
            holder.mWifiStrength = (ImageView) convertView.findViewById(R.id.wifi_strength);
            convertView.setTag(holder);
        } else {
            holder = (WifiListViewHolder) convertView.getTag();
        }
        WifiInfo wifi = objects.get(position);
        // Status 0 shows the check mark. INVISIBLE rather than GONE keeps the space, so the SSIDs
        // stay aligned across rows.
        if (wifi.getStatus() == 0) {
            holder.mWifiCheck.setVisibility(View.VISIBLE);
        } else {
            holder.mWifiCheck.setVisibility(View.INVISIBLE);
        }

        holder.mWifiSSID.setText(wifi.getSSID());
        // Strength bands: below 25 gives wifi1, 25–49 gives wifi2, 50–74 gives wifi3 and 75–100
        // gives wifi4; for example, 60 gives wifi3. A value above 100 sets no icon, so a recycled
        // row keeps its previous one.
        if (wifi.getStrength() < 25) {
            holder.mWifiStrength.setImageResource(R.drawable.wifi1);
        } else if (wifi.getStrength() < 50) {
            holder.mWifiStrength.setImageResource(R.drawable.wifi2);
        } else if (wifi.getStrength() < 75) {
            holder.mWifiStrength.setImageResource(R.drawable.wifi3);
        } else if (wifi.getStrength() <= 100) {
            holder.mWifiStrength.setImageResource(R.drawable.wifi4);
        }
        return convertView;
    }


    class WifiListViewHolder {
        ImageView mWifiCheck;
        ImageView mWifiStrength;
        TextView mWifiSSID;
    }
}
