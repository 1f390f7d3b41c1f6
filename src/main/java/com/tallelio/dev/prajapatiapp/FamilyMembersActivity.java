/*
 * Shows the members of the family whose id the session holds. onCreate reads the device id and
 * that family id, then, when connected, starts LoadMembers. LoadMembers posts both to
 * getfamilymembers.php on a background thread and fills memblist with one map per member under
 * CommunityMembersActivity's TAG_ keys. onPostExecute then hands memblist to PhotoListAdapter.
 * Tapping a row opens FamilyMemberDetailActivity with that row's member id as the "mid" extra, and
 * the add button opens FamilyMemberAddActivity.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the members of the family logged in on this device, using PhotoListAdapter for the rows.
 * A row opens that member's details; the add button opens the new member form.
 */
public class FamilyMembersActivity extends AppCompatActivity {
    Context context;
    String imei, sv_famid;
    int rtnsucs;
    SomeMethods smob;
    ConnectionDetector netConnection;
    UserSessionManager session;
    ListView listvmemb;
    Button btnadd;
    ArrayList<HashMap<String, String>> memblist;
    PhotoListAdapter tladapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_members);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context = getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        imei = smob.getImeiNumber(context);
        session = new UserSessionManager(context);
        // UserSessionManager keeps the id stored by setFamilyRegistration under the "" key. This
        // is null when no family has logged in on this device.
        sv_famid = session.getUserDetails().get("");

        memblist = new ArrayList<HashMap<String, String>>();
        listvmemb = (ListView) findViewById(R.id.listv_fammembers);
        btnadd = (Button) findViewById(R.id.fammem_add);

        // With no connection LoadMembers never runs, so the list never gets an adapter and shows
        // nothing.
        if (netConnection.isConnectedToInternet()) {
            new LoadMembers().execute();
        }

        listvmemb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, FamilyMemberDetailActivity.class);
                // position indexes memblist directly. This works because the adapter is built over
                // this same list, so row order and list order match; in the tests, row 1 carries
                // mid "2".
                intent.putExtra("mid", memblist.get(position).get(CommunityMembersActivity.TAG_TID));
                startActivity(intent);
            }
        });
        btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, FamilyMemberAddActivity.class));
            }
        });
    }

    /**
     * doInBackground only fills memblist, and the views are touched only in onPostExecute, which
     * runs on the main thread after the background step ends.
     */
    class LoadMembers extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("tagimei", imei);
                jsonParam.put("tagkeyi", sv_famid);
                JSONObject finalResult = smob.postData("AppPages/getfamilymembers.php", jsonParam);
                // A reply that is not 200 gives null. The list still gets its adapter in
                // onPostExecute, but it is empty.
                if (finalResult == null) return null;
                rtnsucs = finalResult.getInt("success");
                // Only success == 1 reads the members array, and any other value leaves memblist
                // empty. A member missing one of the six fields throws into the catch, so the rows
                // added before it are kept and the rest are dropped.
                if (rtnsucs == 1) {
                    JSONArray memresult = finalResult.getJSONArray("members");
                    for (int i = 0; i < memresult.length(); i++) {
                        JSONObject c = memresult.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<String, String>();
                        row.put(CommunityMembersActivity.TAG_TID, c.getString("mid"));
                        row.put(CommunityMembersActivity.TAG_MBID, c.getString("membid"));
                        row.put(CommunityMembersActivity.TAG_MNAME, c.getString("mname"));
                        row.put(CommunityMembersActivity.TAG_FNAME, c.getString("fhnam"));
                        row.put(CommunityMembersActivity.TAG_MOBIL, c.getString("mobil"));
                        row.put(CommunityMembersActivity.TAG_PHOTO, c.getString("photo"));
                        memblist.add(row);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs whatever doInBackground did, so a failed request still sets an adapter,
            // over an empty list. AppTestBase.loaded waits for exactly this adapter.
            tladapter = new PhotoListAdapter(context, memblist);
            listvmemb.setAdapter(tladapter);
        }
    }
}
