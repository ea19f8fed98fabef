/*
 * Checks the notification badge, the notification list and GCM pushes by driving the main activity
 * against a local ApiServer. The server's Store is shared with the threads that serve the app, so
 * every direct read or write of it here holds the store's lock. Helpers build fixture data and
 * read what the UI shows: the badge's pixel colour, a row's background resource and the tray
 * notice. A push is delivered the way the system would deliver it. setUp starts the server before
 * any user exists. The main looper is idled before views are read, so that posted UI work has been
 * applied.
 */
package com.lanretra.application.notification;

import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.conversation;
import static com.lanretra.test.StoreFixtures.follow;
import static com.lanretra.test.StoreFixtures.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanretra.android.R;
import com.lanretra.application.common.gcm.GcmIntentService;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.custom_view.NotificationDrawable;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The notification list behind the action bar's icon, and pushes that come
 * through the GCM receiver (the intent the GCM client would deliver) with the device registered
 * at start. Drawn natively, so the icon's badge colour can be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    /**
     * Exact ARGB values that badgeColour must return for the unread and read states. A change to
     * the icon's colours, or to what sits at the sampled point, breaks these equality checks.
     */
    private static final int UNREAD_RED = 0xFFE5403A;
    private static final int READ_GREY = 0xFF999999;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set per test in setUp. mStore is the server's own store, not a copy held by the app.
     */
    private ApiServer mServer;
    private Store mStore;

    @Before
    public void setUp() throws Exception {
        // Started first so that the store exists before the tests add users and data to it.
        mServer = TestSupport.startServer();
        mStore = mServer.store();
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order: the activity is finished first, then the server is
        // stopped.
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private Store.User user(String name) {
        // Locked because the server's request threads use the same store object.
        synchronized (mStore) {
            return mStore.userByName(name);
        }
    }

    /** A collection of the owner's that the follower followed, with the notice the stand-in leaves for it. */
    private Store.Collection followedCollection(Store.User owner, Store.User follower) {
        // collection and follow take the store themselves, so only the direct notify call below is
        // locked here. Each call creates a new collection titled "Tea".
        Store.Collection collection = collection(mStore, owner, "Tea");
        follow(mStore, follower, collection);
        synchronized (mStore) {
            // The notice goes to owner.id with the follower as actor, type collection_follow and
            // source collection, with the collection's id and title. These are the same fields the
            // tests' pushes carry as extras.
            mStore.notify(owner.id, follower, "collection_follow", "collection", collection.id, collection.title);
        }
        return collection;
    }

    /** The colour of the notification icon's badge as the action bar shows it now. */
    private int badgeColour(LanretraMainActivity activity) {
        // Runs pending main-thread work, such as a badge update after the count changes, before
        // the icon is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        Drawable icon = findIcon(activity.getWindow().getDecorView());
        // The bitmap has the drawable's intrinsic size. If findIcon finds no NotificationDrawable,
        // this line throws, so a missing icon fails the test here.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        // Inside the circle, above the number.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 6);
    }

    /** The notification icon among the action bar's item views. */
    private Drawable findIcon(View view) {
        // Depth-first search through the view tree. A TextView's compound drawables are checked
        // before any children, and the first NotificationDrawable found in child order wins.
        // Returns null when the tree has none.
        if (view instanceof TextView) {
            for (Drawable drawable : ((TextView) view).getCompoundDrawables()) {
                if (drawable instanceof NotificationDrawable) {
                    return drawable;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Drawable icon = findIcon(((ViewGroup) view).getChildAt(i));
                if (icon != null) {
                    return icon;
                }
            }
        }
        return null;
    }

    private ListView notificationList(LanretraMainActivity activity) {
        // getRefreshableView returns the inner ListView. Its positions include the loading row at
        // 0, so notices start at position 1.
        return ((PullToRefreshListView) activity.getLanretraFragmentManager().getContentFragment().getView()
                .findViewById(android.R.id.list)).getRefreshableView();
    }

    private int rowBackground(LanretraMainActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts visible children, so position matches the adapter position only while
        // the list is scrolled to the top.
        View panel = notificationList(activity).getChildAt(position).findViewById(R.id.panel);
        // Returns the drawable resource the background was inflated from, so read and unread rows
        // are told apart by resource id.
        return shadowOf(panel.getBackground()).getCreatedFromResId();
    }

    /** A push as the GCM client hands it to the app: through the manifest's receiver to the service. */
    private void push(String... extras) {
        // The GCM receive action, with the app's package as category, is what the manifest's
        // receiver matches.
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE");
        received.addCategory(mApp.getPackageName());
        // Extras come as key, value pairs. push("title", "bobby", "content", "Hi") puts
        // title=bobby and content=Hi. An odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            received.putExtra(extras[i], extras[i + 1]);
        }
        // Idling runs the receiver, which must start GcmIntentService. That service is then built
        // with the started intent and handled at once on the test thread.
        mApp.sendBroadcast(received);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    private Notification trayNotice() {
        // The notice is looked up by the id R.id.notification, so a newer notice with that id
        // replaces the older one. Returns null when none is posted.
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(R.id.notification);
    }

    @Test
    public void notificationIconOpensTheListAndAnItemItsSource() throws Exception {
        // alice signs up last, and the notice is addressed to her as the owner. The unread count
        // of 1 asserted below is therefore hers.
        TestSupport.signUp("bobby");
        TestSupport.signUp("alice");
        Store.Collection tea = followedCollection(user("alice"), user("bobby"));
        final LanretraMainActivity activity = TestSupport.startApp();
        // The count comes with the resumed session.
        TestSupport.waitUntil(() -> LanretraInstanceData.getUnreadNotifcationNumber() == 1);
        assertEquals(UNREAD_RED, badgeColour(activity));

        // Opening the list marks notices seen. The local unread count drops to 0, and the server
        // records the id of the only notice as alice's notificationsSeenUpTo.
        shadowOf(activity).clickMenuItem(R.id.menu_noti);
        TestSupport.waitForContent(activity, LanretraFragmentType.NOTIFICATION);
        // The loading row, then bobby's notice.
        TestSupport.waitUntil(() -> notificationList(activity).getCount() == 2);
        View row = notificationList(activity).getChildAt(1);
        assertEquals("bobby followed your collection", ((TextView) row.findViewById(R.id.notification_title)).getText().toString());
        assertEquals(0, LanretraInstanceData.getUnreadNotifcationNumber());
        synchronized (mStore) {
            assertEquals(mStore.notifications.get(0).id, user("alice").notificationsSeenUpTo);
        }

        // Clicking row 1 with its adapter id opens the notice's source. The collection fragment's
        // collection_id argument must be the followed collection.
        notificationList(activity).performItemClick(row, 1, notificationList(activity).getItemIdAtPosition(1));
        TestSupport.waitForContent(activity, LanretraFragmentType.FEED_COLLECTION);
        assertEquals(tea.id, activity.getLanretraFragmentManager().getContentFragment().getArguments().getInt("collection_id"));

        // Back twice goes from the collection to the list, then to home. The badge is grey now
        // because the notice was seen.
        activity.onBackPressed();
        TestSupport.waitForContent(activity, LanretraFragmentType.NOTIFICATION);
        activity.onBackPressed();
        TestSupport.waitForContent(activity, LanretraFragmentType.HOME);
        assertEquals(READ_GREY, badgeColour(activity));
    }

    @Test
    public void noticeTappedWhileTheListIsOpenShowsItsRowRead() throws Exception {
        TestSupport.signUp("bobby");
        TestSupport.signUp("alice");
        // Two follow notices, each for its own new "Tea" collection. tea is the second, so the
        // list holds the loading row plus two notices, three rows in all.
        followedCollection(user("alice"), user("bobby"));
        Store.Collection tea = followedCollection(user("alice"), user("bobby"));
        final LanretraMainActivity activity = TestSupport.startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_noti);
        TestSupport.waitForContent(activity, LanretraFragmentType.NOTIFICATION);
        TestSupport.waitUntil(() -> notificationList(activity).getCount() == 3);
        // The newer of the two unread notices is shown unread.
        assertEquals(R.drawable.noti_unread_back, rowBackground(activity, 1));

        // The push names the second collection. Its tray notice is delivered through newIntent to
        // the running activity rather than through a fresh start. Back must then show row 1 with
        // the read background.
        push("title", "bobby", "content", "followed your collection Tea", "notification_type", "collection_follow",
                "source_type", "collection", "source_id", String.valueOf(tea.id), "notification_count", "2");
        TestSupport.newIntent(shadowOf(trayNotice().contentIntent).getSavedIntent());
        TestSupport.waitForContent(activity, LanretraFragmentType.FEED_COLLECTION);
        activity.onBackPressed();
        TestSupport.waitForContent(activity, LanretraFragmentType.NOTIFICATION);
        assertEquals(R.drawable.noti_read_back, rowBackground(activity, 1));
    }

    @Test
    public void listThatCannotBeLoadedSaysSo() throws Exception {
        // The server stops after sign-in, so only the list request fails. The toast text must be
        // the app's load-failure string.
        LanretraMainActivity activity = TestSupport.startSignedIn("alice");
        mServer.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_noti);
        TestSupport.waitForContent(activity, LanretraFragmentType.NOTIFICATION);
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.fail_to_load_notifications), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushShowsANoticeThatOpensItsScreen() throws Exception {
        TestSupport.signUp("bobby");
        final LanretraMainActivity activity = TestSupport.startSignedIn("alice");
        // The device registers at start; the server keeps its key.
        TestSupport.waitUntil(() -> LanretraPreference.getGCMRegisterID(mApp) != null);
        synchronized (mStore) {
            assertEquals(LanretraPreference.getGCMRegisterID(mApp), user("alice").mobileKey);
        }
        // Grey because alice has no notices before the push.
        assertEquals(READ_GREY, badgeColour(activity));

        // The notice is stored after the app started, so only the push can raise the count. With
        // notification_count 1, the tray title reads "1 new notification", and the text joins the
        // push's title and content with a space.
        Store.Collection tea = followedCollection(user("alice"), user("bobby"));
        push("title", "bobby", "content", "followed your collection Tea", "notification_type", "collection_follow",
                "source_type", "collection", "source_id", String.valueOf(tea.id), "notification_count", "1");
        Notification notice = trayNotice();
        assertEquals("1 new notification", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bobby followed your collection Tea", notice.extras.getString(Notification.EXTRA_TEXT));
        TestSupport.waitUntil(() -> LanretraInstanceData.getUnreadNotifcationNumber() == 1);
        assertEquals(UNREAD_RED, badgeColour(activity));

        // Tapped after the app was left: the app starts on the collection, the notice counted read.
        TestSupport.finishMain();
        // The activity is finished first, so the notice's saved intent starts the app from cold.
        // It must open the collection and count the notice read.
        LanretraMainActivity opened = TestSupport.startMain(shadowOf(notice.contentIntent).getSavedIntent());
        TestSupport.waitForContent(opened, LanretraFragmentType.FEED_COLLECTION);
        assertEquals(tea.id, opened.getLanretraFragmentManager().getContentFragment().getArguments().getInt("collection_id"));
        assertEquals(0, LanretraInstanceData.getUnreadNotifcationNumber());
    }

    @Test
    public void messagePushCountsInTheSideMenuAndReloadsTheOpenRoomWithoutANotice() throws Exception {
        TestSupport.signUp("bobby");
        final LanretraMainActivity activity = TestSupport.startSignedIn("alice");
        Store.Conversation room = conversation(mStore, user("bobby"), user("alice"));
        message(mStore, room, user("bobby"), "Hi");
        // A message push carries notification_count 0. Its tray title is the sender alone, and it
        // raises the side menu's message counter instead of the badge.
        push("title", "bobby", "content", "Hi", "notification_type", "message_received", "source_type", "message",
                "source_id", String.valueOf(room.id), "notification_count", "0");
        Notification notice = trayNotice();
        assertEquals("bobby", notice.extras.getString(Notification.EXTRA_TITLE));
        TestSupport.waitUntil(() -> TestSupport.messageCounter(activity).getCount() == 1);

        // The notice opens the room; a message pushed for the open room only reloads it.
        TestSupport.finishMain();
        final LanretraMainActivity opened = TestSupport.startMain(shadowOf(notice.contentIntent).getSavedIntent());
        TestSupport.waitForContent(opened, LanretraFragmentType.MESSAGE);
        // The adapter can still be null before the room loads, so the wait checks for null before
        // counting rows.
        final ListView messageList = (ListView) opened.getLanretraFragmentManager().getContentFragment().getView()
                .findViewById(android.R.id.list);
        // A date row, then the message.
        TestSupport.waitUntil(() -> messageList.getAdapter() != null && messageList.getAdapter().getCount() == 2);
        // Clears the first notice, so the assertNull below shows that the second push posted
        // nothing.
        mApp.getSystemService(NotificationManager.class).cancelAll();

        message(mStore, room, user("bobby"), "Again");
        // A push for the room that is open only reloads the room: the list grows to three rows and
        // no tray notice appears.
        push("title", "bobby", "content", "Again", "notification_type", "message_received", "source_type", "message",
                "source_id", String.valueOf(room.id), "notification_count", "0");
        TestSupport.waitUntil(() -> messageList.getAdapter().getCount() == 3);
        assertNull(trayNotice());
    }
}
