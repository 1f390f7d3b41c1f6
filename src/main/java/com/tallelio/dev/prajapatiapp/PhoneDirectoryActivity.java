/*
 * Searches a member phone directory by a name typed into a text field. The search button checks
 * that the field is not empty and that a connection is reported, then starts a new LoadMembers
 * task. Each task posts the name as tagname to AppPages/getdirectory.php, turns each entry of the
 * reply's members array into a map in its own list, and on completion makes that list memblist and
 * binds it to the ListView. Empty input or no connection only shows a toast and leaves the current
 * results in place.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class PhoneDirectoryActivity extends AppCompatActivity {
    ConnectionDetector netConnection;
    Context context;
    SomeMethods smob;
    UserSessionManager session;
    String response,imei;
    int rtnsucs;
    /**
     * v_nam holds the text read on the last button press and is the value LoadMembers sends.
     */
    String sv_famreg,sv_famid,v_nam;
    Button btnsrch;
    EditText txtnam;
    String key;
    ListView listvmemb;
    ArrayList<HashMap<String, String>> memblist;
    String[] from;
    int[] to;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_directory);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context=getApplicationContext();
        netConnection=new ConnectionDetector(context);

        smob=new SomeMethods();
        context=getApplicationContext();
        imei=smob.getImeiNumber(context);
        session = new UserSessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        key= user.get("Id");
        sv_famreg= user.get("No");
        sv_famid= user.get("");

        txtnam=(EditText)findViewById(R.id.dire_name);
        btnsrch=(Button)findViewById(R.id.dire_search);

        listvmemb= (ListView) findViewById(R.id.listv_phonedirs);

        memblist = new ArrayList<>();
        // from and to are parallel for layout_familyheadlist: mmid fills lbl_listfamhead_famid,
        // mname the name view, fhnam the fhnam view, cast the gotra view and mobl the htown view.
        // Both arrays must keep the same length and order.
        from = new String[]{"mmid","mname","fhnam","cast","mobl"};
        to = new int[]{R.id.lbl_listfamhead_famid,R.id.lbl_listfamhead_name,R.id.lbl_listfamhead_fhnam,R.id.lbl_listfamhead_gotra, R.id.lbl_listfamhead_htown};

        btnsrch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                v_nam=txtnam.getText().toString();
                // Only an empty string is refused; text made of spaces passes and is sent as
                // typed.
                if(!v_nam.equals("")){
                    if(netConnection.isConnectedToInternet()) {
                        // A new task is created on each press because an AsyncTask runs only once;
                        // each one starts with an empty found list.
                        new LoadMembers().execute();
                    }else{
                        Toast.makeText(context,"Not Connected to Internet.", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(context, "Please fill required fields.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    class LoadMembers extends AsyncTask<Void,Void,Void> {
        // Each search fills its own list, which replaces memblist once the search ends.
        ArrayList<HashMap<String, String>> found = new ArrayList<>();

        @Override
        protected void onPreExecute(){
            Toast.makeText(context,"Please wait.. Loading Data..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The page path is appended to the base returned by SomeMethods.getWebPath().
            String surl=smob.getWebPath()+"AppPages/getdirectory.php";
            try {
                JSONObject jsonParam = new JSONObject();
                // The typed name goes out as tagname, so "ab cd" is sent as tagname=ab+cd.
                jsonParam.put("tagname",v_nam);

                URL url = new URL(surl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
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
                // Only HTTP 200 is parsed; any other code leaves found empty, so the list is
                // cleared when the task ends.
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
                    // Rows are read only when success is 1; any other value leaves found empty.
                    if(rtnsucs==1) {
                        JSONArray rows = jstree.getJSONArray("members");
                        for(int i = 0; i < rows.length(); i++){
                            JSONObject c = rows.getJSONObject(i);
                            HashMap<String, String> phdirs = new HashMap<>();
                            phdirs.put("mmid", c.getString("membid"));
                            phdirs.put("mname", c.getString("mname"));
                            phdirs.put("fhnam", c.getString("fhnam"));
                            // The server's gotra field is stored under the key cast, which from
                            // binds to lbl_listfamhead_gotra.
                            phdirs.put("cast", c.getString("gotra"));
                            phdirs.put("mobl", c.getString("mobl"));
                            found.add(phdirs);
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
         * Builds a form-encoded body: each key and value is URL-encoded in UTF-8 and pairs are
         * joined with &, with nothing before the first pair.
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
            // Runs after the background step has returned, so found holds every row that was
            // parsed.
            runOnUiThread(new Runnable(){
                public void run(){
                    // Each search binds a new adapter over its own rows, replacing what the list
                    // showed before. A failed search shows no rows.
                    memblist = found;
                    ListAdapter adapter = new SimpleAdapter(PhoneDirectoryActivity.this, memblist,
                            R.layout.layout_familyheadlist, from, to);
                    listvmemb.setAdapter(adapter);
                }
            });
        }
    }
}
