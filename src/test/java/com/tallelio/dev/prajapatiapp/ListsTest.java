/*
 * Exercises the list and form screens. Each test seeds data through the inherited log-in and
 * registration helpers, opens a screen, waits through loaded for its list or spinner to fill, and
 * reads row texts by position. Several tests then stop the server and repeat an action to check
 * the failure path: a list that empties, an error label, or typed input that stays in the form.
 * The matrimonial tests share a helper that picks the two spinner values, presses show and follows
 * to the result screen.
 */
package com.tallelio.dev.prajapatiapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** All families, matrimonial search, businesses, directory, news, feedback, communities, blood donors. */
public class ListsTest extends AppTestBase {

    @Test
    public void allFamiliesListsEveryHead() throws Exception {
        registerFamily("Mohan", "9000000002");
        registerFamily("Ramesh", "9000000003");
        ListView list = loaded(open(FamilyAllActivity.class), R.id.listv_allfamilies);
        assertEquals(2, list.getAdapter().getCount());
        // Rows keep registration order, so index 1 is Ramesh, the second family registered, and
        // his family id is expected to be 1002.
        assertEquals("1002", rowText(list, 1, R.id.lbl_listfamhead_famid));
        assertEquals("Ramesh", rowText(list, 1, R.id.lbl_listfamhead_name));
        assertEquals("S/O Father of Ramesh", rowText(list, 1, R.id.lbl_listfamhead_fhnam));
        assertEquals("Jaipur", rowText(list, 1, R.id.lbl_listfamhead_htown));
    }

    /**
     * Picks gender and age group, presses show and returns the result screen, after checking that
     * both picks travel in the intent extras "gend" and "age". As the searches below show, a
     * single space acts as "any" for either choice.
     */
    MatrimonyListActivity search(String gender, String age) throws Exception {
        MatrimonialActivity choice = open(MatrimonialActivity.class);
        choose(choice.findViewById(R.id.matri_gender), gender);
        choose(choice.findViewById(R.id.matri_agegrp), age);
        choice.findViewById(R.id.matri_show).performClick();
        MatrimonyListActivity found = follow(choice, MatrimonyListActivity.class);
        assertEquals(gender, found.getIntent().getStringExtra("gend"));
        assertEquals(age, found.getIntent().getStringExtra("age"));
        return found;
    }

    @Test
    public void matrimonialSearchListsUnmarriedMembersByGenderAndAge() throws Exception {
        String famid = logInFamily("9000000001", "Asha");
        addMember(famid, "Sita", "Female", "19", "Unmarried");
        addMember(famid, "Gita", "Female", "24", "Unmarried");
        addMember(famid, "Ravi", "Male", "19", "Unmarried");
        addMember(famid, "Mira", "Female", "19", "Married");

        // Female with any age matches only the unmarried women, Sita (19) and Gita (24), in the
        // order they were added. Mira is left out as married, and Ravi as male.
        ListView women = loaded(search("Female", " "), R.id.listv_matrimonylist);
        assertEquals(2, women.getAdapter().getCount());
        assertEquals("Sita", rowText(women, 0, R.id.lbl_matrilist_name));
        assertEquals("Gita", rowText(women, 1, R.id.lbl_matrilist_name));
        // Gita's row expects qualification and occupation joined by " / ". Her mobile column
        // expects 9000000001, the number logInFamily was given, not a number set on the member.
        assertEquals("BA / Teacher", rowText(women, 1, R.id.lbl_matrilist_quali));
        assertEquals("9000000001", rowText(women, 1, R.id.lbl_matrilist_fmob));
        assertEquals("Bharadwaj", rowText(women, 1, R.id.lbl_matrilist_gotra));

        // Any gender with age group 18-20 matches the two unmarried 19-year-olds, Sita then Ravi.
        // Gita at 24 falls outside the group, and Mira is married.
        ListView young = loaded(search(" ", "18-20"), R.id.listv_matrimonylist);
        assertEquals(2, young.getAdapter().getCount());
        assertEquals("Ravi", rowText(young, 1, R.id.lbl_matrilist_name));
    }

