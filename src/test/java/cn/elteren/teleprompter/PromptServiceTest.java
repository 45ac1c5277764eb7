/*
 * Robolectric tests of PromptService's floating prompter, driven through its overlay views. Before
 * each test, ModelLoader's static model is cleared and ShadowAudioRecord gets a source that plays
 * the text queued by speak(). The microphone permission is then granted, and a service is created
 * and connected. The Recognizer hears each non-zero sample as one UTF-16 code unit and ends an
 * utterance after 0.3 s of zero samples, so queued text becomes speech and an empty queue becomes
 * silence. Model loading and recognition run off the main thread, so tests wait with until() and
 * read the service's private matcher, text view and status to check the read position.
 */
package cn.elteren.teleprompter;

import static cn.elteren.teleprompter.TestSupport.field;
import static cn.elteren.teleprompter.TestSupport.find;
import static cn.elteren.teleprompter.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.vosk.Model;

@RunWith(RobolectricTestRunner.class)
public class PromptServiceTest {
    /**
     * The final '。' counts in SCRIPT.length(), which the read offset reaches once the whole script
     * has been spoken.
     */
    private static final String SCRIPT = "这是一次离线提词测试。\n我说快一点，文字就跟着往前走。\n我停下来想一想，文字也应该停下来。";
    /** What the microphone hears, one UTF-16 code unit a sample; kept outside the provider, which is asked on every read. */
    private static final ConcurrentLinkedQueue<Short> microphone = new ConcurrentLinkedQueue<>();
    private ServiceController<PromptService> controller;
    private PromptService service;

