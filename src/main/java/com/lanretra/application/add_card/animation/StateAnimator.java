package com.lanretra.application.add_card.animation;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Switches a set of views between two states, "out" (every animation at its from value) and "in"
 * (every animation at its to value). Each start() goes to the other state; isAnimateIn() tells
 * the state that the last start() went to.
 */
public abstract class StateAnimator {

    /**
     * One registered animation: the property and its from and to values.
     */
    protected static class Animation {
        public final AnimationType mType;
        public final float mFrom;
        public final float mTo;

        public Animation(AnimationType type, float from, float to) {
            mType = type;
            mFrom = from;
            mTo = to;
        }
    }

    /**
     * Kept in the order added. ViewPropertyStateAnimator waits on the view added last.
     */
    protected final Map<View, Map<AnimationType, Animation>> mAnimations = new LinkedHashMap<View, Map<AnimationType, Animation>>();
    protected Interpolator mInterpolator;
    protected long mDuration;
    protected StateAnimationListener mListener;
    /**
     * Starts out, so the first start() goes in.
     */
    private boolean mIsAnimateIn = false;

    public static StateAnimator getInstance() {
        // A new animator on each call; nothing is shared between callers.
        return new ViewPropertyStateAnimator();
    }

    public StateAnimator setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public StateAnimator setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public void setAnimationListener(StateAnimationListener listener) {
        mListener = listener;
    }

    /**
     * A second animation of the same type on the same view replaces the first.
     */
    public StateAnimator addAnimation(View view, AnimationType type, float from, float to) {
        Map<AnimationType, Animation> animations = mAnimations.get(view);
        if (animations == null) {
            animations = new LinkedHashMap<AnimationType, Animation>();
            mAnimations.put(view, animations);
            // Called only for the first animation on a view, so later ones reuse what was recorded
            // then.
            onViewAdded(view);
        }
        animations.put(type, new Animation(type, from, to));
        return this;
    }

    public boolean hasAnimation(View view) {
        return mAnimations.containsKey(view);
    }

    public boolean hasAnimationData() {
        return !mAnimations.isEmpty();
    }

    /**
     * Drops the registered animations; the state is kept.
     */
    public void clear() {
        // The state is kept, so the next start() still goes to the other state.
        mAnimations.clear();
    }

    public boolean isAnimateIn() {
        return mIsAnimateIn;
    }

    /**
     * Switches to the other state: the listener hears preAnimate with the new state before the
     * views move and postAnimate once they have arrived.
     */
    public void start() {
        // Flipped before the listener runs, so isAnimateIn() already reports the new state in
        // preAnimate.
        mIsAnimateIn = !mIsAnimateIn;
        if (mListener != null) {
            mListener.preAnimate(mIsAnimateIn);
        }
        animate(mIsAnimateIn);
    }

    protected void notifyAnimationEnd(boolean animateIn) {
        if (mListener != null) {
            mListener.postAnimate(animateIn);
        }
    }

    /**
     * Does nothing by default.
     */
    protected void onViewAdded(View view) {
    }

    /**
     * Moves every registered view to the to values (animateIn) or back to the from values, then
     * calls notifyAnimationEnd.
     */
    protected abstract void animate(boolean animateIn);
}
