/*
 * Drives the add-card flows under Robolectric, from the app's start to what the API server stores.
 * setUp starts a local API server, seeds two images into MediaStoreProvider and registers it for
 * the "media" authority, so the photo picker and shared content URIs resolve against those rows.
 * Each test signs in alice with her "Cats" collection, opens a form (side menu, the card screen's
 * edit, or a share intent) and fills it by tapping real views. Publishing starts AddCardService.
 * runService runs that captured intent on a worker thread, and assertions then read the server's
 * Store while holding its monitor. mUser, mCats and mActivity are set only once start or
 * addAliceWithCats has run, and tearDown finishes the activity and stops the server.
 */
package com.lanretra.application.add_card;

import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.TestSupport.settle;
import static com.lanretra.test.TestSupport.tap;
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.lanretra.android.R;
import com.lanretra.application.add_card.helper.AddCardDataSaver;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data.Resource;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.activity_events.ShowCardEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.add_card.ImageSelectFinishEvent;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.custom_view.AddCardResourceView;
import com.lanretra.framework.LanretraEventBus;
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
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/**
 * From the app's start: the side menu's "Add a card" form with the phone's images
 * in a MediaStore stand-in, the card screen's "edit card", and another app's share, with the API
 * and Cloudinary stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest {
    /**
     * Used for preferences, string resources, the started-service queue and the notification
     * manager's shadow.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    private Store.User mUser;
    private Store.Collection mCats;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // A server is started before every test and stopped in tearDown, so each test posts to a
        // server started for it.
        mServer = TestSupport.startServer();
        // A user who has seen how to add a card.
        LanretraPreference.setHasShownHowToAddACard(mApp, true);
        // Cleared before seeding so images left by an earlier test can't change the counts the
        // photo test asserts: one bucket and two images.
        MediaStoreProvider.clear();
        // Both images go into the same bucket name, which is why the picker later lists exactly
        // one bucket holding two images.
        MediaStoreProvider.addImage(mApp, "Camera", 40, 30);
        MediaStoreProvider.addImage(mApp, "Camera", 20, 20);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** Alice, signed up, with her collection "Cats". */
    private void addAliceWithCats() {
        // userByName looks up an existing user, so signUp("alice") must already have run, as it
        // does in start and in the share test.
        mUser = mServer.store().userByName("alice");
        // Kept so tests can check that a posted card landed in this collection's clips map.
        mCats = collection(mServer.store(), mUser, "Cats");
    }

    /** Alice, who has her collection "Cats", opens the app. */
    private void start() throws Exception {
        // Sign-up, then the fixtures, then the app: the app is started last so it opens with alice
        // signed in and her collection already on the server.
        TestSupport.signUp("alice");
        addAliceWithCats();
        mActivity = TestSupport.startApp();
    }

    /** The card the signed-in user posted last, or null. */
    private Store.Card postedCard() {
        // Reads happen under the store's monitor, the same lock the tests take when they change
        // the store directly.
        synchronized (mServer.store()) {
            Store.Card posted = null;
            for (Store.Card card : mServer.store().cards.values()) {
                // Each match overwrites the previous one, so the result is the last of the user's
                // cards in the map's iteration order, or null when she has none.
                if (card.userId == mUser.id) posted = card;
            }
            return posted;
        }
    }

    private LanretraFragment top() {
        // settle() runs first, so a fragment just brought up by a tap is the one returned.
        settle();
        return mActivity.getLanretraFragmentManager().getContentFragment();
    }

    private View doneButton() {
        // The done button sits in the action bar's custom view, not in the fragment's views, so it
        // is found through the activity.
        return mActivity.getSupportActionBar().getCustomView().findViewById(R.id.done);
    }

    private boolean isDoneShown() {
        // Done counts as shown only while the DISPLAY_SHOW_CUSTOM bit is set; any other display
        // flags set with it don't matter.
        return (mActivity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0;
    }

    private View exitDialogButton(int id) {
        // The exit question is found by its "exit" tag; callers use this only after back has been
        // pressed on a form.
        return ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("exit"))
                .getDialog().findViewById(id);
    }

    private void clickItem(AbsListView list, int position) {
        // Settling before the click makes sure rows are laid out, because getChildAt indexes only
        // the rows on screen. That index equals the adapter position only while the list is at its
        // top.
        settle();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        // Settling after the click lets the screen change the click causes finish before the
        // caller reads it.
        settle();
    }

    /** The side menu's "Add a card". */
    private AbsWritingFormFragment tapAddACard() throws Exception {
        // The menu row is matched by its visible label, so the string resource has to match what
        // the side menu shows.
        TestSupport.tapSideMenu(mActivity, mActivity.getString(R.string.add_a_card));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.ADD_CARD);
        return (AbsWritingFormFragment) top();
    }

    private AbsWritingFormFragment openAddCard() throws Exception {
        start();
        return tapAddACard();
    }

    /** The done button's first press, then the language (popup), the collection and an interest. */
    private void openPublishPanelAndChoose(AbsWritingFormFragment form, boolean interest) throws Exception {
        // On a form with content, the first press of done opens the publish panel instead of
        // posting (see doneOpensThePublishPanelBeforeItPosts).
        tap(doneButton());
        tap(form.getView().findViewById(R.id.publish_language_layout));
        // Takes the first row of the language popup; the first test later expects the posted
        // card's language code to be "en".
        clickItem((ListView) shadowOf(mApp).getLatestPopupWindow().getContentView(), 0);

        tap(form.getView().findViewById(R.id.publish_collections_layout));
        // "New collection", then the user's collections.
        clickItem((AbsListView) top().getView().findViewById(R.id.home_collection_grid), 1);
        // This done press confirms the collection choice and brings the form back. It is not the
        // press that posts.
        tap(doneButton());

        if (interest) {
            tap(form.getView().findViewById(R.id.publish_interest_layout));
            final ListView interests = (ListView) top().getView().findViewById(R.id.publish_interest_list);
            // The interest list fills in asynchronously, so row 0 is clicked only after the list
            // has rows.
            TestSupport.waitUntil(() -> interests.getCount() > 0);
            clickItem(interests, 0);
            tap(doneButton());
        }
    }

    private Intent startedService() {
        // getNextStartedService takes the oldest queued start, so each call moves on to the next
        // one. A start left unread would be returned to a later call.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(AddCardService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Handles the intent on a worker thread, as an IntentService does, until the service is done with it. */
    private void runService(Intent intent) throws Exception {
        // create() builds the service, but onHandleIntent is then called directly on a separate
        // thread, which keeps the main looper free for the UI and notification work the test waits
        // on.
        AddCardService service = Robolectric.buildIntentService(AddCardService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // The test returns only after the worker thread has ended, so everything the service did
        // for this intent is finished.
        TestSupport.waitUntil(() -> !worker.isAlive());
    }

    private Notification notice() {
        // The service posts under its fixed NOTIFICATION_ID, so this returns null until a notice
        // has been posted and the latest one after that.
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(AddCardService.NOTIFICATION_ID);
    }

    private String notificationText() {
        // The null check lets waitUntil poll this before any notice exists without throwing.
        return notice() == null ? null : notice().extras.getString(Notification.EXTRA_TEXT);
    }

    /** Text and two phone photos, published in a collection and an interest; the notice opens the card. */
    @Test
    public void cardWithTextAndTwoPhotosIsPostedInItsCollection() throws Exception {
        AbsWritingFormFragment form = openAddCard();
        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("A cat on a mat");

        tap(form.getView().findViewById(R.id.add_card_button_photo));
        // There is one bucket because both seeded images share the "Camera" bucket name.
        ListView buckets = (ListView) top().getView().findViewById(R.id.image_bucket_list);
        assertEquals(1, buckets.getCount());
        clickItem(buckets, 0);
        AbsListView images = (AbsListView) top().getView().findViewById(R.id.image_select_grid);
        assertEquals(2, images.getCount());
        // Each thumbnail tap selects one image. Tapping both makes the form hold two resources
        // after done.
        tap(images.getChildAt(0).findViewById(R.id.grid_resource_thumbnail));
        tap(images.getChildAt(1).findViewById(R.id.grid_resource_thumbnail));
        tap(doneButton());
        // Done on the picker closes it and returns to the same form instance, now holding the two
        // picked images.
        assertEquals(form, top());
        assertEquals(2, form.mAddCardData.getResourceCount());

        openPublishPanelAndChoose(form, true);
        // The collection row shows "Cats" because row 1 of the grid was chosen.
        assertEquals("Cats", ((TextView) form.getView().findViewById(R.id.publish_collections_select)).getText().toString());
        // With the panel open and the choices made, this press posts, which queues the service
        // start read next.
        tap(doneButton());
        runService(startedService());
        // The success string in the notice's text is the signal that the service has finished
        // posting.
        TestSupport.waitUntil(() -> mApp.getString(R.string.successfully_added_your_card).equals(notificationText()));

        synchronized (mServer.store()) {
            Store.Card card = postedCard();
            assertEquals("A cat on a mat", card.content);
            assertEquals("en", card.languageCode);
            assertEquals(2, card.resources.size());
            // The second resource's imageId is found in the server's image map, which shows the
            // photo was uploaded before the card was created.
            assertTrue(mServer.store().images.containsKey(card.resources.get(1).imageId));
            // The single party comes from the one interest picked in the publish panel.
            assertEquals(1, card.parties.size());
            assertTrue(mCats.clips.containsKey(card.id));
        }
        // A successful post leaves no draft and clears the uploading flag.
        assertNull(AddCardDataSaver.getAddCardDraftData(mApp));
        assertFalse(AddCardDataSaver.isUpLoading(mApp));

        // The notice's content intent is handed to the activity as a new intent, and that opens
        // the card screen for the posted card.
        TestSupport.newIntent(shadowOf(notice().contentIntent).getSavedIntent());
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CARD_SHOW);
        assertEquals(postedCard().id, top().getArguments().getInt("card_id"));
    }

    /** A link's page is read by the server, one of its pictures picked. */
    @Test
    public void linkAddsThePageAndAPickedPicture() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers every path with the same page, so both "/cats" and the page's
        // "/cat.png" image return this HTML.
        pages.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Cat page</title><meta name=\"description\" content=\"All about cats\"></head><body><img src=\"/cat.png\"></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            // The full body is written in one go, so its length is known and sent up front.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();
        try {
            AbsWritingFormFragment form = openAddCard();
            tap(form.getView().findViewById(R.id.add_card_button_link));
            LanretraFragment link = top();
            String url = "http://www.lvh.me:" + pages.getAddress().getPort() + "/cats";
            ((EditText) link.getView().findViewById(R.id.add_card_find_edit)).setText(url);
            tap(link.getView().findViewById(R.id.add_card_find_button));
            final AbsListView pictures = (AbsListView) link.getView().findViewById(R.id.add_link_image_grid);
            // The picture grid gets its adapter only once the page has been read, so its presence
            // marks the fetch as done.
            TestSupport.waitUntil(() -> pictures.getAdapter() != null);
            assertEquals("Cat page", ((TextView) link.getView().findViewById(R.id.add_link_title)).getText().toString());
            // Settles so the grid has laid-out children before getChildAt(0) is used.
            settle();
            tap(pictures.getChildAt(0).findViewById(R.id.grid_resource_thumbnail));
            tap(doneButton());

            assertEquals(form, top());
            // The link is kept on the card data as its source URL, and the picked picture's
            // resource carries the same URL as its web link.
            assertEquals(url, form.mAddCardData.getSourceUrl());
            assertEquals(View.VISIBLE, form.getView().findViewById(R.id.added_link_form).getVisibility());
            assertEquals(url, form.mAddCardData.getResources().get(0).getWebLink());
        } finally {
            // Stopped in finally so a failing assertion still releases the port; 0 means no grace
            // period.
            pages.stop(0);
        }
    }

    /** The video screen, opened from the form, with the address found. */
    private LanretraFragment findVideo(AbsWritingFormFragment form, String url) {
        // The video button is tapped only when the form is showing. The first call in the video
        // test finds the video screen already open, and later calls find the form again after each
        // done.
        if (top() == form) {
            tap(form.getView().findViewById(R.id.add_card_button_video));
        }
        LanretraFragment video = top();
        ((EditText) video.getView().findViewById(R.id.add_card_find_edit)).setText(url);
        tap(video.getView().findViewById(R.id.add_card_find_button));
        return video;
    }

    /** Videos of each host are found on the hosts' stand-in, attached with their thumbnails and posted; one the host lacks is refused. */
    @Test
    public void videosFoundOnTheirHostsArePostedWithTheirThumbnails() throws Exception {
        AbsWritingFormFragment form = openAddCard();
        tap(form.getView().findViewById(R.id.add_card_button_video));
        EditText address = (EditText) top().getView().findViewById(R.id.add_card_find_edit);
        // A space typed first, or an address typed and then cleared, leaves nothing to find.
        address.setText(" ");
        assertFalse(top().getView().findViewById(R.id.add_card_find_button).isEnabled());
        address.setText("http://vimeo.com/1");
        address.setText("");
        assertFalse(top().getView().findViewById(R.id.add_card_find_button).isEnabled());
        // An address its host doesn't know gives the "invalid video url." toast and never shows
        // done.
        findVideo(form, "http://vimeo.com/1");
        TestSupport.waitUntil(() -> "invalid video url.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(isDoneShown());

        // Each row holds the address typed, the thumbnail URL expected and the provider name
        // expected, in the order the videos are attached.
        String[][] videos = {
                {"https://www.youtube.com/watch?v=a1B2c3D4e5F", "http://img.youtube.com/vi/a1B2c3D4e5F/hqdefault.jpg", "youtube"},
                {"http://vimeo.com/76979871", "http://vimeo.com/thumbnails/76979871.png", "vimeo"},
                {"http://www.viki.com/videos/1036374v-a-drama", "http://www.viki.com/thumbnails/1036374.png", "viki"},
                {"http://www.tudou.com/programs/view/Lb3KH2cjZ2s/", "http://www.tudou.com/thumbnails/Lb3KH2cjZ2s.png", "tudou"}};
        for (String[] video : videos) {
            final AddCardResourceView thumbnail = (AddCardResourceView) findVideo(form, video[0]).getView().findViewById(R.id.thumbnail);
            // The thumbnail view becomes checked once the video is found, and only then is done
            // pressed.
            TestSupport.waitUntil(() -> thumbnail.isChecked());
            // Done attaches the video and returns to the form, so the next findVideo starts from
            // the form again.
            tap(doneButton());
            assertEquals(form, top());
        }
        // No interest is chosen here; the card is posted with a language and a collection only.
        openPublishPanelAndChoose(form, false);
        tap(doneButton());
        runService(startedService());
        TestSupport.waitUntil(() -> postedCard() != null);
        synchronized (mServer.store()) {
            // There is one resource per row, and they are stored in the order attached, so index i
            // is compared with row i.
            assertEquals(videos.length, postedCard().resources.size());
            for (int i = 0; i < videos.length; i++) {
                Store.Resource resource = postedCard().resources.get(i);
                assertEquals(videos[i][0], resource.videoUrl);
                assertEquals(videos[i][1], resource.videoThumbnail);
                assertEquals(videos[i][2], resource.videoProvider);
            }
        }
    }

    /** The card screen's "edit card" opens the card in the form; the change reaches the server. */
    @Test
    public void editedCardIsSavedOnTheServer() throws Exception {
        start();
        // The card is written straight into the store, holding its monitor, and clipped into Cats
        // with its creation time as the clip value.
        Store.Card posted = new Store.Card();
        synchronized (mServer.store()) {
            posted.id = mServer.store().nextId();
            posted.userId = mUser.id;
            posted.createdAt = System.currentTimeMillis();
            posted.title = "Hello";
            posted.content = "A cat";
            posted.languageCode = "en";
            mServer.store().cards.put(posted.id, posted);
            mCats.clips.put(posted.id, posted.createdAt);
        }
        // As a tap on the card in a feed does.
        LanretraEventBus.getInstance().post(new ShowCardEvent(posted.id, ShowFragmentEvent.Type.ADD));
        // Waits for the card screen to be showing before waiting for its text.
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CARD_SHOW);
        // The form is filled from the card the screen has loaded.
        TestSupport.waitUntil(() -> TestSupport.findText(mActivity.getLanretraFragmentManager().getContentFragment().getView(),
                "A cat") != null);
        // The edit menu item opens a chooser tagged "edit", from which "edit card" is picked.
        shadowOf(mActivity).clickMenuItem(R.id.menu_edit);
        TestSupport.choose(TestSupport.dialog(mActivity.getSupportFragmentManager(), "edit"), mActivity.getString(R.string.edit_card));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.EDIT_CARD);
        AbsWritingFormFragment form = (AbsWritingFormFragment) top();
        // The edit flow uses EditCardFragment, a kind of AbsWritingFormFragment, so the shared
        // form helpers still apply.
        assertTrue(form instanceof EditCardFragment);
        EditText content = (EditText) form.getView().findViewById(R.id.add_card_content);
        assertEquals("A cat", content.getText().toString());
        content.setText("A black cat");

        // Unlike a new card, the edit form keeps done shown after its first press, and the second
        // press starts the service without any choices in the panel.
        tap(doneButton());
        assertTrue(isDoneShown());
        tap(doneButton());
        runService(startedService());
        TestSupport.waitUntil(() -> "A black cat".equals(postedCard().content));
        // The same id shows the edit changed the existing card instead of posting a new one.
        assertEquals(posted.id, postedCard().id);
    }

    /** What another app shares opens the "Lanretra it" form, which posts it without a draft. */
    @Test
    public void sharedTextAndImageArePosted() throws Exception {
        // A send intent with text and an image stream. The stream URI is row 1 of the
        // MediaStoreProvider registered in setUp.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "Shared cat");
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        // The user is signed up and the fixtures are set before the activity starts with the share
        // intent, because start() would launch without it.
        TestSupport.signUp("alice");
        addAliceWithCats();
        mActivity = TestSupport.startMain(share);
        TestSupport.waitForContent(mActivity, LanretraFragmentType.LANRETRA_IT);
        AbsWritingFormFragment form = (AbsWritingFormFragment) top();
        assertEquals(1, form.mAddCardData.getResourceCount());

        openPublishPanelAndChoose(form, false);
        tap(doneButton());
        // After posting a share the activity finishes, handing the work over to the service.
        assertTrue(mActivity.isFinishing());
        Intent intent = startedService();
        // The default given is true, so this passes only if the form set the extra to false
        // explicitly.
        assertFalse(intent.getBooleanExtra(AddCardService.EXTRA_SAVE_DRAFT, true));
        runService(intent);
        // Waits for both the card and its single resource, since the image may be attached after
        // the card exists.
        TestSupport.waitUntil(() -> postedCard() != null && postedCard().resources.size() == 1);
        assertEquals("Shared cat", postedCard().content);
        assertNull(AddCardDataSaver.getAddCardDraftData(mApp));
    }

    /** The first visit shows how to add a card; done first opens the publish panel, which needs a language and a collection. */
    @Test
    public void doneOpensThePublishPanelBeforeItPosts() throws Exception {
        // Resetting the preference brings back the first-visit dialog that setUp turned off.
        LanretraPreference.setHasShownHowToAddACard(mApp, false);
        AbsWritingFormFragment form = openAddCard();
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("Add Card Congratulation"));
        // Opening the form sets the preference, so the dialog appears once only.
        assertTrue(LanretraPreference.hasShownHowToAddACard(mApp));

        // Done stays hidden on an empty form and appears as soon as there is text.
        assertFalse(isDoneShown());
        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("Text");
        assertTrue(isDoneShown());
        tap(doneButton());
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.add_card_publish_layout).getVisibility());
        // With the panel open, the button's label becomes the "add" string and the button itself
        // is hidden until a language and a collection are chosen.
        assertEquals(mApp.getString(R.string.add), ((TextView) doneButton()).getText().toString());
        assertFalse(isDoneShown());
        // Nothing has been posted yet: no service start is queued.
        assertNull(shadowOf(mApp).getNextStartedService());

        // Back leaves the panel, not the form.
        mActivity.onBackPressed();
        settle();
        assertEquals(form, top());
        assertEquals(View.GONE, form.getView().findViewById(R.id.add_card_publish_layout).getVisibility());
        assertTrue(isDoneShown());
    }

    /** The first visit's "how to add a card" button opens the help page of the bundled container in the web view. */
    @Test
    public void howToAddACardOpensItsHelpPage() throws Exception {
        LanretraPreference.setHasShownHowToAddACard(mApp, false);
        openAddCard();
        DialogFragment howTo = TestSupport.dialog(mActivity.getSupportFragmentManager(), "Add Card Congratulation");
        // The dialog's button is found by its R.id.btn id.
        tap(howTo.getDialog().findViewById(R.id.btn));

        TestSupport.waitForContent(mActivity, LanretraFragmentType.WEB_VIEW);
        // The web view is the first child of the web_view container, not the container itself.
        WebView page = (WebView) ((ViewGroup) top().getView().findViewById(R.id.web_view)).getChildAt(0);
        // The help address arrives as the "url" query parameter of the page the web view loads.
        assertEquals("http://help.lanretra.net/how_to_add_a_card",
                Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("url"));
        // No "error dialog" fragment was added while the page was opened.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("error dialog"));
    }

    /** A written card is kept as a draft when the form is left with "save", and is gone after "discard". */
    @Test
    public void draftIsRestoredAfterSaveAndGoneAfterDiscard() throws Exception {
        AbsWritingFormFragment form = openAddCard();
        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("Draft text");
        // The draft is written 5 s after the change, on the background thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The write itself happens off the main thread, so the test polls for it.
        TestSupport.waitUntil(() -> AddCardDataSaver.getAddCardDraftData(mApp) != null);

        mActivity.onBackPressed();
        settle();
        // The positive button keeps the draft and leaves the form.
        tap(exitDialogButton(R.id.btn_positive));
        assertFalse(top() instanceof AddCardFragment);

        // Opening the form again fills it from the saved draft.
        form = tapAddACard();
        assertEquals("Draft text", ((EditText) form.getView().findViewById(R.id.add_card_content)).getText().toString());

        ((EditText) form.getView().findViewById(R.id.add_card_content)).setText("Changed text");
        mActivity.onBackPressed();
        settle();
        // The negative button discards the draft.
        tap(exitDialogButton(R.id.btn_negative));
        // Idling 6 s and then sleeping lets any delayed save of "Changed text" run, so a late
        // write would show up and fail the null check.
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
        // The picked image is built directly from MediaStoreProvider's first row and bucket, as
        // the picker would build it.
        picked.add(new Resource(Resource.Type.IMAGE, Uri.parse("content://media/external/images/media/1"), "Camera"));
        // As the photo picker's done does.
        LanretraEventBus.getInstance().post(new ImageSelectFinishEvent(picked));
        settle();
        openPublishPanelAndChoose(form, false);
        tap(doneButton());
        Intent intent = startedService();

        // The image host refuses what is not a picture.
        String path = mApp.getCacheDir() + "/image1.png";
        byte[] png = Files.readAllBytes(Paths.get(path));
        // The file is overwritten with text so the image host refuses the upload.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("not a picture".getBytes(StandardCharsets.UTF_8));
        }
        runService(intent);
        settle();
        // A failed upload posts the "try again" string, creates no card, clears the uploading flag
        // and keeps the card as a draft.
        assertEquals(mApp.getString(R.string.please_try_adding_your_card_again), notificationText());
        assertNull(postedCard());
        assertFalse(AddCardDataSaver.isUpLoading(mApp));
        assertEquals("Retry cat", AddCardDataSaver.getAddCardDraftData(mApp).getContent());

        // The real bytes are put back before the retry, so the second upload succeeds.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(png);
        }
        // The failure notice's content intent is run straight through the service, as tapping it
        // would start it.
        runService(shadowOf(notice().contentIntent).getSavedIntent());
        TestSupport.waitUntil(() -> postedCard() != null);
        assertEquals("Retry cat", postedCard().content);
    }
}
