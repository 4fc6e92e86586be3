/*
 * Shows a floating joystick as system overlay windows: a control card, a small draggable ball that
 * stands in for it, and map or history panels that share one set of window params. Input from
 * RockerView or ButtonView goes to onRockerChange, which starts a repeating timer. Each time the
 * timer finishes, dispatchMove turns the speed, angle and magnitude into one step for the
 * MoveListener, and the timer starts again. showMode picks which window showCurrentPanel adds.
 * expandToCard and collapseToBall swap card and ball with short animations, guarded by the
 * animating flag. Card and ball positions persist in SharedPreferences.
 */
package com.map.pocket.joystick;

import app.geo.NetworkUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import app.prefs.Prefs;

import com.map.pocket.MainActivity;

import java.util.Locale;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

// 悬浮摇杆窗口：在卡片与悬浮球之间切换，并按设定速度周期性回调移动。
public class JoystickOverlay {

	/**
	 * onMove gets the speed, the X and Y steps from dispatchMove, and 90 minus the rocker angle.
	 * onTeleport gets dispatchTeleport's coordinates and the altitude.
	 */
	public interface MoveListener {
		void onMove(double speedMps, double rateX, double rateY, double angle);
		void onTeleport(double lng, double lat, double altitude);
	}

	// 摇杆回调移动的间隔（毫秒）
	private static final long MOVE_RATE_MSEC = 1000;

	private final Context context;
	private final WindowManager windowManager;
	private final LayoutInflater inflater;
	/**
	 * All three start from createParams. panelParams is shared by the map and history panels, so
	 * dragging or clamping one changes the coordinates the other is added with.
	 */
	private final WindowManager.LayoutParams cardParams = createParams();
	private final WindowManager.LayoutParams ballParams = createParams();
	private final WindowManager.LayoutParams panelParams = createParams();
	private final SharedPreferences prefs;

	private View cardView, ballView;
	private RockerView rockerView;
	private ButtonView buttonView;
	private TextView speedText, walkButton, runButton, bikeButton, lockText;
	/**
	 * True means the round RockerView is visible and false means the ButtonView; toggleControlType
	 * reads it to choose the opposite type.
	 */
	private boolean rockerMode = true;
	/**
	 * Fires for every preference change but reacts only to the joystick type key, where "1"
	 * selects buttons and any other value selects the rocker.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (p, key) -> {
		if ("setting_joystick_type".equals(key)) {
			// 这里刷新摇杆布局必须在主线程
			this.mainHandler.post(() -> applyControlType(p.getString(key, "0")));
		}
	};
	/**
	 * Set when the ball, not the card, is the current form; showCurrentPanel uses it to decide
	 * which one to restore.
	 */
	private boolean ballShown;
	/**
	 * Set at the start of each expand, collapse or snap animation and cleared when it ends, so
	 * taps or drags during an animation return early.
	 */
	private boolean animating;
	/**
	 * cardX/cardY hold where the card is re-added; cardWidth/cardHeight are measured in
	 * collapseToBall and reused by expandToCard, which falls back to 174 by 252 dp while they are
	 * still zero.
	 */
	private int cardX = 300, cardY = 300, cardWidth, cardHeight;
	private int showMode = 0; // 0: 摇杆、1: 地图面板、2: 历史面板
	/**
	 * Metres per second for the selected mode; it starts at the walk value until initViews reads
	 * the walk setting.
	 */
	private double speedMps = 1.2d;
	/**
	 * Only passed on to onTeleport; updatePosition replaces it.
	 */
	private double altitude = 55d;
	private NetworkUtils.TickTimer moveTimer;
	/**
	 * Last values from onRockerChange, with the angle in degrees; dispatchMove reads them on every
	 * tick, so the newest rocker position is used without restarting the timer.
	 */
	private double rockerAngle, rockerMagnitude;
	/**
	 * Keeps repeated pressed updates from restarting the timer, which would push each step back by
	 * a full interval.
	 */
	private boolean moving;
	private MoveListener moveListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SearchMapPanel mapPanel;
	private HistoryPanel historyPanel;

