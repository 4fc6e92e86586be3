package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class i_2 {

  private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
  /**
   * A font result that arrives asynchronously makes the cached width stale, so textWidthDirty is
   * set and the delegate is told. A synchronous result needs no notice here, because
   * setTextAppearance sets textWidthDirty after its own calls.
   */
  private final TextAppearanceFontCallback fontCallback =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
          if (!fontResolvedSynchronously) {
            i_2.this.textWidthDirty = true;
            TextDrawableDelegate textDrawableDelegate = i_2.this.delegate.get();
            if (textDrawableDelegate != null) {
              textDrawableDelegate.onTextSizeChange();
            }
          }
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
          i_2.this.textWidthDirty = true;
          TextDrawableDelegate textDrawableDelegate = i_2.this.delegate.get();
          if (textDrawableDelegate != null) {
            textDrawableDelegate.onTextSizeChange();
          }
        }
      };

  private TextAppearance textAppearance;

  // Cached text width, valid while textWidthDirty is false
  private float textWidth;
  private boolean textWidthDirty = true;
  /**
   * Held weakly so this object does not keep the delegate alive. Every use checks get() for null.
   */
  private WeakReference<TextDrawableDelegate> delegate = new WeakReference<>(null);

  public i_2(TextDrawableDelegate delegate) {
    setDelegate(delegate);
  }

  private float calculateTextWidth(CharSequence text) {
    if (text == null) {
      return 0;
    } else {
      return textPaint.measureText(text, 0, text.length());
    }
  }

  public TextAppearance getTextAppearance() {
    return textAppearance;
  }

  public TextPaint getTextPaint() {
    return textPaint;
  }

  /**
   * Measures only while textWidthDirty is true. After that the cached width is returned for any
   * text until textWidthDirty is set again.
   */
  public float getTextWidth(String text) {
    if (!textWidthDirty) {
      return textWidth;
    }
    textWidth = calculateTextWidth(text);
    textWidthDirty = false;
    return textWidth;
  }

  public void setDelegate(TextDrawableDelegate delegate) {
    this.delegate = new WeakReference<>(delegate);
  }

  public void setTextAppearance(TextAppearance textAppearance, Context context) {
    // The same instance does nothing. Null clears textAppearance but still notifies the delegate.
    if (this.textAppearance != textAppearance) {
      this.textAppearance = textAppearance;
      if (textAppearance != null) {
        textAppearance.updateMeasureState(context, textPaint, fontCallback);
        TextDrawableDelegate textDrawableDelegate = delegate.get();
        if (textDrawableDelegate != null) {
          // The paint takes the delegate's current drawable state before updateDrawState runs.
          textPaint.drawableState = textDrawableDelegate.getState();
        }
        textAppearance.updateDrawState(context, textPaint, fontCallback);
        textWidthDirty = true;
      }
      TextDrawableDelegate textDrawableDelegate = delegate.get();
      if (textDrawableDelegate != null) {
        textDrawableDelegate.onTextSizeChange();
        textDrawableDelegate.onStateChange(textDrawableDelegate.getState());
      }
    }
  }

  public void setTextWidthDirty(boolean textWidthDirty) {
    this.textWidthDirty = textWidthDirty;
  }

  public void updateTextPaintDrawState(Context context) {
    textAppearance.updateDrawState(context, textPaint, fontCallback);
  }

  public interface TextDrawableDelegate {
    int[] getState();

    boolean onStateChange(int[] state);

    void onTextSizeChange();
  }
}
