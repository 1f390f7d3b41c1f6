/*
 * Signs up a new user. Pressing save copies the three fields into v_name, v_mobile and v_pswd,
 * checks that none is empty and that the device is connected, and only then starts SaveUser.
 * SaveUser posts them with the device id to saveuserregister.php off the main thread. It keeps the
 * reply's success and message in rtnsucs and rtnmsg, which onPostExecute shows. Success 1 also
 * empties the fields, ready for another user.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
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

import org.json.JSONObject;

/**
 * New user sign-up: name, mobile number and password are posted with the device IMEI. The
 * server's message shows blue on success, red otherwise.
 */
public class RegistrationActivity extends AppCompatActivity {
    Context context;
    ConnectionDetector netConnection;
    SomeMethods smob;
    /**
     * The click handler writes these before execute, and SaveUser's background step reads them, so
     * they must be set first.
     */
    String imei, rtnmsg, v_name, v_mobile, v_pswd;
    int rtnsucs;
    TextView lblmsg;
    EditText txtname, txtmob, txtpwd;
    Button btnsav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context = getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        imei = smob.getImeiNumber(context);
        lblmsg = (TextView) findViewById(R.id.reg_lblmsg);
        txtname = (EditText) findViewById(R.id.reg_name);
        txtmob = (EditText) findViewById(R.id.reg_mobile);
        txtpwd = (EditText) findViewById(R.id.reg_password);
        btnsav = (Button) findViewById(R.id.reg_btnsave);

        btnsav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v_name = txtname.getText().toString();
                v_mobile = txtmob.getText().toString();
                v_pswd = txtpwd.getText().toString();
                // Only exactly empty text counts as missing, so a field holding just spaces passes
                // this check and is sent.
                if (v_name.equals("") || v_mobile.equals("") || v_pswd.equals("")) {
                    Toast.makeText(context, "Please fill required fields.", Toast.LENGTH_SHORT).show();
                } else if (netConnection.isConnectedToInternet()) {
                    new SaveUser().execute();
                } else {
                    Toast.makeText(context, "Not Connected to Internet.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    class SaveUser extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Sending Data...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A request that fails keeps these, so no earlier result counts for this one.
            rtnsucs = 0;
            rtnmsg = "Not Connect.";
            try {
                JSONObject postdatas = new JSONObject();
                postdatas.put("tagimei", imei);
                postdatas.put("tagname", v_name);
                postdatas.put("tagmob", v_mobile);
                postdatas.put("tagpwd", v_pswd);
                JSONObject json = smob.postData("AppPages/saveuserregister.php", postdatas);
                if (json != null) {
                    // getInt runs before getString. A reply with success but no message therefore
                    // throws with rtnsucs already set, and rtnmsg keeps "Not Connect.".
                    rtnsucs = json.getInt("success");
                    rtnmsg = json.getString("message");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            lblmsg.setText(rtnmsg);
            // Only success 1 counts. A failed request's 0, or any other server value, shows red
            // and keeps the typed fields for another try.
            if (rtnsucs == 1) {
                lblmsg.setTextColor(Color.BLUE);
                txtname.setText("");
                txtmob.setText("");
                txtpwd.setText("");
            } else {
                lblmsg.setTextColor(Color.RED);
            }
        }
    }
}