	/**
	 * Preferences and both inflated views must exist before initViews, which reads speed and
	 * control type and looks up child views. Nothing is added to the screen here; a window appears
	 * only after showCurrentPanel or resetAndShow.
	 */
	public JoystickOverlay(Context context) {
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		inflater = LayoutInflater.from(context);
		prefs = Prefs.get(context);
		cardParams.x = cardX;
		cardParams.y = cardY;
		ballParams.x = prefs.getInt("joy_ball_x", 300);
		ballParams.y = prefs.getInt("joy_ball_y", 300);
		cardX = prefs.getInt("joy_card_x", 300);
		cardY = prefs.getInt("joy_card_y", 300);
		cardView = inflater.inflate(LayoutRes.widget_joystick_card, null);
		ballView = inflater.inflate(LayoutRes.widget_joystick_ball, null);
		initViews();
		bindBallTouch();
		mapPanel = new SearchMapPanel(context, this);
		historyPanel = new HistoryPanel(context, this);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	private void bindBallTouch() {
		ballView.setOnTouchListener(new BallDragListener());
	}

	private void initViews() {
		// Created with MOVE_RATE_MSEC as both arguments. onTick does nothing, so movement comes
		// only from onFinish, which sends one step and starts the timer again, giving one onMove
		// per interval until cancel is called.
		moveTimer = new NetworkUtils.TickTimer(MOVE_RATE_MSEC, MOVE_RATE_MSEC);
		moveTimer.setListener(new NetworkUtils.TickTimer.TickListener() {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				dispatchMove();
				moveTimer.start();
			}
		});

		// Matches selectMode(0) at the end of this method, so the walk label and its speed agree
		// at start.
		speedMps = readSpeedSetting("setting_walk", StringRes.default_walk_speed, 1.2d);
		cardView.setOnTouchListener(new PanelDragListener());
		ImageButton mapButton = cardView.findViewById(IdRes.btn_map);
		mapButton.setOnClickListener((View v) -> {
			// A panel whose view already has a parent is already on screen, so the click is
			// ignored.
			if(mapPanel.getView().getParent() != null) return;
			showMapPanel();
		});
		ImageButton historyButton = cardView.findViewById(IdRes.btn_search);
		historyButton.setOnClickListener((View v) -> {
			if(historyPanel.getView().getParent() != null) return;
			showHistoryPanel();
		});
		ImageButton typeButton = cardView.findViewById(IdRes.btn_type);
		typeButton.setOnClickListener((v) -> toggleControlType());
		ImageButton closeButton = cardView.findViewById(IdRes.btn_close);
		closeButton.setOnClickListener((v) -> openMainActivity());

		walkButton = cardView.findViewById(IdRes.tv_walk);
		runButton = cardView.findViewById(IdRes.tv_run);
		bikeButton = cardView.findViewById(IdRes.tv_bike);
		walkButton.setOnClickListener((View v) -> setMode(0));
		runButton.setOnClickListener((View v) -> setMode(1));
		bikeButton.setOnClickListener((View v) -> setMode(2));
		
		speedText = cardView.findViewById(IdRes.tv_speed);
		lockText = cardView.findViewById(IdRes.tv_lock);
		rockerView = cardView.findViewById(IdRes.rocker_view);
		// Both controls feed the same handler, so the timer and moving flag behave the same in
		// either control type.
		rockerView.setListener(this::onRockerChange);
		
		buttonView = cardView.findViewById(IdRes.button_view);
		buttonView.setListener(this::onRockerChange);
		
		rockerView.setOnLockChangeListener(this::updateLockLabel);
		buttonView.setOnLockChangeListener(this::updateLockLabel);
		updateLockLabel(false);
		// Applied after both controls are found, because applyControlType returns early while
		// either is null.
		applyControlType(prefs.getString("setting_joystick_type", "0"));
		selectMode(0);
	}



	/**
	 * If value is below min the result is min; otherwise it is capped at max. For example,
	 * clamp(10, 28, 500) gives 28. Callers wrap max in Math.max(min, ...) so a short screen cannot
	 * make max smaller than min.
	 */
	private static int clamp(int value, int min, int max) {
		return value < min ? min : Math.min(value, max);
	}

