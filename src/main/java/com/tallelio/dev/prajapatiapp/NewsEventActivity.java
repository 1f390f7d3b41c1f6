/*
 * Lists news and event titles from the server and opens the detail screen for the item tapped.
 * onCreate sets up the list and, when a connection is reported, starts LoadMembers. LoadMembers
 * posts to AppPages/getnews.php with no form fields, turns each entry of the reply's news array
 * into a map with nid and title, and binds the rows to the ListView in onPostExecute. A tap reads
 * the nid shown in that row and passes it as the nid extra to NewsEventDetailActivity, which loads
 * that single item by it.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsEventActivity extends AppCompatActivity {
    ConnectionDetector netConnection;
    Context context;
    SomeMethods smob;
    UserSessionManager session;
    String response,imei;
    int rtnsucs;
    String sv_usrkey,sv_famreg,sv_famid;
    String rtnmsg;
    ListView listmember;
    ArrayList<HashMap<String, String>> memblist;
    String[] from;
    int[] to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_event);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context=getApplicationContext();
        netConnection=new ConnectionDetector(context);
        smob=new SomeMethods();

        session = new UserSessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        sv_usrkey= user.get("Id");
        sv_famreg= user.get("No");
        sv_famid= user.get("");

        listmember= (ListView) findViewById(R.id.listv_newsevent);

        memblist = new ArrayList<>();
        // nid is bound to lbl_listmember_membid and title to lbl_listmember_name in
        // layout_listshowmembers; the click handler relies on nid landing in
        // lbl_listmember_membid.
        from = new String[]{"nid","title"};
        to = new int[]{R.id.lbl_listmember_membid,R.id.lbl_listmember_name};

        // Without a connection nothing is requested and no message is shown.
        if(netConnection.isConnectedToInternet()){
            new LoadMembers().execute();
        }
        // The listener is set right away, but it fires only for rows, so nothing can be tapped
        // until the adapter has been bound.
        listmember.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> pa,View view,int pos,long id){
                // The id is read from the tapped row's text view rather than from memblist, so it
                // must stay bound there through from and to.
                String snid=((TextView)view.findViewById(R.id.lbl_listmember_membid)).getText().toString();
                Intent intsqc=new Intent(getApplicationContext(), NewsEventDetailActivity.class);
                intsqc.putExtra("nid",snid);
                startActivity(intsqc);
            }
        });
    }
    class LoadMembers extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute(){
            Toast.makeText(context,"Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The page path is appended to the base returned by SomeMethods.getWebPath().
            String surl=smob.getWebPath()+"AppPages/getnews.php";
            try {
                URL url = new URL(surl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                // Nothing is written to the connection, so the request carries no form fields and
                // the whole list is returned.
                int rcod=conn.getResponseCode();
                if (rcod == HttpsURLConnection.HTTP_OK){
                    StringBuilder sb=new StringBuilder("");
                    String line="";
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while((line=br.readLine())!=null) {
                        sb.append(line+"\n");
                    }
                    response=sb.toString();
                    JSONObject jstree = new JSONObject(response);
                    rtnsucs = jstree.getInt("success");
                    // Rows are added only when success is 1; any other value, or a non-200 reply,
                    // leaves the list empty.
                    if(rtnsucs==1){
                        JSONArray rows = jstree.getJSONArray("news");
                        for(int i = 0; i < rows.length(); i++){
                            JSONObject c = rows.getJSONObject(i);
                            HashMap<String, String> amlist = new HashMap<>();
                            // Both fields are read with getString, so an entry missing either one
                            // throws and ends the loop; rows added before it are still shown.
                            amlist.put("nid", c.getString("nid"));
                            amlist.put("title", c.getString("title"));
                            memblist.add(amlist);
                        }
                    }
                }else {
                    response="Not Connect.";
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            runOnUiThread(new Runnable(){
                public void run(){
                    // Runs after the background step has returned, so memblist holds every row
                    // that was parsed.
                    ListAdapter adapter = new SimpleAdapter(NewsEventActivity.this, memblist,
                            R.layout.layout_listshowmembers, from, to);
                    listmember.setAdapter(adapter);
                }
            });
        }
    }
}
