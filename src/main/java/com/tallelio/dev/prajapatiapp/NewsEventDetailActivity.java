/*
 * Shows one news or event item, identified by the nid extra that NewsEventActivity passes in.
 * onCreate reads that id, finds the five text views and, when a connection is reported, starts
 * LoadNewsDetail. Its background step posts the id as the form field tagnid to
 * AppPages/getnewsdetail.php and copies success, title, date, time, venue, detail and message from
 * the reply into fields of the activity. onPostExecute then fills the text views from those
 * fields, and only when success was 1.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NewsEventDetailActivity extends AppCompatActivity {

    ConnectionDetector netConnection;
    Context context;
    SomeMethods smob;
    UserSessionManager session;
    String response,imei;
    /**
     * Starts at 0 and is set only by a parsed reply, so the labels keep their layout text when no
     * reply arrives.
     */
    int rtnsucs;
    String sv_usrkey,sv_famreg,sv_famid;
    String rtnmsg;
    /**
     * vnid is the request key; the v_ fields are written on the background thread and read in
     * onPostExecute, which runs after it.
     */
    String vnid,v_titl,v_dat,v_time,v_venu,v_detl;
    TextView lbltitl,lbldat,lbltime,lblvenu,lbldetl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_event_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent nevIntent=getIntent();
        // getStringExtra returns null when the screen is started without the extra.
        vnid=nevIntent.getStringExtra("nid");

        context=getApplicationContext();
        netConnection=new ConnectionDetector(context);
        smob=new SomeMethods();

        session = new UserSessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        sv_usrkey= user.get("Id");
        sv_famreg= user.get("No");
        sv_famid= user.get("");

        lbltitl= (TextView) findViewById(R.id.lblnewsdetlheading);
        lbldat= (TextView) findViewById(R.id.lblnewsdetldate);
        lbltime= (TextView) findViewById(R.id.lblnewsdetltime);
        lblvenu= (TextView) findViewById(R.id.lblnewsdetlvenue);
        lbldetl= (TextView) findViewById(R.id.lblnewsdetldetail);

        // Without a connection nothing is requested and the labels keep their layout text.
        if(netConnection.isConnectedToInternet()){
            new LoadNewsDetail().execute();
        }
    }
    class LoadNewsDetail extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute(){
            Toast.makeText(context,"Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String surl=smob.getWebPath()+"AppPages/getnewsdetail.php";
            try {
                JSONObject jsonParam = new JSONObject();
                // vnid goes out as tagnid, so a nid of 12 is sent as tagnid=12.
                jsonParam.put("tagnid",vnid);

                URL url = new URL(surl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The form body is written and closed before getResponseCode, which waits for the
                // server's reply to the full request.
                conn.connect();
                OutputStream ost = conn.getOutputStream();
                BufferedWriter ww=new BufferedWriter(new OutputStreamWriter(ost, "UTF-8"));
                ww.write(getPostDataString(jsonParam));
                ww.flush();
                ww.close();
                ost.close();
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
                    // success is read first; every field after it is read with getString, so a
                    // reply lacking any of them throws and the later fields are not set.
                    rtnsucs = jstree.getInt("success");
                    v_titl=jstree.getString("title");
                    v_dat=jstree.getString("edate");
                    v_time=jstree.getString("etime");
                    v_venu=jstree.getString("venue");
                    v_detl=jstree.getString("detail");
                    rtnmsg=jstree.getString("message");
                }else {
                    response="Not Connect.";
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Builds a form-encoded body: each key and value is URL-encoded in UTF-8 and pairs are
         * joined with &. With the single tagnid pair and value 12 the result is tagnid=12; a value
         * such as "a b" is encoded as a+b.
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
            // Runs on the UI thread after doInBackground returns; with success other than 1, a
            // non-200 reply or a failure before success is read, the views keep their layout text.
            if(rtnsucs==1){
                lbltitl.setText(v_titl);
                lbldat.setText(v_dat);
                lbltime.setText(v_time);
                lblvenu.setText(v_venu);
                lbldetl.setText(v_detl);
            }
        }
    }
}
