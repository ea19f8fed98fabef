package com.lanretra.application.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanretra.android.R;
import com.lanretra.application.card.HideUserDialogFragmentTwoButton;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.UserBlockJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.test.TestSupport;
import com.lanretra.test.TestSupport.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Blocking another user from the card menu, a comment and the profile, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockUserTest {
    private ApiServer mServer;
    private ActivityController<SherlockFragmentActivity> mController;
    private SherlockFragmentActivity mActivity;
    private AuthJson mBob;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mBob = TestSupport.signUp("bobby");
        TestSupport.signUp("alice");
        mController = Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        TestSupport.stopServer();
    }

    private DialogFragment confirm(DialogFragment dialog) {
        dialog.show(mActivity.getSupportFragmentManager(), "confirm");
        mActivity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(R.id.btn_positive).performClick();
        return dialog;
    }

    @Test
    public void blocksFollowTheServersListForEachTarget() throws Exception {
        final DialogFragment hide = confirm(HideUserDialogFragmentTwoButton.newInstance(mActivity, mBob.id, true));
        TestSupport.waitUntil(() -> !hide.isAdded());
        confirm(UserCommentBlockDialog.newInstance(mActivity, mBob.username, mBob.id));
        TestSupport.waitUntil(() -> LanretraInstanceData.isUserBlocked(BlockTarget.comment, mBob.id));
        assertTrue(LanretraInstanceData.isUserBlocked(BlockTarget.feed, mBob.id));

        // Unblocking comments from the profile keeps the cards hidden.
        Answer<UserBlockJson[]> unblock = new Answer<UserBlockJson[]>();
        LanretraService.getLanretraService().request(
                BlockUserRequest.newBlockRequest(mActivity, BlockTarget.comment, mBob.id, false, unblock));
        unblock.await();
        assertFalse(LanretraInstanceData.isUserBlocked(BlockTarget.comment, mBob.id));
        assertTrue(LanretraInstanceData.isUserBlocked(BlockTarget.feed, mBob.id));
        assertFalse(LanretraInstanceData.isUserBlocked(BlockTarget.message, mBob.id));
    }

    @Test
    public void hidingIsUndoneWhenTheServerCannotBeReached() throws Exception {
        mServer.stop();
        confirm(HideUserDialogFragmentTwoButton.newInstance(mActivity, mBob.id, true));
        assertTrue(LanretraInstanceData.isUserBlocked(BlockTarget.feed, mBob.id));
        TestSupport.waitUntil(() -> !LanretraInstanceData.isUserBlocked(BlockTarget.feed, mBob.id));
        assertEquals(mActivity.getString(R.string.fail_to_connect_a_server), ShadowToast.getTextOfLatestToast());
    }
}
