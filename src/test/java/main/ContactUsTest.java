/*
 * Tests the contact form screen: fill() types a name, email and message and taps send, and text()
 * reads a field back. A successful send is checked through the server's toast, the cleared fields,
 * the last line of target/backend/contact.jsonl, and the name and email prefilled on a new form.
 * Other tests cover failed replies, the order in which the form's checks fire, a special name that
 * writes the device id and token into the message, and the dial, web, channel and mail links.
 */
package main;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import ir.farahang.sorna.R;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ContactUsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static void fill(actContactUs form, String name, String email, String message) {
        ((TextView) form.findViewById(R.id.etName)).setText(name);
        ((TextView) form.findViewById(R.id.etEmail)).setText(email);
        ((TextView) form.findViewById(R.id.etDescription)).setText(message);
        // fill() always taps send, so each call is one submit attempt.
        form.findViewById(R.id.btnSend).performClick();
    }

    static String text(actContactUs form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void sendShowsTheServersMessageClearsTheFormAndPrefillsItNextTime() throws Exception {
        // The device id is stored first so the recorded request can be checked for it.
        new SettingsStore(app).setString("DEVICE_ID", "dev-42");
        actContactUs form = Robolectric.buildActivity(actContactUs.class).setup().get();
        fill(form, "Sara", "sara@mail.example", "Hello station");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("پیام شما دریافت شد.", toast());
        assertEquals("", text(form, R.id.etName) + text(form, R.id.etEmail) + text(form, R.id.etDescription));

        // Only the last line is read, taken as the request this test just made.
        List<String> lines = Files.readAllLines(Paths.get("target/backend/contact.jsonl"));
        String sent = lines.get(lines.size() - 1);
        assertTrue(sent, sent.contains("\"name\":\"Sara\"") && sent.contains("\"email\":\"sara@mail.example\"")
                && sent.contains("Hello station") && sent.contains("\"devid\":\"dev-42\""));

        form = Robolectric.buildActivity(actContactUs.class).setup().get();
        assertEquals("Sara", text(form, R.id.etName));
        assertEquals("sara@mail.example", text(form, R.id.etEmail));
    }

    @Test
    public void aFailedOrUnreadableSendShowsTheErrorAndClosesTheLoadingDialog() {
        actContactUs form = Robolectric.buildActivity(actContactUs.class).setup().get();
        // A 200 status is run too, so a success status with the failing stub must still end in the
        // Error1 toast.
        for (String status : new String[]{"500", "200"}) {
            System.setProperty("stubs.fail", "/api/v2/contact/send " + status);
            // The toast count is read before sending, so the wait reacts only to this round's
            // toast.
            int shown = ShadowToast.shownToastCount();
            fill(form, "Sara", "sara@mail.example", "Hello station");
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            waitFor(() -> ShadowToast.shownToastCount() > shown);
            assertEquals(app.getString(R.string.Error1), toast());
            assertFalse(status, loading.isShowing());
        }
    }

    @Test
    public void formChecksNameMessageNetworkAndEmailInThatOrder() {
        actContactUs form = Robolectric.buildActivity(actContactUs.class).setup().get();
        // Each call fixes one more field so the next check in order fails: empty name, then empty
        // message, then no network, then the bad email.
        fill(form, "", "bad", "");
        assertEquals(app.getString(R.string.nameError), toast());
        fill(form, "Sara", "bad", "");
        assertEquals(app.getString(R.string.textErr), toast());
        offline();
        fill(form, "Sara", "bad", "Hello");
        assertEquals(app.getString(R.string.checkConnection), toast());
        online();
        fill(form, "Sara", "bad", "Hello");
        assertEquals(app.getString(R.string.emailError), toast());
        // A rejected form is expected to leave the stored contactName empty.
        assertEquals("", new SettingsStore(app).getString("contactName"));

        new SettingsStore(app).setString("DEVICE_ID", "dev-42");
        // The name getDevAndRegId is expected to fill the message field with the stored device id
        // and the Firebase token.
        fill(form, "getDevAndRegId", "", "");
        assertEquals("Device Id = dev-42\n\nRegister Id = " + FirebaseInstanceId.getInstance().getToken() + "\n",
                text(form, R.id.etDescription));
    }

    @Test
    public void linksDialBrowseMailAndOpenTheChannels() {
        actContactUs form = Robolectric.buildActivity(actContactUs.class).setup().get();
        int[] ids = {R.id.tvCall51, R.id.tvCall21, R.id.tvWebAddress, R.id.llSornaNews, R.id.llSorna24, R.id.llRadioSorna};
        String[] uris = {"tel:" + app.getString(R.string.phone1), "tel:" + app.getString(R.string.phone2), "http://station.example/",
                "https://telegram.me/sornanews", "https://telegram.me/sorna24", "https://telegram.me/radiosorna"};
        for (int i = 0; i < ids.length; i++) {
            form.findViewById(ids[i]).performClick();
            Intent link = shadowOf(form).getNextStartedActivity();
            // The first two links dial their numbers, and the rest view their addresses.
            assertEquals(i < 2 ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, link.getAction());
            assertEquals(uris[i], link.getDataString());
        }
        form.findViewById(R.id.tvEmail).performClick();
        Intent mail = shadowOf(form).getNextStartedActivity();
        // The email link uses the message/rfc822 type and addresses the farahangEmail string.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{app.getString(R.string.farahangEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
