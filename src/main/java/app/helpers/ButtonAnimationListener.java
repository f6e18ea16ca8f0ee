package app.helpers;

import android.view.View;
import android.view.animation.Animation;

/**
 * The fade listeners of AccordeonHelper.expand: at the end the view is made INVISIBLE (0) or
 * VISIBLE (1).
 */
public final class ButtonAnimationListener implements Animation.AnimationListener {
    public final View view;
    public final int type;

    public ButtonAnimationListener(View view, int type) {
        this.view = view;
        this.type = type;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        switch (type) {
            case 0:
                view.setVisibility(View.INVISIBLE);
                return;
            default:
                view.setVisibility(View.VISIBLE);
                return;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
