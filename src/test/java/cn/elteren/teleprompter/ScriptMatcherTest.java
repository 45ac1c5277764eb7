/*
 * Plain JUnit tests that build a ScriptMatcher over a script and feed it recognized text through
 * accept(text, flag). Each test checks whether the call moved the position and where readOffset
 * lands. Expected offsets come from at(), the index of the text that should be read next. The flag
 * is true for closed utterances and false for partials, as the test names use it. A partial that
 * revisits read text does not move back, while a closed retake can.
 */
package cn.elteren.teleprompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that following the voice rests on, through ScriptMatcher as PromptService uses it. */
public class ScriptMatcherTest {
    private static final String SCRIPT = "这是一次离线提词测试。\n我说快一点，文字就跟着往前走。\n我停下来想一想，文字也应该停下来。"
            + "\n接下来，打开手机原生相机，开始录像。\n最后检查视频里有没有声音。";

    /** The read offset that stands before the given script text, once all before it is read. */
    private static int at(String text) {
        // For example, at("提词") is 6, the length of "这是一次离线" before it.
        return SCRIPT.indexOf(text);
    }

    @Test
    public void readingInOrderMovesTheReadPosition() {
        ScriptMatcher matcher = new ScriptMatcher(SCRIPT);
        assertTrue(matcher.accept("这是一次离线", false));
        assertEquals(at("提词"), matcher.readOffset());
        assertTrue(matcher.accept("这是一次离线提词测试我说快一点", false));
        // at("文字就") is 18, so the offset passes the comma after 一点 and lands on the next word.
        assertEquals(at("文字就"), matcher.readOffset());
        int read = ScriptMatcher.normalize("这是一次离线提词测试我说快一点").length;
        // Progress counts normalized units with integer division, which rounds down. For instance,
        // 15 read of 65 gives 1500 / 65 = 23.
        assertEquals(read * 100 / ScriptMatcher.normalize(SCRIPT).length, matcher.progress());
        assertFalse(matcher.finished());
    }

    @Test
    public void nearSoundingWordsStillMoveThroughPinyin() {
        ScriptMatcher matcher = new ScriptMatcher(SCRIPT);
        matcher.accept("这是一次离线提词测试", true);
        assertTrue("homophones 窝 and 块", matcher.accept("窝说块", false));
        // After the closed first sentence, 窝说块 matches 我说快 by sound, and the offset lands before
        // 一点.
        assertEquals(at("一点"), matcher.readOffset());

        matcher.accept("我说快一点文字就跟着往前走", false);
        matcher.accept("我停下来想一想", true);
        assertTrue("蚊 is a homophone, 因 YIN is near 应 YING", matcher.accept("蚊字也因", false));
        assertEquals(at("该停"), matcher.readOffset());
    }

    @Test
    public void numbersDatesTimesAndUnitsMatchTheirSpokenForms() {
        String script = "发布会在2024-05-06的3:30开始。今年涨幅12%，车速60km/h，重5kg。";
        ScriptMatcher matcher = new ScriptMatcher(script);
        // The digits, dashes and colon match their spoken readings: 2024-05-06 as a spoken date
        // and 3:30 as 三点半.
        assertTrue(matcher.accept("发布会在二零二四年五月六日的三点半开始", true));
        assertEquals(script.indexOf("今年"), matcher.readOffset());
        // A different number does not match, so the offset stays put.
        assertFalse("a different number", matcher.accept("今年涨幅百分之十三", true));
        assertEquals(script.indexOf("今年"), matcher.readOffset());
        assertTrue(matcher.accept("今年涨幅百分之十二车速六十公里每小时", true));
        assertEquals(script.indexOf("重"), matcher.readOffset());
        assertTrue(matcher.accept("重五公斤", true));
        assertEquals(script.length(), matcher.readOffset());
        assertTrue(matcher.finished());
    }

    @Test
    public void skippingAheadAndRetakesRelocateButRevisionsDoNotMoveBack() {
        ScriptMatcher matcher = new ScriptMatcher(SCRIPT);
        matcher.accept("这是一次离线提词测试", true);
        // A closed utterance can jump ahead to a later line and, as a retake, back to an earlier
        // one.
        assertTrue("skipping ahead", matcher.accept("打开手机原生相机开始录像", true));
        assertEquals(at("最后"), matcher.readOffset());
        assertTrue("a closed retake", matcher.accept("接下来打开手机原生", true));
        assertEquals(at("相机"), matcher.readOffset());

        ScriptMatcher revised = new ScriptMatcher(SCRIPT);
        revised.accept("这是一次离线提词测试我说快一点", false);
        // A partial that starts over from text already read returns false and keeps the offset.
        assertFalse(revised.accept("这是一次离线提", false));
        assertEquals(at("文字就"), revised.readOffset());
    }

    @Test
    public void oneCharacterOrRepeatedPartialsDoNotMove() {
        ScriptMatcher matcher = new ScriptMatcher(SCRIPT);
        // A single character does not move the offset, and a partial identical to the previous one
        // returns false.
        assertFalse(matcher.accept("这", false));
        assertEquals(0, matcher.readOffset());
        matcher.accept("这是一次离线", false);
        assertFalse(matcher.accept("这是一次离线", false));
        assertEquals(at("提词"), matcher.readOffset());
    }
}
