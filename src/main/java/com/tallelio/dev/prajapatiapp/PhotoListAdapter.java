/*
 * Turns each map in data into a photo list row. getView inflates layout_photolist on every call
 * and fills four labels from the map's TAG_MBID, TAG_MNAME, TAG_FNAME and TAG_MOBIL values. It
 * then has Glide load the TAG_PHOTO value into the image. Rows follow the order of the list passed
 * in, and each row's id is its position.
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

/**
 * One member row with a photo per map in data, read under CommunityMembersActivity's TAG_ keys.
 */
public class PhotoListAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, String>> data;
    LayoutInflater inflater;

    public PhotoListAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() { return data.size(); }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they describe a row's place in the list, not which member it is.
        return position;
    }

    @Override
    public View getView(int posi, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_photolist, parent, false);
        HashMap<String, String> rslt = data.get(posi);

        TextView lblmbid = (TextView) v.findViewById(R.id.lbl_photolist_membid);
        TextView lblname = (TextView) v.findViewById(R.id.lbl_photolist_name);
        TextView lblfname = (TextView) v.findViewById(R.id.lbl_photolist_fname);
        TextView lblmobl = (TextView) v.findViewById(R.id.lbl_photolist_mobl);
        ImageView imgphoto = (ImageView) v.findViewById(R.id.imgv_photolist_photo);

        // A key missing from the map gives null, which TextView shows as empty text.
        lblmbid.setText(rslt.get(CommunityMembersActivity.TAG_MBID));
        lblname.setText(rslt.get(CommunityMembersActivity.TAG_MNAME));
        lblfname.setText(rslt.get(CommunityMembersActivity.TAG_FNAME));
        lblmobl.setText(rslt.get(CommunityMembersActivity.TAG_MOBIL));
        // Glide loads the photo in the background and sets it on the image when done, so the row
        // is returned before its photo appears.
        Glide.with(context).load(rslt.get(CommunityMembersActivity.TAG_PHOTO)).override(Integer.MIN_VALUE, 80).into(imgphoto);
        return v;
    }
}
