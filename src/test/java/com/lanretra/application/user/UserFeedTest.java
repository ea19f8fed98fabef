/*
 * Covers another user's profile opened from an interest's editor name, the change of one's own
 * profile photo through the gallery or the camera and the crop screen, the lookup of users kept by
 * LanretraProvider, and a profile that fails to load. setUp seeds one user with a card on her
 * cover page and a collection holding it, then signs in a second user. The photo tests open the
 * own photo's context menu, answer the started activities through ShadowActivity with a generated
 * image, and run CropActivity from the intent the app built. Outcomes are read from header views,
 * the server's Store, toasts and the current content fragment.
 */
package com.lanretra.application.user;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.collection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.crop.CropActivity;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.interest.InterestFrameFragment;
import com.lanretra.application.json.UserJson;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.StoreFixtures;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * A user's profile and cover page, reached from an interest's editor name, and changing one's own
 * profile photo from the own profile through the gallery or camera and the crop screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFeedTest {
    /**
     * The interest id the seeded cards are filed under.
     */
    private static final int CATS = 1;
    private ApiServer mServer;
    private Store mStore;
    private LanretraMainActivity mActivity;
    /**
     * Id of the seeded collection, which a click on the profile's cover must open.
     */
    private int mCollectionId;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mStore = mServer.store();
        TestSupport.signUp("zoey");
        Store.User zoey = mStore.userByName("zoey");
        Store.Card nap = card(mStore, zoey, "Cat nap", CATS);
        synchronized (mStore) {
            zoey.coverPage.add(nap.id);
        }
        // The collection holds the cover-page card, so the cover click has a collection to open.
        mCollectionId = collection(mStore, zoey, "Sleepy cats", nap).id;
        mActivity = TestSupport.startSignedIn("erin");
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** Taps a row of the context menu on screen. */
    /** Users the app keeps under their names are found by id too. */
    @Test
    public void keptUsersAreFoundById() {
        // Ids differ from insertion order, since id 2 goes in first and id 1 second, and each
        // lookup must still return the user with that id.
        UserJson amy = new UserJson();
        amy.id = 2;
        amy.username = "amy";
        UserJson bob = new UserJson();
        bob.id = 1;
        bob.username = "bob";
        LanretraProvider.insertUser(amy);
        LanretraProvider.insertUser(bob);
        assertEquals(bob, LanretraProvider.getUser(1));
        assertEquals(amy, LanretraProvider.getUser(2));
    }

    private static void tapContextMenu(String title) {
        // The latest dialog is taken as an AlertDialog whose list rows are MenuItems; the first
        // row with a matching title is clicked, and if none matches an AssertionError naming the
        // title is thrown.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /** A PNG of that size that the gallery hands back, as a content uri. */
    private Uri galleryImage(int width, int height) throws Exception {
        // The file name is fixed in the cache directory, so each call overwrites the last image; a
        // fresh TYPE_INT_RGB image is all black at the given size.
        File file = new File(mActivity.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Each read of the uri opens a new stream on the file; FileNotFoundException is wrapped
        // because the supplier cannot throw checked exceptions.
        shadowOf(mActivity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** The own profile from the side menu, with its photo's context menu open. */
    private UserFeedFragment openOwnPhotoMenu() throws Exception {
        UserFeedFragment profile = TestSupport.openOwnProfile(mActivity);
        View header = profile.getView().findViewById(R.id.user_header);
        // The edit marker turning visible shows that the own profile has loaded.
        TestSupport.waitUntil(() -> header.findViewById(R.id.user_header_profile_edit).getVisibility() == View.VISIBLE);
        header.findViewById(R.id.user_header_profile).performClick();
        // Idling lets the context menu that the click asks for appear before tapContextMenu reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    /**
     * Answers the gallery with the picture, then taps that button (crop or cancel) on the crop
     * screen the app starts and hands its answer back.
     */
    private void pickAndCrop(Uri picture, int button) throws Exception {
        tapContextMenu(mActivity.getString(R.string.choose_photo_from_gallery));
        ShadowActivity main = shadowOf(mActivity);
        ShadowActivity.IntentForResult gallery = main.getNextStartedActivityForResult();
        // The gallery goes through a chooser; answering it with the picture's uri makes the app
        // start the crop screen for that uri.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        main.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowActivity.IntentForResult crop = main.getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picture, crop.intent.getData());
        // Robolectric builds the crop screen from the app's own intent and setup brings it to
        // resumed, so its result code and intent are real before they are handed back.
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        cropper.findViewById(button).performClick();
        main.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void viewUserProfile() throws Exception {
        UserFeedFragment profile = TestSupport.openEditorProfile(mActivity, "Cats");
        View header = profile.getView().findViewById(R.id.user_header);
        TestSupport.waitUntil(() -> header.findViewById(R.id.cover) != null);
        assertEquals("zoey", ((TextView) header.findViewById(R.id.user_header_name)).getText().toString());
        TestSupport.waitUntil(() -> TestSupport.cardTitles(profile).equals(Arrays.asList("Cat nap")));
        header.findViewById(R.id.cover).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
        assertEquals(mCollectionId, mActivity.getLanretraFragmentManager().getContentFragment().getArguments().getInt("collection_id"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeProfilePhoto() throws Exception {
        UserFeedFragment profile = openOwnPhotoMenu();
        // A 620 by 620 picture comes out of the crop at 600 by 600, both in the header and on the
        // server as a JPEG.
        pickAndCrop(galleryImage(620, 620), R.id.crop_crop);
        ImageView photo = (ImageView) profile.getView().findViewById(R.id.user_header_profile);
        // NATIVE graphics mode gives real bitmaps, so the decoded width can be checked.
        TestSupport.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 600);
        // Polled because the upload reaches the store asynchronously.
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return mStore.userByName("erin").imageId != null;
            }
        });
        synchronized (mStore) {
            Store.Image image = mStore.images.get(mStore.userByName("erin").imageId);
            assertEquals(600, image.width);
            assertEquals(600, image.height);
            assertEquals("jpg", image.format);
        }
        // The app reloads its own record, which now names the picture.
        TestSupport.waitUntil(() -> LanretraInstanceData.getCurrentUser(mActivity).profile_image_138 != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeUploadedIsReported() throws Exception {
        openOwnPhotoMenu();
        // The server is stopped after the menu opens, so only the upload fails.
        mServer.stop();
        pickAndCrop(galleryImage(620, 620), R.id.crop_crop);
        TestSupport.waitUntil(() -> mActivity.getString(R.string.fail_to_upload).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (mStore) {
            assertNull(mStore.userByName("erin").imageId);
        }
    }

    @Test
    public void aCancelledCropChangesNothing() throws Exception {
        openOwnPhotoMenu();
        // After a cancel on the crop screen, no further activity is started and no image is
        // stored.
        pickAndCrop(galleryImage(100, 100), R.id.crop_cancel);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        synchronized (mStore) {
            assertNull(mStore.userByName("erin").imageId);
        }
    }

    /**
     * The platform's media store as far as the camera intent needs it: for an app of target SDK
     * 19, Android has the media scanner scan a file output first (scan_file, with the path).
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the other operations are not needed
            // by the camera path and return null or 0.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void takeProfilePhotoWithCamera() throws Exception {
        // The scanner is registered under the media store's authority before the camera is asked
        // for.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        openOwnPhotoMenu();
        tapContextMenu(mActivity.getString(R.string.take_a_photo));
        ShadowActivity main = shadowOf(mActivity);
        ShadowActivity.IntentForResult camera = main.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app names the camera's output uri itself, and the crop screen must then get that
        // same uri.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the picture where it was asked to and answers without data.
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        main.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = main.getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(photo, crop.intent.getData());
        // The crop is asked for 600-pixel-wide output, the same 600 that the gallery path ends
        // with.
        assertEquals(600, crop.intent.getIntExtra(CropActivity.KEY_OUTPUT_X, 0));
    }

    @Test
    public void aProfileThatCannotLoadSendsTheUserBack() throws Exception {
        // The editor is one whom the app has never loaded, so there is nothing to show of them.
        Store.User yuri = StoreFixtures.user(mStore, "yuri");
        card(mStore, yuri, "Cat bath", CATS);
        card(mStore, yuri, "Cat box", CATS);
        InterestFrameFragment frame = TestSupport.openDiscoveredInterest(mActivity, "Cats");
        // The server is stopped after the interest frame loads, so only the request for the
        // editor's profile fails.
        mServer.stop();
        frame.getView().findViewById(R.id.interest_header_meta_interest_editor_value).performClick();
        TestSupport.waitUntil(() -> mActivity.getString(R.string.fail_to_connect_a_server).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the content goes back to the interest frame.
        TestSupport.waitUntil(() -> mActivity.getLanretraFragmentManager().getContentFragment() == frame);

        // A profile the app already holds stays open with what it has.
        ShadowToast.reset();
        // The earlier toast was cleared just above, so the wait below needs a new failure toast;
        // this profile fails the same way but stays open.
        UserFeedFragment own = TestSupport.openOwnProfile(mActivity);
        TestSupport.waitUntil(() -> mActivity.getString(R.string.fail_to_connect_a_server).equals(ShadowToast.getTextOfLatestToast()));
        // settle lets pending work run before the test checks that the own profile was not
        // replaced.
        TestSupport.settle();
        assertEquals(own, mActivity.getLanretraFragmentManager().getContentFragment());
    }
}
