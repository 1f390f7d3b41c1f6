/*
 * Logs the device's user into a family account with a family id and password. It jumps straight to
 * FamilyModifyActivity when the session already shows a registered family with an id other than
 * "0". onCreate reads the IMEI and session values, decides whether to redirect, and wires the
 * register and login buttons. LoginUser posts the four values as a form body and reads "success",
 * "message" and "familid". Its onPostExecute records the family in the session on success, or
 * shows the message in red on failure.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyLoginActivity extends AppCompatActivity {
    Context context;
    ConnectionDetector netConnection;
    SomeMethods smob;
    String imei,response,rtnmsg,v_fid,v_pwd,rtnfamid,key,sv_famid,sv_famreg;
    int rtnsucs;
    EditText txtfid,txtpwd;
    Button btnlog,btnreg;
    UserSessionManager session;
    TextView lblmsg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_login);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context = getApplicationContext();

        //get IMEI no.
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        context = getApplicationContext();
        // The IMEI comes from SomeMethods.getImeiNumber and is sent as "tagimei" with every login.
        imei = smob.getImeiNumber(context);
        //----------------Session---------------------------
        session = new UserSessionManager(context);

        //get user data from session using key
        HashMap<String, String> user = session.getUserDetails();
        // The session "Id" value is sent as "tagkeyi" with every login.
        key = user.get("Id");
        sv_famreg = user.get("No");
        sv_famid = user.get("");
//----------------End Session---------------------------

        lblmsg = (TextView) findViewById(R.id.famlog_lblmsg);
        txtfid = (EditText) findViewById(R.id.famlog_familyid);
        txtpwd = (EditText) findViewById(R.id.famlog_password);
        btnlog = (Button) findViewById(R.id.famlog_btnlogin);
        btnreg = (Button) findViewById(R.id.famlog_regnewuser);

        // The null check keeps equals from running on a missing registration flag. Without "YES",
        // the register button stays visible and the screen stays open.
        if (sv_famreg != null){
            if (sv_famreg.equals("YES")) {
                btnreg.setVisibility(View.GONE);

                // A stored family id other than "0" counts as already logged in. The screen opens
                // the modify screen and finishes itself, so Back does not return here.
                if (!sv_famid.equals("0")){
                    Intent intent = new Intent(context, FamilyModifyActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        }

        btnreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FamilyRegistrationActivity.class);
                startActivity(intent);
            }
        });


        btnlog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                v_fid = txtfid.getText().toString();
                v_pwd = txtpwd.getText().toString();

                // An empty id or password only shows a toast and sends nothing. Text made of
                // spaces still counts as filled.
                if (v_fid.equals("") || v_pwd.equals("") ) {
                    Toast.makeText(context, "Please fill required fields.", Toast.LENGTH_SHORT).show();
                } else {
                    //---Send data to server
                    if (netConnection.isConnectedToInternet()) {
                        // A new LoginUser is created on each tap, because an AsyncTask instance
                        // can be executed only once.
                        new LoginUser().execute();
                    } else {
                        Toast.makeText(context, "Not Connected to Intenet.", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

    }

    class LoginUser extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Sending Data...", Toast.LENGTH_SHORT).show();
        }

        protected Void doInBackground(Void... arg0) {
            // The endpoint is appended to the base path from SomeMethods.getWebPath().
            String urlpath = smob.getWebPath()+ "AppPages/setfamilyid.php";
            // A request that fails keeps these, so no earlier result counts for this attempt.
            rtnsucs = 0; rtnmsg = "Not Connect.";
            HttpURLConnection myurlconn = null;

            try {

                //---------Add parameters and values----------------
                JSONObject jsonParam = new JSONObject();
                // Sends the IMEI, session key, typed family id and password as the form fields
                // tagimei, tagkeyi, tagfami and tagpswd.
                jsonParam.put("tagimei", imei);
                jsonParam.put("tagkeyi", key);
                jsonParam.put("tagfami", v_fid);
                jsonParam.put("tagpswd", v_pwd);
//---------Add parameters and values----------------

                URL myurl = new URL(urlpath);
                // The cast needs an https URL. Otherwise the exception is caught below, and the
                // defaults set above are shown.
                myurlconn = (HttpsURLConnection) myurl.openConnection();
                myurlconn.setReadTimeout(15000);
                myurlconn.setConnectTimeout(15000);
                myurlconn.setRequestMethod("POST");
                myurlconn.setDoInput(true);
                myurlconn.setDoOutput(true);

                myurlconn.connect();

                // The body is written and closed before getResponseCode, which completes the
                // request.
                OutputStream os = myurlconn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(jsonParam));
                writer.flush();
                writer.close();
                os.close();

                int HttpResult = myurlconn.getResponseCode();
                // Any status other than 200 changes only response, so onPostExecute shows "Not
                // Connect." in red.
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    //response of server here------------------------------------
                    StringBuilder sb = new StringBuilder("");
                    String line = "";

                    BufferedReader br = new BufferedReader(new InputStreamReader(myurlconn.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    response = sb.toString();

                    try {
                        JSONObject finalResult = new JSONObject(response);
                        // Fields are read in order. If "message" or "familid" is missing, rtnsucs
                        // is already set, while rtnfamid keeps its value from a previous attempt.
                        rtnsucs = finalResult.getInt("success");
                        rtnmsg = finalResult.getString("message");
                        rtnfamid = finalResult.getString("familid");

                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    //---------------Response end here-------------------------------------------
                } else {
                    response = "Not Connect.";
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // A request that fails before parsing keeps the 0 and "Not Connect." set before it.
            if(rtnsucs == 1) {
                // On success, the server's message is shown in blue and both input fields are
                // cleared.
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.BLUE);
                blankField();

                //---------------------Add Data on Session----------------
                session.setFamilyRegistration("YES",rtnfamid);
                // The toast uses the application context, so it still shows after this screen
                // finishes.
                finish();
                Toast.makeText(context, "Successfully Logged In.", Toast.LENGTH_SHORT).show();
            } else {
                // On failure, the server's message or "Not Connect." is shown in red, and the
                // typed values stay so the user can retry.
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.RED);
            }
        }

        void blankField() {
            txtfid.setText("");
            txtpwd.setText("");
        }

        /**
         * Builds a form body of key=value pairs joined by "&", with URLEncoder encoding each side
         * as UTF-8. For example, a password "a&b" is sent as "tagpswd=a%26b". An empty object
         * gives an empty string.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();

            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);

                // The first flag adds "&" only between pairs, never before the first one.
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
    }

}
