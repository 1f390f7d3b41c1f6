/*
 * Shows a list of matrimonial member profiles filtered by the gender and age passed in the
 * starting intent. onCreate reads those two extras and the session details, sets up the list and
 * its column mapping, and starts LoadMembers only when ConnectionDetector reports a connection.
 * LoadMembers posts gend and age as form fields to AppPages/matrimonial.php on a background thread
 * and turns each entry of the reply's members array into a map in memblist. It then binds memblist
 * to the ListView through a SimpleAdapter. Without a connection no request is made and the list
 * stays empty.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrimonyListActivity extends AppCompatActivity {
    ConnectionDetector netConnection;
    Context context;
    SomeMethods smob;
    UserSessionManager session;
    /**
     * gend and age come from the intent extras and are the only values sent to the server.
     */
    String response,imei,gend,age;
    int rtnsucs;
    String sv_usrkey,sv_famreg,sv_famid;
    String rtnmsg;
    ListView listvmemb;
    /**
     * Rows filled by the background step of LoadMembers and read by the adapter afterwards; each
     * map holds the six keys listed in from.
     */
    ArrayList<HashMap<String, String>> memblist;
    String[] from;
    int[] to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matrimony_list);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent mmIntent=getIntent();
        gend=mmIntent.getStringExtra("gend");
        age=mmIntent.getStringExtra("age");

        context=getApplicationContext();
        netConnection=new ConnectionDetector(context);
        smob=new SomeMethods();

        session = new UserSessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        sv_usrkey= user.get("Id");
        sv_famreg= user.get("No");
        sv_famid= user.get("");

        listvmemb= (ListView) findViewById(R.id.listv_matrimonylist);

        memblist = new ArrayList<>();
        // from and to are parallel: the key at index i fills the view at index i of to in
        // layout_matrimonial, so "name" goes to lbl_matrilist_name and "gotra" to
        // lbl_matrilist_gotra. Both arrays must keep the same length and order.
        from = new String[]{"name","quali","fnam","fmob","mobls","gotra"};
        to = new int[]{R.id.lbl_matrilist_name,R.id.lbl_matrilist_quali,R.id.lbl_matrilist_father,R.id.lbl_matrilist_fmob, R.id.lbl_matrilist_mobs, R.id.lbl_matrilist_gotra};

        // Without a connection nothing is requested and no message is shown, so the screen stays
        // empty.
        if(netConnection.isConnectedToInternet()){
            new LoadMembers().execute();
        }

    }


    class LoadMembers extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute(){
            Toast.makeText(context,"Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The page path is appended to the base returned by SomeMethods.getWebPath().
            String surl=smob.getWebPath()+"AppPages/matrimonial.php";
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("taggend",gend);
                jsonParam.put("tagage",age);

                URL url = new URL(surl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // 15000 ms gives 15 seconds each for connecting and for reading before the call
                // throws.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                // The form body is written and closed before getResponseCode, which waits for the
                // server's reply to the full request.
                OutputStream ost = conn.getOutputStream();
                BufferedWriter ww=new BufferedWriter(new OutputStreamWriter(ost, "UTF-8"));
                ww.write(getPostDataString(jsonParam));
                ww.flush();
                ww.close();
                ost.close();
                int rcod=conn.getResponseCode();
                // Only HTTP 200 is parsed; any other code leaves memblist empty.
                if (rcod == HttpsURLConnection.HTTP_OK){
                    StringBuilder sb=new StringBuilder("");
                    String line="";
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while((line=br.readLine())!=null) {
                        // Lines are rejoined with newlines so the JSON text parses as the server
                        // sent it.
                        sb.append(line+"\n");
                    }
                    response=sb.toString();
                    JSONObject jstree = new JSONObject(response);
                    rtnsucs = jstree.getInt("success");
                    // The reply must carry success equal to 1 before members is read; any other
                    // value adds no rows.
                    if(rtnsucs==1){
                        JSONArray rows = jstree.getJSONArray("members");
                        for(int i = 0; i < rows.length(); i++){
                            JSONObject c = rows.getJSONObject(i);
                            HashMap<String, String> amlist = new HashMap<>();
                            // Server field names differ from the adapter keys: mname becomes name,
                            // quocu becomes quali, fhnam becomes fnam and mobl becomes mobls.
                            amlist.put("name", c.getString("mname"));
                            amlist.put("quali", c.getString("quocu"));
                            amlist.put("fnam", c.getString("fhnam"));
                            amlist.put("fmob", c.getString("fmob"));
                            amlist.put("mobls", c.getString("mobl"));
                            amlist.put("gotra", c.getString("gotra"));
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

        /**
         * Builds a form-encoded body: each key and value is URL-encoded in UTF-8, pairs are joined
         * with & and nothing comes before the first. For taggend M and tagage 25 the result is
         * taggend=M&tagage=25, with pairs in the order keys() yields them.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while(itr.hasNext()){
                String key= itr.next();
                Object value = params.get(key);
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
        @Override
        protected void onPostExecute(Void unused) {
            runOnUiThread(new Runnable(){
                public void run(){
                    // Runs once the background step has returned, so memblist is complete when the
                    // adapter wraps it.
                    ListAdapter adapter = new SimpleAdapter(MatrimonyListActivity.this, memblist,
                            R.layout.layout_matrimonial, from, to);
                    listvmemb.setAdapter(adapter);
                }
            });
        }
    }
}
