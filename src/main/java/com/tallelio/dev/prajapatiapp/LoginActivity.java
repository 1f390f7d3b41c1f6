/*
 * Signs a user in against the server's logincheck.php endpoint. The login button first checks that
 * both fields are filled and that a connection exists, then runs LoginUser. LoginUser posts the
 * device IMEI, mobile number and password as a form body over HTTPS and parses the JSON reply into
 * rtnsucs, rtnmsg and rtnnam. Those fields, with v_mobile and v_pswd, are shared between the click
 * handler, the background step and onPostExecute. On success the session is marked logged in, this
 * screen closes and MainActivity opens; otherwise the message is shown in red.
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
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    TextView lblmsg;
    EditText txtusr, txtpwd;
    Button btnlog, newusr;
    ConnectionDetector netConnection;
    Context context;
    /**
     * Copied from the text fields on each login tap before LoginUser starts; the background step
     * reads them, and on success v_mobile is stored in the session.
     */
    String v_mobile, v_pswd;
    String response, imei;
    /**
     * Written by doInBackground and read by onPostExecute; only a value of 1 counts as an accepted
     * login.
     */
    int rtnsucs;
    String rtnmsg, rtnnam;
    SomeMethods smob;
    UserSessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context = getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        imei = smob.getImeiNumber(context);
        session = new UserSessionManager(context);
        lblmsg = (TextView) findViewById(R.id.log_lblmsg);
        txtusr = (EditText) findViewById(R.id.log_mobileuserid);
        txtpwd = (EditText) findViewById(R.id.log_password);
        btnlog = (Button) findViewById(R.id.log_btnlogin);
        newusr = (Button) findViewById(R.id.btn_loginnewuser);

        newusr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, RegistrationActivity.class);
                startActivity(intent);
            }
        });

        btnlog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v_mobile = txtusr.getText().toString();
                v_pswd = txtpwd.getText().toString();
                // Only an exactly empty string is rejected, so a field holding just spaces passes
                // this check and is sent to the server.
                if (v_mobile.equals("") || v_pswd.equals("")) {
                    Toast.makeText(context, "Please fill required fields.", Toast.LENGTH_SHORT).show();
                } else {
                    if (netConnection.isConnectedToInternet()) {
                        // Each accepted tap starts a new LoginUser, since an AsyncTask instance
                        // can only be executed once.
                        new LoginUser().execute();
                    } else {
                        Toast.makeText(context, "Not Connected to Internet.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * doInBackground runs on a worker thread while onPreExecute and onPostExecute run on the main
     * thread, so the result fields are written in one and read in the other.
     */
    class LoginUser extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Sending Data...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String displayurl = smob.getWebPath() + "AppPages/logincheck.php";
            // A request that fails keeps these, so no earlier result counts for this attempt.
            rtnsucs = 0;
            rtnmsg = "Not Connect.";
            URL url = null;
            try {
                JSONObject postdatas = new JSONObject();
                postdatas.put("tagimei", imei);
                postdatas.put("tagmob", v_mobile);
                postdatas.put("tagpwd", v_pswd);
                url = new URL(displayurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postdatas));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                // Only a 200 reply is parsed; any other status leaves the failure defaults, so the
                // label shows Not Connect.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    StringBuilder sb = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    response = sb.toString();
                    // The reply must be a JSON object with an integer success and string message
                    // and name; a missing key or a non-JSON body throws into the catch below.
                    JSONObject json = new JSONObject(response);
                    rtnsucs = json.getInt("success");
                    rtnmsg = json.getString("message");
                    rtnnam = json.getString("name");
                } else {
                    response = "Not Connect.";

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A reply such as {"success":1,...} takes this branch; any other value shows the same
            // message text in red.
            if (rtnsucs == 1) {
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.BLUE);
                blankField();
                session.setLoggedIn();
                session.setUserInfo(v_mobile, rtnnam);
                // finish runs before MainActivity starts, so the login screen leaves the back
                // stack and Back does not return to it.
                finish();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            } else {
                lblmsg.setText(rtnmsg);
                lblmsg.setTextColor(Color.RED);
            }
        }

        void blankField() {
            txtusr.setText("");
            txtpwd.setText("");
        }

        /**
         * Builds a form-urlencoded body from every key of the JSON object, joined by & in the
         * order keys() yields them, with keys and values encoded as UTF-8. For example, mobile 98
         * 76 and password a&b give tagmob=98+76 and tagpwd=a%26b.
         */
        public String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next();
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
    }

}
