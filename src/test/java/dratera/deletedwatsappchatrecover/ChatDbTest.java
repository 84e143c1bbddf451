/*
 * Robolectric tests of ChatDb's per-chat query and its static addItem merge. The first test seeds
 * rows through Host.store and checks which contents getAllNotificationByTag returns and in what
 * order. The second builds items in memory and checks how addItem folds items of the same tag into
 * one, keeping the newer postTime.
 */
package dratera.deletedwatsappchatrecover;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dratera.deletedwatsappchatrecover.db.ChatDb;
import dratera.deletedwatsappchatrecover.utils.ChatItem;

@RunWith(RobolectricTestRunner.class)
public class ChatDbTest {

    /**
     * Keeps list order, so the assertions check both which rows come back and their order.
     */
    private static List<String> contents(List<ChatItem> items) {
        List<String> contents = new ArrayList<>();
        for (ChatItem item : items) {
            contents.add(item.content);
        }
        return contents;
    }

    @Test
    public void detailsListEachMessageOnceNewestFirstForBothTagKinds() {
        Host.store("WhatsApp", "Alice", "a1", 1000);
        Host.store("alice-jid", "Alice", "a2", 2000);
        Host.store("WhatsApp", "Bob", "b1", 3000);

        // A tagged chat also shows the untagged rows of its title.
        assertEquals(Arrays.asList("a2", "a1"), contents(ChatDb.getAllNotificationByTag("alice-jid")));
        // The "WhatsApp" tag returns both untagged rows, b1 at 3000 before a1 at 1000, but not the
        // tagged a2.
        assertEquals(Arrays.asList("b1", "a1"), contents(ChatDb.getAllNotificationByTag("WhatsApp")));
    }

    @Test
    public void addItemMergesAnItemOfTheSameTagAndAppendsNewTextOnce() {
        ArrayList<ChatItem> items = new ArrayList<>();
        ChatDb.addItem(items, item("alice-jid", "hi", 1));
        ChatDb.addItem(items, item("alice-jid", "bye", 2));
        // "BYE" is not appended after "bye", so the repeat check ignores case; its postTime 3
        // still replaces 2.
        ChatDb.addItem(items, item("alice-jid", "BYE", 3));
        ChatDb.addItem(items, item("bob-jid", "yo", 4));
        // "O" is appended to "yo", so text found only inside an existing line does not count as a
        // repeat.
        ChatDb.addItem(items, item("bob-jid", "O", 5));

        assertEquals(2, items.size());
        assertEquals("hi\nbye", items.get(0).content);
        assertEquals(3, items.get(0).postTime);
        assertEquals("yo\nO", items.get(1).content);
    }

    private static ChatItem item(String tag, String content, long postTime) {
        ChatItem item = new ChatItem();
        item.tag = tag;
        item.content = content;
        item.postTime = postTime;
        return item;
    }
}
