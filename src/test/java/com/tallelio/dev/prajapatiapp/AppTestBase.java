package com.tallelio.dev.prajapatiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.StandInServer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in back end for each test, points the app's web path at it, and gives the
 * steps a user takes: follow the screen a click opened, wait for its requests, read list rows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    StandInServer server;
    UserSessionManager session;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("stubs/seed.json").start("stubs/localhost.p12");
        System.setProperty("prajapatiapp.webpath", server.webPath());
        session = new UserSessionManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits, running the main looper, until the screen shows what the test waits for. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the screens' queued requests have run and their results are shown. */
    static void settle() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen's request and asserts that its label shows the failure in red. */
    static void failed(Activity screen, int id) throws InterruptedException {
        settle();
        assertEquals("Not Connect.", text(screen, id));
        assertEquals(Color.RED, screen.<TextView>findViewById(id).getCurrentTextColor());
    }

    /** Waits until the screen's list or spinner has its adapter, which the screens set once loaded. */
    static <T extends AdapterView<?>> T loaded(Activity screen, int id) throws InterruptedException {
        T view = screen.findViewById(id);
        waitFor(() -> view.getAdapter() != null);
        return view;
    }

    static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(item)) spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item, spinner.getSelectedItem().toString());
    }

    /** Waits for the server's message in the screen's label and asserts its colour. */
    static TextView replied(Activity screen, int id, int color) throws InterruptedException {
        TextView msg = screen.findViewById(id);
        waitFor(() -> msg.length() > 0);
        assertEquals(msg.getText().toString(), color, msg.getCurrentTextColor());
        return msg;
    }

    /** Asserts that the last screen started from `from` is `next`, and opens it with its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static JSONObject post(String page, String... pairs) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        return new SomeMethods().postData("AppPages/" + page + ".php", params);
    }

    /** A user who signed up and logged in, as LoginActivity stores it. */
    void logIn(String mobile, String name) throws Exception {
        post("saveuserregister", "tagname", name, "tagmob", mobile, "tagpwd", "pw");
        session.createUserLoginSession("Guest", "Id");
        session.setLoggedIn();
        session.setUserInfo(mobile, name);
    }

    /** Registers a family on the back end and returns its id and password, read from the SMS. */
    String[] registerFamily(String head, String phone) throws Exception {
        post("savefamilyregister", "tagkeyi", "Id", "tagfmrg", "New", "tagname", head, "tagfnam", "Father of " + head,
                "taggotr", "1", "taghtwn", "Jaipur", "tagphon", phone, "tagward", "5");
        String[] sms = server.outbox.get(server.outbox.size() - 1);
        return sms[1].replace("Family ID: ", "").split(" Password: ");
    }

    /** A logged-in user whose family is logged in on this device, as FamilyLoginActivity stores it. */
    String logInFamily(String mobile, String head) throws Exception {
        logIn(mobile, head);
        String[] family = registerFamily(head, mobile);
        post("setfamilyid", "tagkeyi", mobile, "tagfami", family[0], "tagpswd", family[1]);
        session.setFamilyRegistration("YES", family[0]);
        return family[0];
    }

    static void addMember(String famid, String name, String gender, String age, String marital) throws Exception {
        post("savememberregister", "tagfmid", famid, "tagtype", "New", "tagname", name, "tagfnam", "Father of " + name,
                "taggend", gender, "tagage", age, "tagmari", marital, "taggotr", "2", "tagmob", "97" + age, "tagrelt", "Child",
                "tagqual", "BA", "tagocup", "Teacher");
    }
}
