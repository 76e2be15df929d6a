/*
 * Drives the conversation screen's custom message cards end to end. Each test builds a JSON
 * payload and feeds it to the IM client as a private message from one sender. It then looks up the
 * provider the IM registered for the decoded content class and inflates and binds a card through
 * it, so receive, provider and card run in that order. card can rebind an existing view, which
 * lets a test check that a second bind resets what the first one set. Assertions read the card's
 * text views, visibility, the provider's conversation-list summary and the intents a tap starts.
 */
package com.bradanix.im.lezhuan.friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.match.MatchMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import backend.Backend;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation screen's part: a received message, its provider from the IM's registry, a card bound to it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"unchecked", "rawtypes"})
public class ChatCardsTest {
    // JUnit builds a new instance for each test, so every test gets its own activity and sender.
    private final Activity conversation = Robolectric.buildActivity(Activity.class).setup().get();
    // A null name keeps whatever name the backend gives a new user; only the id is used here.
    private final Backend.User sender = People.user(null);

    private Message receive(String objectName, JSONObject json) {
        // The sender id is both the conversation target and the sender, which puts the message in
        // the private chat with that user. The JSON is sent as UTF-8 bytes, the same form an
        // encoded message content takes.
        return RongIMClient.getInstance().receiveMessage(sender.id, Conversation.ConversationType.PRIVATE, sender.id,
                objectName, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static IContainerItemProvider.MessageProvider provider(Message message) {
        // The lookup goes by the content's runtime class, so the object name given to receive
        // decides the provider: "LZ:MatchMessageMsg" yields MatchMessage content and its provider.
        return RongIM.getMessageTemplate(message.getContent().getClass());
    }

    private View card(Message message, View reused) {
        // A new view is inflated into a throwaway LinearLayout parent only when none is passed.
        // Passing one mimics a list recycling a row.
        View view = reused != null ? reused : provider(message).newView(conversation, new LinearLayout(conversation));
        // bindView fills the given view in place, at position 0, with a UIMessage wrapping the
        // same message.
        provider(message).bindView(view, 0, message.getContent(), UIMessage.obtain(message));
        return view;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void aMatchCardShowsTheResultAndItsImageOnlyWhenThereIsOne() throws Exception {
        // clubName is URL-encoded before it is sent, turning the space into '+' and the Chinese
        // characters into percent escapes. The expected text shows the card decodes it back to the
        // original name with its space.
        JSONObject match = new JSONObject().put("clubName", URLEncoder.encode("龙王 俱乐部", "UTF-8")).put("gameName", "斗地主")
                .put("number", 8866).put("min", 3).put("max", 8).put("players", 4).put("sourceImage", "http://127.0.0.1:9/m.jpg");
        // The match data travels as a JSON string nested under "content", not as a nested object.
        Message message = receive("LZ:MatchMessageMsg", new JSONObject().put("content", match.toString()));
        View card = card(message, null);

        // min and max are shown together as "3/8", and number and players get their own prefixes.
        assertEquals("龙王 俱乐部|斗地主|房号:8866|局数:3/8|人数:4", text(card, R.id.tv_club_name) + "|" + text(card, R.id.tv_game_name)
                + "|" + text(card, R.id.tv_number) + "|" + text(card, R.id.tv_count) + "|" + text(card, R.id.tv_players));
        // The image container is visible while sourceImage is set; only its visibility is checked,
        // not a loaded image.
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_show).getVisibility());
        assertEquals("[战绩分享]", provider(message).getContentSummary(message.getContent()).toString());
        // Rebinding the same view without sourceImage checks that the bind hides the container
        // again rather than leaving the previous message's state.
        match.remove("sourceImage");
        card(receive("LZ:MatchMessageMsg", new JSONObject().put("content", match.toString())), card);
        assertEquals(View.GONE, card.findViewById(R.id.ll_show).getVisibility());
    }

    @Test
    public void aMatchMessageReadsBackItsOwnEncodingAndParcelAndARawPercent() throws Exception {
        // "C++ 100%" encodes to "C%2B%2B+100%25", so decoding it twice, or not at all, would show
        // a different name than the one asserted.
        JSONObject match = new JSONObject().put("clubName", URLEncoder.encode("C++ 100%", "UTF-8")).put("gameName", "斗地主").put("number", 8866);
        // The first decode happens on receipt; sent keeps the decoded message object for the round
        // trips below.
        MatchMessage sent = (MatchMessage) receive("LZ:MatchMessageMsg", new JSONObject().put("content", match.toString())).getContent();
        // Receiving sent.encode() again checks that encode writes clubName in a form that decoding
        // on receipt turns back into "C++ 100%".
        View card = card(RongIMClient.getInstance().receiveMessage(sender.id, Conversation.ConversationType.PRIVATE, sender.id,
                "LZ:MatchMessageMsg", sent.encode()), null);
        assertEquals("C++ 100%|斗地主|房号:8866", text(card, R.id.tv_club_name) + "|" + text(card, R.id.tv_game_name) + "|" + text(card, R.id.tv_number));

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // After writing, the read position must go back to 0 or createFromParcel would read past
        // the data.
        parcel.setDataPosition(0);
        assertEquals("C++ 100%", MatchMessage.CREATOR.createFromParcel(parcel).getClubName());

        // This time clubName is raw: "100%" is not a valid percent escape.
        card(receive("LZ:MatchMessageMsg", new JSONObject().put("content", match.put("clubName", "100%").toString())), card);
        // Only the other fields are asserted: a club name that cannot be decoded must not stop the
        // rest of the card from binding.
        assertEquals("斗地主|房号:8866", text(card, R.id.tv_game_name) + "|" + text(card, R.id.tv_number));
    }

    @Test
    public void aLinkCardShowsTheLinkAndATapOpensIt() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 image is compressed to real JPEG bytes so the logo field decodes to a bitmap.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // The logo is base64 without line breaks, and icon is empty.
        Message message = receive("LZ:ShareLinkMsg", new JSONObject().put("title", "今日新闻").put("description", "一条新闻")
                .put("link", "https://news.example/a?id=7").put("logo", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
                .put("from", "新闻客户端").put("icon", ""));
        View card = card(message, null);

        assertEquals("今日新闻|一条新闻|新闻客户端", text(card, R.id.tv_title) + "|" + text(card, R.id.tv_description) + "|" + text(card, R.id.tv_from));
        // The base64 logo must end up decoded into a BitmapDrawable on the card.
        assertTrue(((ImageView) card.findViewById(R.id.img_logo)).getDrawable() instanceof BitmapDrawable);
        assertEquals("[链接]今日新闻", provider(message).getContentSummary(message.getContent()).toString());
        // The provider starts the browser from the application context, so the intent is read from
        // the application's shadow below.
        provider(message).onItemClick(card, 0, message.getContent(), UIMessage.obtain(message));

        // getNextStartedActivity pops the oldest recorded start.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/a?id=7", browser.getDataString());

        // no app here opens a link, and a card may come without one
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that nothing resolves throws. This tap
        // therefore passes only if the provider checks for a handler or handles the failure.
        provider(message).onItemClick(card, 0, message.getContent(), UIMessage.obtain(message));
        // A share-link message with only a title, so it has no link to open.
        Message bare = receive("LZ:ShareLinkMsg", new JSONObject().put("title", "无链接"));
        // The card is rebound to the bare message before it is tapped; that tap must neither throw
        // nor start anything.
        provider(bare).onItemClick(card(bare, card), 0, bare.getContent(), UIMessage.obtain(bare));
        // null means neither of the last two taps recorded a start.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anImageCardShowsWhereItComesFrom() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A width of 11 tells the loaded bitmap apart from any placeholder image.
        Bitmap.createBitmap(11, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // storeImage takes a data URL and returns the URI that the share message carries as
        // imageUri.
        String image = Server.BACKEND.storeImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        Message message = receive("LZ:ShareImageMsg", new JSONObject().put("from", "相册").put("icon", "").put("imageUri", image));
        View card = card(message, null);

        assertEquals("相册", text(card, R.id.tv_from));
        ImageView shown = card.findViewById(R.id.img_content);
        // The image loads asynchronously. Waiting for a BitmapDrawable that is 11 pixels wide
        // proves the stored image itself was shown.
        Server.await(() -> shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 11);
        // The summary is built from the "from" field.
        assertEquals("来自:相册分享", provider(message).getContentSummary(message.getContent()).toString());
    }
}
