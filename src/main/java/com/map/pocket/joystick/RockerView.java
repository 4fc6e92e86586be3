/*
 * Draws a circular pad with eight tick dots and a round thumb, and turns drags into angle and
 * power events for an OnRockerListener. onSizeChanged sets the geometry that drawing and touch
 * handling share. Until it runs, maxDistance is 0 and moveThumb sends no events. A drag calls
 * moveThumb, which clamps the thumb inside the pad. A tap on the thumb with no movement toggles
 * the lock, which swaps the thumb icon and decides whether release recentres the thumb.
 */
package com.map.pocket.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import res.ColorRes;
import res.DrawableRes;

/**
 * 虚拟摇杆控制视图。
 * <p>
 * 拖动滑块时，通过 OnRockerListener 回调方向角（度）和力度（0~1）。
 * 点击滑块可切换锁定状态：锁定时松手后滑块不回到中心。
 * 锁定状态的变化通过 OnLockChangeListener 通知。
 */
public class RockerView extends View {
  private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final PointF thumbCenter = new PointF();
  private OnRockerListener rockerListener;
  private OnLockChangeListener lockListener;
  private boolean locked;

  private float centerX;
  private float centerY;
  private float outerRadius;
  private float thumbRadius;
  private float maxDistance;
  private boolean touching;
  private Drawable thumbDrawable;

  public RockerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public void setListener(OnRockerListener l) {
    rockerListener = l;
  }

  public void setOnLockChangeListener(OnLockChangeListener l) {
    lockListener = l;
  }

