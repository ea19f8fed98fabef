/*
 * Exercises the card screen end to end under Robolectric. Each test seeds cards, comments and
 * resources straight into the server's store, opens them through the running main activity, taps
 * the real views and checks both what is shown and what the store recorded. setUp signs up Bobby,
 * starts the app signed in as Alice and joins her to CATS, so cards made there appear in her home
 * feed; tearDown finishes the activity and stops the server. Every touch of store objects is
 * synchronized on the store, because the server reads and writes it while the screen loads.
 */
package com.lanretra.application.card;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.comment;
import static com.lanretra.test.StoreFixtures.join;
import static com.lanretra.test.TestSupport.choices;
import static com.lanretra.test.TestSupport.choose;
import static com.lanretra.test.TestSupport.dialog;
import static com.lanretra.test.TestSupport.feedRow;
import static com.lanretra.test.TestSupport.findText;
import static com.lanretra.test.TestSupport.openCard;
import static com.lanretra.test.TestSupport.openFromFeed;
import static com.lanretra.test.TestSupport.tap;
import static com.lanretra.test.TestSupport.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Alice opens cards from her home feed, reads them with their comments, likes
 * them, looks at their pictures and videos, follows their links, reports others' cards and
 * deletes her own. A tall screen keeps a card's comments on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = DrawnWebView.class)
