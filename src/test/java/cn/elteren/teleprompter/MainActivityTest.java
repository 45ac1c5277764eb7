/*
 * Robolectric tests that drive MainActivity the way a user would. Each test starts the activity
 * from a launcher intent, finds views by the text, hint or description they show, clicks them and
 * runs the main looper before it asserts. Results are checked on screen and through a separate
 * ScriptStore built on the activity, which reads the saved scripts afresh on each all() call. The
 * cases cover the first-run demo script, the save rules for titles and bodies, keeping a draft
 * across recreation, pause and back, editing and deleting, the microphone-then-service setup, the
 * help dialog, and how the store orders and guards its data.
 */
package cn.elteren.teleprompter;

import static cn.elteren.teleprompter.TestSupport.find;
import static cn.elteren.teleprompter.TestSupport.findOrNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Hint of the body editor, which is how the tests locate it. It is package-visible because
     * PromptServiceTest types into the same editor.
     */
    static final String BODY_HINT = "把口播稿粘贴在这里……\n\n你可以停顿、重读，再自然地接着讲。";
    /**
     * Title of the script that appears on a fresh install. deleteByLongPress shows that it is not
     * created again on later starts.
     */
    private static final String DEMO = "第一次跟读测试";
    /**
     * Kept so tests can recreate, pause and resume the activity. After recreate() the activity
     * field must be read again, because a new instance replaces the old one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ScriptStore store;

    @Before
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        store = new ScriptStore(activity);
    }

    private View page() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Idling the main looper lets posted work such as toasts and list refreshes finish before the
     * caller asserts.
     */
    private void click(String label) {
        find(page(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String title, String body) {
        find(page(), "给脚本起个名字").setText(title);
        find(page(), BODY_HINT).setText(body);
    }

    /**
     * Clicks a button of the most recently shown dialog, then idles so the button's effects are
     * visible.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeListsTheDemoScript() {
        // all() lists newest first, so on a fresh install the demo is the only entry.
        ScriptStore.Script demo = store.all().get(0);
        assertEquals(DEMO, demo.title);
        find(page(), DEMO);
        find(page(), demo.body.replace('\n', ' '));
        // The home row must show the update time in exactly this pattern, or find fails.
        find(page(), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(demo.updated));
        find(page(), "首次使用：点这里开启麦克风和悬浮提词服务");
        find(page(), "使用帮助");
    }

    @Test
    public void writeAndSaveAScript() {
        click("＋\n\n新建脚本");
        // The title is only spaces, so the saved script gets the default name checked below.
        write("  ", "今天说说离线提词。");
        click("保存");
        assertEquals("已保存到手机", ShadowToast.getTextOfLatestToast());
        click("‹ 返回");
        // Index 0 is the new script, because it is newer than the demo.
        assertEquals("未命名脚本", store.all().get(0).title);
        assertEquals("今天说说离线提词。", store.all().get(0).body);
        find(page(), "未命名脚本");
    }

    @Test
    public void emptyAndOverlongBodiesAreNotSaved() {
        click("＋\n\n新建脚本");
        // A body of only spaces is not saved: no toast appears, and leaving the editor drops the
        // new draft, so only the demo is stored.
        write("空稿", "   ");
        click("保存");
        assertEquals(0, ShadowToast.shownToastCount());
        click("‹ 返回");
        assertEquals("an empty new draft is dropped", 1, store.all().size());

        click("＋\n\n新建脚本");
        // 30,001 characters is one over the limit that the toast names.
        write("长稿", "字".repeat(30001));
        click("保存");
        assertEquals("验证版每篇最多 30,000 字，请分成几篇保存", ShadowToast.getTextOfLatestToast());
        click("‹ 返回");
        // Back with an unsaved overlong body opens a confirmation dialog instead of leaving, and
        // nothing is written to the store.
        assertEquals("稿件尚未保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull("the editor stays open", findOrNull(page(), BODY_HINT));
        assertEquals(1, store.all().size());
    }

    @Test
    public void backLeavingAndRecreatingKeepTheDraft() {
        click("＋\n\n新建脚本");
        write("草稿", "第一段。");
        // Recreation, as on a configuration change, must restore the typed body into the new
        // editor.
        controller.recreate();
        activity = controller.get();
        assertEquals("第一段。", find(page(), BODY_HINT).getText().toString());
        // Pausing writes the draft to the store as a new script at the top of the list.
        controller.pause();
        assertEquals("leaving the app keeps the draft", "第一段。", store.all().get(0).body);
        controller.resume();
        find(page(), BODY_HINT).setText("第一段。第二段。");
        // Back saves the edit into that same script rather than adding another one, so the count
        // is 2, not 3.
        activity.onBackPressed();
        List<ScriptStore.Script> scripts = store.all();
        assertEquals(2, scripts.size());
        assertEquals("第一段。第二段。", scripts.get(0).body);
        find(page(), "草稿");
    }

    @Test
    public void editASavedScript() {
        click("＋\n\n新建脚本");
        write("新稿", "新的一篇。");
        click("‹ 返回");
        // The new script sits at index 0, so index 1 is the demo, whose id the edit must keep.
        String id = store.all().get(1).id;
        ((View) find(page(), DEMO).getParent()).performClick();
        find(page(), BODY_HINT).setText("改过的开头。");
        click("保存");
        click("‹ 返回");
        List<ScriptStore.Script> scripts = store.all();
        assertEquals(2, scripts.size());
        // Editing moves the demo to the top under its old id, without a copy.
        assertEquals(id, scripts.get(0).id);
        assertEquals("改过的开头。", scripts.get(0).body);
    }

    @Test
    public void deleteByLongPress() {
        ((View) find(page(), DEMO).getParent()).performLongClick();
        assertEquals("删除这篇脚本？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(store.all().isEmpty());
        assertNull(findOrNull(page(), DEMO));
        // The demo appears only on a first start. Once the store is empty and the activity is
        // recreated, the list stays empty and the empty-state text shows.
        controller.recreate();
        activity = controller.get();
        assertTrue("the demo is created on the first start only", store.all().isEmpty());
        find(page(), "写下第一篇稿件，开始轻松表达。");
    }

    @Test
    public void setupAsksForTheMicrophoneThenTheService() {
        String[] microphone = {Manifest.permission.RECORD_AUDIO};
        click("首次使用：点这里开启麦克风和悬浮提词服务");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result only shows a toast saying where the permission can be enabled.
        activity.onRequestPermissionsResult(41, microphone, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("语音跟读需要麦克风权限，可在系统应用权限中开启", ShadowToast.getTextOfLatestToast());

        // onRequestPermissionsResult does not change what Robolectric reports as granted, so the
        // shadow grant keeps later permission checks consistent with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(41, microphone, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("开启悬浮提词服务", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the accessibility details page for PromptService itself, which
        // is named through EXTRA_COMPONENT_NAME.
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", settings.getAction());
        assertEquals(new ComponentName(activity, PromptService.class), settings.getParcelableExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName.class));

        // The service is connected by hand, then the activity is paused and resumed so it checks
        // readiness again and shows the ready line.
        PromptService service = Robolectric.buildService(PromptService.class).create().get();
        service.onServiceConnected();
        controller.pause().resume();
        find(page(), "✓ 已准备好，打开脚本即可悬浮提词");
        service.onDestroy();
    }

    @Test
    public void helpShowsTheLastDiagnostic() {
        // commit() writes synchronously, so the help dialog built on the next click already sees
        // the entry.
        activity.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putString("last", "12-18 09:30 到达稿末").commit();
        click("使用帮助");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("最近状态：\n12-18 09:30 到达稿末"));
        // The neutral button opens this app's system details page, addressed by a package: URI.
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:cn.elteren.teleprompter"), info.getData());
    }

    @Test
    public void storeListsNewestFirstAndRefusesCorruptData() {
        SharedPreferences prefs = activity.getSharedPreferences("scripts", Context.MODE_PRIVATE);
        // Two entries with updated values 1 and 2; all() must return the one with 2 first.
        prefs.edit().putString("items", "[{\"id\":\"a\",\"title\":\"旧\",\"body\":\"一\",\"updated\":1},"
                + "{\"id\":\"b\",\"title\":\"新\",\"body\":\"二\",\"updated\":2}]").commit();
        assertEquals(List.of("新", "旧"), store.all().stream().map(s -> s.title).toList());
        // Truncated JSON makes both reading and saving throw IllegalStateException, and the stored
        // string is left unchanged rather than overwritten.
        prefs.edit().putString("items", "[{\"id\":").commit();
        assertThrows(IllegalStateException.class, store::all);
        assertThrows(IllegalStateException.class, () -> store.save(null, "丙", "三"));
        assertEquals("[{\"id\":", prefs.getString("items", ""));
    }
}
