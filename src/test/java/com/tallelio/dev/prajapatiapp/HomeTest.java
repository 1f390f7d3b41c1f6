package com.tallelio.dev.prajapatiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ViewFlipper;

import org.junit.Test;

/** J1: the start and the home screen's tiles. */
public class HomeTest extends AppTestBase {

    @Test
    public void startWithoutSessionOpensLogInAndEnds() {
        MainActivity main = open(MainActivity.class);
        follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("Guest", session.getUserDetails().get("Guest"));
    }

    @Test
    public void loggedInHomeShowsAdsAndEachTileOpensItsScreen() throws Exception {
        logIn("9000000001", "Asha");
        MainActivity main = open(MainActivity.class);
        ViewFlipper flipper = main.findViewById(R.id.viewflippermain);
        waitFor(() -> flipper.getChildCount() == 3);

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
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
