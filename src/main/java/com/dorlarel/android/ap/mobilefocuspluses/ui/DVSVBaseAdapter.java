/*
 * Binds a list of string maps to list rows. getView inflates dvsv_list_item only when no recycled
 * row is passed in, then fills the name, ip and model TextViews from the "name", "ip" and
 * "modelName" keys of the map at that position. The list is held by reference. Changing it, or
 * swapping it through setListData, shows only after the owner calls notifyDataSetChanged, which
 * nothing here does.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of DeviceSearchList: name, ip and model of each found device.
 */
public class DVSVBaseAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Held by reference. getCount and getView read it on every call, so they see the caller's
     * later edits.
     */
    private ArrayList<HashMap<String, String>> mListData;

    public DVSVBaseAdapter(DeviceSearchList context, ArrayList<HashMap<String, String>> list) {
        mInflater = LayoutInflater.from(context);
        mListData = list;
    }

    public void setListData(ArrayList<HashMap<String, String>> list) {
        mListData = list;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id shifts whenever rows are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.dvsv_list_item, parent, false);
        HashMap<String, String> item = mListData.get(position);
        ((TextView) convertView.findViewById(R.id.dvsv_name)).setText(item.get("name"));
        ((TextView) convertView.findViewById(R.id.dvsv_ip)).setText(item.get("ip"));
        ((TextView) convertView.findViewById(R.id.dvsv_model)).setText(item.get("modelName"));
        return convertView;
    }
}
