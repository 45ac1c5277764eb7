/*
 * Runs a floating teleprompter as an accessibility overlay that scrolls a script while offline
 * speech recognition follows the reader. showScript closes any earlier session, builds the window,
 * starts a foreground notification and loads the model in the background. play then starts
 * OfflineSpeech, whose callbacks feed ScriptMatcher and post UI changes to the main thread. pause
 * and closeOverlay stop recognition. A shared generation counter makes callbacks from a stopped
 * session or an earlier load do nothing. Window position, width, font size and background alpha
 * persist in the "window" preferences, and the last diagnostic message goes to the "diagnostics"
 * preferences.
 */
package cn.elteren.teleprompter;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.vosk.Model;

public final class PromptService extends AccessibilityService {
    private static final String CHANNEL = "prompt-session";
    private static final String STOP = "cn.elteren.teleprompter.STOP";
    /**
     * Held weakly so the static accessor never keeps a destroyed service alive; current() returns
     * null until onServiceConnected runs and after unbinding.
     */
    private static WeakReference<PromptService> instance = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WindowManager wm;
    private SharedPreferences prefs;
    private LinearLayout overlay;
    private LinearLayout settings;
    private FrameLayout reading;
    private TextView status;
    private TextView centerButton;
    private TextView playButton;
    private PromptTextView textView;
    private WindowManager.LayoutParams params;
    private ScriptMatcher matcher;
    private Model model;
    private OfflineSpeech speech;
    private String inputName = "手机麦克风";
    private String heardText = "";
    private boolean playing;
    private boolean silenced;
    private boolean heardSound;
    /**
     * Incremented by every play, by pause when playing, and by closeOverlay; each async callback
     * captures the value current when it was created and returns early once the two differ.
     */
    private int generation;
    /**
     * Alpha byte from 0 to 255 for the overlay background; the settings slider shows it as a 0 to
     * 85 percent value.
     */
    private int backgroundAlpha = 128;
    private float fontSp = 26f;
    /**
     * The four timestamps below are System.currentTimeMillis values that the level callback
     * compares to decide which status text to show.
     */
    private long lastStatusUpdate;
    private long lastSound;
    private long lastRecognition;
    private long lastAdvance;

    public static PromptService current() { return instance.get(); }

    private int dp(float value) { return Ui.dp(this, value); }