    @Test
    public void matrimonialSearchWithBothChoicesBlankOnlyToasts() {
        MatrimonialActivity choice = open(MatrimonialActivity.class);
        choice.findViewById(R.id.matri_show).performClick();
        // With both spinners still blank, pressing show only toasts.
        assertEquals("Please select values.", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when no start was recorded, which proves that no
        // result screen was opened.
        assertEquals(null, shadowOf(choice).getNextStartedActivity());
    }

    @Test
    public void businessRowOpensThatBusinessPage() throws Exception {
        BusinessListActivity businesses = open(BusinessListActivity.class);
        ListView list = loaded(businesses, R.id.listv_businesslist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ganesh Brick Kiln", rowText(list, 1, R.id.lbl_business_firm));
        assertEquals("Kiln Area, Ajmer", rowText(list, 1, R.id.lbl_business_adrs));
        // Row 1 is the second business, so its page is expected with pid=2.
        clickRow(list, 1);
        BusinessDetailActivity page = follow(businesses, BusinessDetailActivity.class);
        String address = server.webPath() + "AppPages/businessdetail.php?pid=2";
        // The "pid" extra carries the whole page address, not just the id, and the WebView loads
        // that same address.
        assertEquals(address, page.getIntent().getStringExtra("pid"));
        assertEquals(address, shadowOf(page.<android.webkit.WebView>findViewById(R.id.webv_business)).getLastLoadedUrl());
    }

    @Test
    public void directoryFindsMembersByName() throws Exception {
        String famid = logInFamily("9000000001", "Asha");
        addMember(famid, "Ravi Kumar", "Male", "30", "Married");
        addMember(famid, "Sita", "Female", "19", "Unmarried");
        addMember(famid, "Ravina", "Female", "25", "Married");
        PhoneDirectoryActivity directory = open(PhoneDirectoryActivity.class);
        // An empty name is refused with a toast before any search runs.
        directory.findViewById(R.id.dire_search).performClick();
        assertEquals("Please fill required fields.", ShadowToast.getTextOfLatestToast());

        // The lowercase "rav" must match both "Ravi Kumar" and "Ravina", so matching ignores case
        // and Sita is left out, giving two rows.
        type(directory, R.id.dire_name, "rav");
        directory.findViewById(R.id.dire_search).performClick();
        ListView list = loaded(directory, R.id.listv_phonedirs);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ravina", rowText(list, 1, R.id.lbl_listfamhead_name));
        // Ravina was the third member added, so her membership id is expected as the family id
        // followed by "-3".
        assertEquals(famid + "-3", rowText(list, 1, R.id.lbl_listfamhead_famid));
        assertEquals("9725", rowText(list, 1, R.id.lbl_listfamhead_htown));

        // With the server down, the same search is repeated. settle lets the failed request
        // finish, and the list must then be empty rather than keep the two earlier rows.
        server.stop();
        directory.findViewById(R.id.dire_search).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void newsRowOpensItsDetail() throws Exception {
        NewsEventActivity news = open(NewsEventActivity.class);
        ListView list = loaded(news, R.id.listv_newsevent);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Annual meeting", rowText(list, 0, R.id.lbl_listmember_name));
        clickRow(list, 1);
        NewsEventDetailActivity detail = follow(news, NewsEventDetailActivity.class);
        // The second row's id, "2", is passed on in the "nid" extra.
        assertEquals("2", detail.getIntent().getStringExtra("nid"));
        // The detail fields are filled after the screen opens, so the test polls until the heading
        // has text before reading the fields.
        waitFor(() -> text(detail, R.id.lblnewsdetlheading).length() > 0);
        assertEquals("Blood donation camp", text(detail, R.id.lblnewsdetlheading));
        assertEquals("City Hospital, Ajmer", text(detail, R.id.lblnewsdetlvenue));
        assertEquals("2027-02-14", text(detail, R.id.lblnewsdetldate));
    }

    @Test
    public void postedFeedbackIsListedWithItsAuthor() throws Exception {
        logIn("9000000001", "Asha");
        FeedbackActivity feedback = open(FeedbackActivity.class);
        // Waits for the first list load before pressing save, so that load cannot run into the
        // checks that follow.
        loaded(feedback, R.id.listv_feedbacklist);
        feedback.findViewById(R.id.feed_btnsav).performClick();
        assertEquals("Please fill Feedback.", ShadowToast.getTextOfLatestToast());
        for (String words : new String[]{"Good app", "Add more news"}) {
            type(feedback, R.id.feed_feedmsg, words);
            feedback.findViewById(R.id.feed_btnsav).performClick();
            // A successful save clears the message box, and the label turns blue, which is the
            // success colour checked next.
            waitFor(() -> text(feedback, R.id.feed_feedmsg).isEmpty());
            assertEquals(Color.BLUE, feedback.<android.widget.TextView>findViewById(R.id.feed_lblmsg).getCurrentTextColor());
        }
        // A freshly opened screen reloads the list. Newest feedback comes first, so "Add more
        // news" is row 0, and the author is the logged-in name, Asha.
        ListView list = loaded(open(FeedbackActivity.class), R.id.listv_feedbacklist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Add more news", rowText(list, 0, R.id.lbl_listfeed_review));
        assertEquals("Good app", rowText(list, 1, R.id.lbl_listfeed_review));
        assertEquals("Asha", rowText(list, 1, R.id.lbl_listfeed_bynam));

        // After the server stops, the save must fail: failed checks the error label, and the typed
        // text must stay in the box.
        server.stop();
        type(feedback, R.id.feed_feedmsg, "Third");
        feedback.findViewById(R.id.feed_btnsav).performClick();
        failed(feedback, R.id.feed_lblmsg);
        assertEquals("Third", text(feedback, R.id.feed_feedmsg));
    }

    @Test
    public void eachCommunityShowsItsOwnMembers() throws Exception {
        CommunityActivity communities = open(CommunityActivity.class);
        ListView list = loaded(communities, R.id.listv_community);
        assertEquals(2, list.getAdapter().getCount());
        // In each expected row the first entry is the community id the "cmid" extra must carry.
        // The remaining entries are the member names in list order, so the row count is the array
        // length minus one.
        String[][] expected = {{"1", "Kailash Chand", "Suresh Kumar"}, {"2", "Gopal Das"}};
        for (int c = 0; c < 2; c++) {
            clickRow(list, c);
            CommunityMembersActivity members = follow(communities, CommunityMembersActivity.class);
            assertEquals(expected[c][0], members.getIntent().getStringExtra("cmid"));
            ListView rows = loaded(members, R.id.listv_comumembers);
            assertEquals(expected[c].length - 1, rows.getAdapter().getCount());
            // Result rows are 0-based while the names start at index 1, hence r - 1.
            for (int r = 1; r < expected[c].length; r++) assertEquals(expected[c][r], rowText(rows, r - 1, R.id.lbl_photolist_name));
        }
    }

    @Test
    public void bloodDonorIsSavedWithGroupAndCity() throws Exception {
        logIn("9000000001", "Asha");
        BloodRegistrationActivity form = open(BloodRegistrationActivity.class);
        // Both spinners are waited for before use, since choose needs their entries loaded.
        Spinner group = loaded(form, R.id.blodad_bldgroup), city = loaded(form, R.id.blodad_citys);
        form.findViewById(R.id.blodad_save).performClick();
        assertEquals("Please fill required fields.", ShadowToast.getTextOfLatestToast());

        // Each donor lists name, blood group, city choice and typed city. Choosing "Other" must
        // show the free-text city field, and any other city must hide it (GONE).
        String[][] donors = {{"Ravi", "O+", "Other", "Kota"}, {"Sita", "AB-", "Ajmer", ""}};
        for (String[] d : donors) {
            type(form, R.id.blodad_name, d[0]);
            type(form, R.id.blodad_phone, "9000000009");
            choose(group, d[1]);
            choose(city, d[2]);
            assertEquals(d[2].equals("Other") ? View.VISIBLE : View.GONE, form.findViewById(R.id.blodad_cityw).getVisibility());
            type(form, R.id.blodad_cityw, d[3]);
            form.findViewById(R.id.blodad_save).performClick();
            waitFor(() -> text(form, R.id.blodad_name).isEmpty());
            assertEquals(Color.BLUE, form.<android.widget.TextView>findViewById(R.id.blodad_lblmsg).getCurrentTextColor());
        }
        assertEquals(2, server.donors.size());
        JSONObject first = server.donors.get(0), second = server.donors.get(1);
        // The first donor is stored with the typed city Kota instead of "Other", and with the user
        // key 9000000001, the logged-in mobile.
        assertEquals("Ravi O+ Kota 9000000001", first.getString("name") + " " + first.getString("group") + " " + first.getString("city") + " " + first.getString("user"));
        // The second donor is stored with Ajmer, the city picked in the spinner; the empty typed
        // city is ignored.
        assertEquals("Sita AB- Ajmer", second.getString("name") + " " + second.getString("group") + " " + second.getString("city"));

        server.stop();
        // This screen is opened after the server stops, so its spinners never receive entries from
        // the back end, while form keeps the ones it already loaded.
        BloodRegistrationActivity unloaded = open(BloodRegistrationActivity.class);
        settle();
        for (BloodRegistrationActivity screen : new BloodRegistrationActivity[]{form, unloaded}) {
            type(screen, R.id.blodad_name, "Mira");
            type(screen, R.id.blodad_phone, "9000000009");
        }
        choose(group, "O+");
        form.findViewById(R.id.blodad_save).performClick();
        // The old form has every field filled, so its save reaches the server and fails: the error
        // label is shown and the name stays in the box.
        failed(form, R.id.blodad_lblmsg);
        assertEquals("Mira", text(form, R.id.blodad_name));
        unloaded.findViewById(R.id.blodad_save).performClick();
        // The screen opened while the server was down only toasts about required fields, even
        // though name and phone were typed.
        assertEquals("Please fill required fields.", ShadowToast.getTextOfLatestToast());
    }
}
