package com.bm.sc.util.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Plays the entry animation of list rows once: a row animates the first time its position is
 * bound, and not again when it scrolls back into view, until reset() (a new list) is called.
 */
public class ViewAnimator {

    private static final long ANIMATION_DURATION_MILLIS = 300;
    private static final long ANIMATION_DELAY_MILLIS = 80;

    private final RecyclerView recyclerView;
    private final WeakHashMap<View, Animator> running = new WeakHashMap<>();
    private int lastAnimatedPosition = -1;
    private long lastAnimationStart = 0;

    private ViewAnimator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static ViewAnimator createAnimator(RecyclerView recyclerView) {
        return new ViewAnimator(recyclerView);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Forgets which positions have animated, so the next bind of each row animates again. */
    public void reset() {
        for (Animator animator : running.values()) animator.cancel();
        running.clear();
        lastAnimatedPosition = -1;
        lastAnimationStart = 0;
    }

    /** Ends an animation still playing on a recycled row view. */
    public void cancelExistingAnimation(View view) {
        Animator animator = running.remove(view);
        if (animator != null) animator.end();
    }

    /**
     * Plays the animators together on the row at position if that position has not animated yet.
     * Rows bound in the same pass start one after another, ANIMATION_DELAY_MILLIS apart.
     */
    public void animateViewIfNecessary(int position, View view, Animator[] animators) {
        if (position <= lastAnimatedPosition) return;
        lastAnimatedPosition = position;

        long now = System.currentTimeMillis();
        long delay = Math.max(0, lastAnimationStart + ANIMATION_DELAY_MILLIS - now);
        lastAnimationStart = now + delay;

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(ANIMATION_DURATION_MILLIS);
        set.setStartDelay(delay);
        running.put(view, set);
        set.start();
    }
}
