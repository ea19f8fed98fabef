package com.lanretra.application.add_card;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;

import com.lanretra.android.R;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.common.dialog.LanretraTwoButtonDialogFragment;
import com.lanretra.application.data.AddCardData;
import com.lanretra.application.data.Resource;
import com.lanretra.application.events.activity_events.ShowAddLinkEvent;
import com.lanretra.framework.LanretraEventBus;

import java.util.ArrayList;

/**
 * The writing form for what another app shares into this one (ACTION_SEND): the shared text
 * (Intent.EXTRA_TEXT) and images (Intent.EXTRA_STREAM, one Uri or a list) from the arguments. A
 * shared text that is a web address opens the link screen on it. It is the first page of its
 * activity, so posting or discarding closes the activity and returns to the sharing app; no draft
 * is kept.
 */
public class LanretraItFragment extends AbsWritingFormFragment {
    private String mSharedUrl;

    @Override
    protected AddCardData initAddCardData() {
        AddCardData addCardData = new AddCardData();
        Bundle args = getArguments();
        // Without arguments the form starts empty.
        if (args == null) return addCardData;

        String text = args.getString(Intent.EXTRA_TEXT);
        // matches() needs the whole trimmed text to be a web address. Text with other words around
        // an address goes into the content as it is.
        if (text != null && Patterns.WEB_URL.matcher(text.trim()).matches()) {
            mSharedUrl = text.trim();
        } else {
            // A missing text leaves the content null.
            addCardData.setContent(text);
        }

        // Read as Object: ACTION_SEND puts one Uri here, and ACTION_SEND_MULTIPLE puts a list.
        Object stream = args.get(Intent.EXTRA_STREAM);
        ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
        if (stream instanceof Uri) {
            uris.add((Uri) stream);
        } else if (stream instanceof ArrayList) {
            uris.addAll((ArrayList<Parcelable>) stream);
        }
        for (Parcelable uri : uris) {
            // Each item in a list is cast to Uri, so each must be one.
            addCardData.addResource(new Resource(Resource.Type.IMAGE, (Uri) uri, Resource.PROVIDER_GALLERY));
        }
        return addCardData;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asked once: the url is forgotten after the link screen is opened on it.
        if (!TextUtils.isEmpty(mSharedUrl)) {
            // The images taken from the share go along to the link screen.
            LanretraEventBus.getInstance().post(new ShowAddLinkEvent(getViewName(), mSharedUrl, true, mAddCardData.getResources()));
            mSharedUrl = null;
        }
    }

    @Override
    protected LanretraDialogFragment getExitDialog(LanretraTwoButtonDialogFragment.Builder builder) {
        builder.title(getStringWithoutException(R.string.discard_this_card));
        builder.positive(getStringWithoutException(R.string.discard), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(LanretraDialogFragment dialogFragment) {
                dialogFragment.dismiss();
                // Finishing the activity returns the user to the app that shared.
                getActivity().finish();
            }
        });
        builder.negative(getStringWithoutException(R.string.cancel), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(LanretraDialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }
        });
        return builder.build();
    }

    @Override
    protected String getViewName() {
        return "Lanretra_It";
    }

    @Override
    protected void postCard() {
        getActivity().startService(AddCardService.createLanretraItIntent(getActivity(), mAddCardData));
        // The upload runs in the service, so the activity can close at once.
        getActivity().finish();
    }
}
