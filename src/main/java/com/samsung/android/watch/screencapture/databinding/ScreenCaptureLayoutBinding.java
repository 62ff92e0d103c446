/*
 * Inflates screen_capture_layout and binds its root container and the captured image view into one
 * object. Both inflate overloads go through bind, which looks up each child view by ID and either
 * builds the binding or throws naming the first ID it could not find.
 */
package com.samsung.android.watch.screencapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.samsung.android.watch.screencapture.R;

public final class ScreenCaptureLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout captureScreenContainer;

  @NonNull
  public final ImageView capturedImage;

  private ScreenCaptureLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout captureScreenContainer, @NonNull ImageView capturedImage) {
    this.rootView = rootView;
    this.captureScreenContainer = captureScreenContainer;
    this.capturedImage = capturedImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenCaptureLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is
    // attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenCaptureLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent fixed to false, so the parent's layout params are applied
    // without attaching. The view is added by hand only when asked, which means parent must be
    // non-null in that case.
    View root = inflater.inflate(R.layout.screen_capture_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenCaptureLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of the labelled block with id still holding the ID that was
    // missing. The single throw below then reports that exact resource name.
    missingId: {
      id = R.id.capture_screen_container;
      ConstraintLayout captureScreenContainer = rootView.findViewById(id);
      if (captureScreenContainer == null) {
        break missingId;
      }

      id = R.id.captured_image;
      ImageView capturedImage = rootView.findViewById(id);
      if (capturedImage == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout, or this cast fails.
      return new ScreenCaptureLayoutBinding((ConstraintLayout) rootView, captureScreenContainer,
          capturedImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