	/**
	 * Views without a parent are skipped, so calling this for a view that is not shown does
	 * nothing. Window manager exceptions are swallowed.
	 */
	private void removeViewSafely(View view) {
		if (view == null || view.getParent() == null) {
			return;
		}
		try {
			windowManager.removeViewImmediate(view);
		} catch (Exception ignore) {
		}
	}

	private void removeBall() {
		if (ballView == null) {
			return;
		}
		// Cancelling stops any pending fade, and the withEndAction of a cancelled
		// ViewPropertyAnimator does not run, so expandToCard will not add the card afterwards.
		ballView.animate().cancel();
		removeViewSafely(ballView);
		resetViewState(ballView);
	}

	/**
	 * Example: speed 1.2, a 1000 ms interval, magnitude 1 and angle 0 give rateX 1.2 × 1 × 1 × 1 /
	 * 1000 = 0.0012 and rateY 0, and the listener gets angle 90. At angle 90 the values swap and
	 * the listener gets 0.
	 */
	private void dispatchMove() {
		double rad = rockerAngle * Math.PI / 180d; // 摇杆当前偏移角度（度）
		double rateLng = speedMps * (MOVE_RATE_MSEC / 1000d) * rockerMagnitude * Math.cos(rad) / 1000d;
		double rateLat = speedMps * (MOVE_RATE_MSEC / 1000d) * rockerMagnitude * Math.sin(rad) / 1000d;
		if (moveListener != null) {
			// 回调的角度为 90° 减去摇杆角度
			moveListener.onMove(speedMps, rateLng, rateLat, 90d - rockerAngle);
		}
	}