public class CardTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The one id Alice joins in setUp and under which every test's cards are made, so feedRow and
     * openFromFeed can find them in her feed.
     */
    private static final int CATS = 1;
    private Store mStore;
    private Store.User mBobby;
    private Store.User mAlice;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Only the store is kept: tests change the same objects the server answers from.
        mStore = TestSupport.startServer().store();
        TestSupport.signUp("bobby");
        // Bobby is signed up before Alice starts the app, so both users exist when they are looked
        // up by name.
        mActivity = TestSupport.startSignedIn("alice");
        mBobby = mStore.userByName("bobby");
        mAlice = mStore.userByName("alice");
        join(mStore, mAlice, CATS);
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private static void waitForToast(String text) throws Exception {
        // Toasts come after the server answers, so the latest toast text is polled until it
        // matches.
        TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Store.Resource resource(Store.Card card, String videoUrl) {
        // The resource is added to the card under the store's lock, so it must be made before the
        // card is opened for the screen to load it.
        synchronized (mStore) {
            Store.Resource resource = new Store.Resource();
            resource.id = mStore.nextId();
            if (videoUrl == null) {
                // A picture the stand-in holds: the catalogue's first interest's.
                resource.imageId = mStore.interests.values().iterator().next().name;
                // A picture gets a width and height of 320; a video only its URL and a thumbnail.
                resource.width = 320;
                resource.height = 320;
            } else {
                resource.videoUrl = videoUrl;
                resource.videoThumbnail = "http://img.example/thumbnail.jpg";
            }
            card.resources.add(resource);
            return resource;
        }
    }

    /** The pager page of the card's resource at that position (the pager adds pages in front). */
    private static View page(CardShowFragment card, int position) throws Exception {
        ViewGroup pager = (ViewGroup) card.getView().findViewById(R.id.card_show_pager);
        // Waits until the pager holds more than position pages; with pages added in front,
        // position p is child count − 1 − p, so with 2 children position 0 is child 1.
        TestSupport.waitUntil(() -> pager.getChildCount() > position);
        return pager.getChildAt(pager.getChildCount() - 1 - position);
    }

    private Intent nextStarted() {
        // Removes and returns the next started activity, or null when none was started, which the
        // link test uses to show nothing left the app.
        return shadowOf(mApp).getNextStartedActivity();
    }

    // ---- view a card and its comments

    @Test
    public void tappingAFeedCardShowsItWithItsNewestCommentsAndLoadsOlderOnes() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        for (int i = 1; i <= 7; i++) {
            // Seven comments, c1 oldest to c7 newest.
            comment(mStore, card, mBobby, "c" + i);
        }
        CardShowFragment screen = openCard(mActivity, card);
        assertEquals(Arrays.asList("Green tea"), texts(screen.getView(), R.id.card_title));
        assertEquals(Arrays.asList("bobby"), texts(screen.getView(), R.id.card_author_name));
        assertEquals(Arrays.asList("7"), texts(screen.getView(), R.id.card_comment_count));
        // Only the newest five of the seven are shown first, in oldest-first order: c3 to c7.
        assertEquals(Arrays.asList("c3", "c4", "c5", "c6", "c7"), texts(screen.getView(), R.id.comment_content));
        synchronized (mStore) {
            // Opening the screen counted exactly one view on the server.
            assertEquals(1, card.views);
        }

        View more = findText(screen.getView(), mActivity.getString(R.string.load_previous_comments));
        tap(more);
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).size() == 7);
        // Loading older ones puts c1 and c2 in front, and the "load previous" row disappears once
        // none remain.
        assertEquals(Arrays.asList("c1", "c2", "c3", "c4", "c5", "c6", "c7"), texts(screen.getView(), R.id.comment_content));
        assertNull(findText(screen.getView(), mActivity.getString(R.string.load_previous_comments)));
    }

    @Test
    public void popularSortListsTheMostLikedCommentsAndPagesOnFromTheFooter() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        for (int i = 1; i <= 7; i++) {
            Store.Comment comment = comment(mStore, card, mBobby, "c" + i);
            synchronized (mStore) {
                // c2 gets one like (Alice) and c4 two (Alice and Bobby); the other five have none.
                if (i == 2 || i == 4) {
                    comment.likes.add(mAlice.id);
                }
                if (i == 4) {
                    comment.likes.add(mBobby.id);
                }
            }
        }
        CardShowFragment screen = openCard(mActivity, card);

        tap(screen.getView().findViewById(R.id.comment_popular));
        // Popular lists only liked comments at first, most liked first: c4 (2) then c2 (1).
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).equals(Arrays.asList("c4", "c2")));
        tap(findText(screen.getView(), mActivity.getString(R.string.view_more_comments)));
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).size() == 7);
        // The footer's "view more" adds the unliked ones newest first; a count of zero shows as an
        // empty like label.
        assertEquals(Arrays.asList("c4", "c2", "c7", "c6", "c5", "c3", "c1"), texts(screen.getView(), R.id.comment_content));
        assertEquals(Arrays.asList("2", "1", "", "", "", "", ""), texts(screen.getView(), R.id.comment_like));

        tap(screen.getView().findViewById(R.id.comment_most_recent));
        // Most recent goes back to the newest five, oldest first.
        assertEquals(Arrays.asList("c3", "c4", "c5", "c6", "c7"), texts(screen.getView(), R.id.comment_content));
    }

    @Test
    public void cardOfANewerKindOffersTheAppUpdate() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        synchronized (mStore) {
            // A category the app has no screen for opens the force-update dialog, pointing at the
            // store page, instead of the card.
            card.category = "PollPost";
        }
        openFromFeed(mActivity, card);
        DialogFragment update = dialog(mActivity.getSupportFragmentManager(), "force_update");
        assertEquals(mActivity.getString(R.string.this_card_includes_new_features_update_your_lanretra_app_and_enjoy_our_new_card_features_),
                update.getArguments().getString("message"));
        assertEquals("market://details?id=com.lanretra.android", update.getArguments().getString("url"));
    }

    @Test
    public void cardDeletedSinceTheFeedShowsTheErrorAndTakesNoLike() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        // The row is fetched while the card still exists, so the tap below goes to a card the
        // server no longer has.
        View row = feedRow(mActivity, card);
        synchronized (mStore) {
            mStore.removeCard(card);
        }
        tap(row.findViewById(R.id.card_selector));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CARD_SHOW);
        // The failed load is reported with the server-connection toast.
        waitForToast(mActivity.getString(R.string.fail_to_connect_a_server));

        CardShowFragment screen = (CardShowFragment) mActivity.getLanretraFragmentManager().getContentFragment();
        tap(screen.getView().findViewById(R.id.card_btn_like));
        // A like on the missing card is not kept: the label returns to "like" and the count stays
        // 0.
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.card_btn_like_tv).equals(Arrays.asList(mActivity.getString(R.string.like))));
        assertEquals(Arrays.asList("0"), texts(screen.getView(), R.id.card_like_count));
    }

    // ---- like or unlike a card

    @Test
    public void likingACardOnItsScreenAndTakingTheLikeBack() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        CardShowFragment screen = openCard(mActivity, card);

        tap(screen.getView().findViewById(R.id.card_btn_like));
        // The store is polled under its lock until the like arrives; the label then reads "liked"
        // and the count 1.
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return card.likes.size() == 1;
            }
        });
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.card_btn_like_tv).equals(Arrays.asList(mActivity.getString(R.string.liked))));
        assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.card_like_count));

        // A second tap on the same button takes the like back on the server and in the label.
        tap(screen.getView().findViewById(R.id.card_btn_like));
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return card.likes.isEmpty();
            }
        });
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.card_btn_like_tv).equals(Arrays.asList(mActivity.getString(R.string.like))));
        assertEquals(Arrays.asList("0"), texts(screen.getView(), R.id.card_like_count));
    }

    @Test
    public void likingACardFromTheFeed() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        View row = feedRow(mActivity, card);

        tap(row.findViewById(R.id.card_btn_like));
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return card.likes.size() == 1;
            }
        });
        // feedRow is called again rather than reusing row, so the check reads whatever row now
        // shows the card.
        TestSupport.waitUntil(() -> mActivity.getString(R.string.liked).equals(
                ((TextView) feedRow(mActivity, card).findViewById(R.id.card_btn_like)).getText().toString()));
    }

    // ---- a card's pictures and videos

    @Test
    public void tappingAPictureShowsItFullScreenWhereTheCardCanBeLiked() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        resource(card, null);
        CardShowFragment screen = openCard(mActivity, card);

        // Tapping the picture opens the full-screen pager and hides the action bar.
        tap(page(screen, 0).findViewById(R.id.card_image_touch_view));
        View expanded = screen.getView().findViewById(R.id.card_show_image_expanded_pager);
        assertTrue(expanded.isShown());
        assertFalse(mActivity.getSupportActionBar().isShowing());
        tap(screen.getView().findViewById(R.id.card_show_expanded_like));
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return card.likes.size() == 1;
            }
        });

        // Back closes only the expanded picture, leaving the card screen as the content.
        mActivity.onBackPressed();
        assertFalse(expanded.isShown());
        // The action bar slides back in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(mActivity.getSupportActionBar().isShowing());
        assertEquals(LanretraFragmentType.CARD_SHOW, mActivity.getLanretraFragmentManager().getContentFragmentType());
    }

    @Test
    public void savingAPictureDownloadsItIntoPictures() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        Store.Resource picture = resource(card, null);
        CardShowFragment screen = openCard(mActivity, card);

        WebView image = (WebView) page(screen, 0).findViewById(R.id.card_image_webview);
        // The long press opens the save dialog in the card screen's own child fragment manager.
        assertTrue(image.performLongClick());
        DialogFragment save = dialog(screen.getChildFragmentManager(), "image save dialog");
        choose(save, mActivity.getString(R.string.save_to_device));

        // The expected file is the app's folder under Pictures, named after the title with its
        // space as an underscore: "Green tea" gives Green_tea.png.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                mActivity.getString(R.string.app_name) + "/Green_tea.png");
        NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "download complete" notice is the sign that the file has been written.
        TestSupport.waitUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                mActivity.getString(R.string.download_complete).equals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
        synchronized (mStore) {
            // The saved bytes equal the server's copy of the image.
            assertArrayEquals(mStore.images.get(picture.imageId).bytes, Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void playingAYouTubeVideoOpensThePlayer() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        resource(card, "https://www.youtube.com/watch?v=abc123XYZ_-");
        CardShowFragment screen = openCard(mActivity, card);

        tap(page(screen, 0).findViewById(R.id.card_play_icon));
        // The player gets the video id from the v parameter of the watch URL, plus the card's id
        // and title.
        Intent player = nextStarted();
        assertEquals(LanretraYouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("abc123XYZ_-", player.getStringExtra("video_id"));
        assertEquals(card.id, player.getIntExtra("card_id", 0));
        assertEquals("Green tea", player.getStringExtra("card_title"));

        ActivityController<LanretraYouTubePlayerActivity> started = Robolectric.buildActivity(LanretraYouTubePlayerActivity.class, player).setup();
        try {
            TestSupport.waitUntil(() -> findText(started.get().getWindow().getDecorView(), "YouTube video abc123XYZ_-") != null);
        } finally {
            // The player activity is torn down in finally so it does not outlive the test.
            started.pause().stop().destroy();
        }
    }

    @Test
    public void playingOtherVideosOpensTheVimeoPlayerOrTheWebView() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        resource(card, "https://vimeo.com/76979871");
        resource(card, "http://clips.example/v/9.mp4");
        CardShowFragment screen = openCard(mActivity, card);

        tap(page(screen, 0).findViewById(R.id.card_play_icon));
        Intent vimeo = nextStarted();
        assertEquals(Intent.ACTION_VIEW, vimeo.getAction());
        // A Vimeo address opens a view intent on the player URL built from its numeric id.
        assertEquals("https://player.vimeo.com/video/76979871", vimeo.getDataString());

        ((ViewPager) screen.getView().findViewById(R.id.card_show_pager)).setCurrentItem(1);
        // The pager is moved to the second resource first, so its page is laid out and its play
        // icon can be tapped.
        tap(page(screen, 1).findViewById(R.id.card_play_icon));
        Intent other = nextStarted();
        // Any other video address is prefixed with "webview:".
        assertEquals("webview:http://clips.example/v/9.mp4", other.getDataString());
        // The app's own main activity takes "webview:" links into its web view.
        assertEquals(LanretraMainActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(other, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    // ---- open a link

    @Test
    public void tappingTheSourceOpensItInTheWebViewWhoseLinkCanBeCopiedOrOpened() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        synchronized (mStore) {
            card.sourceUrl = "http://tea.example/green";
            card.sourceTitle = "Tea site";
            card.sourceVisible = true;
        }
        CardShowFragment screen = openCard(mActivity, card);
        // sourceVisible is needed for the source panel to show the title.
        assertEquals(Arrays.asList("Tea site"), texts(screen.getView(), R.id.card_source_title));

        tap(screen.getView().findViewById(R.id.card_source_panel));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.WEB_VIEW);
        LanretraWebViewFragment web = (LanretraWebViewFragment) mActivity.getLanretraFragmentManager().getContentFragment();
        // The source is opened through the redirect page with the address percent-encoded in url.
        String shown = "http://m.lanretra.net/redirect?url=http%3A%2F%2Ftea.example%2Fgreen";
        WebView page = (WebView) ((ViewGroup) web.getView().findViewById(R.id.web_view)).getChildAt(0);
        assertEquals(shown, shadowOf(page).getLastLoadedUrl());

        tap(web.getView().findViewById(R.id.web_view_btn_share));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second choice copies the shown address to the clipboard and confirms with a "saved"
        // toast.
        choices.performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mActivity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        tap(web.getView().findViewById(R.id.web_view_btn_share));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(shown, browser.getDataString());
    }

    @Test
    public void linksFollowedInTheWebPageLeaveForTheAppOrAPlayer() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        synchronized (mStore) {
            card.sourceUrl = "http://tea.example/green";
            card.sourceVisible = true;
        }
        CardShowFragment screen = openCard(mActivity, card);
        tap(screen.getView().findViewById(R.id.card_source_panel));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.WEB_VIEW);
        LanretraWebViewFragment web = (LanretraWebViewFragment) mActivity.getLanretraFragmentManager().getContentFragment();
        WebView page = (WebView) ((ViewGroup) web.getView().findViewById(R.id.web_view)).getChildAt(0);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // What the browser engine asks before the page follows a link.
        assertFalse(client.shouldOverrideUrlLoading(page, "http://tea.example/more"));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(page, "http://www.lanretra.net/cards/" + card.id));
        Intent app = nextStarted();
        assertEquals("lanretra://cards/" + card.id, app.getDataString());
        assertEquals(LanretraMainActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(app, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // A video file address is taken over too and opened with the type "video".
        assertTrue(client.shouldOverrideUrlLoading(page, "http://clips.example/v/9.mp4"));
        Intent video = nextStarted();
        assertEquals("http://clips.example/v/9.mp4", video.getDataString());
        assertEquals("video", video.getType());
    }

    @Test
    public void appLinksOpenTheirScreenAndVimeoLinksTheirViewer() throws Exception {
        Store.Card other = card(mStore, mBobby, "Black tea", CATS);
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        synchronized (mStore) {
            // The source is another card's site address, so the panel opens that card's screen
            // instead of a web view.
            card.sourceUrl = "http://www.lanretra.net/cards/" + other.id;
            card.sourceVisible = true;
        }
        CardShowFragment screen = openCard(mActivity, card);

        tap(screen.getView().findViewById(R.id.card_source_panel));
        TestSupport.waitUntil(() -> mActivity.getLanretraFragmentManager().getContentFragment() != screen);
        CardShowFragment linked = (CardShowFragment) mActivity.getLanretraFragmentManager().getContentFragment();
        TestSupport.waitUntil(() -> findText(linked.getView(), "About Black tea") != null);

        synchronized (mStore) {
            // The other card's source is changed after its screen was shown; going back and
            // opening it from the feed loads it again with the Vimeo source.
            other.sourceUrl = "https://vimeo.com/76979871";
            other.sourceVisible = true;
        }
        mActivity.onBackPressed();
        tap(feedRow(mActivity, other).findViewById(R.id.card_selector));
        TestSupport.waitUntil(() -> {
            View panel = mActivity.getLanretraFragmentManager().getContentFragment().getView().findViewById(R.id.card_source_panel);
            return panel != null && panel.isShown();
        });
        tap(mActivity.getLanretraFragmentManager().getContentFragment().getView().findViewById(R.id.card_source_panel));
        // A Vimeo source opens player.vimeo.com/player/<id>, a different path from the play icon's
        // video/<id>.
        assertEquals("http://player.vimeo.com/player/76979871", nextStarted().getDataString());
    }

    @Test
    public void linkInTheCardTextOpensTheWebView() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        synchronized (mStore) {
            card.content = "More at http://tea.example/brew";
        }
        CardShowFragment screen = openFromFeed(mActivity, card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "More at http://tea.example/brew") != null);

        TextView content = (TextView) screen.getView().findViewById(R.id.card_content);
        Spanned text = (Spanned) content.getText();
        // Exactly one clickable span covers exactly the address inside the text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://tea.example/brew", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // What the text view does when the link is tapped.
        links[0].onClick(content);
        TestSupport.waitForContent(mActivity, LanretraFragmentType.WEB_VIEW);
        // A link in the text goes through the same redirect page as the source panel.
        assertEquals("http://m.lanretra.net/redirect?url=http%3A%2F%2Ftea.example%2Fbrew",
                mActivity.getLanretraFragmentManager().getContentFragment().getArguments().getString("url"));
    }

    // ---- report a card

    /** Taps the card's flag and the dropdown's "report this card". */
    private void reportFromFlag(CardShowFragment screen) {
        // The flag's dropdown offers "report this card" on others' cards.
        tap(screen.getView().findViewById(R.id.card_author_flag));
        TestSupport.tapDropdown(mActivity.getString(R.string.report_this_card));
    }

    @Test
    public void reportingACardSendsTheChosenReasonOnce() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        CardShowFragment screen = openCard(mActivity, card);

        reportFromFlag(screen);
        DialogFragment reasons = dialog(screen.getChildFragmentManager(), "report card");
        assertEquals(Arrays.asList("Spam or advertising", "Sexual content", "Abusive or hateful", "Copyright infringement", "Other"),
                choices(reasons));
        // The shown "Abusive or hateful" is recorded on the server as the reason "abuse", after
        // the confirm dialog.
        choose(reasons, "Abusive or hateful");
        tap(dialog(screen.getChildFragmentManager(), "report card confirm").getDialog().findViewById(R.id.btn_positive));
        waitForToast(mActivity.getString(R.string.reported));
        synchronized (mStore) {
            assertEquals(1, mStore.reports.size());
            assertEquals(card.id, mStore.reports.get(0).cardId);
            assertEquals("abuse", mStore.reports.get(0).reason);
        }

        // A second report of the same card is refused at once with a toast, without the reasons
        // dialog.
        reportFromFlag(screen);
        assertEquals(mActivity.getString(R.string.you_already_reported_this_card_you_cannot_report_same_card_more_than_once_),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportingForAnotherReasonNeedsItsText() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        CardShowFragment screen = openCard(mActivity, card);

        reportFromFlag(screen);
        choose(dialog(screen.getChildFragmentManager(), "report card"), "Other");
        DialogFragment other = dialog(screen.getChildFragmentManager(), "report card other");
        // Confirming an empty reason is refused with a toast and the dialog stays open.
        tap(other.getDialog().findViewById(R.id.btn_positive));
        assertEquals(mActivity.getString(R.string.please_enter_a_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(other.getDialog().isShowing());

        // Surrounding spaces are trimmed before the reason is sent.
        TestSupport.input(other.getDialog()).setText("  Not about tea  ");
        tap(other.getDialog().findViewById(R.id.btn_positive));
        waitForToast(mActivity.getString(R.string.reported));
        synchronized (mStore) {
            assertEquals("other", mStore.reports.get(0).reason);
            assertEquals("Not about tea", mStore.reports.get(0).otherReason);
        }
    }

    // ---- delete own card

    @Test
    public void deletingOwnCardFromItsMenu() throws Exception {
        Store.Card card = card(mStore, mAlice, "Green tea", CATS);
        openCard(mActivity, card);

        // Only the owner's card screen has the edit menu, offering edit and delete.
        tap(mActivity.getWindow().getDecorView().findViewById(R.id.menu_edit));
        DialogFragment edit = dialog(mActivity.getSupportFragmentManager(), "edit");
        assertEquals(Arrays.asList(mActivity.getString(R.string.edit_card), mActivity.getString(R.string.delete_card)), choices(edit));
        choose(edit, mActivity.getString(R.string.delete_card));
        tap(dialog(mActivity.getSupportFragmentManager(), "card delete").getDialog().findViewById(R.id.btn_positive));

        waitForToast(mActivity.getString(R.string.card_delete_success));
        synchronized (mStore) {
            assertFalse(mStore.cards.containsKey(card.id));
        }
        // After the delete the home feed becomes the content.
        TestSupport.waitForContent(mActivity, LanretraFragmentType.HOME);
    }

    @Test
    public void othersCardsHaveNoEditMenu() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        openCard(mActivity, card);
        // Someone else's card has no edit menu, only the flag for reporting.
        assertNull(mActivity.getWindow().getDecorView().findViewById(R.id.menu_edit));
        assertTrue(mActivity.getWindow().getDecorView().findViewById(R.id.card_author_flag).isShown());
    }
}
