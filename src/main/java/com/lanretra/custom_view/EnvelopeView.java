/*
 * A layout that inflates an envelope with paper, text and an OK button, and plays a chained
 * animation when OK is tapped before reporting the click. The tap starts the paper slide, the
 * content fade and the cover flip together. The end of the cover flip starts the closed cover's
 * flip-in, whose end starts the fly-out, whose end calls the listener given to setOnClickListener.
 * That listener is stored rather than set on the view, so it runs only after the animation.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretra.android.R;

public class EnvelopeView extends RelativeLayout implements View.OnClickListener {

    /**
     * Durations and offsets are in milliseconds. The opened cover flip waits 70 ms and runs to 200
     * ms, the closed cover flip follows to 320 ms, and the fly-out ends near 1020 ms. The fly
     * degrees are the final rotations about the X, Y and Z axes.
     */
    public static final int DUR_PAPER_DOWN = 150;
    public static final int DUR_CONTENT_FADE = 150;
    public static final int DUR_OPENED_COVER_FLIP = 130;
    public static final int DUR_CLOSED_COVER_FLIP = 120;
    public static final int OFFSET_OPENED_COVER_FLIP = 70;
    public static final int DUR_FLY_OUT = 700;
    public static final int DEGREE_FLY_X = 40;
    public static final int DEGREE_FLY_Y = 100;
    public static final int DEGREE_FLY_Z = 100;

    private final View mOpenedCover;
    private final View mPaper;
    private final View mClosedCover;
    private final View mOk;
    /**
     * Holds the listener passed to setOnClickListener. It is called from animationFinished, not
     * when the view is tapped.
     */
    protected OnClickListener mOkClickListener;
    private final TextView mText;
    private final View mContentLayout;

    public EnvelopeView(Context context) {
        this(context, null);
    }

    public EnvelopeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnvelopeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The inflated layout must contain every id looked up below, and each final field is set
        // once here.
        LayoutInflater.from(context).inflate(R.layout.invitation_envelope, this);

        mOpenedCover = findViewById(R.id.opened_cover);
        mPaper = findViewById(R.id.white_paper);
        mClosedCover = findViewById(R.id.closed_cover);
        mOk = findViewById(R.id.envelope_ok);
        mOk.setOnClickListener(this);
        mText = (TextView) findViewById(R.id.envelope_text);
        mContentLayout = findViewById(R.id.envelope_content_layout);
    }

    private void animateContentFade() {
        AlphaAnimation fadeoutAnimation = new AlphaAnimation(1.0f, 0f);
        fadeoutAnimation.setDuration(DUR_CONTENT_FADE);
        // Fill after keeps the content transparent once the fade ends, instead of snapping back.
        fadeoutAnimation.setFillEnabled(true);
        fadeoutAnimation.setFillAfter(true);
        mContentLayout.startAnimation(fadeoutAnimation);
    }

    private void animateCoverFlip() {
        // The pivot is the bottom-left corner of the opened cover, so rotating to 90 degrees about
        // X folds it around its bottom edge until it is edge-on.
        FlyAnimation flipOutAnimation = new FlyAnimation(0, mOpenedCover.getHeight());
        flipOutAnimation.setToDegrees(90, 0, 0);
        flipOutAnimation.setDuration(DUR_OPENED_COVER_FLIP);
        flipOutAnimation.setStartOffset(OFFSET_OPENED_COVER_FLIP);
        flipOutAnimation.setFillEnabled(true);
        flipOutAnimation.setFillAfter(true);
        flipOutAnimation.setInterpolator(new AccelerateInterpolator());
        flipOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Shown only now, so the closed cover appears just as the opened one has turned
                // edge-on.
                mClosedCover.setVisibility(View.VISIBLE);
                FlyAnimation flipInAnimation = new FlyAnimation(0, 0);
                // Starting at -90 degrees continues the turn from edge-on to flat. Fill before
                // holds that edge-on pose until the first frame.
                flipInAnimation.setFromDegrees(-90, 0, 0);
                flipInAnimation.setToDegrees(0, 0, 0);
                flipInAnimation.setDuration(DUR_CLOSED_COVER_FLIP);
                flipInAnimation.setFillEnabled(true);
                flipInAnimation.setFillBefore(true);
                flipInAnimation.setFillAfter(true);
                flipInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                flipInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animateFlyOut();
                    }
                });
                mClosedCover.startAnimation(flipInAnimation);
            }
        });
        mOpenedCover.startAnimation(flipOutAnimation);
    }

    private void animatePaperDown() {
        // Slides the paper down by the invitation_paper_shift dimension, in pixels, and keeps it
        // there.
        TranslateAnimation paperDownAnimation =
                new TranslateAnimation(0, 0, 0, getResources().getDimension(R.dimen.invitation_paper_shift));
        paperDownAnimation.setDuration(DUR_PAPER_DOWN);
        paperDownAnimation.setFillEnabled(true);
        paperDownAnimation.setFillAfter(true);
        mPaper.startAnimation(paperDownAnimation);
    }

    private void initState() {
        clearAnimation();
        mClosedCover.clearAnimation();
        mOpenedCover.clearAnimation();
        mPaper.clearAnimation();
        mContentLayout.clearAnimation();
        mClosedCover.setVisibility(View.INVISIBLE);
        postInvalidate();
    }

    protected void animateFlyOut() {
        AnimationSet set = new AnimationSet(true);

        // Rotation pivots on the view's centre while the scale shrinks to zero toward a point 80%
        // across and 20% down, e.g. (160, 40) on a 200 by 200 view. AnimationSet(true) gives both
        // the set's interpolator.
        FlyAnimation flyAnimation = new FlyAnimation(getWidth() / 2, getHeight() / 2);
        flyAnimation.setFromDegrees(0, 0, 0);
        flyAnimation.setToDegrees(DEGREE_FLY_X, DEGREE_FLY_Y, DEGREE_FLY_Z);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0, 1.0f, 0, (float) getWidth() * (float) 0.8, (float) getHeight() * (float) 0.2);

        set.addAnimation(flyAnimation);
        set.addAnimation(scaleAnimation);

        set.setDuration(DUR_FLY_OUT);
        set.setFillEnabled(true);
        set.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationFinished();
            }
        });

        startAnimation(set);
    }

    protected void animationFinished() {
        // With no listener the animation still plays and simply ends.
        if (mOkClickListener != null)
            mOkClickListener.onClick(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.envelope_ok) {
            // Disabling OK stops a second touch from restarting the chain while it runs.
            mOk.setEnabled(false);
            animatePaperDown();
            animateContentFade();
            // The three animations start together, and only the cover flip drives the rest of the
            // chain.
            animateCoverFlip();
        }
    }

    @Override
    public boolean performClick() {
        // A programmatic click on the envelope acts as a click on OK.
        return mOk.performClick();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOkClickListener = l;
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    /**
     * Rotates its target in 3D with a Camera, interpolating each axis from the from-degrees to the
     * to-degrees. Both default to 0, so an axis left unset does not turn.
     */
    private class FlyAnimation extends ScaleAnimation {

        private float mFromX = 0;
        private float mFromY = 0;
        private float mFromZ = 0;
        private float mToX = 0;
        private float mToY = 0;
        private float mToZ = 0;
        private Camera mCamera = new Camera();
        private final float mCenterX;
        private final float mCenterY;

        public FlyAnimation(float pivotX, float pivotY) {
            super(1, 0, 1, 0, pivotX, pivotY);
            mCenterX = pivotX;
            mCenterY = pivotY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Each axis is linear in interpolated time, e.g. from 0 to 90 at time 0.5 gives 45
            // degrees.
            float degreesX = mFromX + ((mToX - mFromX) * interpolatedTime);
            float degreesY = mFromY + ((mToY - mFromY) * interpolatedTime);
            float degreesZ = mFromZ + ((mToZ - mFromZ) * interpolatedTime);
            Matrix matrix = t.getMatrix();
            // The save and restore pair leaves the camera unrotated for the next frame.
            mCamera.save();
            mCamera.rotateX(degreesX);
            mCamera.rotateY(degreesY);
            mCamera.rotateZ(degreesZ);
            mCamera.getMatrix(matrix);
            mCamera.restore();
            // The camera rotates about the origin. Shifting by the pivot before and back after
            // makes the rotation turn about the pivot point.
            matrix.preTranslate(-mCenterX, -mCenterY);
            matrix.postTranslate(mCenterX, mCenterY);
        }

        public void setFromDegrees(float fromX, float fromY, float fromZ) {
            mFromX = fromX;
            mFromY = fromY;
            mFromZ = fromZ;
        }

        public void setToDegrees(float toX, float toY, float toZ) {
            mToX = toX;
            mToY = toY;
            mToZ = toZ;
        }
    }

}
