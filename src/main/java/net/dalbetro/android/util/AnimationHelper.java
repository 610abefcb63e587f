/*
 * Starts a view animation at most once, using the view's tag as a "running" flag; stopAnimation
 * clears the animation and resets the flag so the next start runs again. Any other tag value on
 * the view is overwritten.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

public class AnimationHelper {

    public static void startAnimationOnce(Context context, View view, int animationId) {
        if (!Boolean.TRUE.equals(view.getTag())) {
            view.startAnimation(AnimationUtils.loadAnimation(context, animationId));
            view.setTag(true);
        }
    }

    public static void stopAnimation(View view) {
        view.clearAnimation();
        view.setTag(false);
    }
}
