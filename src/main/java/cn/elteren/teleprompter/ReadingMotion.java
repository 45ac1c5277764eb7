/*
 * Holds a line animation from fromLine to toLine over lineDuration milliseconds from lineStart,
 * eased by smoothstep, plus the current read value. PromptTextView calls move with each new target
 * and time, then queries line, fading and running while drawing.
 */
package cn.elteren.teleprompter;

/** Animates line changes: short moves slide between lines, jumps of more than three lines cross-fade
 * the old and new rows. The read position itself changes at once. */
final class ReadingMotion {
    private boolean crossfade;
    private long lineStart;
    private int lineDuration;
    private float fromLine, toLine, toRead, oldRead;

    /**
     * Only a changed target line restarts the animation; otherwise a running slide continues and
     * just the read value updates.
     */
    void move(float targetLine, float targetRead, long now, boolean animate) {
        float currentLine=line(now);
        float currentRead=read(now);
        if (!animate) {
            fromLine=toLine=targetLine; toRead=targetRead; crossfade=false; lineDuration=0; return;
        }
        if (targetLine != toLine) {
            // Interrupting a cross-fade restarts from whichever end is currently more visible, not
            // a midway line.
            if (crossfade && !(lineFraction(now) >= 1f)) currentLine=lineFraction(now)<0.5f?fromLine:toLine;
            fromLine=currentLine; toLine=targetLine; lineStart=now;
            crossfade=Math.abs(toLine-fromLine)>3f;
            oldRead=currentRead;
            lineDuration=crossfade ? 220 : Math.min(220,Math.round(Math.abs(toLine-fromLine)*20f)+160);
        }
        toRead=targetRead;
    }

    private static float fraction(long now, long start, int duration) {
        // Zero duration counts as finished.
        if (duration==0) return 1f;
        return Math.max(0f, Math.min(1f,(now-start)/(float)duration));
    }
    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, easing in and out.
     */
    private static float ease(float t) { return t*t*(3f-2f*t); }
    float lineFraction(long now) { return ease(fraction(now,lineStart,lineDuration)); }
    float line(long now) { return fromLine + (toLine-fromLine)*lineFraction(now); }
    /** The read position is not animated. */
    float read(long now) { return toRead; }
    boolean fading(long now) { return crossfade && fraction(now,lineStart,lineDuration)<1f; }
    float oldLine() { return fromLine; }
    float targetLine() { return toLine; }
    float oldRead() { return oldRead; }
    boolean running(long now) { return fraction(now,lineStart,lineDuration)<1f; }
}
