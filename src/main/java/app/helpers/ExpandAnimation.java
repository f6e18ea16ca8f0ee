package app.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The height animation of AccordeonHelper.expand (mode 0): grows the view to targetHeight and
 * ends at WRAP_CONTENT.
 */
public final class ExpandAnimation extends Animation {
    public final View view;
    public final int targetHeight;
    public final int mode;

    public ExpandAnimation(View view, int targetHeight, int mode) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.mode = mode;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        switch (mode) {
            default:
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
                return;
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public boolean getFillAfter() {
        return true;
    }
}
