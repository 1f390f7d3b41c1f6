/*
 * Turns each business map from the list screen into a row showing id, firm, owner, mobile, address
 * and a photo loaded by Glide. The row count is the list size, but getItem() returns null and
 * getItemId() returns 0. A click handler therefore has to read values from the row's views, as the
 * list screen does with the id label.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class BusinessListAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, String>> data;
    LayoutInflater inflater;

    public BusinessListAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() { return data.size(); }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int posi, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each row that
        // scrolls into view is built from scratch.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_businesslist, parent, false);

        HashMap<String, String> rslt = new HashMap<String, String>();
        rslt = data.get(posi);

        TextView lblid = (TextView)v.findViewById(R.id.lbl_business_id);
        TextView lblfirm = (TextView)v.findViewById(R.id.lbl_business_firm);
        TextView lblowner = (TextView)v.findViewById(R.id.lbl_business_owner);
        TextView lblmobl = (TextView)v.findViewById(R.id.lbl_business_mobl);
        TextView lbladrs = (TextView)v.findViewById(R.id.lbl_business_adrs);
        ImageView imgphoto = (ImageView)v.findViewById(R.id.imgv_business_photo);
        TextView lblbztyp = (TextView)v.findViewById(R.id.lbl_business_btyp);

        lblid.setText(rslt.get(BusinessListActivity.TAG_TID));
        lblfirm.setText(rslt.get(BusinessListActivity.TAG_FIRM));
        lblowner.setText(rslt.get(BusinessListActivity.TAG_OWNR));
        lblmobl.setText(rslt.get(BusinessListActivity.TAG_MOBL));
        lbladrs.setText(rslt.get(BusinessListActivity.TAG_ADRS));
        // Original width, fixed height of 80
        Glide.with(context).load(rslt.get(BusinessListActivity.TAG_PHOTO).toString()).override(Integer.MIN_VALUE, 80).into(imgphoto);
        String btyp = rslt.get(BusinessListActivity.TAG_BTYP);
        // The type label is hidden on every row, so its text is never set.
        lblbztyp.setVisibility(View.GONE);

        return v;
    }
}