    @Override protected void onServiceConnected() {
        instance = new WeakReference<>(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Until this runs, wm and prefs are null, so showScript returns false when called before
        // the service is connected.
        prefs = getSharedPreferences("window", MODE_PRIVATE);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { pause("跟读已暂停"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The STOP action comes from the notification's close button; any other start intent is
        // ignored, and START_NOT_STICKY keeps the system from restarting the service just to
        // redeliver it.
        if (intent != null && STOP.equals(intent.getAction())) closeOverlay();
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        closeOverlay();
        instance.clear();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        closeOverlay();
        // Cleared only if the reference still points here, so a newer connected instance is not
        // dropped.
        if (instance.get() == this) instance.clear();
        super.onDestroy();
    }

    public boolean showScript(String script) {
        // Tears down any running session first, so only one overlay and one recognizer exist at a
        // time.
        closeOverlay();
        if (wm == null) return false;
        matcher = new ScriptMatcher(script);
        // Cleared so play refuses to start until the loader callback below supplies a model for
        // this session.
        model = null;
        fontSp = prefs.getFloat("font", 26f);
        backgroundAlpha = prefs.getInt("alpha", 128);
        // Any exception from the notification, window building or addView lands in the catch,
        // which removes whatever was attached and reports failure to the caller.
        try {
            startSessionNotification();
            buildWindow(script);
            wm.addView(overlay, params);
            // Callbacks from an earlier session are ignored by comparing this token.
            int token = ++generation;
            ModelLoader.load(this, new ModelLoader.Callback() {
                @Override public void ready(Model loaded) {
                    handler.post(() -> {
                        // Returns early if the overlay was closed or another session started while
                        // the model was loading.
                        if (overlay == null || token != generation) return;
                        model = loaded;
                        centerButton.setText("▶\n开始提词");
                        centerButton.setEnabled(true);
                        status.setText("离线跟读 · 已就绪");
                    });
                }

                @Override public void failed(String reason) {
                    handler.post(() -> {
                        if (overlay == null || token != generation) return;
                        status.setText(reason);
                        centerButton.setText("模型未就绪");
                        recordDiagnostic(reason);
                    });
                }
            });
            return true;
        } catch (Exception exception) {
            closeOverlay();
            Toast.makeText(this, "无法开启悬浮窗：" + exception.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void startSessionNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "悬浮提词", NotificationManager.IMPORTANCE_LOW));
        // Distinct request codes 0 and 1 keep the open and stop PendingIntents separate, and
        // FLAG_UPDATE_CURRENT refreshes them on each session.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, PromptService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("跟读提词")
                .setContentText("悬浮窗已开启，点击返回脚本")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "关闭提词", stop).build())
                .build();
        // The fixed id 1001 means each session replaces the same notification; the microphone type
        // covers recording while the service runs in the foreground.
        startForeground(1001, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Builds a clickable text control with at least 48 dp in both directions and a content
     * description for screen readers.
     */
    private TextView control(String label, int size, String description, Runnable action) {
        TextView view = Ui.text(this, label, size, Ui.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setMinWidth(dp(48));
        view.setMinHeight(dp(48));
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    private void buildWindow(String script) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Saved width defaults to 94% of the screen, is raised to at least 260 dp, then capped at
        // the screen width less 12 dp; on a very narrow screen the cap wins over the minimum.
        int width = Math.min(Math.max(dp(260), prefs.getInt("width", (int) (screenWidth * 0.94f))),
                screenWidth - dp(12));
        // Height grows with the font size: at the default 26 sp it is 26 × 1.82 × 4 + 92 ≈ 281 dp.
        int height = dp(fontSp * 1.82f * 4f + 92f);
        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setClipToOutline(true);
        applyBackground();
        overlay.setPadding(dp(4), 0, dp(4), 0);
        // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the
        // app underneath, and FLAG_KEEP_SCREEN_ON keeps the display on while the overlay is shown.
        params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        // The saved position is clamped into the current screen so a value stored in another
        // orientation cannot place the window off screen.
        params.x = Math.max(0, Math.min(screenWidth - width,
                prefs.getInt("x", (screenWidth - width) / 2)));
        params.y = Math.max(0, Math.min(screenHeight - height - dp(40),
                prefs.getInt("y", dp(32))));

        LinearLayout top = row();
        // The drag handle's click action is empty; attachDrag moves the window instead.
        TextView drag = control("✥", 28, "拖动提词窗口", () -> { });
        top.addView(drag, new LinearLayout.LayoutParams(dp(48), dp(44)));
        attachDrag(drag, false);
        status = Ui.text(this, "正在准备中文模型…", 11, 0xffc2c5ce);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        top.addView(status, new LinearLayout.LayoutParams(0, dp(44), 1));
        top.addView(control("×", 31, "关闭提词", this::closeOverlay),
                new LinearLayout.LayoutParams(dp(48), dp(44)));
        overlay.addView(top, new LinearLayout.LayoutParams(-1, dp(44)));

        reading = new FrameLayout(this);
        textView = new PromptTextView(this);
        textView.setScript(script);
        textView.setTextSp(fontSp);
        // A manual scroll stops listening, moves the matcher to the chosen position and snaps the
        // view to the matcher's resulting read offset, so both agree when listening resumes.
        textView.setSeekListener(position -> {
            pause("已手动定位 · 点继续跟读");
            matcher.seek(position);
            textView.snapReadOffset(matcher.readOffset());
        });
        reading.addView(textView, new FrameLayout.LayoutParams(-1, -1));
        centerButton = Ui.button(this, "准备模型…", Ui.BLUE);
        centerButton.setTextSize(14f);
        centerButton.setPadding(dp(4), 0, dp(4), 0);
        centerButton.setEnabled(false);
        centerButton.setGravity(Gravity.CENTER);
        centerButton.setLineSpacing(dp(12), 1f);
        FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(dp(92), dp(92),
                Gravity.CENTER);
        reading.addView(centerButton, center);
        centerButton.setOnClickListener(ignored -> toggle());
        overlay.addView(reading, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bottom = row();
        TextView gear = control("⚙", 25, "调整字号和透明度", this::toggleSettings);
        bottom.addView(gear, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Rewind stops listening and puts the matcher and the view back at offset 0.
        TextView rewind = control("↶", 28, "从头开始", () -> {
            pause("已回到开头");
            matcher.reset();
            textView.snapReadOffset(0);
        });
        bottom.addView(rewind, new LinearLayout.LayoutParams(0, dp(48), 1));
        playButton = control("▶", 22, "开始或暂停跟读", this::toggle);
        bottom.addView(playButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView next = control("↓", 24, "手动下一行", () -> textView.seekLines(1));
        bottom.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView resize = control("⤢", 27, "拖动调整窗口宽度", () -> { });
        attachDrag(resize, true);
        bottom.addView(resize, new LinearLayout.LayoutParams(0, dp(48), 1));
        overlay.addView(bottom, new LinearLayout.LayoutParams(-1, dp(48)));

        settings = new LinearLayout(this);
        settings.setOrientation(LinearLayout.VERTICAL);
        settings.setPadding(dp(14), 0, dp(14), dp(10));
        settings.setVisibility(View.GONE);
        // Slider values are whole sp from 18 to 38; each change is saved at once and the window
        // height is recomputed from the new font size.
        addSlider("字号", 18, 38, (int) fontSp, value -> {
            fontSp = value;
            textView.setTextSp(fontSp);
            prefs.edit().putFloat("font", fontSp).apply();
            resizeHeight();
        });
        // The percent is converted back to an alpha byte: the default 128 shows as 128 × 100 / 255
        // = 50, and moving to 85 gives round(216.75) = 217.
        addSlider("背景深浅", 0, 85, backgroundAlpha * 100 / 255, value -> {
            backgroundAlpha = Math.round(value * 2.55f);
            applyBackground();
            prefs.edit().putInt("alpha", backgroundAlpha).apply();
        });
        overlay.addView(settings, new LinearLayout.LayoutParams(-1, dp(132)));
    }

    private interface IntAction { void call(int value); }

    /**
     * The SeekBar runs from 0 to max minus min and every value is shifted by min, so a 18 to 38
     * slider uses progress 0 to 20.
     */
    private void addSlider(String name, int min, int max, int initial, IntAction changed) {
        LinearLayout line = row();
        TextView label = Ui.text(this, name + " " + initial, 12, Ui.WHITE);
        line.addView(label, new LinearLayout.LayoutParams(dp(86), dp(48)));
        SeekBar seek = new SeekBar(this);
        seek.setMax(max - min);
        seek.setProgress(initial - min);
        line.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        settings.addView(line);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int value, boolean user) {
                // Programmatic progress changes, such as the initial setProgress, are ignored so
                // they neither relabel nor save.
                if (!user) return;
                label.setText(String.format(Locale.CHINA, "%s %d", name, min + value));
                changed.call(min + value);
            }

            @Override public void onStartTrackingTouch(SeekBar view) { }
            @Override public void onStopTrackingTouch(SeekBar view) { }
        });
        // The note follows the background slider, which is added last, so it sits at the bottom of
        // the settings panel.
        if (name.equals("背景深浅")) {
            TextView note = Ui.text(this, "上下滑动正文可定位；阅读位置固定在第二行", 11, 0xffbcbfc7);
            settings.addView(note);
        }
    }

    private void applyBackground() {
        // The alpha is shifted into the top byte of the ARGB colour; the lower three bytes stay
        // fixed.
        if (overlay != null) overlay.setBackground(Ui.rounded(this,
                backgroundAlpha << 24 | 0x80a0c, 16));
    }

    private void toggleSettings() {
        // Opening settings while listening pauses first, so recognition does not run while the
        // panel covers the window.
        if (playing) pause("调整完成后点继续");
        settings.setVisibility(settings.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE);
        resizeHeight();
    }

    private void resizeHeight() {
        if (params == null || overlay == null) return;
        // Recomputes the same font-based height as buildWindow, adds 132 dp when the settings
        // panel is open, and caps the total at the screen height less 64 dp.
        params.height = Math.min(getResources().getDisplayMetrics().heightPixels - dp(64),
                dp(fontSp * 1.82f * 4f + 92f)
                        + (settings.getVisibility() == View.VISIBLE ? dp(132) : 0));
        clampPosition();
        try {
            wm.updateViewLayout(overlay, params);
        } catch (IllegalArgumentException ignored) { }
    }

    private void attachDrag(View view, boolean resize) {
        view.setOnTouchListener(new View.OnTouchListener() {
            // These fields live in the listener, so each control keeps its own start values from
            // its most recent ACTION_DOWN.
            float downX, downY; int startParamX, startParamY, startWidth; boolean moved;
            @Override public boolean onTouch(View target, MotionEvent event) {
                if (params == null) return false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX(); downY = event.getRawY();
                    startParamX = params.x; startParamY = params.y; startWidth = params.width;
                    moved = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Once the finger travels more than 4 dp in total across both axes, the
                    // gesture counts as a drag and no click follows on release.
                    if (Math.abs(dx) + Math.abs(dy) > dp(4)) moved = true;
                    if (resize) {
                        // Resizing changes only the width, kept between 260 dp and the screen
                        // width less 12 dp; moving the window shifts x and y by the finger offset
                        // from the press.
                        params.width = Math.max(dp(260), Math.min(
                                getResources().getDisplayMetrics().widthPixels - dp(12),
                                startWidth + (int) dx));
                    } else {
                        params.x = startParamX + (int) dx;
                        params.y = startParamY + (int) dy;
                    }
                    clampPosition();
                    wm.updateViewLayout(overlay, params);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    savePosition();
                    // A touch without movement is passed on as a click, which runs the control's
                    // action such as the resize control's empty one.
                    if (!moved) target.performClick();
                    return true;
                }
                return true;
            }
        });
    }

    private void clampPosition() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        params.x = Math.max(0, Math.min(width - params.width, params.x));
        // The inner max(0, …) keeps the y limit from going negative when the window is taller than
        // the screen less 28 dp, so y then stays at 0.
        params.y = Math.max(0, Math.min(Math.max(0, height - params.height - dp(28)),
                params.y));
    }

    private void savePosition() {
        if (params != null && prefs != null) prefs.edit()
                .putInt("x", params.x).putInt("y", params.y)
                .putInt("width", params.width).apply();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (overlay != null) {
            // After rotation or another configuration change, the width is cut to fit the new
            // screen and resizeHeight recomputes height and clamps the position.
            params.width = Math.min(params.width,
                    getResources().getDisplayMetrics().widthPixels - dp(12));
            resizeHeight();
        }
    }

    private void toggle() { if (playing) pause("已暂停 · 点继续"); else play(); }

    private void play() {
        // Until the loader's ready callback has stored a model for this session, play only shows a
        // toast.
        if (model == null) {
            Toast.makeText(this, "请等待中文模型准备完成", Toast.LENGTH_SHORT).show();
            return;
        }
        if (settings.getVisibility() == View.VISIBLE) {
            settings.setVisibility(View.GONE);
            resizeHeight();
        }
        playing = true;
        silenced = false;
        centerButton.setVisibility(View.GONE);
        playButton.setText("Ⅱ");
        status.setText("正在听 · 阅读位置在第二行");
        lastSound = System.currentTimeMillis();
        lastRecognition = 0;
        lastStatusUpdate = 0;
        lastAdvance = lastSound;
        heardSound = false;
        heardText = "";
        // A new token makes callbacks from any earlier recognizer stop acting on the window.
        int token = ++generation;
        matcher.beginUtterance();
        // Captured so this recognizer's callbacks keep updating the matcher that existed when
        // listening started.
        ScriptMatcher activeMatcher = matcher;
        speech = new OfflineSpeech();
        speech.start(this, model, new OfflineSpeech.Listener() {
            @Override public void text(String value, boolean completed) {
                // The matcher is updated directly inside the callback; only the resulting offset
                // and flags are posted to the main thread for the view.
                boolean changed = activeMatcher.accept(value, completed);
                int offset = activeMatcher.readOffset();
                boolean finished = activeMatcher.finished();
                handler.post(() -> {
                    if (token != generation || overlay == null || !playing) return;
                    // Blank results do not refresh the recognition time or replace the last heard
                    // text.
                    if (!value.isBlank()) {
                        lastRecognition = System.currentTimeMillis();
                        heardText = value.replace(" ", "");
                    }
                    if (changed) {
                        lastAdvance = System.currentTimeMillis();
                        textView.setReadOffset(offset);
                        if (finished) recordDiagnostic("到达稿末；继续监听以支持回读");
                    }
                });
            }

            @Override public void level(double rms) {
                handler.post(() -> {
                    if (token != generation || overlay == null || !playing) return;
                    long now = System.currentTimeMillis();
                    if (rms > 35) { lastSound = now; heardSound = true; }
                    // Status text changes at most every 600 ms and not while the system reports
                    // muted input, so the mute message stays visible.
                    if (now - lastStatusUpdate > 600 && !silenced) {
                        // Checks run in priority order: no sound for 3 s, then sound but no
                        // recognition for 5 s, then recognition that has not moved the matcher for
                        // 3 s, otherwise progress.
                        if (!heardSound || now - lastSound > 3000) {
                            status.setText("等待声音 · " + inputName);
                        } else if (lastRecognition == 0 || now - lastRecognition > 5000) {
                            status.setText("听到声音 · 正在识别");
                        } else if (!matcher.finished() && now - lastAdvance > 3000) {
                            // Takes the last 14 code points, so surrogate pairs are not split:
                            // with 20 code points the start is the offset of the seventh. An empty
                            // text gives start 0 and an empty tail.
                            int start = heardText.offsetByCodePoints(heardText.length(),
                                    -Math.min(14, heardText.codePointCount(0, heardText.length())));
                            status.setText("尚未对上稿件 · " + heardText.substring(start));
                        } else {
                            status.setText(matcher.finished() ? "已到稿末 · 可回读或暂停"
                                    : inputName + " · " + matcher.progress() + "%");
                        }
                        lastStatusUpdate = now;
                    }
                });
            }

            @Override public void silenced(boolean current) {
                handler.post(() -> {
                    if (token != generation || overlay == null || !playing) return;
                    // Only a change in the muted state updates the status and diagnostics, so
                    // repeated reports of the same state do nothing.
                    if (current != silenced) {
                        silenced = current;
                        status.setText(current ? "收音被系统静音 · 请停止测试" : "收音已恢复");
                        recordDiagnostic(current ? "系统报告提词器收音被静音，原相机共存未通过" : "系统报告提词器收音恢复");
                    }
                });
            }

            @Override public void input(String current, boolean changed) {
                handler.post(() -> {
                    if (token != generation || overlay == null || !playing) return;
                    inputName = current;
                    if (changed) recordDiagnostic("系统收音路线更新：" + current + "；保持跟读");
                });
            }

            @Override public void error(String message) {
                handler.post(() -> {
                    // Unlike the other callbacks this one does not require playing, so an error
                    // still stops the recognizer and shows its message.
                    if (token != generation || overlay == null) return;
                    pause(message);
                    recordDiagnostic(message);
                });
            }
        });
    }

    private void pause(String value) {
        // The generation moves forward only when listening was on, making that session's queued
        // callbacks do nothing.
        if (playing) {
            generation++;
            playing = false;
        }
        if (speech != null) {
            speech.stop();
            speech = null;
        }
        if (overlay != null) {
            status.setText(value);
            playButton.setText("▶");
            centerButton.setText("▶\n继续提词");
            centerButton.setVisibility(View.VISIBLE);
        }
    }

    private void recordDiagnostic(String value) {
        // Overwrites a single "last" entry prefixed with month, day and time, so only the latest
        // message is kept.
        getSharedPreferences("diagnostics", MODE_PRIVATE).edit()
                .putString("last", new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                        .format(new Date()) + " " + value)
                .apply();
    }

    private void closeOverlay() {
        // Always advances the token, so pending model-loader and recognizer callbacks find a
        // mismatch and return.
        generation++;
        playing = false;
        if (speech != null) { speech.stop(); speech = null; }
        if (overlay != null) {
            // The window's position and width are saved before removal so the next session opens
            // in the same place.
            savePosition();
            try { wm.removeView(overlay); } catch (IllegalArgumentException ignored) { }
            overlay = null;
        }
        // The model is released with the window, so every showScript waits for a fresh load, and
        // the foreground notification is removed.
        model = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
