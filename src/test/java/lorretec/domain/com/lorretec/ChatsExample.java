/*
 * Logs in with the username and password system properties, opens Chats for the room whose id is
 * the room property, and prints the room title and each shown row's username and date.
 */
package lorretec.domain.com.lorretec;

import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part in a run of the app: logs in, opens Chats for a room and prints what it shows (see README). */
@RunWith(RobolectricTestRunner.class)
public class ChatsExample {

    @Test
    public void run() throws Exception {
        ParseUser.logIn(System.getProperty("username"), System.getProperty("password"));
        var intent = new Intent(RuntimeEnvironment.getApplication(), Chats.class).putExtra("objectID", System.getProperty("room"));
        var chats = Robolectric.buildActivity(Chats.class, intent).setup().get();
        // -1 accepts any row count, so this only waits for the load to finish and the visible rows
        // to fill.
        ChatsTest.waitForRows(chats, -1);
        // Cancelling leaves no reload running after the print.
        chats.refreshTimer.cancel();

        System.out.println("Room: " + ((TextView) chats.findViewById(R.id.chTitleTxt)).getText());
        // Only rows that currently have views are printed, which may be fewer than the messages
        // loaded.
        for (int i = 0; i < chats.chatsListView.getChildCount(); i++) {
            var row = chats.chatsListView.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.ccmUsernameTxt)).getText()
                    + ", " + ((TextView) row.findViewById(R.id.ccmDateTxt)).getText());
        }
    }
}
