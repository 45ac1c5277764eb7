/*
 * Builds the whole interface in code as two screens, a script list and an editor, and each time it
 * switches screens it rebuilds the page from scratch by replacing the content view. The `editing`
 * flag and `editingId` record which screen is showing and which stored script the editor writes
 * to. `save()` is the one path from the editor into `ScriptStore`; the save button, `onPause`,
 * leaving the editor and launching the prompt all go through it. Launching passes a fixed series
 * of gates: save, a minimum-length check, microphone permission, and a live `PromptService`
 * instance. Only then does it hand the body to that service and send the task to the back.
 * `permissionState` exists only on the home screen and is nulled on every rebuild, so
 * `updatePermissions` can run from any lifecycle callback.
 */
package cn.elteren.teleprompter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Launcher screen: on-device script library, editor, and permission flow. */
public final class MainActivity extends Activity {
    /**
     * Request code checked in onRequestPermissionsResult. Both launchPrompt and setup use it, so
     * the result handler picks its next step from the editing flag rather than from which flow
     * made the request.
     */
    private static final int AUDIO_REQUEST = 41;
    private ScriptStore store;
    private LinearLayout page;
    /**
     * Status line shown only on the home screen. It is null while the editor is showing, and
     * updatePermissions uses that null to do nothing.
     */
    private TextView permissionState;
    private EditText titleInput;
    private EditText bodyInput;
    /**
     * True only between showEditor and the next showHome. onPause, onSaveInstanceState, save and
     * handleBack all branch on it.
     */
    private boolean editing;
    /**
     * Null for a draft that has not been saved yet. After each successful save it holds the id
     * returned by store.save, and the next save passes that id back in.
     */
    private String editingId;

    /**
     * On API 33 and later, back presses go through the dispatcher callback registered here; older
     * releases reach handleBack through onBackPressed. If the demo setup fails, a dialog shows the
     * error but startup goes on to build a screen.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        store = new ScriptStore(this);
        try {
            store.ensureDemo();
        } catch (Exception error) {
            new AlertDialog.Builder(this).setMessage(error.getMessage())
                    .setPositiveButton("关闭", null).show();
        }
        // A restored editor rebuilds its Script from the saved id, title and body, with 0 as the
        // timestamp because no timestamp was saved. The id is null when the draft had never been
        // saved.
        if (state != null && state.getBoolean("editing")) {
            showEditor(new ScriptStore.Script(state.getString("id"), state.getString("title", ""),
                    state.getString("body", ""), 0));
        } else {
            showHome();
        }
    }

    /**
     * Only the editor's in-progress text is kept. The home screen needs nothing here because
     * showHome reloads it from the store.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("editing", editing);
        if (editing) {
            out.putString("id", editingId);
            out.putString("title", titleInput.getText().toString());
            out.putString("body", bodyInput.getText().toString());
        }
    }


    @Override protected void onPause() {
        // Keep a non-empty draft when the activity goes to the background.
        if (editing && bodyInput != null && !bodyInput.getText().toString().trim().isEmpty()) save();
        super.onPause();
    }

    /**
     * The status line is refreshed on every resume because the user may come back from system
     * settings after granting the microphone or enabling the service.
     */
    @Override protected void onResume() {
        super.onResume();
        updatePermissions();
    }

    private int dp(float value) {
        return Ui.dp(this, value);
    }

