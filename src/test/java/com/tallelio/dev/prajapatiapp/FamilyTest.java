/*
 * Drives the family screens against the test server: registering a family, logging it in on this
 * device, editing the head's details, listing members, adding a member and editing one. Most tests
 * build their starting state with AppTestBase helpers that post straight to the server and write
 * the session. They then open a screen, check what it loads and sends, and open it again to read
 * the saved values back. The last tests stop the server or leave fields empty, and check that the
 * failed or refused save shows red or a toast, stores nothing and keeps the typed form.
 */
package com.tallelio.dev.prajapatiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A family's register, log-in, head details, members list, new member and member edit. */
public class FamilyTest extends AppTestBase {

    /**
     * Opens the member detail screen for mid, as FamilyMembersActivity does. It waits until the
     * name field has text, which shows that the member's details have arrived from the server.
     */
    static FamilyMemberDetailActivity memberDetail(String mid) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FamilyMemberDetailActivity.class).putExtra("mid", mid);
        FamilyMemberDetailActivity detail = Robolectric.buildActivity(FamilyMemberDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.<TextView>findViewById(R.id.mebmod_name).length() > 0);
        return detail;
    }

    @Test
    public void registerAFamilySendsItsIdAndPasswordBySms() throws Exception {
        logIn("9000000001", "Asha");
        MainActivity main = open(MainActivity.class);
        // A logged-in user's family icon leads to the family log-in screen, and that screen's
        // new-user button leads to the registration form.
        main.findViewById(R.id.imgvmain_famregister).performClick();
        FamilyLoginActivity familyLogIn = follow(main, FamilyLoginActivity.class);
        familyLogIn.findViewById(R.id.famlog_regnewuser).performClick();
        FamilyRegistrationActivity form = follow(familyLogIn, FamilyRegistrationActivity.class);
        // The gotra list comes from the server, so it must load before an entry can be chosen.
        // Picking "Others" shows the free-text gotra field, and its typed text is what the family
        // list later shows as the gotra.
        choose(loaded(form, R.id.famreg_goutras), "Others");
        assertEquals(View.VISIBLE, form.findViewById(R.id.famreg_goutrae).getVisibility());
        type(form, R.id.famreg_goutrae, "Kumawat");
        choose(form.findViewById(R.id.famreg_ftitl), "Sri");
        type(form, R.id.famreg_name, "Mohan");
        type(form, R.id.famreg_fname, "Hari");
        type(form, R.id.famreg_phone, "9000000002");
        type(form, R.id.famreg_wardno, "7");
        type(form, R.id.famreg_hometown, "Jaipur");
        form.findViewById(R.id.famreg_register).performClick();
        // Besides the blue message, the cleared name field and the "YES" flag under the "No"
        // session key show that the form stored the registration.
        replied(form, R.id.famreg_lblmsg, Color.BLUE);
        assertEquals("", text(form, R.id.famreg_name));
        assertEquals("YES", session.getUserDetails().get("No"));

        // The outbox records each SMS as a phone number and a text. The first family registered
        // gets id 1001 and a six-digit password.
        String[] sms = server.outbox.get(0);
        assertEquals("9000000002", sms[0]);
        assertTrue(sms[1], sms[1].matches("Family ID: 1001 Password: \\d{6}"));
        // The all-families list shows the new family with the gotra typed into the Others field.
        ListView all = loaded(open(FamilyAllActivity.class), R.id.listv_allfamilies);
        assertEquals(1, all.getAdapter().getCount());
        assertEquals("Mohan", rowText(all, 0, R.id.lbl_listfamhead_name));
        assertEquals("Kumawat", rowText(all, 0, R.id.lbl_listfamhead_gotra));
    }

    @Test
    public void familyLogInStoresTheFamilyAndLaterOpensGoStraightToItsDetails() throws Exception {
        logIn("9000000001", "Asha");
        // registerFamily takes the id and password from the SMS the server sent, as a user would
        // read them.
        String[] family = registerFamily("Mohan", "9000000002");
        FamilyLoginActivity familyLogIn = open(FamilyLoginActivity.class);
        type(familyLogIn, R.id.famlog_familyid, family[0]);
        type(familyLogIn, R.id.famlog_password, family[1]);
        familyLogIn.findViewById(R.id.famlog_btnlogin).performClick();
        // A successful family log-in finishes the screen. The session then holds the flag "YES"
        // and, under the "" key, the family id.
        waitFor(familyLogIn::isFinishing);
        assertEquals("YES", session.getUserDetails().get("No"));
        assertEquals(family[0], session.getUserDetails().get(""));

        // With a family already stored, the log-in screen finishes at once and opens that family's
        // details instead.
        FamilyLoginActivity again = open(FamilyLoginActivity.class);
        assertTrue(again.isFinishing());
        FamilyModifyActivity details = follow(again, FamilyModifyActivity.class);
        waitFor(() -> text(details, R.id.fammod_name).equals("Mohan"));
    }

    @Test
    public void familyLogInMistakes() throws Exception {
        logIn("9000000001", "Asha");
        String[] family = registerFamily("Mohan", "9000000002");
        FamilyLoginActivity familyLogIn = open(FamilyLoginActivity.class);
        type(familyLogIn, R.id.famlog_familyid, family[0]);
        familyLogIn.findViewById(R.id.famlog_btnlogin).performClick();
        assertEquals("Please fill required fields.", ShadowToast.getTextOfLatestToast());

        // Picks a six-digit password that differs from the real one, so the attempt is wrong
        // whichever password was drawn: if the real one is 000000, 111111 is typed.
        type(familyLogIn, R.id.famlog_password, "000000".equals(family[1]) ? "111111" : "000000");
        familyLogIn.findViewById(R.id.famlog_btnlogin).performClick();
        assertEquals("Invalid family id or password.", replied(familyLogIn, R.id.famlog_lblmsg, Color.RED).getText().toString());
        // A refused family log-in leaves the family flag unset, as it was before.
        assertNull(session.getUserDetails().get("No"));
    }

    @Test
    public void familyHeadEditIsReadBackChanged() throws Exception {
        String famid = logInFamily("9000000001", "Asha");
        FamilyModifyActivity details = open(FamilyModifyActivity.class);
        waitFor(() -> text(details, R.id.fammod_name).equals("Asha"));
        assertEquals(famid, text(details, R.id.fammod_famid));
        // The spinner shows the gotra logInFamily registered, selected by its name once the list
        // has loaded.
        Spinner gotra = details.findViewById(R.id.fammod_goutras);
        assertEquals("Kashyap", gotra.getSelectedItem().toString());

        // The first press unlocks the fields for editing, and the second press saves them.
        details.findViewById(R.id.fammod_editmodify).performClick();
        assertTrue(details.findViewById(R.id.fammod_name).isEnabled());
        type(details, R.id.fammod_name, "Asha Devi");
        type(details, R.id.fammod_city, "Ajmer");
        choose(gotra, "Bharadwaj");
        details.findViewById(R.id.fammod_editmodify).performClick();
        replied(details, R.id.fammod_lblmsg, Color.BLUE);

        // A fresh screen reads the values back from the server, so this checks the stored record
        // and not the edited form.
        FamilyModifyActivity reopened = open(FamilyModifyActivity.class);
        waitFor(() -> text(reopened, R.id.fammod_name).length() > 0);
        assertEquals("Asha Devi", text(reopened, R.id.fammod_name));
        assertEquals("Ajmer", text(reopened, R.id.fammod_city));
        assertEquals("Bharadwaj", reopened.<Spinner>findViewById(R.id.fammod_goutras).getSelectedItem().toString());
    }

    @Test
    public void familyMembersListOpensAMemberAndTheAddForm() throws Exception {
        String famid = logInFamily("9000000001", "Asha");
        // addMember gives a mobile of "97" followed by the age, so Sita, aged 19, has 9719.
        addMember(famid, "Ravi", "Male", "20", "Unmarried");
        addMember(famid, "Sita", "Female", "19", "Unmarried");
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.imgvmain_fammembers).performClick();
        FamilyMembersActivity members = follow(main, FamilyMembersActivity.class);
        ListView list = loaded(members, R.id.listv_fammembers);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ravi", rowText(list, 0, R.id.lbl_photolist_name));
        // Members are numbered 1, 2, … in the order added, and a member id is the family id, a
        // dash and that number; Sita is famid-2.
        assertEquals(famid + "-2", rowText(list, 1, R.id.lbl_photolist_membid));
        assertEquals("9719", rowText(list, 1, R.id.lbl_photolist_mobl));

        // Clicking row 1 passes that row's id, "2", as the mid extra.
        clickRow(list, 1);
        FamilyMemberDetailActivity detail = follow(members, FamilyMemberDetailActivity.class);
        assertEquals("2", detail.getIntent().getStringExtra("mid"));
        waitFor(() -> text(detail, R.id.mebmod_name).equals("Sita"));
        // The members screen stays open behind the detail screen, so its add button can be pressed
        // next.
        members.findViewById(R.id.fammem_add).performClick();
        follow(members, FamilyMemberAddActivity.class);
    }

    @Test
    public void newMemberFromTheFormIsReadBack() throws Exception {
        logInFamily("9000000001", "Asha");
        FamilyMemberAddActivity form = open(FamilyMemberAddActivity.class);
        // Only the gotra list is awaited, because it comes from the server; the other spinners are
        // chosen at once.
        choose(loaded(form, R.id.mebreg_goutras), "Vashishtha");
        choose(form.findViewById(R.id.mebreg_ftitl), "Miss");
        choose(form.findViewById(R.id.mebreg_living), "Local in City");
        choose(form.findViewById(R.id.mebreg_marital), "Unmarried");
        type(form, R.id.mebreg_name, "Sita");
        type(form, R.id.mebreg_fname, "Mohan");
        form.<RadioGroup>findViewById(R.id.mebreg_gender).check(R.id.mebreg_rdbfemale);
        // The date button opens a DatePickerDialog whose months count from zero, so 2006, month 4,
        // day 5 is shown as 05-05-2006.
        form.findViewById(R.id.mebreg_caldob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2006, 4, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-05-2006", text(form, R.id.mebreg_dob));
        type(form, R.id.mebreg_age, "19");
        type(form, R.id.mebreg_mobile, "9000000005");
        type(form, R.id.mebreg_relation, "Daughter");
        form.findViewById(R.id.mebreg_register).performClick();
        replied(form, R.id.mebreg_lblmsg, Color.BLUE);
        assertEquals("", text(form, R.id.mebreg_name));

        // The family had no members before, so the new member is number 1.
        FamilyMemberDetailActivity detail = memberDetail("1");
        assertEquals("Sita", text(detail, R.id.mebmod_name));
        assertEquals("05-05-2006", text(detail, R.id.mebmod_dob));
        assertEquals("Daughter", text(detail, R.id.mebmod_relation));
        assertEquals(R.id.mebmod_rdbfemale, detail.<RadioGroup>findViewById(R.id.mebmod_gender).getCheckedRadioButtonId());
        assertEquals("Vashishtha", detail.<Spinner>findViewById(R.id.mebmod_goutras).getSelectedItem().toString());
        assertEquals("Local in City", detail.<Spinner>findViewById(R.id.mebmod_living).getSelectedItem().toString());
    }

    @Test
    public void memberEditIsReadBackChangedWithNoMemberAdded() throws Exception {
        String famid = logInFamily("9000000001", "Asha");
        addMember(famid, "Ravi", "Male", "20", "Unmarried");
        // The detail screen must turn the stored gotra and gender back into a spinner entry and a
        // checked radio button.
        FamilyMemberDetailActivity detail = memberDetail("1");
        assertEquals("Ravi", text(detail, R.id.mebmod_name));
        assertEquals("Bharadwaj", detail.<Spinner>findViewById(R.id.mebmod_goutras).getSelectedItem().toString());
        assertEquals(R.id.mebmod_rdbmale, detail.<RadioGroup>findViewById(R.id.mebmod_gender).getCheckedRadioButtonId());

        detail.findViewById(R.id.mebmod_editmodify).performClick();
        type(detail, R.id.mebmod_name, "Ravi Kumar");
        choose(detail.findViewById(R.id.mebmod_marital), "Married");
        detail.findViewById(R.id.mebmod_editmodify).performClick();
        replied(detail, R.id.mebmod_lblmsg, Color.BLUE);

        FamilyMemberDetailActivity reopened = memberDetail("1");
        assertEquals("Ravi Kumar", text(reopened, R.id.mebmod_name));
        assertEquals("Married", reopened.<Spinner>findViewById(R.id.mebmod_marital).getSelectedItem().toString());
        // The list still has one member, which shows the edit updated Ravi instead of adding a
        // second member.
        ListView list = loaded(open(FamilyMembersActivity.class), R.id.listv_fammembers);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void familyAndMemberFormsWithAnEmptyRequiredFieldOnlyToast() throws Exception {
        logInFamily("9000000001", "Asha");
        // The user already has a family, so the outbox holds that one SMS. Counting it shows
        // whether a further registration was sent.
        FamilyRegistrationActivity family = open(FamilyRegistrationActivity.class);
        loaded(family, R.id.famreg_goutras);
        type(family, R.id.famreg_name, "Mohan");
        family.findViewById(R.id.famreg_register).performClick();
        // Missing fields are refused before any request, so no second SMS appears.
        assertEquals("Please fill all fields.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.outbox.size());
        type(family, R.id.famreg_fname, "Hari");
        type(family, R.id.famreg_phone, "9000000002");
        type(family, R.id.famreg_wardno, "7");
        family.findViewById(R.id.famreg_register).performClick(); // the gotra left on its blank entry
        // settle lets any request the click queued finish. The unchanged outbox and the empty
        // label show that none was made.
        settle();
        assertEquals(1, server.outbox.size());
        assertEquals("", text(family, R.id.famreg_lblmsg));

        // The member form needs a name and a gender as well as the father's name and relation, and
        // each gap is caught on the screen.
        FamilyMemberAddActivity member = open(FamilyMemberAddActivity.class);
        loaded(member, R.id.mebreg_goutras);
        type(member, R.id.mebreg_fname, "Mohan");
        type(member, R.id.mebreg_relation, "Son");
        member.findViewById(R.id.mebreg_register).performClick();
        assertEquals("Please fill required fields.", ShadowToast.getTextOfLatestToast());
        type(member, R.id.mebreg_name, "Sita");
        member.findViewById(R.id.mebreg_register).performClick(); // no gender chosen
        // The label staying empty after settle shows that no request ran for the missing gender.
        settle();
        assertEquals("Please fill required fields.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(member, R.id.mebreg_lblmsg));
    }

    @Test
    public void aFamilyRegistrationThatFailsIsNotStored() throws Exception {
        logIn("9000000001", "Asha");
        FamilyRegistrationActivity form = open(FamilyRegistrationActivity.class);
        choose(loaded(form, R.id.famreg_goutras), "Kashyap");
        type(form, R.id.famreg_name, "Mohan");
        type(form, R.id.famreg_fname, "Hari");
        type(form, R.id.famreg_phone, "9000000002");
        type(form, R.id.famreg_wardno, "7");
        // Stopping the server makes the request fail, so the form shows its default failure text
        // in red.
        server.stop();
        form.findViewById(R.id.famreg_register).performClick();
        failed(form, R.id.famreg_lblmsg);
        assertEquals("Mohan", text(form, R.id.famreg_name));
        // The family flag is written only after a successful registration, so it stays unset here.
        assertNull(session.getUserDetails().get("No"));
    }

    @Test
    public void headAndMemberSavesThatFailShowRedAndKeepTheForm() throws Exception {
        String famid = logInFamily("9000000001", "Asha");
        addMember(famid, "Ravi", "Male", "20", "Unmarried");
        // Three screens load fully while the server is up: the head's details, the member form
        // with its gotra list, and member 1's details.
        FamilyModifyActivity head = open(FamilyModifyActivity.class);
        waitFor(() -> text(head, R.id.fammod_name).equals("Asha"));
        FamilyMemberAddActivity member = open(FamilyMemberAddActivity.class);
        loaded(member, R.id.mebreg_goutras);
        FamilyMemberDetailActivity detail = memberDetail("1");

        // The server goes down after the next screen's gotra list and before its member's details.
        CountDownLatch gate = new CountDownLatch(1);
        // This task blocks AsyncTask's serial executor, so the tasks the next screen starts wait
        // behind it instead of running.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { gate.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        FamilyMemberDetailActivity halfLoaded = Robolectric.buildActivity(FamilyMemberDetailActivity.class, detail.getIntent()).setup().get();
        // The stop queues behind the tasks the screen has queued so far, so it runs after them but
        // before any task their results start later.
        AsyncTask.SERIAL_EXECUTOR.execute(server::stop);
        gate.countDown();
        // The first settle runs the queued tasks and the stop. The second runs what their results
        // queued next, which meets the stopped server.
        settle();
        settle();
        // The member's details never arrived, so the name stays empty.
        assertEquals("", text(halfLoaded, R.id.mebmod_name));
        // This member form opens with the server down and gets no gotra list, yet its save must
        // still fail in the same way.
        FamilyMemberAddActivity unloaded = open(FamilyMemberAddActivity.class);
        settle();

        head.findViewById(R.id.fammod_editmodify).performClick();
        type(head, R.id.fammod_name, "Asha Devi");
        head.findViewById(R.id.fammod_editmodify).performClick();
        // failed checks that the head save shows "Not Connect." in red.
        failed(head, R.id.fammod_lblmsg);
        // Both the fully loaded and the unloaded member form must show the failure and keep the
        // typed name.
        for (FamilyMemberAddActivity form : new FamilyMemberAddActivity[]{member, unloaded}) {
            type(form, R.id.mebreg_name, "Sita");
            type(form, R.id.mebreg_fname, "Mohan");
            type(form, R.id.mebreg_relation, "Daughter");
            form.<RadioGroup>findViewById(R.id.mebreg_gender).check(R.id.mebreg_rdbfemale);
            form.findViewById(R.id.mebreg_register).performClick();
            failed(form, R.id.mebreg_lblmsg);
            assertEquals("Sita", text(form, R.id.mebreg_name));
        }
        detail.findViewById(R.id.mebmod_editmodify).performClick();
        type(detail, R.id.mebmod_name, "Ravi Kumar");
        detail.findViewById(R.id.mebmod_editmodify).performClick();
        // The failed save leaves the edited name in place, so the user can retry without typing it
        // again.
        failed(detail, R.id.mebmod_lblmsg);
        assertEquals("Ravi Kumar", text(detail, R.id.mebmod_name));
    }
}
