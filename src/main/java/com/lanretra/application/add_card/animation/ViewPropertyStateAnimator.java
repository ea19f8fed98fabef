/*
 * Turns each registered animation into View.animate() calls. On each switch, every property first
 * jumps to its starting value through the plain setters, its target is queued on the view's
 * animator, and then all views are started together. Positions are converted using the origin
 * recorded when a view is first registered, so mOrigins must hold the same views as the inherited
 * map; clear() keeps them matched by emptying both. Only one animator gets an end listener, and it
 * reports the end only if no newer switch has begun.
 */
package com.lanretra.application.add_card.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.HashMap;
import java.util.Map;

/**
 * StateAnimator on View.animate(). Positions (transX, transY) become translations from the
 * view's left and top at the time it was first added.
 */
public class ViewPropertyStateAnimator extends StateAnimator {
    private final Map<View, int[]> mOrigins = new HashMap<View, int[]>();

    @Override
    protected void onViewAdded(View view) {
        // Left and top are read at registration time; a view added before layout reads 0,0, and
        // its positions then act as raw translations.
        mOrigins.put(view, new int[]{view.getLeft(), view.getTop()});
    }

    @Override
    public void clear() {
        super.clear();
        mOrigins.clear();
    }

    private float toPropertyValue(View view, AnimationType type, float value) {
        switch (type) {
            case transX:
                // Example: a view whose left was 100 and whose target transX is 40 gets
                // translationX -60.
                return value - mOrigins.get(view)[0];
            case transY:
                return value - mOrigins.get(view)[1];
            default:
                return value;
        }
    }

    private void set(View view, AnimationType type, float value) {
        switch (type) {
            case transX:
                view.setTranslationX(value);
                break;
            case transY:
                view.setTranslationY(value);
                break;
            case scaleX:
                view.setScaleX(value);
                break;
            case scaleY:
                view.setScaleY(value);
                break;
            case fade:
                view.setAlpha(value);
                break;
        }
    }

    private void animateTo(ViewPropertyAnimator animator, AnimationType type, float value) {
        switch (type) {
            case transX:
                animator.translationX(value);
                break;
            case transY:
                animator.translationY(value);
                break;
            case scaleX:
                animator.scaleX(value);
                break;
            case scaleY:
                animator.scaleY(value);
                break;
            case fade:
                animator.alpha(value);
                break;
        }
    }

    @Override
    protected void animate(final boolean animateIn) {
        ViewPropertyAnimator last = null;
        for (Map.Entry<View, Map<AnimationType, Animation>> entry : mAnimations.entrySet()) {
            View view = entry.getKey();
            ViewPropertyAnimator animator = view.animate();
            // cancel() stops a switch still running on this view; clearing the listener removes an
            // end listener an earlier switch may have put on this same animator.
            animator.cancel();
            animator.setDuration(mDuration).setInterpolator(mInterpolator).setListener(null);
            for (Animation animation : entry.getValue().values()) {
                // Going out swaps the from and to values, so the view runs the same path backward.
                float from = toPropertyValue(view, animation.mType, animateIn ? animation.mFrom : animation.mTo);
                float to = toPropertyValue(view, animation.mType, animateIn ? animation.mTo : animation.mFrom);
                set(view, animation.mType, from);
                animateTo(animator, animation.mType, to);
            }
            last = animator;
        }

        // With no views registered, the state still switches and the end is reported at once.
        if (last == null) {
            notifyAnimationEnd(animateIn);
            return;
        }
        // All animators share the duration, so the last one to start ends last. A switch that was
        // cut short by the next start() also ends here, and is not reported.
        last.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animateIn == isAnimateIn()) {
                    notifyAnimationEnd(animateIn);
                }
            }
        });
        // start() runs the queued animations now rather than on the next frame, so all views begin
        // together.
        for (View view : mAnimations.keySet()) {
            view.animate().start();
        }
    }
}
