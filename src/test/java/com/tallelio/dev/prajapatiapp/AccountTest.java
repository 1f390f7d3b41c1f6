/*
 * Drives the sign-up and log-in screens against the test server that AppTestBase starts, going
 * from MainActivity's start to the log-in screen. Each test checks what the user sees (label text
 * and colour, toasts, cleared fields) and what the session then holds. The failure cases check
 * that a missing field or a missing network stops the click before any request, and that a wrong
 * password stores nothing.
 */
package com.tallelio.dev.prajapatiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-up and log-in, from the log-in screen the start opens. */
public class AccountTest extends AppTestBase {

    /**
     * Fills the sign-up form, presses save and waits until the label has text, which only
     * SaveUser's onPostExecute writes. The label is returned so the caller can check its message
     * and colour.
     */
    static TextView signUp(RegistrationActivity signUp, String name, String mobile) throws InterruptedException {
        type(signUp, R.id.reg_name, name);
        type(signUp, R.id.reg_mobile, mobile);
        type(signUp, R.id.reg_password, "secret");
        signUp.findViewById(R.id.reg_btnsave).performClick();
        TextView msg = signUp.findViewById(R.id.reg_lblmsg);
        waitFor(() -> msg.length() > 0);
        return msg;
    }

    @Test
    public void signUpThenLogInStoresTheSessionAndOpensHome() throws Exception {
        LoginActivity login = follow(open(MainActivity.class), LoginActivity.class);
        login.findViewById(R.id.btn_loginnewuser).performClick();
        RegistrationActivity signUp = follow(login, RegistrationActivity.class);
        // Blue text plus an emptied mobile field is the success == 1 branch of onPostExecute.
        assertEquals(Color.BLUE, signUp(signUp, "Asha Devi", "9000000001").getCurrentTextColor());
        assertEquals("", text(signUp, R.id.reg_mobile));

        // The log-in screen opened earlier is used again, as a user returning from sign-up would.
        type(login, R.id.log_mobileuserid, "9000000001");
        type(login, R.id.log_password, "secret");
        login.findViewById(R.id.log_btnlogin).performClick();
        // A successful log-in finishes its screen and starts MainActivity. Waiting for isFinishing
        // means the session is read only after the reply has been applied.
        waitFor(login::isFinishing);
        follow(login, MainActivity.class);
        // The name was only typed at sign-up, never at log-in, so finding it here shows that
        // log-in stores what the server returns for that mobile.
        assertEquals("LOGGEDIN", session.getUserDetails().get("State"));
        assertEquals("9000000001", session.getUserDetails().get("Id"));
        assertEquals("Asha Devi", session.getUserDetails().get("Guest"));
    }

    @Test
    public void signUpOfAKnownMobileShowsTheServerMessageInRed() throws Exception {
        // logIn registers 9000000001 on the server first, so the second sign-up with the same
        // number is refused.
        logIn("9000000001", "Asha");
        TextView msg = signUp(open(RegistrationActivity.class), "Other", "9000000001");
        assertEquals("This mobile number is already registered.", msg.getText().toString());
        assertEquals(Color.RED, msg.getCurrentTextColor());
    }

    @Test
    public void logInMistakes() throws Exception {
        // The account is registered straight on the server, so only the log-in screen is
        // exercised.
        post("saveuserregister", "tagname", "Asha", "tagmob", "9000000001", "tagpwd", "secret");
        LoginActivity login = follow(open(MainActivity.class), LoginActivity.class);
        type(login, R.id.log_mobileuserid, "9000000001");
        // Only the password is missing, so the click stops at the field check and no request is
        // sent.
        login.findViewById(R.id.log_btnlogin).performClick();
        assertEquals("Please fill required fields.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.log_password, "wrong");
        login.findViewById(R.id.log_btnlogin).performClick();
        TextView msg = login.findViewById(R.id.log_lblmsg);
        waitFor(() -> msg.length() > 0);
        assertEquals("Invalid mobile number or password.", msg.getText().toString());
        assertEquals(Color.RED, msg.getCurrentTextColor());
        // The session still holds the literal value "Id" rather than the mobile number, so nothing
        // from the refused attempt was stored.
        assertNotEquals("LOGGEDIN", session.getUserDetails().get("State"));
        assertEquals("Id", session.getUserDetails().get("Id"));
    }

    @Test
    public void signUpWithAnEmptyFieldOnlyToasts() {
        RegistrationActivity signUp = open(RegistrationActivity.class);
        type(signUp, R.id.reg_name, "Asha");
        type(signUp, R.id.reg_password, "secret");
        // No mobile was typed, so the click only toasts and the label, which only a reply fills,
        // stays empty.
        signUp.findViewById(R.id.reg_btnsave).performClick();
        assertEquals("Please fill required fields.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(signUp, R.id.reg_lblmsg));
    }

    @Test
    public void logInWithNoNetworkOnlyToasts() {
        LoginActivity login = follow(open(MainActivity.class), LoginActivity.class);
        // Clearing the active network makes ConnectionDetector report no connection, so the click
        // stops before any request.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, R.id.log_mobileuserid, "9000000001");
        type(login, R.id.log_password, "secret");
        login.findViewById(R.id.log_btnlogin).performClick();
        assertEquals("Not Connected to Internet.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(login, R.id.log_lblmsg));
    }
}
