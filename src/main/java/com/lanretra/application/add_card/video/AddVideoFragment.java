/*
 * Fragment for attaching a video to a new card. doFind hands the typed text to a VideoUrlHelper,
 * which reports back through the ThumbnailLoadListener callbacks. onLoadStart clears the thumbnail
 * URL and shows a loading indicator. onLoadComplete stores the URL and loads the image, scaled to
 * the dashed box's width, into a checkable thumbnail view. done posts a VideoSelectFinishEvent
 * only when a thumbnail exists and is still checked. mThumbnailUrl is the shared state that
 * decides whether the Done button shows, and onCreateView must run before any other method because
 * it creates the helper and views.
 */
package com.lanretra.application.add_card.video;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Transformation;
import com.lanretra.android.R;
import com.lanretra.application.add_card.common.AbsAddCardFindFragment;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.events.add_card.VideoSelectFinishEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.custom_view.AddCardResourceView;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.picasso.LanretraPicasso;
import com.lanretra.framework.video_url.TudouUrl;
import com.lanretra.framework.video_url.VideoUrl;
import com.lanretra.framework.video_url.VideoUrlHelper;
import com.lanretra.framework.video_url.VikiUrl;
import com.lanretra.framework.video_url.VimeoUrl;
import com.lanretra.framework.video_url.YoutubeUrl;

/**
 * Set in onCreateView; stays null if the fragment has no arguments.
 */
public class AddVideoFragment extends AbsAddCardFindFragment implements VideoUrl.ThumbnailLoadListener {
    private View mDashedRectView;
    private AddCardResourceView mThumbnailView;
    private VideoUrlHelper mUrlHelper;
    private String mThumbnailUrl;
    private String mViewPrefix;
    private String mVideoUrl;

    @Override
    protected void doFind(String inputString) {
        // Stored before validation, so done later sends exactly the text the user typed.
        mVideoUrl = inputString;
        // Clears any earlier lookup before a new one starts.
        mUrlHelper.reset();
        boolean isValidUrl = mUrlHelper.loadThumbnailUrl(inputString, this);
        if (!isValidUrl) {
            LanretraToast.show(getActivity(), "invalid video inputString.");
            return;
        }
    }

    @Override
    protected void done() {
        // The thumbnail is checked by default after a successful load, so the video is sent unless
        // the user tapped the thumbnail to uncheck it. The analytics event below is sent in every
        // case.
        if(mThumbnailUrl != null && mThumbnailView.isChecked()) {
            LanretraEventBus.getInstance().post(new VideoSelectFinishEvent(mVideoUrl, mThumbnailUrl, mUrlHelper.getProvider(mVideoUrl)));
        }
        sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidWriteNewCard,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.VideoDoneButton);
    }

    @Override
    protected String getActionbarTitle() {
        return getString(R.string.videos);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.add_card_video;
    }

    @Override
    protected boolean isValidUrl(String url) {
        return mUrlHelper.isValidUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the thumbnail flips its checked state, and that state is what done tests.
            // The listener is only attached in onSuccess.
            case R.id.thumbnail:
                mThumbnailView.toggle();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The helper tries these four URL types; isValidUrl and getProvider both go through it.
        mUrlHelper = new VideoUrlHelper(new VideoUrl[] {new YoutubeUrl(), new VimeoUrl(), new VikiUrl(), new TudouUrl()});
        mDashedRectView = rootView.findViewById(R.id.dashed_rect);
        mThumbnailView = (AddCardResourceView) rootView.findViewById(R.id.thumbnail);
        Bundle args = getArguments();
        // The prefix names the analytics view in sendGAView.
        if(args != null) mViewPrefix = args.getString("view_name");
        return rootView;
    }

    @Override
    public void onLoadComplete(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
        // The action bar is refreshed after mThumbnailUrl is set, because shouldShowDoneButton
        // reads that field.
        updateActionBar(getSherlockActivity().getSupportActionBar());
        // Picasso first resizes and center-crops to the thumbnail view's size. RatioTransform then
        // rescales the result to the dashed box's width, keeping its aspect ratio.
        LanretraPicasso.with(getActivity()).load(Uri.parse(thumbnailUrl)).resize(mThumbnailView.getWidth(), mThumbnailView.getHeight()).centerCrop().transform(new RatioTransform(thumbnailUrl, mDashedRectView.getWidth(), mDashedRectView.getHeight(), RatioTransform.Fit.WIDTH)).into(mThumbnailView, new Callback() {
            @Override
            public void onError() {
                // Both outcomes post HideLoadingEvent to pair with the ShowLoadingEvent from
                // onLoadStart.
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                mThumbnailView.setVisibility(View.INVISIBLE);
                mThumbnailView.setChecked(false);
                mDashedRectView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                mThumbnailView.setVisibility(View.VISIBLE);
                mThumbnailView.setChecked(true);
                mThumbnailView.setOnClickListener(AddVideoFragment.this);
                mDashedRectView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onLoadFail() {
        // Clearing the URL keeps done from posting a stale video and hides the Done button.
        mThumbnailUrl = null;
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
        LanretraToast.show(getActivity(), "invalid video url.");
    }

    @Override
    public void onLoadStart() {
        // Clearing the URL before the search hides the Done button while loading is under way.
        mThumbnailUrl = null;
        updateActionBar(getSherlockActivity().getSupportActionBar());
        LanretraEventBus.getInstance().post(new ShowLoadingEvent(getString(R.string.searching)));
    }

    @Override
    protected void onTextClear() {
        mThumbnailUrl = null;
        // Both the bitmap and the drawable are cleared so no earlier image stays visible.
        mThumbnailView.setImageBitmap(null);
        mThumbnailView.setImageDrawable(null);
        mThumbnailView.setVisibility(View.INVISIBLE);
        mDashedRectView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean sendGAView() {
        sendGAView(mViewPrefix, "Add_Video");
        return true;
    }

    @Override
    protected boolean shouldShowDoneButton() {
        // TextUtils.isEmpty covers null as well, so the button shows only after a successful load.
        if (!TextUtils.isEmpty(mThumbnailUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Picasso transformation that scales a bitmap to one fixed side and derives the other from the
     * source's aspect ratio.
     */
    private static class RatioTransform implements Transformation {
        public enum Fit {
            WIDTH, HEIGHT
        }

        private Fit mFit;
        private int mHeight;
        private String mUrl;
        private int mWidth;

        public RatioTransform(String url, int width, int height, Fit fit) {
            mUrl = url;
            mWidth = width;
            mHeight = height;
            mFit = fit;
        }

        @Override
        public String key() {
            // Picasso uses this key to tell transformed results apart in its cache. It holds only
            // the URL, not the target size.
            return "Ratio Transform" + mUrl;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = mWidth;
            int targetHeight = mHeight;

            // Example with Fit.WIDTH, mWidth 600 and a 480x360 source: height = 600 * 360 / 480 =
            // 450, so the result is 600x450.
            if (mFit.equals(Fit.WIDTH)) {
                targetHeight = (int) (((float) targetWidth) * ((float) source.getHeight()) / ((float) source.getWidth()));
            } else {
                targetWidth = (int) (((float) targetHeight) * ((float) source.getWidth()) / ((float) source.getHeight()));
            }

            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
            // createScaledBitmap can hand back the source itself. The source is recycled only when
            // a new bitmap replaced it, as Picasso's Transformation contract requires.
            if (result != source) {
                source.recycle();
            }
            return result;
        }
    }
}
