package util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class ViewAnimator {

    /**
     * Animates the layout height of the view between two pixel values; the view keeps the final
     * height as a fixed value.
     */
    public static void animateHeight(final View view, int fromPx, int toPx) {
        ValueAnimator animator = ValueAnimator.ofInt(fromPx, toPx);
        animator.setDuration(200);
        // Each frame writes the height back through setLayoutParams, so the layout is redone.
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // The last value stays as a fixed pixel height, not wrap or match.
            params.height = (Integer) animation.getAnimatedValue();
            view.setLayoutParams(params);
        });
        animator.start();
    }
}
