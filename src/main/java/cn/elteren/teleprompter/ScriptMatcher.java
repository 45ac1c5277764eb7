/*
 * Follows a reader through a script by matching speech recognition hypotheses against it and
 * advancing a cursor counted in units. The constructor splits the text into units with character
 * starts, ends and boundary flags. accept() handles each partial or final hypothesis: it first
 * tries an exact or phonetic match just ahead of the cursor, then runs approximate matching of
 * shrinking hypothesis tails over the whole script. A move needs a nearby match, a distant match
 * with no close rival, or a pending candidate confirmed by a later, longer hypothesis. Public
 * instance methods are synchronized, so they share this state one call at a time.
 */
package cn.elteren.teleprompter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScriptMatcher {
    private final int[] script;
    private final int[] offsets, starts;
    private final String original;
    private final boolean[] boundaries;
    private final PhoneticFollow phonetic;
    /**
     * cursor counts script units already read; acceptedLength is the longest evidence length that
     * moved the cursor in this utterance, used to refuse backward moves on hypotheses that did not
     * grow.
     */
    private int cursor, acceptedLength;
    private Candidate pending;
    private String pendingText = "";
    private String lastHypothesis = "", lastLocalHypothesis = "";
    private boolean utteranceClosed = true;

    public ScriptMatcher(String text) { original = text; SpokenText.Text s = SpokenText.of(text); script = s.units; offsets = s.ends; starts = s.starts; boundaries = SpokenText.boundaries(script); phonetic = new PhoneticFollow(script); }
    public static int[] normalize(String text) { return SpokenText.of(text).units; }
    /**
     * The start of the first unread unit, 0 before any progress and the full text length once
     * every unit is read.
     */
    public synchronized int readOffset() { return cursor == 0 ? 0 : cursor >= script.length ? original.length() : starts[cursor]; }
    public synchronized int progress() { return script.length == 0 ? 0 : cursor * 100 / script.length; }
    public synchronized boolean finished() { return script.length > 0 && cursor >= script.length; }
    public synchronized void reset() { cursor = 0; beginUtterance(); }
    /**
     * The cursor becomes the number of leading units whose end is at or before offset, so ends 2,
     * 5 and 9 with offset 5 give cursor 2.
     */
    public synchronized void seek(int offset) { cursor = 0; while (cursor < offsets.length && offsets[cursor] <= offset) cursor++; beginUtterance(); }
    public synchronized void beginUtterance() { lastHypothesis = ""; lastLocalHypothesis = ""; utteranceClosed = true; acceptedLength = 0; clearPending(); }
    private void clearPending() { pending = null; pendingText = ""; }

    public synchronized boolean accept(String spoken, boolean complete) {
        int[] heard = normalize(spoken);
        int[] evidence = heard;
        String localFingerprint = new String(heard, 0, heard.length);
        boolean repeatedLocal = localFingerprint.equals(lastLocalHypothesis);
        lastLocalHypothesis = localFingerprint;
        // For a partial hypothesis, drop a trailing marked span (OPEN ... CLOSE)
        // when fewer than three units follow it.
        if (!complete) {
            int open = -1, close = -1;
            for (int i = 0; i < evidence.length; i++) {
                if (evidence[i] == SpokenText.OPEN) open = i;
                else if (evidence[i] == SpokenText.CLOSE) close = i;
            }
            // Uses the last OPEN and last CLOSE: with length 10, open 3 and close 7 the span is
            // long enough and only two units follow, so evidence keeps the first three units; a
            // CLOSE before the OPEN never cuts.
            if (open >= 0 && close - open > 2 && evidence.length - close - 1 < 3) evidence = Arrays.copyOf(evidence, open);
        }
        String hypothesis = new String(evidence, 0, evidence.length);
        boolean sameUtterance = !utteranceClosed, repeated = hypothesis.equals(lastHypothesis);
        // A partial that does not extend the previous one within the same
        // utterance is a revision; it must not move the cursor backward.
        boolean transcriptRevision = sameUtterance && !lastHypothesis.isEmpty() && !hypothesis.startsWith(lastHypothesis);
        // After a final hypothesis, the next one starts a new utterance.
        if (utteranceClosed) { clearPending(); acceptedLength = 0; }
        utteranceClosed = complete;
        lastHypothesis = hypothesis;
        if (script.length == 0) return false;

        // For a changed hypothesis, first look for an exact or phonetic match
        // just ahead of the reading cursor.
        if (!repeatedLocal && heard.length >= 2) {
            // Uses all heard units, not the trimmed evidence; exactLocalTail returns the cursor
            // itself on no match, so only a result past the cursor moves it.
            int exact = Math.max(exactLocalTail(heard), phonetic.nearbyEnd(heard, cursor));
            if (exact > cursor) { clearPending(); cursor = exact; acceptedLength = Math.max(acceptedLength, evidence.length); return true; }
        }
        // Single-unit hypotheses and unchanged partials carry too little
        // evidence to move the cursor.
        if (evidence.length < 2) { if (complete) clearPending(); return false; }
        if (repeated && !complete) return false;

        // Try progressively shorter tails of the hypothesis.
        int last = Integer.MAX_VALUE;
        // Each tail must fit the evidence and be shorter than the last one tried: 30 units try 30,
        // 24, 16 and 10, while 16 units try 16 and then 10.
        for (int length : new int[]{Math.min(48, evidence.length), 24, 16, 10}) {
            if (length > evidence.length || length >= last) continue;
            last = length;
            int q = SpokenText.safeTailStart(evidence, evidence.length - length);
            int[] query = Arrays.copyOfRange(evidence, q, evidence.length);
            int queryLength = query.length;
            ArrayList<Candidate> matches = match(query);
            // Once a tail has matches, every path below returns unless the best candidate has too
            // many errors; only then is a shorter tail tried.
            if (matches.isEmpty()) continue;

            // Prefer a candidate close to the current reading position.
            Candidate nearby = null;
            for (Candidate c : matches) {
                // Nearby means starting at most three units past the cursor (at it for queries
                // under three units) and ending at most two before it; localScore weighs one error
                // like 250 units of distance.
                if (c.start <= cursor + (queryLength < 3 ? 0 : 3) && c.end >= cursor - 2 && (nearby == null || localScore(c) < localScore(nearby))) nearby = c;
            }
            if (nearby != null) {
                clearPending();
                if (nearby.end <= cursor) return false;
                cursor = nearby.end; acceptedLength = Math.max(acceptedLength, evidence.length); return true;
            }

            Candidate best = null;
            for (Candidate c : matches) {
                if (best == null || c.errors < best.errors || c.errors == best.errors && Math.abs(c.end - cursor) < Math.abs(best.end - cursor)) best = c;
            }
            int separation = Math.max(5, queryLength / 2);
            int second = Integer.MAX_VALUE;
            // Separation for a 24-unit query is 12; with no candidate that far from best, second
            // stays Integer.MAX_VALUE and unique holds.
            for (Candidate c : matches) if (Math.abs(c.start - best.start) >= separation && Math.abs(c.end - best.end) >= separation) second = Math.min(second, c.errors);
            // A distant match is only trusted when no well-separated candidate
            // has a similar error count.
            boolean unique = second - best.errors >= 2;
            // A final utterance may move back to a retake that starts shortly
            // before the cursor.
            boolean localClosedRetake = complete && !sameUtterance && queryLength >= 4 && best.end < cursor && cursor - best.start <= 48;
            if (queryLength < 8 && !localClosedRetake || !unique) { clearPending(); return false; }
            // Within one utterance, do not move backward on a revised or
            // non-growing hypothesis.
            if (best.end < cursor && (transcriptRevision || sameUtterance && evidence.length <= acceptedLength)) { clearPending(); return false; }

            // One error per ten query units, at least one: 24 units allow 2.
            if (best.errors <= Math.max(1, queryLength / 10)) {
                // Confirmation needs a pending candidate, a hypothesis extending pendingText by at
                // least three code points, a start within six units of it and an end two to
                // thirty-two units past its end.
                boolean confirmed = pending != null && !repeated && hypothesis.startsWith(pendingText) && hypothesis.codePointCount(0, hypothesis.length()) - pendingText.codePointCount(0, pendingText.length()) >= 3 && Math.abs(best.start - pending.start) <= 6 && best.end >= pending.end + 2 && best.end <= pending.end + 32;
                // A long final hypothesis with few errors is accepted directly.
                boolean finalStrong = complete && queryLength >= 10 && best.errors <= Math.max(1, queryLength / 10);
                if (confirmed && queryLength >= 10 || finalStrong || localClosedRetake) {
                    clearPending();
                    if (best.end == cursor) return false;
                    cursor = best.end; acceptedLength = Math.max(acceptedLength, evidence.length); return true;
                }
                // The pending candidate is kept while hypotheses keep extending its text near the
                // same start, so growth is measured from its first sighting.
                if (pending == null || !hypothesis.startsWith(pendingText) || Math.abs(best.start - pending.start) > 6) { pending = best; pendingText = hypothesis; }
                return false;
            }
        }
        clearPending(); return false;
    }

    /**
     * Looks for the longest heard tail, 16 down to 4 units and starting on a heard boundary, that
     * equals a script span ending one to twelve units past the cursor on script boundaries. The
     * span must start at or before the cursor, though not exactly one unit behind it. The first
     * hit is returned, otherwise the cursor.
     */
    private int exactLocalTail(int[] heard) {
        boolean[] heardBoundaries = SpokenText.boundaries(heard);
        for (int length = Math.min(16, heard.length); length >= 4; length--) {
            int q = heard.length - length;
            if (!heardBoundaries[q]) continue;
            for (int end = cursor + 1; end <= Math.min(script.length, cursor + 12); end++) {
                int start = end - length;
                if (start < 0 || start > cursor || start < cursor && cursor - start < 2 || !boundaries[start] || !boundaries[end]) continue;
                boolean same = true;
                for (int i = 0; i < length; i++) if (script[start + i] != heard[q + i]) { same = false; break; }
                if (same) return end;
            }
        }
        return cursor;
    }
    private double localScore(Candidate c) { return c.errors * 10.0 + Math.abs(c.end - cursor) * 0.04; }

    /**
     * Approximate substring search by edit distance: the zero first row lets an alignment start
     * anywhere, and the start arrays carry each alignment's first script index beside its cost,
     * using two rows of script length.
     */
    private ArrayList<Candidate> match(int[] heard) {
        int m = heard.length, n = script.length;
        int[] prev = new int[n + 1], next = new int[n + 1], start = new int[n + 1], nextStart = new int[n + 1];
        for (int j = 0; j <= n; j++) start[j] = j;
        for (int i = 1; i <= m; i++) {
            next[0] = i; nextStart[0] = 0;
            for (int j = 1; j <= n; j++) {
                int score = prev[j - 1] + (heard[i - 1] == script[j - 1] ? 0 : 1), s = start[j - 1];
                if (prev[j] + 1 < score) { score = prev[j] + 1; s = start[j]; }
                if (next[j - 1] + 1 < score) { score = next[j - 1] + 1; s = nextStart[j - 1]; }
                next[j] = score; nextStart[j] = s;
            }
            int[] t = prev; prev = next; next = t; t = start; start = nextStart; nextStart = t;
        }
        // Queries under four units must match exactly; longer ones allow a fifth of their length,
        // at least one, so 10 units allow 2.
        int limit = m < 4 ? 0 : Math.max(1, m / 5);
        ArrayList<Candidate> out = new ArrayList<>();
        List<String> heardNumbers = SpokenText.numbers(heard, 0, heard.length);
        for (int j = 1; j <= n; j++) {
            // Each qualifying end becomes its own candidate, so overlapping spans can appear; a
            // span may be at most limit units shorter than the query.
            if (prev[j] > limit || j - start[j] < m - limit || !boundaries[j] || !boundaries[start[j]]) continue;
            // A candidate must contain exactly the same numbers as the query.
            if (!heardNumbers.equals(SpokenText.numbers(script, start[j], j))) continue;
            out.add(new Candidate(start[j], j, prev[j], m));
        }
        return out;
    }
    private static final class Candidate { final int start, end, errors, length; Candidate(int s, int e, int err, int len) { start = s; end = e; errors = err; length = len; } }
}
