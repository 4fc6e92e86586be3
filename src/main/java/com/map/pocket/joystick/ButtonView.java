/*
 * Shows eight direction buttons and a lock button, and reports clicks to one OnDirectionListener
 * and one OnLockChangeListener. Each direction click goes through onDirectionClicked, which works
 * in one of two modes set by the shared locked flag. When unlocked, a click sends a single event
 * and keeps no state. When locked, one direction at a time stays selected, and a second click on
 * it releases it. Turning the lock off clears every selection and sends one release event.
 */
package com.map.pocket.joystick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

/**
 * 由八个方向按钮和中心锁按钮组成的方向控制视图。
 * <p>
 * 未锁定时，每次点击方向按钮只发送一次该方向；
 * 锁定时，方向按钮保持选中，再次点击取消选中。
 */
public class ButtonView extends LinearLayout {

  public interface OnDirectionListener {
    void onDirectionChanged(boolean pressed, double angleDeg, double power);
  }

  public interface OnLockChangeListener {
    void onLockChanged(boolean locked);
  }

  private OnDirectionListener dirListener;
  private OnLockChangeListener lockListener;
  private boolean locked;
  private final List<DirectionButton> buttons = new ArrayList<>(8);
  private ImageButton lockButton;

  public ButtonView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflating with attachToRoot true must happen before initButtons, because findViewById only
    // searches the children this call adds.
    LayoutInflater.from(context).inflate(LayoutRes.buttonView, this, true);
    initButtons();
  }

  private void initButtons() {
    lockButton = findViewById(IdRes.lockButton);
    lockButton.setOnClickListener(v -> toggleLock());
    // The view starts unlocked, matching the open lock icon and idle tint set next.
    locked = false;
    lockButton.setImageResource(DrawableRes.lockOpen);
    lockButton.setColorFilter(getIdleColor());

    addDirectionButton(IdRes.direction90, 90, DrawableRes.arrow90);
    addDirectionButton(IdRes.direction270, 270, DrawableRes.arrow270);
    addDirectionButton(IdRes.direction180, 180, DrawableRes.arrow180);
    addDirectionButton(IdRes.direction0, 0, DrawableRes.arrow0);
    addDirectionButton(IdRes.direction45, 45, DrawableRes.arrow45);
    addDirectionButton(IdRes.direction315, 315, DrawableRes.arrow315);
    addDirectionButton(IdRes.direction135, 135, DrawableRes.arrow135);
    addDirectionButton(IdRes.direction225, 225, DrawableRes.arrow225);
  }

  /**
   * Each lambda captures its own DirectionButton, so a click handler never needs to look up which
   * angle it belongs to.
   */
  private void addDirectionButton(int viewId, double angle, int iconRes) {
    ImageButton button = findViewById(viewId);
    DirectionButton dir = new DirectionButton(button, angle, iconRes);
    button.setOnClickListener(v -> onDirectionClicked(dir));
    buttons.add(dir);
  }

  private void onDirectionClicked(DirectionButton dir) {
    if (!locked) {
      // In unlocked mode a click reports pressed false with power 1, and selected is never set, so
      // nothing carries over to the next click.
      dispatchDirection(false, dir.angle, 1d);
      return;
    }
    if (dir.selected) {
      dir.selected = false;
      dir.button.setImageResource(dir.iconRes);
      dir.button.setColorFilter(getIdleColor());
      // A second click on the selected direction reports pressed false with power 0 for that same
      // angle.
      dispatchDirection(false, dir.angle, 0d);
      return;
    }
    // This keeps at most one direction selected. A displaced button is only re-tinted and gets no
    // release event of its own, so the listener sees just the new pressed angle.
    for (DirectionButton other : buttons) {
      if (other != dir && other.selected) {
        other.selected = false;
        other.button.setColorFilter(getIdleColor());
      }
    }
    dir.selected = true;
    dir.button.setColorFilter(getActiveColor());
    dispatchDirection(true, dir.angle, 1d);
  }

  private void toggleLock() {
    locked = !locked;
    if (locked) {
      lockButton.setImageResource(DrawableRes.lockClosed);
      lockButton.setColorFilter(getActiveColor());
      notifyLockChanged();
      return;
    }
    lockButton.setImageResource(DrawableRes.lockOpen);
    lockButton.setColorFilter(getIdleColor());
    for (DirectionButton dir : buttons) {
      dir.selected = false;
      dir.button.setColorFilter(getIdleColor());
    }
    // Turning the lock off sends one release with angle 0 and power 0 whether or not a direction
    // was selected.
    dispatchDirection(false, 0d, 0d);
    notifyLockChanged();
  }

  private void notifyLockChanged() {
    if (lockListener != null) {
      lockListener.onLockChanged(locked);
    }
  }

  private void dispatchDirection(boolean pressed, double angle, double power) {
    if (dirListener != null) {
      dirListener.onDirectionChanged(pressed, angle, power);
    }
  }

  private int getActiveColor() {
    return ContextCompat.getColor(getContext(), ColorRes.buttonActive);
  }

  private int getIdleColor() {
    return ContextCompat.getColor(getContext(), ColorRes.buttonIdle);
  }

  public void setListener(OnDirectionListener l) {
    dirListener = l;
  }

  public void setOnLockChangeListener(OnLockChangeListener l) {
    lockListener = l;
  }

  /**
   * Holds an ImageButton with its fixed angle, the icon restored on deselect, and a selected flag
   * that is only set while locked.
   */
  private static final class DirectionButton {
    final ImageButton button;
    final double angle;
    final int iconRes;
    boolean selected;

    DirectionButton(ImageButton button, double angle, int iconRes) {
      this.button = button;
      this.angle = angle;
      this.iconRes = iconRes;
    }
  }
}
