/*
 * Drives the launcher activity through Robolectric, with the helpers (open, follow, logIn,
 * waitFor, session, server) inherited from AppTestBase. Without a session the launcher must hand
 * off to the log-in screen and finish itself. Once logged in, every home tile and button must
 * start its own activity. The web pages those activities show are checked through the URL each
 * WebView last loaded.
 */
package com.tallelio.dev.prajapatiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ViewFlipper;

import org.junit.Test;

/** The start and the home screen's tiles, and the pages its buttons open. */
public class HomeTest extends AppTestBase {

    @Test
    public void startWithoutSessionOpensLogInAndEnds() {
        MainActivity main = open(MainActivity.class);
        follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        // After the hand-off the session holds a guest entry: the user details map gives the value
        // "Guest" under the key "Guest".
        assertEquals("Guest", session.getUserDetails().get("Guest"));
    }

    @Test
    public void loggedInHomeShowsAdsAndEachTileOpensItsScreen() throws Exception {
        logIn("9000000001", "Asha");
        MainActivity main = open(MainActivity.class);
        ViewFlipper flipper = main.findViewById(R.id.viewflippermain);
        // Polls until the ad flipper holds three slides before any tile is clicked, so the clicks
        // run on a fully built home screen.
        waitFor(() -> flipper.getChildCount() == 3);

        // tiles and screens are parallel arrays: the tile at index i must start the activity at
        // index i, so both need the same length and order.
        int[] tiles = {R.id.imgvmain_famregister, R.id.imgvmain_fammembers, R.id.imgvmain_allfamily, R.id.imgvmain_matrimonial,
                R.id.imgvmain_business, R.id.imgvmain_directory, R.id.imgvmain_newsevent, R.id.imgvmain_feedback,
                R.id.imgvmain_community, R.id.imgbtn_mainhelp, R.id.imgbtn_maincontact, R.id.imgbtn_mainadvertise,
                R.id.imgbtn_mainlink, R.id.imgbtn_blooddonate};
        Class<?>[] screens = {FamilyLoginActivity.class, FamilyMembersActivity.class, FamilyAllActivity.class, MatrimonialActivity.class,
                BusinessListActivity.class, PhoneDirectoryActivity.class, NewsEventActivity.class, FeedbackActivity.class,
                CommunityActivity.class, HelpActivity.class, ContactActivity.class, AdvertiseActivity.class,
                PrivacyPolicyActivity.class, BloodRegistrationActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            // getNextStartedActivity takes the oldest recorded start off the queue, so each click
            // is matched with exactly the start it caused. A tile that starts nothing gives null
            // here, and the test fails on getComponent.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void helpContactAdvertiseAndPolicyButtonsShowTheirPages() throws Exception {
        logIn("9000000001", "Asha");
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.imgbtn_mainhelp).performClick();
        // Help loads a page bundled in the app's assets rather than one from the back end.
        assertEquals("file:///android_asset/help.htm", loadedUrl(follow(main, HelpActivity.class).findViewById(R.id.webv_help)));
        // read returns -1 at the end of the stream, so this requires the asset to exist with a
        // non-zero first byte.
        assertTrue(main.getAssets().open("help.htm").read() > 0);
        main.findViewById(R.id.imgbtn_maincontact).performClick();
        // Contact uses a fixed address that does not follow server.webPath(). Advertise and
        // privacy policy, below, are built from the web path.
        assertEquals("https://www.directory.example/PrajapatiApp/AppPages/contact.php",
                loadedUrl(follow(main, ContactActivity.class).findViewById(R.id.webv_contact)));
        main.findViewById(R.id.imgbtn_mainadvertise).performClick();
        assertEquals(server.webPath() + "AppPages/advertise.php", loadedUrl(follow(main, AdvertiseActivity.class).findViewById(R.id.webv_page)));
        main.findViewById(R.id.imgbtn_mainlink).performClick();
        assertEquals(server.webPath() + "AppPages/privacypolicy.php", loadedUrl(follow(main, PrivacyPolicyActivity.class).findViewById(R.id.webv_page)));
    }

    /**
     * Reads the URL that Robolectric's shadow recorded for the last load call on this WebView.
     */
    static String loadedUrl(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }
}
