package com.lanretra.application.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.gson.Gson;
import com.lanretra.android.R;
import com.lanretra.application.add_card.helper.AddCardDataSaver;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data.Resource;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowAddCardEvent;
import com.lanretra.application.events.activity_events.ShowEditCardEvent;
import com.lanretra.application.events.add_card.ImageSelectFinishEvent;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.LanretraVolley;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Writing, posting and editing cards through the app's own screens, hosted as the main activity
 * hosts them, with the phone's images in a MediaStore stand-in and the API and Cloudinary
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest {
    private static final String BASE = "http://www.lvh.me:3000";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    private AuthJson mUser;
    private int mCollectionId;
    private ActivityController<FragmentHostActivity> mController;
    private FragmentHostActivity mActivity;

    private static String send(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        // startServer() stops the app's request queue (through stopServer()): start it again.
        LanretraVolley.getQueue().start();
        Gson gson = new Gson();
        String token = gson.fromJson(send("POST", "/api/users/new?username=alice&password=secret1"
                + "&email=alice%40example.com&time_zone=UTC&first_language=en", null), AuthJson.class).token;
        mCollectionId = gson.fromJson(send("POST", "/api/collections?title=Cats&authentication_token=" + token, null),
                CardJson.SimpleCollection.class).id;
        mUser = gson.fromJson(send("GET", "/api/auth?authentication_token=" + token, null), AuthJson.class);
        LanretraInstanceData.setAuth(mUser);
        LanretraPreference.setDefaultLanguage(mApp, "en", "English");
        LanretraPreference.setHasShownHowToAddACard(mApp, true);
        AddCardDataSaver.clear(mApp);
        AddCardDataSaver.setUpLoading(mApp, false);
        AddCardDataSaver.init();

        MediaStoreProvider.clear();
        MediaStoreProvider.addImage(mApp, "Camera", 40, 30);
        MediaStoreProvider.addImage(mApp, "Camera", 20, 20);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
        TestSupport.stopServer();
    }

    private void startHost(Intent intent) {
        mController = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup();
        mActivity = mController.get();
    }

    /** The card the signed-in user posted last, or null. */
    private Store.Card postedCard() {
        synchronized (mServer.store()) {
            Store.Card posted = null;
            for (Store.Card card : mServer.store().cards.values()) {
                if (card.userId == mUser.id) posted = card;
            }
            return posted;
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private LanretraFragment top() {
        idle();
        return mActivity.getLanretraFragmentManager().getContentFragment();
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    private View doneButton() {
        return mActivity.getSupportActionBar().getCustomView().findViewById(R.id.done);
    }

    private boolean isDoneShown() {
        return (mActivity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0;
    }

    private View exitDialogButton(int id) {
        return ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("exit"))
                .getDialog().findViewById(id);
    }

    private void clickItem(AbsListView list, int position) {
        idle();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    private AbsWritingFormFragment openAddCard() {
        startHost(new Intent());
        LanretraEventBus.getInstance().post(new ShowAddCardEvent());
        return (AbsWritingFormFragment) top();
    }

    /** The done button's first press, then the language (popup), the collection and an interest. */
    private void openPublishPanelAndChoose(AbsWritingFormFragment form, boolean interest) throws Exception {
        click(doneButton());
        click(form.getView().findViewById(R.id.publish_language_layout));
        clickItem((ListView) shadowOf(mApp).getLatestPopupWindow().getContentView(), 0);

        click(form.getView().findViewById(R.id.publish_collections_layout));
        clickItem((AbsListView) top().getView().findViewById(R.id.home_collection_grid), 1);
        click(doneButton());

        if (interest) {
            click(form.getView().findViewById(R.id.publish_interest_layout));
            final ListView interests = (ListView) top().getView().findViewById(R.id.publish_interest_list);
            TestSupport.waitUntil(() -> interests.getCount() > 0);
            clickItem(interests, 0);
            click(doneButton());
        }
    }

    private Intent startedService() {
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(AddCardService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runService(Intent intent) {
        Robolectric.buildIntentService(AddCardService.class, intent).create().handleIntent();
    }

    private String notificationText() {
        Notification notification = shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(AddCardService.NOTIFICATION_ID);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Jobs 32 to 34: text and two phone photos, published in a collection and an interest. */
    @Test
    public void cardWithTextAndTwoPhotosReachesTheServerAndItsCollectionFeed() throws Exception {
        AbsWritingFormFragment form = openAddCard();
        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("A cat on a mat");

        click(form.getView().findViewById(R.id.add_card_button_photo));
        ListView buckets = (ListView) top().getView().findViewById(R.id.image_bucket_list);
        assertEquals(1, buckets.getCount());
        clickItem(buckets, 0);
        AbsListView images = (AbsListView) top().getView().findViewById(R.id.image_select_grid);
        assertEquals(2, images.getCount());
        click(images.getChildAt(0).findViewById(R.id.grid_resource_thumbnail));
        click(images.getChildAt(1).findViewById(R.id.grid_resource_thumbnail));
        click(doneButton());
        assertEquals(form, top());
        assertEquals(2, form.mAddCardData.getResourceCount());

        openPublishPanelAndChoose(form, true);
        assertEquals("Cats", ((TextView) form.getView().findViewById(R.id.publish_collections_select)).getText().toString());
        click(doneButton());
        runService(startedService());
        TestSupport.waitUntil(() -> mApp.getString(R.string.successfully_added_your_card).equals(notificationText()));

        synchronized (mServer.store()) {
            Store.Card card = postedCard();
            assertEquals("A cat on a mat", card.content);
            assertEquals("en", card.languageCode);
            assertEquals(2, card.resources.size());
            assertTrue(mServer.store().images.containsKey(card.resources.get(1).imageId));
            assertEquals(1, card.parties.size());
        }
        assertTrue(send("GET", "/api/collections/" + mCollectionId + "/feed", null).contains("A cat on a mat"));
        assertNull(AddCardDataSaver.getAddCardDraftData(mApp));
        assertFalse(AddCardDataSaver.isUpLoading(mApp));
    }

    /** Job 33: a link's page is read by the server, one of its pictures picked. */
    @Test
    public void linkAddsThePageAndAPickedPicture() throws Exception {
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Cat page</title><meta name=\"description\" content=\"All about cats\"></head><body><img src=\"/cat.png\"></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();
        try {
            AbsWritingFormFragment form = openAddCard();
            click(form.getView().findViewById(R.id.add_card_button_link));
            LanretraFragment link = top();
            String url = "http://www.lvh.me:" + pages.getAddress().getPort() + "/cats";
            ((EditText) link.getView().findViewById(R.id.add_card_find_edit)).setText(url);
            click(link.getView().findViewById(R.id.add_card_find_button));
            final AbsListView pictures = (AbsListView) link.getView().findViewById(R.id.add_link_image_grid);
            TestSupport.waitUntil(() -> pictures.getAdapter() != null);
            assertEquals("Cat page", ((TextView) link.getView().findViewById(R.id.add_link_title)).getText().toString());
            idle();
            click(pictures.getChildAt(0).findViewById(R.id.grid_resource_thumbnail));
            click(doneButton());

            assertEquals(form, top());
            assertEquals(url, form.mAddCardData.getSourceUrl());
            assertEquals(View.VISIBLE, form.getView().findViewById(R.id.added_link_form).getVisibility());
            assertEquals(url, form.mAddCardData.getResources().get(0).getWebLink());
        } finally {
            pages.stop(0);
        }
    }

    /** Job 35: the card screen's "edit card" opens the card in the form; the change reaches the server. */
    @Test
    public void editedCardIsSavedOnTheServer() throws Exception {
        CardJson posted = new Gson().fromJson(send("POST", "/api/cards?authentication_token=" + mUser.token,
                "{\"post\":{\"title\":\"Hello\",\"content\":\"A cat\",\"language_code\":\"en\",\"collection_ids\":["
                        + mCollectionId + "]}}"), CardJson.class);
        LanretraProvider.insertCard(new Gson().fromJson(send("GET", "/api/cards/" + posted.id, null), CardJson[].class)[0]);
        startHost(new Intent());

        LanretraEventBus.getInstance().post(new ShowEditCardEvent(posted.id));
        AbsWritingFormFragment form = (AbsWritingFormFragment) top();
        assertTrue(form instanceof EditCardFragment);
        EditText content = (EditText) form.getView().findViewById(R.id.add_card_content);
        assertEquals("A cat", content.getText().toString());
        content.setText("A black cat");

        click(doneButton());
        assertTrue(isDoneShown());
        click(doneButton());
        runService(startedService());
        TestSupport.waitUntil(() -> "A black cat".equals(postedCard().content));
        assertEquals(posted.id, postedCard().id);
    }

    /** Job 35: what another app shares opens the "Lanretra it" form, which posts it without a draft. */
    @Test
    public void sharedTextAndImageArePosted() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "Shared cat");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        startHost(share);
        AbsWritingFormFragment form = (AbsWritingFormFragment) top();
        assertTrue(form instanceof LanretraItFragment);
        assertEquals(1, form.mAddCardData.getResourceCount());

        openPublishPanelAndChoose(form, false);
        click(doneButton());
        assertTrue(mActivity.isFinishing());
        Intent intent = startedService();
        assertFalse(intent.getBooleanExtra(AddCardService.EXTRA_SAVE_DRAFT, true));
        runService(intent);
        TestSupport.waitUntil(() -> postedCard() != null && postedCard().resources.size() == 1);
        assertEquals("Shared cat", postedCard().content);
        assertNull(AddCardDataSaver.getAddCardDraftData(mApp));
    }

    /** The first visit shows how to add a card; done first opens the publish panel, which needs a language and a collection. */
    @Test
    public void doneOpensThePublishPanelBeforeItPosts() throws Exception {
        LanretraPreference.setHasShownHowToAddACard(mApp, false);
        AbsWritingFormFragment form = openAddCard();
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("Add Card Congratulation"));
        assertTrue(LanretraPreference.hasShownHowToAddACard(mApp));

        assertFalse(isDoneShown());
        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("Text");
        assertTrue(isDoneShown());
        click(doneButton());
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.add_card_publish_layout).getVisibility());
        assertEquals(mApp.getString(R.string.add), ((TextView) doneButton()).getText().toString());
        assertFalse(isDoneShown());
        assertNull(shadowOf(mApp).getNextStartedService());

        // Back leaves the panel, not the form.
        mActivity.onBackPressed();
        idle();
        assertEquals(form, top());
        assertEquals(View.GONE, form.getView().findViewById(R.id.add_card_publish_layout).getVisibility());
        assertTrue(isDoneShown());
    }

    /** A written card is kept as a draft when the form is left with "save", and is gone after "discard". */
    @Test
    public void draftIsRestoredAfterSaveAndGoneAfterDiscard() throws Exception {
        AbsWritingFormFragment form = openAddCard();
        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("Draft text");
        // The draft is written 5 s after the change, on the background thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.waitUntil(() -> AddCardDataSaver.getAddCardDraftData(mApp) != null);

        mActivity.onBackPressed();
        idle();
        click(exitDialogButton(R.id.btn_positive));
        assertFalse(top() instanceof AddCardFragment);

        LanretraEventBus.getInstance().post(new ShowAddCardEvent());
        form = (AbsWritingFormFragment) top();
        assertEquals("Draft text", ((EditText) form.getView().findViewById(R.id.add_card_content)).getText().toString());

        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("Changed text");
        mActivity.onBackPressed();
        idle();
        click(exitDialogButton(R.id.btn_negative));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        assertNull(AddCardDataSaver.getAddCardDraftData(mApp));
    }

    /** A failed upload leaves a notice whose tap runs the upload again. */
    @Test
    public void failedUploadNoticeRunsItAgain() throws Exception {
        AbsWritingFormFragment form = openAddCard();
        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("Retry cat");
        ArrayList<Resource> picked = new ArrayList<Resource>();
        picked.add(new Resource(Resource.Type.IMAGE, Uri.parse("content://media/external/images/media/1"), "Camera"));
        LanretraEventBus.getInstance().post(new ImageSelectFinishEvent(picked));
        idle();
        openPublishPanelAndChoose(form, false);
        click(doneButton());
        Intent intent = startedService();

        // The image host refuses what is not a picture.
        String path = mApp.getCacheDir() + "/image1.png";
        byte[] png = Files.readAllBytes(Paths.get(path));
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("not a picture".getBytes(StandardCharsets.UTF_8));
        }
        runService(intent);
        idle();
        assertEquals(mApp.getString(R.string.please_try_adding_your_card_again), notificationText());
        assertNull(postedCard());
        assertFalse(AddCardDataSaver.isUpLoading(mApp));
        assertEquals("Retry cat", AddCardDataSaver.getAddCardDraftData(mApp).getContent());

        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(png);
        }
        Notification notice = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(AddCardService.NOTIFICATION_ID);
        runService(shadowOf(notice.contentIntent).getSavedIntent());
        TestSupport.waitUntil(() -> postedCard() != null);
        assertEquals("Retry cat", postedCard().content);
    }
}
