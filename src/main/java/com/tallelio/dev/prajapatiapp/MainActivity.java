/*
 * Serves as the home screen for a logged-in user. onCreate creates a guest session when nobody is
 * logged in, and sends the user to LoginActivity unless the stored state is LOGGEDIN. A logged-in
 * user gets image tiles that each open another screen, plus a ViewFlipper that slides every ten
 * seconds and can be swiped. When online, loadMessage fetches the advert list from apphomead.php
 * on a worker thread. It stores adcount and adurl in fields that its onPostExecute then turns into
 * Glide-loaded ImageViews appended to the flipper.
 */
package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    ImageView imgfamreg, imgfammem, imgfamall, imgmatri, imgbiz, imgdir, imgnews, imgfeed, imgcomun, imgbhelp, imgbcont, imgbadvt, imgblink, imgbbld;
    ConnectionDetector netConnection;
    String line1, line2, response, imei, uname, usrid, famreg, ustat, sv_user, sv_stat;
    Context context;
    SomeMethods smob;
    String rtnmsg;
    int rtnsucs;
    ViewFlipper vfslide;
    UserSessionManager session;
    /**
     * Advert count from the server; it sizes both adurl and imgad and stays 0 when no reply is
     * parsed, so no advert views are added.
     */
    int adcount;
    String[] adname, adurl;
    ImageView[] imgad;
    /**
     * X position of the last ACTION_DOWN on the flipper, compared with the ACTION_UP position to
     * pick the swipe direction.
     */
    private float startX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context = getApplicationContext();
        netConnection = new ConnectionDetector(context);
        smob = new SomeMethods();
        session = new UserSessionManager(context);

        // Only a user who is not logged in gets the placeholder session created here; a logged-in
        // user's stored details are left as they are.
        if (!session.isUserLoggedIn()) {
            session.createUserLoginSession("Guest", "Id");
        }

        HashMap<String, String> user = session.getUserDetails();
        sv_user = user.get("Guest");
        sv_stat = user.get("State");
        famreg = user.get("No");

        // The i-th object of the server's url array is read under the key adname[i], e.g. the
        // third under ad3, so at most ten adverts can be named.
        adname = new String[]{"ad1", "ad2", "ad3", "ad4", "ad5", "ad6", "ad7", "ad8", "ad9", "ad10"};
        // sv_stat must be non-null here. Any state other than LOGGEDIN goes to the login screen
        // and finish removes this one; that branch looks up no views and starts no advert fetch.
        if (!sv_stat.equals("LOGGEDIN")) {
            startActivity(new Intent(context, LoginActivity.class));
            finish();
        } else {
            imgfamreg = (ImageView) findViewById(R.id.imgvmain_famregister);
            imgfammem = (ImageView) findViewById(R.id.imgvmain_fammembers);
            imgfamall = (ImageView) findViewById(R.id.imgvmain_allfamily);
            imgmatri = (ImageView) findViewById(R.id.imgvmain_matrimonial);
            imgbiz = (ImageView) findViewById(R.id.imgvmain_business);
            imgdir = (ImageView) findViewById(R.id.imgvmain_directory);
            imgnews = (ImageView) findViewById(R.id.imgvmain_newsevent);
            imgfeed = (ImageView) findViewById(R.id.imgvmain_feedback);
            imgcomun = (ImageView) findViewById(R.id.imgvmain_community);
            imgbhelp = (ImageView) findViewById(R.id.imgbtn_mainhelp);
            imgbcont = (ImageView) findViewById(R.id.imgbtn_maincontact);
            imgbadvt = (ImageView) findViewById(R.id.imgbtn_mainadvertise);
            imgblink = (ImageView) findViewById(R.id.imgbtn_mainlink);
            imgbbld = (ImageView) findViewById(R.id.imgbtn_blooddonate);

            vfslide = (ViewFlipper) findViewById(R.id.viewflippermain);
            vfslide.setAutoStart(true);
            // Slides advance every 10 seconds, with each transition animating over 700 ms.
            vfslide.setFlipInterval(10000);
            vfslide.startFlipping();

            Animation inAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            inAnimation.setDuration(700);
            vfslide.setInAnimation(inAnimation);
            Animation outAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            outAnimation.setDuration(700);
            vfslide.setOutAnimation(outAnimation);

            vfslide.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A finger moving right (endX larger than startX) shows the next slide, moving
                    // left shows the previous one, and no horizontal movement changes nothing.
                    // Returning true for every event consumes ACTION_DOWN, which is what lets this
                    // listener receive the matching ACTION_UP.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            if (startX < endX) {
                                vfslide.showNext();
                            }
                            if (startX > endX) {
                                vfslide.showPrevious();
                            }
                            break;
                    }
                    return true;
                }
            });

            vfslide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the numeric resource id of the clicked view as a toast.
                    String strimg = String.valueOf(view.getId());
                    Toast.makeText(context, strimg, Toast.LENGTH_SHORT).show();
                }
            });

            // Adverts are only requested when a connection is present; offline, the flipper keeps
            // just its existing children.
            if (netConnection.isConnectedToInternet()) {
                new loadMessage().execute();
            }

            // Each tile opens its own activity on top of this one; none of these handlers finish
            // the home screen.
            imgfamreg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FamilyLoginActivity.class);
                    startActivity(intent);
                }
            });
            imgfammem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FamilyMembersActivity.class);
                    startActivity(intent);
                }
            });
            imgfamall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FamilyAllActivity.class);
                    startActivity(intent);
                }
            });
            imgmatri.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MatrimonialActivity.class);

                    startActivity(intent);
                }
            });
            imgbiz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, BusinessListActivity.class);
                    startActivity(intent);
                }
            });
            imgdir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PhoneDirectoryActivity.class);
                    startActivity(intent);
                }
            });

            imgnews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, NewsEventActivity.class);
                    startActivity(intent);
                }
            });
            imgfeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FeedbackActivity.class);
                    startActivity(intent);
                }
            });
            imgcomun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CommunityActivity.class);
                    startActivity(intent);
                }
            });
            imgbhelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, HelpActivity.class);
                    startActivity(intent);
                }
            });
            imgbcont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ContactActivity.class);
                    startActivity(intent);
                }
            });
            imgbadvt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AdvertiseActivity.class);
                    startActivity(intent);
                }
            });
            imgblink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PrivacyPolicyActivity.class);
                    startActivity(intent);
                }
            });
            imgbbld.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, BloodRegistrationActivity.class);
                    startActivity(intent);
                }
            });

        }

    }

    /**
     * doInBackground fills adcount and adurl, which onPostExecute reads on the main thread once
     * the request ends, whether or not it succeeded.
     */
    public class loadMessage extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(final Void... args) {
            String displayurl = smob.getWebPath() + "AppPages/apphomead.php";
            URL url = null;
            try {
                url = new URL(displayurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                // The request is a POST with no body written; the response code is read straight
                // after connect.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    StringBuilder sb = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line breaks, so each line gets a newline back before the
                        // body goes to the JSON parser.
                        sb.append(line + "\n");
                    }
                    response = sb.toString();

                    JSONObject json = new JSONObject(response);
                    rtnsucs = json.getInt("success");
                    adcount = json.getInt("adcount");
                    // adurl is sized from adcount before success is checked; its slots are filled
                    // only when success is 1.
                    adurl = new String[adcount];
                    if (rtnsucs == 1) {
                        JSONArray arr = json.getJSONArray("url");
                        rtnmsg = "Array Len : " + arr.length();
                        // Fills one slot per array element: with adcount 2 and url
                        // [{"ad1":"u1"},{"ad2":"u2"}], adurl becomes [u1, u2]. The array length
                        // has to be at most adcount, or the write past the end throws into the
                        // catch.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject src = arr.getJSONObject(i);
                            adurl[i] = src.getString(adname[i]);
                        }
                    }
                } else {
                    response = "Not Connect.";
                }
            } catch (Exception e) {
                // Any failure, including a parse error, stores the exception text in response;
                // adcount and adurl keep whatever was assigned before the throw.
                response = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Creates one ImageView per advert and appends each after the flipper's existing
                // children. Glide then loads adurl[i] into it at its original width and a height
                // of 200 pixels.
                imgad = new ImageView[adcount];
                for (int i = 0; i < imgad.length; i++) {
                    imgad[i] = new ImageView(context);
                    vfslide.addView(imgad[i]);
                    Glide.with(context)
                            .load(adurl[i])
                            .override(Target.SIZE_ORIGINAL, 200)
                            .into(imgad[i]);
                }
            } catch (Exception ex) {
                // An exception ends the loop early and shows rtnmsg, which holds the Array Len
                // text when the list was parsed.
                Toast.makeText(context, rtnmsg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
