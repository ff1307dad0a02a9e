/*
 * Builds a new Animator array holding every element of left in order, followed by right; the input
 * array itself is left unchanged.
 */
package com.bm.sc.util.android;

import android.animation.Animator;
import android.support.annotation.NonNull;

public class AnimatorUtil {
    private AnimatorUtil()
    {

    }

    public static @NonNull
    Animator[] concatAnimators(@NonNull Animator[] left, @NonNull Animator right)
    {
        Animator[] concat = new Animator[left.length + 1];
        int cnt = 0;
        for (Animator a : left)
        {
            concat[cnt++] = a;
        }
        // right takes the single extra slot at the end.
        concat[concat.length - 1] = right;
        return concat;
    }
}