	/**
	 * The card opens on the half of the screen that holds the ball's centre. Example: on a 1080 px
	 * screen a 48 px ball at x 900 has centre 924, which is past 540, so cardX becomes 1080 −
	 * cardW − margin. Y centres the card on the ball, keeping 28 dp at the top and 24 dp at the
	 * bottom.
	 */
	private void expandToCard() {
		if (!ballShown || animating) {
			return;
		}
		animating = true;
		int ballSize = ballView.getWidth() > 0 ? ballView.getWidth() : dpToPx(48f);
		int cardW = cardWidth > 0 ? cardWidth : dpToPx(174f);
		int cardH = cardHeight > 0 ? cardHeight : dpToPx(252f);
		int screenW = screenWidth();
		int screenH = screenHeight();
		int margin = dpToPx(4f);
		boolean right = ballParams.x + ballSize / 2 > screenW / 2;
		cardX = right ? (screenW - cardW - margin) : margin;
		cardY = clamp(ballParams.y + ballSize / 2 - cardH / 2, dpToPx(28f), Math.max(dpToPx(28f), screenH - cardH - dpToPx(24f)));

		// The ball fades for 80 ms. Only then is it removed and the card added at alpha 0 and
		// scale 0.92, and the card fades in over 140 ms. The animating flag clears inside this end
		// action.
		ballView.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(80).withEndAction(() -> {
			removeViewSafely(ballView);
			resetViewState(ballView);

			ballShown = false;
			animating = false;
			cardParams.x = cardX;
			cardParams.y = cardY;
			// saveCardPosition stores cardParams, so the new position must be copied there first.
			saveCardPosition();

			if (cardView.getParent() == null) {
				cardView.setAlpha(0f);
				cardView.setScaleX(0.92f);
				cardView.setScaleY(0.92f);
				try {
					windowManager.addView(cardView, cardParams);
				} catch (Exception ignore) {
				}
			}
			cardView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).start();
		}).start();
	}

	/**
	 * The timer is cancelled and moving cleared before the switch, so no step from the old control
	 * keeps running. Writing the key also notifies prefsListener, which posts applyControlType
	 * again with the same value.
	 */
	private void toggleControlType() {
		boolean wasRocker = rockerMode;
		// 停止移动和重置位置
		if (moveTimer != null) {
			moveTimer.cancel();
		}
		moving = false;
		if (rockerView != null) {
			rockerView.resendPosition();
		}
		String type = wasRocker ? "1" : "0";
		prefs.edit().putString("setting_joystick_type", type).apply();
		applyControlType(type);
		NetworkUtils.showMessage(context, wasRocker ? "已切换为按键摇杆" : "已切换为圆形摇杆");
	}

	private void updateCardLayout() {
		if (cardView.getParent() == null) {
			return;
		}
		try {
			windowManager.updateViewLayout(cardView, cardParams);
		} catch (Exception ignore) {
		}
	}

	/**
	 * The card is measured while still attached so expandToCard can reuse its size later. Example:
	 * a 400 px card at x 4 on a 1080 px screen has centre 204, which is 540 or less, so the ball
	 * goes to the left margin. Its y centres it on the card within the same 28 dp and 24 dp
	 * bounds.
	 */
	private void collapseToBall() {
		if (ballShown || animating || cardView.getParent() == null) {
			return;
		}
		animating = true;
		cardWidth = cardView.getWidth();
		cardHeight = cardView.getHeight();
		cardX = cardParams.x;
		cardY = cardParams.y;
		saveCardPosition();
		int screenW = screenWidth();
		int screenH = screenHeight();
		int ballSize = dpToPx(48f);
		int margin = dpToPx(4f);
		boolean left = cardX + cardWidth / 2 <= screenW / 2;
		ballParams.x = left ? margin : (screenW - ballSize - margin);
		ballParams.y = clamp(cardY + cardHeight / 2 - ballSize / 2, dpToPx(28f), Math.max(dpToPx(28f), screenH - ballSize - dpToPx(24f)));
		saveBallPosition();

		// The card only fades out. Its alpha is reset to 1 after removal so the next addView shows
		// it opaque.
		cardView.animate().alpha(0f).setDuration(110).withEndAction(() -> {
			removeViewSafely(cardView);
			cardView.setAlpha(1f);
			ballShown = true;
			animating = false;

			if (ballView.getParent() == null) {
				ballView.setAlpha(0f);
				ballView.setScaleX(0.82f);
				ballView.setScaleY(0.82f);
				try {
					windowManager.addView(ballView, ballParams);
				} catch (Exception ignore) {
				}
			}
			ballView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(130).start();
		}).start();
	}

	/**
	 * Zero or negative magnitude stops movement. While pressed, the first step arrives only after
	 * one full interval. On release with a non-zero magnitude, the timer stops and one final step
	 * is sent at once with the last angle.
	 */
	private void onRockerChange(boolean pressed, double angle, double magnitude) {
		if (magnitude <= 0) {
			moveTimer.cancel();
			moving = false;
			return;
		}
		this.rockerAngle = angle;
		this.rockerMagnitude = magnitude;
		if (pressed) {
			if (!moving) {
				moveTimer.start();
				moving = true;
			}
		} else {
			moveTimer.cancel();
			moving = false;
			dispatchMove();
		}
	}

	/**
	 * Every overlay window here uses these settings. They make it an application overlay that
	 * never takes focus, pass touches outside it to the windows behind (FLAG_NOT_TOUCH_MODAL), and
	 * use top-start gravity so x and y are pixel offsets from the top-left.
	 */
	private static WindowManager.LayoutParams createParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		params.format = PixelFormat.RGBA_8888;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		params.gravity = Gravity.TOP | Gravity.START;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.x = 300;
		params.y = 300;
		return params;
	}

	/**
	 * The mode comes from the selected button state; if neither run nor bike is selected, walk is
	 * assumed.
	 */
	private String currentModeName() {
		if (runButton.isSelected()) {
			return "跑步";
		}
		if (bikeButton.isSelected()) {
			return "骑行";
		}
		return "步行";
	}

	private void updateLockLabel(boolean locked) {
		if (lockText == null) {
			return;
		}
		lockText.setText(locked ? "锁定" : "自由");
		lockText.setTextColor(locked ? 0xff2bd3a8 : 0xffc4cbd6);
	}

	private void updateSpeedText() {
		if (speedText != null) {
			// Locale.US keeps a dot as the decimal separator; for example, 1.2 shows as "1.2 m/s ·
			// " followed by the mode name.
			speedText.setText(String.format(Locale.US, "%.1f m/s · %s", speedMps, currentModeName()));
		}
	}

	private void selectMode(int index) {
		walkButton.setSelected(index == 0);
		runButton.setSelected(index == 1);
		bikeButton.setSelected(index == 2);
		updateSpeedText();
	}

	/**
	 * Only visibility changes here; a running timer is stopped by the caller, as in
	 * toggleControlType.
	 */
	private void applyControlType(String type) {
		if(rockerView == null || buttonView == null) return; 
		boolean isButtonMode = "1".equals(type);
		rockerMode = !isButtonMode;
		rockerView.setVisibility(rockerMode ? View.VISIBLE : View.GONE);
		buttonView.setVisibility(isButtonMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Choosing the mode that is already selected returns early, so its speed is not read again.
	 * Each mode reads its preference, using a string resource as the default and a numeric
	 * fallback when the text does not parse.
	 */
	private void setMode(int index) {
		if (index == 0 && walkButton.isSelected() || index == 1 && runButton.isSelected() || index == 2 && bikeButton.isSelected()) {
			return;
		}
		if (index == 1) {
			speedMps = readSpeedSetting("setting_run", StringRes.default_run_speed, 3.6d);
		} else if (index == 2) {
			speedMps = readSpeedSetting("setting_bike", StringRes.default_bike_speed, 10d);
		} else {
			speedMps = readSpeedSetting("setting_walk", StringRes.default_walk_speed, 1.2d);
		}
		updateSpeedText();
		selectMode(index);
	}

	/**
	 * The stored string, or the resource default when none is stored, is parsed; unparsable text
	 * gives the fallback.
	 */
	private double readSpeedSetting(String key, int defaultResId, double fallback) {
		try {
			return Double.parseDouble(prefs.getString(key, context.getString(defaultResId)));
		} catch (NumberFormatException ignore) {
			return fallback;
		}
	}

	private void resetViewState(View view) {
		view.setAlpha(1f);
		view.setScaleX(1f);
		view.setScaleY(1f);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context, and
	 * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
	 */
	private void openMainActivity() {
		// 下次显示浮窗时回到摇杆卡片
		showMode = 0;
		try {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} catch (Exception e) {
			NetworkUtils.showMessage(context, "打开主界面失败，请从最近任务进入");
		}
	}

	private void saveBallPosition() {
		prefs.edit().putInt("joy_ball_x", ballParams.x).putInt("joy_ball_y", ballParams.y).apply();
	}

	private void saveCardPosition() {
		prefs.edit().putInt("joy_card_x", cardParams.x).putInt("joy_card_y", cardParams.y).apply();
	}

	/**
	 * From Android R on, the current window metrics bounds are used; older versions read the
	 * display metrics.
	 */
	private int screenHeight() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
			return bounds.height();
		}
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	private int screenWidth() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
			return bounds.width();
		}
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The ball goes to whichever side holds its centre, with a 4 dp margin, and y is clamped like
	 * the card's. The layout is updated only while the ball is attached, but the position is saved
	 * either way.
	 */
	private void snapBallToEdge() {
		int ballSize = ballView.getWidth() > 0 ? ballView.getWidth() : dpToPx(48f);
		int screenW = screenWidth();
		int screenH = screenHeight();
		int margin = dpToPx(4f);
		boolean left = ballParams.x + ballSize / 2 < screenW / 2;
		ballParams.x = left ? margin : (screenW - ballSize - margin);
		ballParams.y = clamp(ballParams.y, dpToPx(28f), Math.max(dpToPx(28f), screenH - ballSize - dpToPx(24f)));
		if (ballView.getParent() != null) {
			try {
				windowManager.updateViewLayout(ballView, ballParams);
			} catch (Exception ignore) {
			}
		}
		saveBallPosition();
	}

	/**
	 * Every event is consumed so the ball receives the whole gesture. Movement of 6 dp or less
	 * counts as a tap and expands the card; a longer drag follows the finger from where it started
	 * and snaps to an edge on release.
	 */
	private class BallDragListener implements View.OnTouchListener {

		private boolean dragging;
		private int downX;
		private int downY;
		private int startX;
		private int startY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				startX = ballParams.x;
				startY = ballParams.y;
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) event.getRawX() - downX;
				int dy = (int) event.getRawY() - downY;
				if (!dragging && Math.hypot(dx, dy) > dpToPx(6f)) {
					dragging = true;
				}
				if (dragging) {
					ballParams.x = startX + dx;
					ballParams.y = startY + dy;
					if (ballView.getParent() != null) {
						windowManager.updateViewLayout(ballView, ballParams);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					snapBallToEdge();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					expandToCard();
				}
				dragging = false;
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * Every event returns false, so the event is left to the view's own handling. A drag moves
	 * cardParams and ends in snapCardToEdge, and a short tap calls performClick.
	 */
	private class PanelDragListener implements View.OnTouchListener {

		private boolean dragging;
		private int downX;
		private int downY;
		private int startX;
		private int startY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				startX = cardParams.x;
				startY = cardParams.y;
				dragging = false;
				return false;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) event.getRawX() - downX;
				int dy = (int) event.getRawY() - downY;
				if (!dragging && Math.hypot(dx, dy) > dpToPx(6f)) {
					dragging = true;
				}
				if (dragging) {
					cardParams.x = startX + dx;
					cardParams.y = startY + dy;
					windowManager.updateViewLayout(v, cardParams);
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					snapCardToEdge();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				dragging = false;
				return false;
			default:
				return false;
			}
		}
	}

	/**
	 * One shared Runnable instance lets removeCallbacks cancel a pending collapse before a new one
	 * is posted.
	 */
	private final Runnable collapseRunnable = this::collapseToBall;

	/**
	 * Y is always clamped. Example: at density 3, edgeSnap is 108 px, so a card released at x 80
	 * is near the left. It slides to x 12 over 140 ms and collapses to the ball 220 ms later. A
	 * card away from both edges just keeps its clamped position.
	 */
	private void snapCardToEdge() {
		if (animating || ballShown) {
			return;
		}
		int cardW = cardView.getWidth();
		int cardH = cardView.getHeight();
		if (cardW <= 0 || cardH <= 0) {
			return;
		}
		int screenW = screenWidth();
		int screenH = screenHeight();
		int margin = dpToPx(4f);
		int edgeSnap = dpToPx(36f);
		cardParams.y = clamp(cardParams.y, dpToPx(28f), Math.max(dpToPx(28f), screenH - cardH - dpToPx(24f)));
		boolean nearLeft = cardParams.x <= edgeSnap;
		boolean nearRight = cardParams.x + cardW >= screenW - edgeSnap;
		if (!nearLeft && !nearRight) {
			updateCardLayout();
			saveCardPosition();
			return;
		}
		int targetX = nearLeft ? margin : (screenW - cardW - margin);
		updateCardLayout();

		animating = true;
		ValueAnimator animator = ValueAnimator.ofInt(cardParams.x, targetX);
		animator.setDuration(140);
		animator.addUpdateListener((update) -> {
			cardParams.x = (Integer) update.getAnimatedValue();
			if (cardView.getParent() != null) {
				windowManager.updateViewLayout(cardView, cardParams);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {

			// onAnimationEnd also runs after a cancel, so this flag keeps a cancelled slide from
			// saving a partial position or collapsing.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				if (cancelled) {
					return;
				}
				saveCardPosition();
				mainHandler.removeCallbacks(collapseRunnable);
				mainHandler.postDelayed(collapseRunnable, 220);
			}
		});
		animator.start();
	}

	void addOverlay(View view, WindowManager.LayoutParams params) {
		windowManager.addView(view, params);
	}

	void resetAndShow() {
		showMode = 0;
		showCurrentPanel();
	}

	/**
	 * panelParams is always the one clamped and applied, whichever view is passed. Example: a 600
	 * px wide panel at x 700 on a 1080 px screen moves to x 480.
	 */
	void clampViewToScreen(View view) {
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		int maxX = Math.max(0, screenWidth() - width);
		int maxY = Math.max(0, screenHeight() - height);
		panelParams.x = clamp(panelParams.x, 0, maxX);
		panelParams.y = clamp(panelParams.y, 0, maxY);
		if (view.getParent() != null) {
			try {
				windowManager.updateViewLayout(view, panelParams);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * hideAll must run first so all windows are detached before the map panel is released.
	 */
	public void destroy() {
		hideAll();
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		if (moveTimer != null) {
			moveTimer.cancel();
		}
		mapPanel.release();
	}

	/**
	 * For example, 48 dp at density 2.75 is 132 px after rounding.
	 */
	int dpToPx(float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Cancelling the card animation keeps collapseToBall's end action from adding the ball
	 * afterwards. ballShown is left as it was, so showCurrentPanel restores the same form later.
	 */
	public void hideAll() {
		animating = false;
		cardView.animate().cancel();
		removeBall();
		removeViewSafely(mapPanel.getView());
		removeViewSafely(cardView);
		removeViewSafely(historyPanel.getView());
		resetViewState(cardView);
	}

	void showHistoryPanel() {
		showMode = 2;
		showCurrentPanel();
	}

	void showMapPanel() {
		showMode = 1;
		showCurrentPanel();
	}

	/**
	 * Works like the card's drag listener but moves panelParams, and on release clamps the panel
	 * inside the screen instead of snapping it to an edge.
	 */
	View.OnTouchListener createPanelTouchListener() {
		return new View.OnTouchListener() {
			private boolean dragging;
			private int downX, downY;
			private int startX, startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					startX = panelParams.x;
					startY = panelParams.y;
					dragging = false;
					return false;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - downX;
					int dy = (int) event.getRawY() - downY;
					if (!dragging && Math.hypot(dx, dy) > dpToPx(6f)) {
						dragging = true;
					}
					if (dragging) {
						panelParams.x = startX + dx;
						panelParams.y = startY + dy;
						try {
							windowManager.updateViewLayout(v, panelParams);
						} catch (Exception ignore) {
						}
					}
					return false;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (dragging) {
						clampViewToScreen(v);
					} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						v.performClick();
					}
					dragging = false;
					return false;
				default:
					return false;
				}
			}
		};
	}

	/**
	 * The altitude is stored for later teleports. The map panel receives longitude first, so the
	 * arguments change order here.
	 */
	public void updatePosition(double lat, double lng, double altitude) {
		this.altitude = altitude;
		mapPanel.moveToCoordinates(lng, lat);
	}

	public void setMoveListener(MoveListener listener) {
		this.moveListener = listener;
	}

	/**
	 * The flags are rebuilt from scratch, so without FLAG_NOT_FOCUSABLE the panel window can take
	 * focus and keyboard input. Because panelParams is shared, this also applies to the other
	 * panel the next time it is laid out.
	 */
	void setPanelFocusable(View view, boolean focusable) {
		int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		flags |= focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		panelParams.flags = flags;
		if (view != null && view.getParent() != null) {
			try {
				windowManager.updateViewLayout(view, panelParams);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * The map and history panels go back to 300,300 only when they are not already attached;
	 * otherwise they stay where they are. Mode 0 restores the ball or the card according to
	 * ballShown, with the card placed at the saved cardX and cardY.
	 */
	public void showCurrentPanel() {
		switch (showMode) {
			case 1: {
				// 显示地图面板
				removeBall();
				removeViewSafely(cardView);
				removeViewSafely(historyPanel.getView());
				if (mapPanel.getView().getParent() == null) {
					panelParams.x = 300;
					panelParams.y = 300;
					mapPanel.updateLayout(panelParams);
				}
				break;
			}
			case 2: {
				// 显示历史面板
				removeBall();
				removeViewSafely(cardView);
				removeViewSafely(mapPanel.getView());
				if (historyPanel.getView().getParent() == null) {
					panelParams.x = 300;
					panelParams.y = 300;
					historyPanel.updateLayout(panelParams);
				}
				break;
			}
			case 0:
			default:
				// 显示摇杆面板
				removeViewSafely(mapPanel.getView());
				removeViewSafely(historyPanel.getView());
				if (ballShown) {
					if (ballView.getParent() == null) {
						resetViewState(ballView);
						windowManager.addView(ballView, ballParams);
					}
				} else {
					if (cardView.getParent() == null) {
						cardParams.x = cardX;
						cardParams.y = cardY;
						cardView.setAlpha(1f);
						windowManager.addView(cardView, cardParams);
					}
				}
				break;
		}
	}

	/**
	 * The third argument is the altitude from updatePosition, which is 55 until that method is
	 * called.
	 */
	void dispatchTeleport(double lng, double lat) {
		if (moveListener != null) {
			moveListener.onTeleport(lng, lat, altitude);
		}
	}
}