  /**
   * Recentring gives distance 0, so the listener gets power 0, pressed true and angle -90, because
   * atan2(0,0) is 0.
   */
  public void resendPosition() {
    if (rockerListener == null) {
      return;
    }
    moveThumb(centerX, centerY);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // 底盘
    canvas.drawCircle(centerX, centerY, outerRadius, basePaint);
    canvas.drawCircle(centerX, centerY, outerRadius - dpToPx(0.6f), outlinePaint);

    // 八个方向的刻度点
    float dotRadius = outerRadius * 0.80f; // 绘制在更靠外侧
    // Even i are the four main marks. Rotating the canvas about the centre by i×45° puts each dot
    // dotRadius above the centre, and save/restore keeps the rotation from leaking into the thumb
    // drawing.
    for (int i = 0; i < 8; i++) {
      boolean isMain = i % 2 == 0; // 上下左右 (0°, 90°, 180°, 270°)
      dotPaint.setColor(isMain ? 0xFFE8EDF4 : 0xFF959DAB);
      canvas.save();
      canvas.rotate(i * 45f, centerX, centerY);
      canvas.drawCircle(centerX, centerY - dotRadius, dpToPx(isMain ? 2.2f : 1.6f), dotPaint);
      canvas.restore();
    }

    // 摇杆滑块
    canvas.drawCircle(thumbCenter.x, thumbCenter.y, thumbRadius, thumbPaint);
    canvas.drawCircle(thumbCenter.x, thumbCenter.y, thumbRadius - dpToPx(0.4f), thumbStrokePaint);

    // 滑块中图标，根据锁定状态变化
    if (thumbDrawable != null) {
      // iconSize is a half-width, so the icon is 1.1×thumbRadius wide; with thumbRadius 17,
      // iconSize is 9 and the icon is an 18px square centred on the thumb.
      int iconSize = Math.round(thumbRadius * 0.55f);
      thumbDrawable.setBounds(Math.round(thumbCenter.x) - iconSize, Math.round(thumbCenter.y) - iconSize, Math.round(thumbCenter.x) + iconSize, Math.round(thumbCenter.y) + iconSize);
      thumbDrawable.draw(canvas);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // 尺寸为正方形，取宽高测量值中较小者。
    int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    // A zero size, such as from an unspecified spec with no size, falls back to a 140dp square.
    if (size <= 0) {
      size = (int) dpToPx(140f);
    }
    setMeasuredDimension(size, size);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    centerX = w / 2f;
    centerY = h / 2f;
    // For a 200px view, outerRadius is 100, thumbRadius 17 and maxDistance 83, so the thumb edge
    // can just reach the pad edge.
    outerRadius = Math.min(w, h) / 2f;
    thumbRadius = outerRadius * 0.17f;
    maxDistance = Math.max(0f, outerRadius - thumbRadius);
    thumbCenter.set(centerX, centerY);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A press only arms a tap if it lands on the thumb. Any MOVE clears the flag, so a drag
        // never toggles the lock.
        touching = isInsideThumb(event.getX(), event.getY());
        return true;
      case MotionEvent.ACTION_MOVE:
        moveThumb(event.getX(), event.getY());
        touching = false;
        return true;
      case MotionEvent.ACTION_UP:
        if (touching) {
          touching = false;
          toggleLock();
          invalidate();
        }
        // This runs after a possible toggle, so a tap that unlocks also snaps the thumb back and
        // reports power 0.
        if (!locked) {
          moveThumb(centerX, centerY);
        }
        performClick();
        return true;
      case MotionEvent.ACTION_CANCEL:
        touching = false;
        if (!locked) {
          moveThumb(centerX, centerY);
        }
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  /**
   * Calling super keeps the standard click handling, such as accessibility events, that an
   * overridden onTouchEvent would otherwise skip.
   */
  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }

  private void moveThumb(float x, float y) {
    float dx = x - centerX;
    float dy = y - centerY;
    double distance = Math.hypot(dx, dy);
    // Touches past the limit are scaled back onto the circle: with maxDistance 83 and dx 120, dy
    // 50, distance is 130 and scale about 0.64, giving dx≈76.6, dy≈31.9 and power 1.
    if (distance > maxDistance && distance > 0d) {
      float scale = (float) (maxDistance / distance);
      dx *= scale;
      dy *= scale;
      distance = maxDistance;
    }
    thumbCenter.set(centerX + dx, centerY + dy);
    invalidate();
    if (rockerListener != null && maxDistance > 0f) {
      // Swapped atan2 arguments minus 90 give right 0, up 90, left -180 and down -90 (screen y
      // grows downward), which are the same directions as ButtonView's 0/90/180/270 modulo 360.
      // The maxDistance check above avoids dividing by zero, and power stays within 0 to 1.
      double angle = Math.toDegrees(Math.atan2(dx, dy)) - 90d;
      rockerListener.onRockerMoved(true, angle, distance / maxDistance);
    }
  }

  private boolean isInsideThumb(float x, float y) {
    float dx = x - thumbCenter.x;
    float dy = y - thumbCenter.y;
    return dx * dx + dy * dy <= thumbRadius * thumbRadius;
  }

  private void toggleLock() {
    locked = !locked;
    updateThumbDrawable();
    if (lockListener != null) {
      lockListener.onLockChanged(locked);
    }
  }

  private void initPaints() {
    basePaint.setStyle(Paint.Style.FILL);
    basePaint.setColor(0x8022262D); // 80越小越透明

    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(dpToPx(1.1f));
    outlinePaint.setColor(0x3DFFFFFF);

    dotPaint.setStyle(Paint.Style.FILL);

    thumbPaint.setStyle(Paint.Style.FILL);
    thumbPaint.setColor(ContextCompat.getColor(getContext(), ColorRes.rockerThumb));
    // setAlpha replaces the alpha of the resource colour, so the thumb is always drawn at 240.
    thumbPaint.setAlpha(240);

    thumbStrokePaint.setStyle(Paint.Style.STROKE);
    thumbStrokePaint.setStrokeWidth(dpToPx(0.8f));
    thumbStrokePaint.setColor(0x33000000);

    locked = false;
    // The icon is loaded here so the first draw already shows the open lock.
    updateThumbDrawable();
  }

  private void updateThumbDrawable() {
    int res = locked ? DrawableRes.lockClosed : DrawableRes.lockOpen;
    // A fresh drawable is fetched on each toggle, so the 200 alpha is applied again every time.
    thumbDrawable = ContextCompat.getDrawable(getContext(), res);
    if (thumbDrawable != null) {
      thumbDrawable.setAlpha(200);
    }
  }

  private float dpToPx(float dp) {
    return dp * getResources().getDisplayMetrics().density;
  }

  public interface OnRockerListener {
    void onRockerMoved(boolean pressed, double angleDeg, double power);
  }

  public interface OnLockChangeListener {
    void onLockChanged(boolean locked);
  }
}
