/*
 * Lets the user pick a gender and an age group from two spinners, then opens MatrimonyListActivity
 * with both choices as the gend and age extras. Session details are read into fields at creation.
 * The show button refuses to continue only when both spinners are left on their blank first entry.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatrimonialActivity extends AppCompatActivity {

    Spinner spgend, spage;
    Button btnsho;
    Context context;
    String imei, sv_usrkey, sv_famreg, sv_famid;
    ConnectionDetector netConnection;
    String response;
    int rtnsucs;
    String rtnmsg;
    SomeMethods smob;
    ArrayAdapter<String> gendob, ageob;
    UserSessionManager session;
    List<String> listgend, listage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matrimonial);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        context = getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        session = new UserSessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        sv_usrkey = user.get("Id");
        sv_famreg = user.get("No");
        sv_famid = user.get("");

        spgend = (Spinner) findViewById(R.id.matri_gender);
        spage = (Spinner) findViewById(R.id.matri_agegrp);
        btnsho = (Button) findViewById(R.id.matri_show);

        // Index 0 is a single-space placeholder, so the spinner starts with nothing chosen.
        listgend = new ArrayList<String>();
        listgend.add(" ");
        listgend.add("Male");
        listgend.add("Female");
        gendob = new ArrayAdapter<String>(context, R.layout.spinner_item, listgend);
        gendob.setDropDownViewResource(R.layout.spinner_item);
        spgend.setAdapter(gendob);

        // Age groups are passed on as these exact strings; neighbouring ranges share end points,
        // e.g. 20 appears in both 18-20 and 20-22.
        listage = new ArrayList<String>();
        listage.add(" ");
        listage.add("18-20");
        listage.add("20-22");
        listage.add("22-25");
        listage.add("25-30");
        listage.add("30-100");
        ageob = new ArrayAdapter<String>(context, R.layout.spinner_item, listage);
        ageob.setDropDownViewResource(R.layout.spinner_item);
        spage.setAdapter(ageob);

        btnsho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String gendvl = spgend.getSelectedItem().toString();
                String agvl = spage.getSelectedItem().toString();
                // the blank spinner entries are a single space
                if (gendvl.trim().equals("") && agvl.trim().equals("")) {
                    Toast.makeText(context, "Please select values.", Toast.LENGTH_SHORT).show();
                } else {
                    // One blank choice is enough to proceed: with Male and the blank age, the
                    // extras are gend Male and an age of a single space, sent untrimmed.
                    Intent intent = new Intent(context, MatrimonyListActivity.class);
                    intent.putExtra("gend", gendvl);
                    intent.putExtra("age", agvl);
                    startActivity(intent);
                }

            }
        });

    }
}