    /**
     * Each call discards the previous screen. The listener adds the system bar and keyboard insets
     * to the fixed padding. For example, a 24 px status bar gives a top padding of dp(12) + 24.
     * Including the ime inset raises the page bottom above the keyboard, which shrinks the
     * editor's weighted body field. requestApplyInsets asks for an inset pass on the new view, so
     * padding is set before the first inset change.
     */
    private void base() {
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BG);
        page.setPadding(dp(20), dp(12), dp(20), dp(16));
        page.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.ime());
            page.setPadding(dp(20) + bars.left, dp(12) + bars.top,
                    dp(20) + bars.right, dp(16) + bars.bottom);
            return insets;
        });
        setContentView(page);
        page.requestApplyInsets();
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Adds a spacer 1 px wide and value dp tall, used to set vertical spacing in vertical layouts.
     */
    private void gap(LinearLayout layout, int value) {
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(value)));
    }

    /**
     * The width is always MATCH_PARENT. A negative height is passed through unchanged, so -1
     * (MATCH_PARENT) and -2 (WRAP_CONTENT) keep their meaning; a non-negative height is taken as
     * dp.
     */
    private void add(LinearLayout layout, View view, int height) {
        layout.addView(view, new LinearLayout.LayoutParams(-1, height < 0 ? height : dp(height)));
    }

    private TextView label(String value, float size, int color) {
        return Ui.text(this, value, size, color);
    }

    private TextView button(String value, int color, Runnable action) {
        TextView view = Ui.button(this, value, color);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Resets editing before rebuilding, so later onPause and back handling treat this as the list
     * screen.
     */
    private void showHome() {
        editing = false;
        permissionState = null;
        base();
        LinearLayout top = row();
        TextView title = label("跟读提词", 18, Ui.WHITE);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 makes the title take all the row space the help button leaves
        // free.
        top.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        top.addView(button("使用帮助", Ui.BG, this::help));
        add(page, top, 52);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll area fill whatever is left below the header row.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        gap(body, 28);
        TextView hero = label("AI 提词器", 36, 0xFFC9F3ED);
        hero.setTypeface(null, android.graphics.Typeface.BOLD);
        hero.setGravity(Gravity.CENTER);
        add(body, hero, 54);
        TextView subtitle = label("跟着你的声音，自然往下读", 14, Ui.MUTED);
        subtitle.setGravity(Gravity.CENTER);
        add(body, subtitle, 34);

        gap(body, 30);
        TextView newScript = button("＋\n\n新建脚本", Ui.CARD, () -> showEditor(null));
        newScript.setTextSize(21);
        add(body, newScript, 138);

        gap(body, 28);
        permissionState = label("", 13, Ui.MUTED);
        permissionState.setLineSpacing(dp(4), 1);
        permissionState.setPadding(dp(14), dp(12), dp(14), dp(12));
        permissionState.setBackground(Ui.rounded(this, 0xFF1A1D26, 14));
        permissionState.setOnClickListener(view -> setup());
        add(body, permissionState, -2);

        gap(body, 28);
        add(body, label("我的脚本", 20, Ui.WHITE), 40);
        // If loading fails, the method toasts and returns early, so the footer and the
        // updatePermissions call are skipped. The status line then stays blank until the next
        // onResume.
        List<ScriptStore.Script> scripts;
        try {
            scripts = store.all();
        } catch (Exception error) {
            toast(error.getMessage());
            return;
        }
        if (scripts.isEmpty()) {
            gap(body, 12);
            add(body, label("写下第一篇稿件，开始轻松表达。", 15, Ui.MUTED), 48);
        }
        for (ScriptStore.Script script : scripts) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(18), dp(18), dp(18), dp(16));
            card.setBackground(Ui.rounded(this, Ui.CARD, 20));
            TextView titleView = label(script.title, 19, Ui.WHITE);
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            add(card, titleView, 28);
            gap(card, 8);
            TextView preview = label(script.body.replace('\n', ' '), 14, Ui.MUTED);
            preview.setMaxLines(1);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            add(card, preview, 24);
            gap(card, 10);
            // script.updated is read as epoch milliseconds and formatted in the device's default
            // time zone.
            add(card, label(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                    .format(new Date(script.updated)), 12, 0xFF666971), 20);
            card.setOnClickListener(view -> showEditor(script));
            // Returning true consumes the long press so the card's click listener does not also
            // open the editor. After a confirmed delete, the whole home screen is rebuilt so the
            // card disappears.
            card.setOnLongClickListener(view -> {
                new AlertDialog.Builder(this).setTitle("删除这篇脚本？").setMessage(script.title)
                        .setNegativeButton("保留", null)
                        .setPositiveButton("删除", (dialog, which) -> {
                            store.delete(script.id);
                            showHome();
                        }).show();
                return true;
            });
            add(body, card, -2);
            gap(body, 12);
        }
        gap(body, 20);
        TextView footer = label("本地存稿 · 离线跟读 · 无需账号", 12, 0xFF666971);
        footer.setGravity(Gravity.CENTER);
        add(body, footer, 40);
        updatePermissions();
    }

    /**
     * The ready text needs both a granted RECORD_AUDIO and a non-null PromptService.current(); if
     * either is missing, the setup prompt is shown.
     */
    private void updatePermissions() {
        if (permissionState == null || editing) return;
        boolean microphone = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        boolean accessibility = PromptService.current() != null;
        permissionState.setText(microphone && accessibility
                ? "✓ 已准备好，打开脚本即可悬浮提词"
                : "首次使用：点这里开启麦克风和悬浮提词服务");
    }

    /**
     * A null script means a new, empty draft. When an existing script is opened, focus moves from
     * both fields to the page, so no text field starts focused.
     */
    private void showEditor(ScriptStore.Script script) {
        editing = true;
        editingId = script == null ? null : script.id;
        permissionState = null;
        base();
        LinearLayout top = row();
        top.addView(button("‹ 返回", Ui.BG, this::leaveEditor));
        TextView heading = label("编辑脚本", 17, Ui.WHITE);
        heading.setGravity(Gravity.CENTER);
        top.addView(heading, new LinearLayout.LayoutParams(0, dp(50), 1));
        // Success is toasted only here. When save returns null, it has either already toasted the
        // error or found the body empty and said nothing.
        top.addView(button("保存", Ui.BG, () -> {
            if (save() != null) toast("已保存到手机");
        }));
        add(page, top, 54);

        gap(page, 18);
        titleInput = new EditText(this);
        titleInput.setTextColor(Ui.WHITE);
        titleInput.setHintTextColor(Ui.MUTED);
        titleInput.setTextSize(22);
        titleInput.setSingleLine(true);
        titleInput.setHint("给脚本起个名字");
        titleInput.setBackgroundColor(0);
        titleInput.setText(script == null ? "" : script.title);
        add(page, titleInput, 58);

        gap(page, 12);
        bodyInput = new EditText(this);
        bodyInput.setTextColor(Ui.WHITE);
        bodyInput.setHintTextColor(0xFF6D7079);
        bodyInput.setTextSize(18);
        bodyInput.setGravity(Gravity.TOP);
        bodyInput.setLineSpacing(dp(8), 1);
        bodyInput.setPadding(dp(18), dp(18), dp(18), dp(18));
        bodyInput.setBackground(Ui.rounded(this, Ui.CARD, 18));
        bodyInput.setHint("把口播稿粘贴在这里……\n\n你可以停顿、重读，再自然地接着讲。");
        bodyInput.setText(script == null ? "" : script.body);
        bodyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Weight 1 with height 0 makes the body field take the height left between the title and
        // the bottom controls. That height shrinks when the keyboard inset is added in base.
        page.addView(bodyInput, new LinearLayout.LayoutParams(-1, 0, 1));

        gap(page, 14);
        TextView tip = label("中文离线跟读  ·  默认四行大字", 13, Ui.MUTED);
        tip.setGravity(Gravity.CENTER);
        add(page, tip, 30);
        add(page, button("开启悬浮提词", Ui.BLUE, this::launchPrompt), 56);
        if (script != null) {
            titleInput.clearFocus();
            bodyInput.clearFocus();
            page.setFocusableInTouchMode(true);
            page.requestFocus();
        }
    }

    /**
     * Returns null without saving when not editing, when the body is blank after trimming, when it
     * exceeds the limit, or when the store throws. The body is stored trimmed but the title is
     * passed as typed. The limit counts UTF-16 chars of the trimmed text, so 30,001 chars are
     * rejected and 30,000 are accepted.
     */
    private ScriptStore.Script save() {
        if (!editing || bodyInput == null) return null;
        String body = bodyInput.getText().toString().trim();
        if (body.isEmpty()) return null;
        if (body.length() > 30000) {
            toast("验证版每篇最多 30,000 字，请分成几篇保存");
            return null;
        }
        try {
            // Storing the returned id means a second save of a new draft passes that id instead of
            // null.
            ScriptStore.Script saved = store.save(editingId, titleInput.getText().toString(), body);
            editingId = saved.id;
            return saved;
        } catch (Exception error) {
            toast(error.getMessage());
            return null;
        }
    }

    /**
     * Each gate returns early. After a microphone grant, onRequestPermissionsResult calls this
     * again if the service is running and the editor is still open. If showScript returns false,
     * the editor simply stays in front.
     */
    private void launchPrompt() {
        ScriptStore.Script script = save();
        if (script == null) {
            toast("先写入一段稿件");
            return;
        }
        // Refuse to open a teleprompter with fewer than two usable characters.
        if (ScriptMatcher.normalize(script.body).length < 2) {
            toast("稿件至少需要两个字");
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST);
            return;
        }
        PromptService service = PromptService.current();
        if (service == null) {
            explainAccessibility();
            return;
        }
        if (service.showScript(script.body)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the task goes to the back, so it does not stay over
            // the floating prompt.
            imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
            moveTaskToBack(true);
        }
    }

    /**
     * Each tap advances one step: microphone permission first, then the accessibility service, and
     * help once both are ready.
     */
    private void setup() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST);
        } else if (PromptService.current() == null) {
            explainAccessibility();
        } else {
            help();
        }
    }

    /**
     * Only one permission is requested, so only results[0] is checked. An empty results array,
     * which the system returns when the request is cancelled, is treated as a denial.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == AUDIO_REQUEST) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                // Launch resumes automatically only when the editor is showing; on the home screen
                // the grant just refreshes the status line.
                if (PromptService.current() == null) explainAccessibility();
                else if (editing) launchPrompt();
            } else {
                toast("语音跟读需要麦克风权限，可在系统应用权限中开启");
            }
            updatePermissions();
        }
    }

    /**
     * The details action with a component extra aims at this service's own settings page. If no
     * activity handles it, startActivity throws, and the catch opens the general accessibility
     * list instead. The action is a string literal rather than a Settings constant.
     */
    private void explainAccessibility() {
        new AlertDialog.Builder(this)
                .setTitle("开启悬浮提词服务")
                .setMessage("我们使用无障碍服务显示提词窗，并尝试与相机共享麦克风。"
                        + "\n\n不会读取其他应用内容、操作你的手机，也不会保存或上传录音。"
                        + "\n\n进入系统设置后，找到「跟读提词」并启用，再返回这里。"
                        + "\n\n如果系统提示「受限设置」，请在本应用的系统信息页中允许受限设置。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("前往设置", (dialog, which) -> {
                    try {
                        Intent intent = new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS");
                        intent.putExtra(Intent.EXTRA_COMPONENT_NAME,
                                new ComponentName(this, PromptService.class));
                        startActivity(intent);
                    } catch (Exception error) {
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    }
                }).show();
    }

    private void help() {
        // This class only reads the "last" diagnostics entry; when it is absent, the default text
        // is shown.
        String status = getSharedPreferences("diagnostics", MODE_PRIVATE)
                .getString("last", "还没有跟读记录");
        new AlertDialog.Builder(this)
                .setTitle("使用帮助 · 验证版 0.1.8")
                .setMessage("1. 新建或打开脚本，开启悬浮提词。\n"
                        + "2. 等待中文模型就绪，打开原生相机。\n"
                        + "3. 点悬浮窗中间的「开始提词」，再开始录像。\n"
                        + "4. 四向箭头拖动窗口；右下角拖动调整大小。\n"
                        + "5. 底部可暂停、回到开头、手动下一行、调整字号和透明度。\n"
                        + "6. 跳读或重读时，连续读出几个有区别的词，文字会重新定位；相同短句会等待更多内容。读到稿末仍可回读，结束请点暂停或关闭。\n\n"
                        + "本应用完全离线。首次准备模型需要片刻。\n\n"
                        + "原相机同时录音仍待小米真机验证。先录一小段，确认视频声音正常，且提示词能跟上。若提示「收音被系统静音」，请停止跟读，不要继续正式拍摄。\n\n"
                        + "最近状态：\n" + status)
                .setPositiveButton("知道了", null)
                .setNeutralButton("系统应用信息", (dialog, which) -> startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()))))
                .show();
    }

    private void leaveEditor() {
        // Empty drafts are not saved; an emptied saved script keeps its saved text. Keep the editor
        // open if saving fails instead of silently discarding something the user may have typed.
        if (bodyInput.getText().toString().trim().isEmpty()) {
            showHome();
        } else if (save() != null) {
            showHome();
        } else {
            new AlertDialog.Builder(this).setTitle("稿件尚未保存")
                    .setMessage("内容仍留在编辑页。请检查字数或手机存储空间，再保存；也可以先复制正文留存。")
                    .setPositiveButton("继续编辑", null).show();
        }
    }

    /**
     * Shared by the API 33+ dispatcher callback and onBackPressed. In the editor, back follows
     * leaveEditor's save rules instead of closing the activity.
     */
    private void handleBack() {
        if (editing) leaveEditor();
        else finish();
    }

    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * LENGTH_LONG gives multi-line store error messages and permission hints time to be read.
     */
    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
