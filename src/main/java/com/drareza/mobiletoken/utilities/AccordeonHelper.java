/*
 * Animates a container open or closed while cross-fading two other views, one fading out and one
 * fading in over the same duration. expand grows the container from zero to its measured height
 * and leaves it at WRAP_CONTENT. collapse shrinks it from its current measured height and then
 * hides it with GONE. Both pace the animation at one dp per millisecond.
 */
package com.drareza.mobiletoken.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AccordeonHelper {

    public static void expand(final View view, final View dissappear, final View appear) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measured before the height is forced to 0, so the target reflects the full content
        // height.
        final int targtetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT so the expanded view can still follow
                // later changes in content size. Earlier frames scale linearly: a 400 px target at
                // t=0.5 gives 200 px.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targtetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }

            @Override
            public boolean getFillAfter() {
                return true;
            }
        };
        // Expansion speed of 1dp/ms
        int transitionLength = (int) (targtetHeight / view.getContext().getResources().getDisplayMetrics().density);
        // Pixels divided by density gives dp, used directly as milliseconds: 300 px at density 2
        // gives a 150 ms animation. A zero height gives a zero duration.
        a.setDuration(transitionLength);
        view.startAnimation(a);

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(transitionLength);
        // Fill-after keeps the faded-out alpha after the end. The listener then also makes the
        // view INVISIBLE, so it keeps its layout space but is hidden.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }
            @Override public void onAnimationEnd(Animation animation) {
                dissappear.setVisibility(View.INVISIBLE);
            }
            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        dissappear.startAnimation(anim);


        AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
        anim2.setDuration(transitionLength);
        anim2.setFillAfter(true);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }
            @Override public void onAnimationEnd(Animation animation) {
                appear.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        appear.startAnimation(anim2);
    }

    /**
     * The parameter order differs from expand: the view fading in comes second and the one fading
     * out comes third.
     */
    public static void collapse(final View view, final View appear, final View dissappear) {
        // Uses the last measured height, so the view must already have been laid out. An
        // unmeasured view gives 0 and so a zero-length animation.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    // The final frame hides the view with GONE instead of setting the height to 0.
                    // The layout height keeps its last shrunk value, and expand resets it to 0
                    // before growing.
                    view.setVisibility(View.GONE);
                }else{
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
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
        };

        // Collapse speed of 1dp/ms
        int transitionLength = (int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(transitionLength);
        view.startAnimation(a);

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(transitionLength);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }
            @Override public void onAnimationEnd(Animation animation) {
                dissappear.setVisibility(View.INVISIBLE);
            }
            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        dissappear.startAnimation(anim);


        AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
        anim2.setDuration(transitionLength);
        anim2.setFillAfter(true);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }
            @Override public void onAnimationEnd(Animation animation) {
                appear.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        appear.startAnimation(anim2);
    }
}
