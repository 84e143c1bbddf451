package dratera.deletedwatsappchatrecover;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dratera.deletedwatsappchatrecover.service.ChatReceiverService;

/**
 * The README's start command, kept out of the test run: starts the app on Robolectric and does the
 * host's part, then prints what the home screen lists.
 * mvn -q test -Dtest=Start -Dnotifications="Alice: hi there; Bob: see you"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Access is granted before the toggle is clicked, so the click starts no settings screen.
        Host.grantAccess();
        Host.installWhatsApp();
        final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ((SwitchCompat) home.findViewById(R.id.capture_switch)).performClick();
        // The service starts after capture is on and reads the saved preference.
        ChatReceiverService service = Robolectric.setupService(ChatReceiverService.class);

        final Set<String> titles = new LinkedHashSet<>();
        final ListView list = (ListView) home.findViewById(R.id.listview);
        // Entries are separated by ";" and written as "Title: text". Each entry needs a colon or
        // parts[1] is missing. The limit of 2 keeps any further colons in the text.
        for (String notification : System.getProperty("notifications", "Alice: hi there").split(";")) {
            String[] parts = notification.split(":", 2);
            titles.add(parts[0].trim());
            Host.post(service, null, parts[0].trim(), parts[1].trim());
            // A repeated title adds no row, so the expected count is the number of distinct
            // titles.
            Host.await(() -> list.getCount() == titles.size());
        }
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(HomeActivityTest.text(row, R.id.nf_title) + " | "
                    + HomeActivityTest.text(row, R.id.nf_content) + " | "
                    + HomeActivityTest.text(row, R.id.nf_time));
        }
    }
}
