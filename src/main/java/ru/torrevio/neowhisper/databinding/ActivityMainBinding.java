/*
 * Gives typed access to the main screen's buttons, status texts and key input once the layout is
 * inflated. Both inflate overloads end in the three-argument one, which inflates the layout
 * resource and hands the root to bind. bind looks up each required child by ID in a fixed order
 * and builds the holder only when every one is found. The root is cast to ScrollView, so the
 * layout's top element must be one. A missing child stops construction with an exception naming
 * that view's resource.
 */
package ru.torrevio.neowhisper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.torrevio.neowhisper.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; every public field below is a descendant found inside it by ID.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button accessibilityBtn;

  @NonNull
  public final TextView accessibilityStatus;

  @NonNull
  public final Button checkKeyBtn;

  @NonNull
  public final Button getKeyBtn;

  @NonNull
  public final EditText keyInput;

  @NonNull
  public final TextView keyStatus;

  @NonNull
  public final Button micBtn;

  @NonNull
  public final TextView micStatus;

  @NonNull
  public final Button overlayBtn;

  @NonNull
  public final TextView overlayStatus;

  @NonNull
  public final Button startBtn;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button accessibilityBtn,
      @NonNull TextView accessibilityStatus, @NonNull Button checkKeyBtn, @NonNull Button getKeyBtn,
      @NonNull EditText keyInput, @NonNull TextView keyStatus, @NonNull Button micBtn,
      @NonNull TextView micStatus, @NonNull Button overlayBtn, @NonNull TextView overlayStatus,
      @NonNull Button startBtn) {
    this.rootView = rootView;
    this.accessibilityBtn = accessibilityBtn;
    this.accessibilityStatus = accessibilityStatus;
    this.checkKeyBtn = checkKeyBtn;
    this.getKeyBtn = getKeyBtn;
    this.keyInput = keyInput;
    this.keyStatus = keyStatus;
    this.micBtn = micBtn;
    this.micStatus = micStatus;
    this.overlayBtn = overlayBtn;
    this.overlayStatus = overlayStatus;
    this.startBtn = startBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the view is neither attached nor laid out against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater from attaching and returning the parent, so root is
    // always the layout's own top view; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // attachToParent set to true needs a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with id holding that view's ID.
    int id;
    missingId: {
      // Each step sets id before its lookup so a break leaves the right value; for example, if
      // keyInput is absent, id still equals R.id.keyInput when control leaves the block.
      id = R.id.accessibilityBtn;
      Button accessibilityBtn = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityBtn == null) {
        break missingId;
      }

      id = R.id.accessibilityStatus;
      TextView accessibilityStatus = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityStatus == null) {
        break missingId;
      }

      id = R.id.checkKeyBtn;
      Button checkKeyBtn = ViewBindings.findChildViewById(rootView, id);
      if (checkKeyBtn == null) {
        break missingId;
      }

      id = R.id.getKeyBtn;
      Button getKeyBtn = ViewBindings.findChildViewById(rootView, id);
      if (getKeyBtn == null) {
        break missingId;
      }

      id = R.id.keyInput;
      EditText keyInput = ViewBindings.findChildViewById(rootView, id);
      if (keyInput == null) {
        break missingId;
      }

      id = R.id.keyStatus;
      TextView keyStatus = ViewBindings.findChildViewById(rootView, id);
      if (keyStatus == null) {
        break missingId;
      }

      id = R.id.micBtn;
      Button micBtn = ViewBindings.findChildViewById(rootView, id);
      if (micBtn == null) {
        break missingId;
      }

      id = R.id.micStatus;
      TextView micStatus = ViewBindings.findChildViewById(rootView, id);
      if (micStatus == null) {
        break missingId;
      }

      id = R.id.overlayBtn;
      Button overlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (overlayBtn == null) {
        break missingId;
      }

      id = R.id.overlayStatus;
      TextView overlayStatus = ViewBindings.findChildViewById(rootView, id);
      if (overlayStatus == null) {
        break missingId;
      }

      id = R.id.startBtn;
      Button startBtn = ViewBindings.findChildViewById(rootView, id);
      if (startBtn == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; the cast fails with ClassCastException if
      // the root is not a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, accessibilityBtn, accessibilityStatus,
          checkKeyBtn, getKeyBtn, keyInput, keyStatus, micBtn, micStatus, overlayBtn,
          overlayStatus, startBtn);
    }
    // Runs only after a break, turning the numeric ID into its resource name so the message says
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
