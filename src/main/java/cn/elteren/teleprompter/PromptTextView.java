/*
 * Draws a wrapped script in four equal-height rows with the active line in the second row, shading
 * text before the read offset grey and later text bright, with a soft edge inside the active line.
 * Every size, offset or resize change rebuilds the StaticLayout and snaps ReadingMotion to the
 * active line. Offset changes made through setReadOffset let ReadingMotion slide or cross-fade
 * between lines, and onDraw keeps asking for frames until that motion ends. A vertical swipe
 * becomes a whole-line seek that is reported to the SeekListener as a character offset; the view's
 * own offset does not change there.
 */
package cn.elteren.teleprompter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.LongSupplier;

/** Four-row prompter view that shows the script around the read position, colours the part already read,
 * and lets the user seek by swiping up or down. */
public final class PromptTextView extends View {
    interface SeekListener { void seek(int offset); }

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Millisecond time source for every motion calculation; the public constructor uses
     * SystemClock.uptimeMillis.
     */
    private final LongSupplier clock;
    private String script = "";
    private float textSp = 26f;
    /**
     * Kept within 0..script.length() by setReadOffset.
     */
    private int readOffset;
    private final ReadingMotion motion = new ReadingMotion();
    /**
     * Stays null until the view has a positive usable width, and the drawing and seeking paths do
     * nothing while it is null.
     */
    private StaticLayout wrapping;
    private SeekListener seekListener;
    /**
     * Recorded on ACTION_DOWN and compared with the ACTION_UP position to size a swipe.
     */
    private float touchY;

    public PromptTextView(Context context) { this(context, SystemClock::uptimeMillis); }
    PromptTextView(Context context, LongSupplier observationClock) {
        super(context);
        clock = observationClock;
        setContentDescription("\u56db\u884c\u63d0\u8bcd\u533a\uff0c\u5f53\u524d\u9605\u8bfb\u4f4d\u7f6e\u5728\u7b2c\u4e8c\u884c\uff0c\u4e0a\u4e0b\u6ed1\u52a8\u53ef\u624b\u52a8\u5b9a\u4f4d");
    }

    /**
     * The offset is reset before rebuild so the snapped active line comes from the new layout.
     */
    public void setScript(String text) { script = text; readOffset = 0; rebuild(); }
    public void setTextSp(float sp) { textSp = sp; rebuild(); }
    public float getTextSp() { return textSp; }
    /** Moves the read position, animating any resulting line change. */
    public void setReadOffset(int offset) { setReadOffset(offset, true); }
    public void snapReadOffset(int offset) { setReadOffset(offset, false); }

