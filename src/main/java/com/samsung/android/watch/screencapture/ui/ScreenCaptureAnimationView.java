/*
 * Shows a captured bitmap in a full-screen translucent window, plays a shrink-then-slide-up
 * animation on it, and removes the window when the animation ends. The constructor inflates the
 * layout and builds the window parameters once, and every animation reuses them.
 * startCaptureAnimation adds the root view to the window manager, sets the bitmap and starts the
 * animator set. The animator set's end callback hides the image, removes the view, clears the busy
 * flag and notifies the caller. The start request and the end callback share the busy flag, so a
 * new request is accepted only after the previous animation has ended.
 */
package com.samsung.android.watch.screencapture.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.samsung.android.watch.screencapture.databinding.ScreenCaptureLayoutBinding;
import com.samsung.android.watch.screencapture.util.Logger;

public class ScreenCaptureAnimationView {
    public interface AnimationFinishedListener {
        void onFinished();
    }

    private static final float PIVOT_VALUE_ONE = 1.0F;
    private static final float PIVOT_VALUE_ZERO_POINT_EIGHT = 0.8F;
    private static final float PIVOT_VALUE_ZERO = 0.0F;
    private static final long PIVOT_START_DURATION = 50L;
    private static final long PIVOT_SCALE_DURATION = 250L;
    private static final long PIVOT_TRANSLATION_START_DURATION = 100L;
    private static final long PIVOT_TRANSLATION_DURATION = 400L;

    private final Context mContext;
    /**
     * Set before the view is added and cleared only in onAnimationEnd, so the same root view is
     * never added to the window manager twice.
     */
    private boolean mOnAnimating = false;
    private final ScreenCaptureLayoutBinding mBinding;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mWindowLayoutParams;

    /**
     * Creates a animation view to display the screen capture.
     */
    public ScreenCaptureAnimationView(Context context) {
        mContext = context;
        mBinding = ScreenCaptureLayoutBinding.inflate(
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Match-parent size at offset 0,0 makes the window cover the whole screen, and
        // FLAG_SHOW_WHEN_LOCKED lets it appear over the lock screen.
        mWindowLayoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 0,
                getAnimationWindowType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Starts animation for capture screen
     *
     * @param bitmap   Captured bitmap to display in the capture screen animation view
     * @param listener Listener when animation finishes
     */
    public void startCaptureAnimation(Bitmap bitmap, AnimationFinishedListener listener) {
        // A request that arrives while an animation runs is dropped, and its listener is never
        // called.
        if (mOnAnimating) {
            Logger.d("on animation now. ignore request");
            return;
        }

        mOnAnimating = true;
        mWindowManager.addView(mBinding.getRoot(), mWindowLayoutParams);
        mBinding.capturedImage.setVisibility(View.VISIBLE);
        mBinding.capturedImage.setImageBitmap(bitmap);
        startAnimation(mBinding.captureScreenContainer, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // no-op
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Logger.d("onFinished");
                mBinding.capturedImage.setVisibility(View.GONE);
                // The view is removed and the flag cleared before the listener runs, so a listener
                // that starts another capture can add the root view again.
                mWindowManager.removeView(mBinding.getRoot());
                mOnAnimating = false;
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // no-op
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // no-op
            }
        });
    }

    /**
     * Looks up TYPE_SCREENSHOT_EFFECT by reflection and falls back to TYPE_APPLICATION_OVERLAY if
     * the field is missing or cannot be read.
     */
    private int getAnimationWindowType() {
        int windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        try {
            windowType = (Integer) WindowManager.LayoutParams.class
                    .getField("TYPE_SCREENSHOT_EFFECT").get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger.e("failed to get field");
        }
        return windowType;
    }

    private void startAnimation(View view, Animator.AnimatorListener listener) {
        Logger.d("startAnimation");
        // Both axes shrink from full size to 80%, and the translation runs from 0 to minus one
        // screen height. On a 450-pixel-tall screen the view ends at translationY -450, just above
        // the top edge.
        PropertyValuesHolder scaleX =
                PropertyValuesHolder.ofFloat(View.SCALE_X, PIVOT_VALUE_ONE, PIVOT_VALUE_ZERO_POINT_EIGHT);
        PropertyValuesHolder scaleY =
                PropertyValuesHolder.ofFloat(View.SCALE_Y, PIVOT_VALUE_ONE, PIVOT_VALUE_ZERO_POINT_EIGHT);
        PropertyValuesHolder translateY =
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, PIVOT_VALUE_ZERO, getScreenHeight()
                        * (-1));

        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        scaleAnimator.setStartDelay(PIVOT_START_DURATION);
        scaleAnimator.setDuration(PIVOT_SCALE_DURATION);
        ObjectAnimator translateAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translateY);
        translateAnimator.setStartDelay(PIVOT_TRANSLATION_START_DURATION);
        translateAnimator.setDuration(PIVOT_TRANSLATION_DURATION);

        AnimatorSet animatorSet = new AnimatorSet();
        // The translation starts only when the scale ends, and each animator keeps its own start
        // delay. The timeline is a 50 ms delay, 250 ms of scaling, a 100 ms delay and 400 ms of
        // sliding, so onAnimationEnd fires about 800 ms after start.
        animatorSet.play(translateAnimator).after(scaleAnimator);
        animatorSet.addListener(listener);
        animatorSet.start();
    }

    /**
     * Uses the pixel height of the current window bounds as the slide distance;
     * getCurrentWindowMetrics needs API level 30 or later.
     */
    private int getScreenHeight() {
        Rect rect = ((WindowManager) (mContext
                .getSystemService(Context.WINDOW_SERVICE)))
                .getCurrentWindowMetrics()
                .getBounds();
        return rect.height();
    }

    /**
     * Returns whether capture screen animation in progress
     *
     * @return True if animation incomplete
     */
    public boolean isOnAnimating() {
        // Stays true from an accepted start request until the animation set ends.
        return mOnAnimating;
    }
}
