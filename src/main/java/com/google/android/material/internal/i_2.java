package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class i_2 {

  private final TextPaint a = new TextPaint(1);
  /**
   * A font result that arrives asynchronously makes the cached width stale, so d is set and the
   * delegate is told. A synchronous result needs no notice here, because h sets d after its own
   * calls.
   */
  private final TextAppearanceFontCallback b =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
          if (!fontResolvedSynchronously) {
            i_2.this.d = true;
            b_2 delegate = i_2.this.e.get();
            if (delegate != null) {
              delegate.a();
            }
          }
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
          i_2.this.d = true;
          b_2 delegate = i_2.this.e.get();
          if (delegate != null) {
            delegate.a();
          }
        }
      };

  private TextAppearance f;

  // Cached text width, valid while d is false
  private float c;
  private boolean d = true;
  /**
   * Held weakly so this object does not keep the delegate alive. Every use checks get() for null.
   */
  private WeakReference<b_2> e = new WeakReference<>(null);

  public i_2(b_2 delegate) {
    g(delegate);
  }

  private float c(CharSequence text) {
    if (text == null) {
      return 0;
    } else {
      return a.measureText(text, 0, text.length());
    }
  }

  public TextAppearance d() {
    return f;
  }

  public TextPaint e() {
    return a;
  }

  /**
   * Measures only while d is true. After that the cached width is returned for any text until d is
   * set again.
   */
  public float f(String text) {
    if (!d) {
      return c;
    }
    c = c(text);
    d = false;
    return c;
  }

  public void g(b_2 delegate) {
    e = new WeakReference<>(delegate);
  }

  public void h(TextAppearance textAppearance, Context context) {
    // The same instance does nothing. Null clears f but still notifies the delegate.
    if (f != textAppearance) {
      f = textAppearance;
      if (textAppearance != null) {
        textAppearance.updateMeasureState(context, a, b);
        b_2 delegate = e.get();
        if (delegate != null) {
          // The paint takes the delegate's current drawable state before updateDrawState runs.
          a.drawableState = delegate.getState();
        }
        textAppearance.updateDrawState(context, a, b);
        d = true;
      }
      b_2 delegate = e.get();
      if (delegate != null) {
        delegate.a();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void i(boolean widthDirty) {
    d = widthDirty;
  }

  public void j(Context context) {
    f.updateDrawState(context, a, b);
  }

  public interface b_2 {
    int[] getState();

    boolean onStateChange(int[] state);

    void a();
  }
}