    private void setReadOffset(int offset, boolean animateLineChange) {
        // Clamped, for example -5 becomes 0 and 500 becomes 120 for a 120-character script.
        readOffset = Math.max(0, Math.min(offset, script.length()));
        motion.move(activeLine(), readOffset, clock.getAsLong(), animateLineChange);
        invalidate();
    }
    public void setSeekListener(SeekListener listener) { seekListener = listener; }
    /**
     * Returns the layout line that holds the read offset, or 0 with no layout or an empty script.
     */
    public int activeLine() {
        if (wrapping == null || script.isEmpty()) return 0;
        return wrapping.getLineForOffset(Math.min(readOffset, Math.max(0, script.length()-1)));
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { rebuild(); }
    private void rebuild() {
        float base = textSp * getResources().getDisplayMetrics().scaledDensity;
        // Caps the text so four rows of 1.35 times the size fit, for example at most about 74 px
        // for a 400 px height.
        float visual = getHeight() > 0 ? Math.min(base, getHeight()/4f/1.35f) : base;
        paint.setTextSize(visual);
        // Leaves 18 dp on each side, matching the x used in drawRows.
        int width = getWidth() - Ui.dp(getContext(),36);
        if (width > 0) {
            wrapping = StaticLayout.Builder.obtain(script, 0, script.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).build();
        }
        motion.move(activeLine(), readOffset, clock.getAsLong(), false); invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (wrapping == null) return;
        long now = clock.getAsLong();
        int saveCount = canvas.save();
        canvas.clipRect(0,0,getWidth(),getHeight());
        if (motion.fading(now)) {
            float progress = motion.lineFraction(now);
            float dir = Math.signum(motion.targetLine() - motion.oldLine());
            drawRows(canvas, motion.oldLine() + dir * 0.35f * progress, motion.oldRead(), 1f-progress);
            drawRows(canvas, motion.targetLine() - dir * 0.35f * (1f-progress), motion.read(now), progress);
        } else {
            drawRows(canvas, motion.line(now), motion.read(now), 1f);
        }
        canvas.restoreToCount(saveCount);
        // Schedules further frames only while the slide or fade is still under way.
        if (motion.running(now)) postInvalidateOnAnimation();
    }
    private void drawRows(Canvas canvas, float floatingLine, float floatingRead, float opacity) {
        float slot = getHeight()/4f;
        float lineHeight = paint.descent()-paint.ascent();
        int top = (int)Math.floor(floatingLine)-1;
        for (int line = Math.max(0, top); line <= Math.min(wrapping.getLineCount()-1, top+4); line++) {
            int start=wrapping.getLineStart(line), end=wrapping.getLineEnd(line);
            while (end > start && (script.charAt(end-1)=='\n' || script.charAt(end-1)=='\r')) end--;
            if (end <= start) continue;
            // Centres the line's ascent-to-descent height inside its slot; ascent is negative, so
            // subtracting it moves the baseline down.
            float baseline=(line-floatingLine+1)*slot + (slot-lineHeight)/2f - paint.ascent();
            float x=Ui.dp(getContext(),18);
            paint.setShader(null);
            if (floatingRead <= start) {
                paint.setColor(0xfffafafa);
            } else if (floatingRead >= end) {
                paint.setColor(0xff888c8f);
            } else {
                // The read offset falls inside this line, so a 6 dp grey-to-bright gradient at the
                // reveal edge supplies the colours.
                int own=(int)floatingRead;
                if (own>start && Character.isLowSurrogate(script.charAt(own))) own--;
                // The reveal edge moves through one complete code point, never half of a surrogate pair.
                int next=Math.min(end, own + Character.charCount(script.codePointAt(own)));
                // The read value is a whole offset, so this is 0 unless own stepped back from a
                // low surrogate: offset 7 there gives own 6, next 8, and 0.5.
                float advanced=(floatingRead-own)/(next-own);
                float front=x + paint.measureText(script,start,own) + paint.measureText(script,own,next)*advanced;
                float feather=Ui.dp(getContext(),3);
                paint.setColor(0xffffffff);
                paint.setShader(new LinearGradient(front-feather,0,front+feather,0,0xff888c8f,0xfffafafa,Shader.TileMode.CLAMP));
            }
            // Set after the colour because setColor also replaces the alpha.
            paint.setAlpha(Math.round(255f*opacity));
            canvas.drawText(script,start,end,x,baseline,paint);
        }
        // Leaves the shared paint without a shader and fully opaque for later drawing.
        paint.setShader(null); paint.setAlpha(255);
    }

    /**
     * Reports the start of the line delta lines from the active one, clamped to the first and last
     * lines; nothing moves unless the listener applies it.
     */
    public void seekLines(int delta) {
        if (wrapping == null || seekListener == null) return;
        int line = Math.max(0,Math.min(wrapping.getLineCount()-1,activeLine()+delta));
        seekListener.seek(wrapping.getLineStart(line));
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_DOWN) { touchY=event.getY(); return true; }
        if (event.getAction()==MotionEvent.ACTION_UP) {
            float movement=touchY-event.getY();
            // Movements of 22 dp or less count as a tap.
            if (wrapping==null || Math.abs(movement)<=Ui.dp(getContext(),22) || seekListener==null) {
                performClick();
            } else {
                // Upward swipes go forward; one line per quarter height, at least one: with a 100
                // px slot, 250 px up gives +3 and 30 px down gives -1.
                int delta=Math.max(1,Math.round(Math.abs(movement)/(getHeight()/4f))) * (movement>0?1:-1);
                seekLines(delta);
            }
            return true;
        }
        // Consuming every event keeps the gesture here so ACTION_UP arrives.
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
}
