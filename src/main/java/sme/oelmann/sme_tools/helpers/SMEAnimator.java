package sme.oelmann.sme_tools.helpers;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Animator class for simple transitions of color or alpha
 */
public class SMEAnimator {
    /**
     * Simple color transition
     * @param view - view which will be triggered
     * @param fromColor - start color
     * @param toColor - end color
     */
    public static void animation(View view, int fromColor, int toColor){
        // Animates the "backgroundColor" property through ArgbEvaluator so the channels blend
        // instead of jumping between int values.
        ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(view,
                "backgroundColor",
                new ArgbEvaluator(),
                fromColor,
                toColor);

        // Duration in milliseconds.
        backgroundColorAnimator.setDuration(500);
        backgroundColorAnimator.start();
    }

    /**
     * Simple alpha transition
     * @param view - view which will be triggered
     * @param fromAlpha  - start alpha
     * @param toAlpha  - end alpha
     */
    public static void animationAlpha(View view, float fromAlpha, float toAlpha){
        // Uses the animator's default duration, since none is set.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        alpha.start();
    }
}