    @Before
    public void connect() {
        // Clears ModelLoader's static model so that a model opened in an earlier test does not
        // carry into this one.
        TestSupport.setStatic(ModelLoader.class, "model", null);
        microphone.clear();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Every read is filled in full, with queued samples first and zeros after them, which
            // the Recognizer hears as silence. The 1 ms sleep keeps the reading loop from
            // spinning.
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    Short sample = microphone.poll();
                    data[offset + i] = sample == null ? 0 : sample;
                }
                try { Thread.sleep(1); } catch (InterruptedException ignored) { }
                return size;
            }
        });
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildService(PromptService.class).create();
        service = controller.get();
        // The system calls onServiceConnected once the accessibility service is enabled; here the
        // test calls it directly.
        service.onServiceConnected();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private static void speak(String text) {
        // A char above 0x7FFF, as many CJK characters are, becomes a negative short. It is still
        // non-zero, and the Recognizer casts it back to char, so the same code unit returns.
        for (char c : text.toCharArray()) microphone.add((short) c);
    }

    private List<View> windows() {
        // The shadow window manager records every view added as a window, which is how the overlay
        // is reached without a display.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private ViewGroup overlay() {
        // The overlay is the window that holds the drag handle; null means no prompter is showing.
        for (View view : windows()) if (TestSupport.findOrNull(view, "拖动提词窗口") != null) return (ViewGroup) view;
        return null;
    }

    private ViewGroup showReady(String script) {
        assertTrue(service.showScript(script));
        ViewGroup overlay = overlay();
        // Waiting for the start button to become enabled lets the background model loading finish
        // first.
        until(() -> find(overlay, "▶\n开始提词").isEnabled());
        return overlay;
    }

    private String diagnostic() {
        return service.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getString("last", "");
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void drag(View view, float fromY, float dx, float dy) {
        // There is a single move step, so the view sees the whole dx, dy displacement at once.
        touch(view, MotionEvent.ACTION_DOWN, 100, fromY);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, fromY + dy);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, fromY + dy);
    }

    private static void slide(SeekBar seek, int value) {
        Bundle progress = new Bundle();
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        // The accessibility set-progress action changes the value as a user would, so the
        // SeekBar's listener runs. assertTrue checks that the action was accepted.
        assertTrue(seek.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress));
    }

    @Test
    public void theEditorOpensTheFloatingPrompter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = activity.getWindow().getDecorView();
        find(page, "＋\n\n新建脚本").performClick();
        find(page, MainActivityTest.BODY_HINT).setText("好");
        find(page, "开启悬浮提词").performClick();
        // A one-character body is refused with a toast, and no window opens.
        assertEquals("稿件至少需要两个字", ShadowToast.getTextOfLatestToast());
        assertNull(overlay());

        find(page, MainActivityTest.BODY_HINT).setText(SCRIPT);
        find(page, "开启悬浮提词").performClick();
        // Opening the prompter sends the app's task to the back, and the service goes foreground
        // with a notification whose small icon must load.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        ViewGroup overlay = overlay();
        assertNotNull(overlay);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.getSmallIcon().loadDrawable(service));
        until(() -> find(overlay, "▶\n开始提词").isEnabled());
        // A file of the unpacked model is deleted and the prompter is opened again. The file stays
        // missing, which shows the model is not unpacked a second time.
        File unpacked = new File(service.getFilesDir(), "speech/vosk-model-small-cn-0.22/README.txt");
        assertTrue(unpacked.delete());
        showReady(SCRIPT);
        assertFalse("the model is unpacked once", unpacked.exists());
    }

    @Test
    public void theVoiceMovesTheReadPosition() {
        ViewGroup overlay = showReady(SCRIPT);
        find(overlay, "▶\n开始提词").performClick();
        speak("这是一次离线提词测试我说快一点");
        ScriptMatcher matcher = field(service, "matcher");
        PromptTextView text = field(service, "textView");
        // Spoken text moves the matcher, and the text view's own readOffset must follow it.
        until(() -> matcher.readOffset() > 0 && (int) field(text, "readOffset") == matcher.readOffset());
        TextView status = field(service, "status");
        // Advancing the clock 700 ms runs main-thread tasks delayed by up to that long. After
        // that, the status shows the source and the matcher's percentage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        until(() -> status.getText().toString().equals("手机麦克风 · " + matcher.progress() + "%"));
        speak("文字就跟着往前走我停下来想一想文字也应该停下来");
        // Speaking the rest reaches the end, which is recorded as a diagnostic. The offset then
        // covers the whole script, including the final '。'.
        until(() -> diagnostic().contains("到达稿末"));
        assertEquals(SCRIPT.length(), matcher.readOffset());
    }

    @Test
    public void playbackControlsPauseRewindAndSeek() {
        ViewGroup overlay = showReady(SCRIPT);
        ScriptMatcher matcher = field(service, "matcher");
        PromptTextView text = field(service, "textView");
        TextView play = find(overlay, "开始或暂停跟读");
        play.performClick();
        // The play button's text flips to Ⅱ while following and back to ▶ when paused; pausing
        // also shows the larger resume button.
        assertEquals("Ⅱ", play.getText().toString());
        speak("这是一次离线提词测试我说快一点");
        until(() -> matcher.readOffset() > 0);
        play.performClick();
        assertEquals("▶", play.getText().toString());
        assertEquals("已暂停 · 点继续", ((TextView) field(service, "status")).getText().toString());
        assertEquals(View.VISIBLE, find(overlay, "▶\n继续提词").getVisibility());

        // Rewind and next-line update the matcher and the text view together.
        find(overlay, "从头开始").performClick();
        assertEquals(0, matcher.readOffset());
        assertEquals(0, (int) field(text, "readOffset"));
        find(overlay, "手动下一行").performClick();
        int line = matcher.readOffset();
        assertTrue(line > 0);
        assertEquals(line, (int) field(text, "readOffset"));
        // Dragging the text 150 px up from y = 200 seeks forward past the line that next-line
        // reached.
        drag(text, 200, 0, -150);
        assertTrue("an upward swipe seeks forward", matcher.readOffset() > line);
        assertEquals(matcher.readOffset(), (int) field(text, "readOffset"));
    }

    @Test
    public void windowControlsMoveResizeAdjustAndClose() {
        ViewGroup overlay = showReady(SCRIPT);
        // The service moves and resizes the window through this same params object, so its fields
        // can be read after each drag.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int screen = service.getResources().getDisplayMetrics().widthPixels;
        int x = params.x, y = params.y;
        // The handle moves the window by exactly the drag: 5 px left and 30 px down.
        drag(find(overlay, "拖动提词窗口"), 100, -5, 30);
        assertEquals(x - 5, params.x);
        assertEquals(y + 30, params.y);
        // Width is clamped. A 1000 px drag left stops at 260 dp, a 1000 px drag right stops at the
        // screen width less 12 dp, and the right edge stays on screen.
        drag(find(overlay, "拖动调整窗口宽度"), 100, -1000, 0);
        assertEquals(Ui.dp(service, 260), params.width);
        drag(find(overlay, "拖动调整窗口宽度"), 100, 1000, 0);
        assertEquals(screen - Ui.dp(service, 12), params.width);
        assertTrue(params.x + params.width <= screen);

        find(overlay, "调整字号和透明度").performClick();
        // Each slider is the second child of the row whose label shows its current value, 26 and
        // 50 at first.
        SeekBar font = (SeekBar) ((ViewGroup) find(overlay, "字号 26").getParent()).getChildAt(1);
        SeekBar alpha = (SeekBar) ((ViewGroup) find(overlay, "背景深浅 50").getParent()).getChildAt(1);
        slide(font, 12);
        slide(alpha, 85);
        SharedPreferences window = service.getSharedPreferences("window", Context.MODE_PRIVATE);
        // Slider values 12 and 85 give a 30 sp font and an alpha of 217 (85% of 255, rounded). The
        // text view takes the new size at once.
        assertEquals(30f, window.getFloat("font", 0), 0);
        assertEquals(217, window.getInt("alpha", 0));
        assertEquals(30f, ((PromptTextView) field(service, "textView")).getTextSp(), 0);

        find(overlay, "关闭提词").performClick();
        assertNull(overlay());
        // Closing stores the window's x and width in the "window" preferences.
        assertEquals(params.x, window.getInt("x", -1));
        assertEquals(params.width, window.getInt("width", -1));

        showReady(SCRIPT);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("关闭提词", notification.actions[0].title.toString());
        // The notification's first action also closes the prompter; its saved intent is handed to
        // onStartCommand, as the system would deliver it.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
        assertNull(overlay());
    }

    @Test
    public void aModelThatCannotOpenIsReported() throws IOException {
        File speech = new File(service.getFilesDir(), "speech");
        // With only the ready-v1 marker present, no model folder exists, so Model's constructor
        // throws. The failure prefix then reaches both the status line and the diagnostic.
        assertTrue(speech.mkdirs() && new File(speech, "ready-v1").createNewFile());
        assertTrue(service.showScript(SCRIPT));
        TextView status = field(service, "status");
        until(() -> status.getText().toString().startsWith("中文模型未就绪："));
        assertTrue(diagnostic().contains("中文模型未就绪："));
    }

    @Test
    public void aModelEntryOutsideTheModelFolderIsRefused() throws IOException {
        File speech = new File(service.getFilesDir(), "speech");
        File elsewhere = new File(service.getCacheDir(), "elsewhere");
        assertTrue(speech.mkdirs() && elsewhere.mkdirs());
        // The model folder is a symbolic link to a directory outside speech. Loading must refuse
        // it as an invalid path and write nothing into the target.
        Files.createSymbolicLink(new File(speech, "vosk-model-small-cn-0.22").toPath(), elsewhere.toPath());
        AtomicReference<String> outcome = new AtomicReference<>();
        // The callback may run off the test thread, hence the AtomicReference that until() polls.
        ModelLoader.load(service, new ModelLoader.Callback() {
            @Override public void ready(Model model) { outcome.set("ready"); }
            @Override public void failed(String reason) { outcome.set(reason); }
        });
        until(() -> outcome.get() != null);
        assertEquals("中文模型未就绪：模型路径无效", outcome.get());
        assertEquals(0, elsewhere.list().length);
    }
}
