package com.lanretra.application.sign.up.process;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.lanretra.android.R;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.explore.ExploreInterestsFragment;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.sign.LanretraSignBaseActivity;
import com.lanretra.application.sign.up.FollowCollectionsRequest;
import com.lanretra.application.sign.up.LanretraSignUpActivity;
import com.lanretra.application.sign.up.process.follow_collections.SPFollowCollectionsFragment;

/**
 * The guided sign-up: interests to join, then collections to follow. A new user's picks wait in
 * SPPendingJob until LanretraSignUpActivity has made the account and sends them; a signed-in
 * user's picks go out at once, and the queued top collections when the user is done.
 */
public class LanretraSignUpProcessActivity extends LanretraSignBaseActivity {
    /**
     * Its label is "next" on the interests step and "done" on the collections step.
     */
    private Button mNext;
    /**
     * Decides what Next and Back do: true only while the collections step is shown.
     */
    private boolean mShowingCollections = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_process);

        // The start screen begins a new sign-up, without the picks of an earlier one.
        if (getIntent().getBooleanExtra("just_started", false)) {
            // Only the start screen sets "just_started"; reaching this screen any other way keeps
            // the queued picks.
            SPPendingJob.destory();
        }
        // Set on every creation, including when the activity is recreated.
        LanretraPreference.setIsSignUpProcessing(this, true);

        mNext = (Button) findViewById(R.id.sign_up_process_next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShowingCollections) {
                    finishProcess();
                } else {
                    showStep(true);
                }
            }
        });
        // Every creation begins on the interests step, even one that had reached the collections
        // step.
        showStep(false);

        registerFinishReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back from the collections step returns to the interests step instead of leaving.
        if (mShowingCollections) {
            showStep(false);
        } else {
            super.onBackPressed();
        }
    }

    private void showStep(boolean collections) {
        Fragment fragment;
        if (collections) {
            fragment = new SPFollowCollectionsFragment();
        } else {
            // Keyword 0 lists every interest; tapping one joins it instead of opening it.
            ExploreInterestsFragment interests = new ExploreInterestsFragment();
            interests.setArguments(new Bundle());
            interests.setAllowGoToShowInterest(false);
            fragment = interests;
        }
        // The steps are not put on the back stack; onBackPressed moves between them.
        // commitAllowingStateLoss lets a step change go through even after the state has been
        // saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();

        setTitle(collections ? R.string.follow_collections : R.string.pick_your_interests_to_join_parties);
        mNext.setText(collections ? R.string.done : R.string.next);
        mShowingCollections = collections;
    }

    /**
     * A new user makes the account next; a signed-in user is done here.
     */
    private void finishProcess() {
        // This activity stays open, so backing out of the account screen returns to the
        // collections step with the picks still queued.
        if (SPPendingJob.needToPending(this)) {
            startActivity(new Intent(this, LanretraSignUpActivity.class));
            return;
        }
        // A top collection unfollowed here (SPFollowCollectionsFragment) is not followed after all.
        for (int id : new Gson().fromJson(SPPendingJob.getInstance().getCollectionIds(), int[].class)) {
            CollectionJson collection = LanretraProvider.getCollection(id);
            // An id with no cached collection stays queued.
            if (collection != null && !collection.followed) {
                SPPendingJob.getInstance().removeFollowedCollection(id);
            }
        }
        // Sent only when at least one collection is still queued.
        if (SPPendingJob.getInstance().getCollectionsCount() > 0) {
            request(FollowCollectionsRequest.newRequest(this, SPPendingJob.getInstance().getCollectionIds(), null));
        }
        // "done" is sent whether or not any follow request went out.
        request(UpdateSignUpProcessStatusRequest.newRequest(this, "done", null));
        showDashboard(LanretraInstanceData.getCurrentUsername(this));
    }
}
