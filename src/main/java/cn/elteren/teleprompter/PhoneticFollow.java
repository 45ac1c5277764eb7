/*
 * Tracks a reader's place in a script by comparing recently spoken code points with the script
 * text. Both are split into tokens of one character, or one whole inline number, each carrying a
 * pinyin sound. nearbyEnd aligns up to the last 48 spoken tokens against a window of script tokens
 * around the current offset, using dynamic-programming edit costs from distance and gap. It then
 * returns the offset just past the best plausible end token. When that gives no forward move,
 * recentContinuation searches near the cursor for an exact or homophone run of the latest words.
 * The script tokens are built once in the constructor and only read afterwards.
 */
package cn.elteren.teleprompter;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.ArrayList;
import java.util.List;

final class PhoneticFollow {
    // Private-use code points that enclose a number in the unit stream.
    private static final int INLINE_NUMBER_START = 0xE000;
    private static final int INLINE_NUMBER_END = 0xE001;

    /**
     * Token start and end are indices into the constructor's unit array, the same scale as
     * startIndex and nearbyEnd's result.
     */
    private final List<Token> script;

    PhoneticFollow(int[] script) {
        this.script = tokens(script);
    }

    /**
     * Never returns less than startIndex: every exit is startIndex, a larger leap, or a max with
     * startIndex.
     */
    int nearbyEnd(int[] spoken, int startIndex) {
        List<Token> heard = tokens(spoken);
        // The tail checks below read the last two heard tokens, so fewer gives no evidence.
        if (heard.size() < 2) return startIndex;
        int scriptIndex = 0;
        // scriptIndex ends on the token under the cursor, or script.size() when the offset is at
        // or past the end.
        while (scriptIndex < script.size() && script.get(scriptIndex).end() <= startIndex) {
            scriptIndex++;
        }
        int windowStart = Math.max(0, scriptIndex - 48);
        int windowEnd = Math.min(script.size(), scriptIndex + 32);
        int used = Math.min(48, heard.size());
        int first = heard.size() - used;
        // Alignment of the last spoken tokens against a script window around the cursor.
        double[][] cost = new double[used + 1][windowEnd - windowStart + 1];
        int[][] support = new int[used + 1][windowEnd - windowStart + 1];
        int[][] firstScriptIndex = new int[used + 1][windowEnd - windowStart + 1];
        for (int j = 0; j <= windowEnd - windowStart; j++) {
            // An alignment may begin free at any script token up to two past the cursor; starting
            // further ahead costs 1000, blocking unsupported forward jumps.
            cost[0][j] = windowStart + j <= scriptIndex + 2 ? 0 : 1000;
            firstScriptIndex[0][j] = windowStart + j;
        }
        for (int i = 1; i <= used; i++) {
            Token say = heard.get(first + i - 1);
            cost[i][0] = cost[i - 1][0] + gap(say);
            firstScriptIndex[i][0] = windowStart;
            for (int j = 1; j <= windowEnd - windowStart; j++) {
                Token write = script.get(windowStart + j - 1);
                double pair = distance(say, write);
                cost[i][j] = cost[i - 1][j - 1] + pair;
                // Support counts pairs costing at most .45: exact, homophone or near syllable, but
                // not two different numbers (.75).
                support[i][j] = support[i - 1][j - 1] + (pair <= .45 ? 1 : 0);
                // Copied along whichever move wins, so each cell knows the script token where its
                // path began.
                firstScriptIndex[i][j] = firstScriptIndex[i - 1][j - 1];
                if (cost[i - 1][j] + gap(say) < cost[i][j]) {
                    cost[i][j] = cost[i - 1][j] + gap(say);
                    support[i][j] = support[i - 1][j];
                    firstScriptIndex[i][j] = firstScriptIndex[i - 1][j];
                }
                if (cost[i][j - 1] + gap(write) < cost[i][j]) {
                    cost[i][j] = cost[i][j - 1] + gap(write);
                    support[i][j] = support[i][j - 1];
                    firstScriptIndex[i][j] = firstScriptIndex[i][j - 1];
                }
            }
        }
        double best = Double.POSITIVE_INFINITY;
        int leap = startIndex;
        // Candidate j puts the last heard token on script token windowStart+j-1 and the one before
        // on windowStart+j-2, with the prefix from row used-2; used is at least 2.
        for (int j = 2; j <= windowEnd - windowStart; j++) {
            Token write = script.get(windowStart + j - 1);
            double finalWord = distance(heard.get(heard.size() - 1), write);
            double contextWord = distance(heard.get(heard.size() - 2), script.get(windowStart + j - 2));
            int phraseSupport = support[used - 2][j - 2];
            int phraseStart = firstScriptIndex[used - 2][j - 2];
            // 1 means the candidate ends on the cursor token itself; 6 means five tokens past it.
            int forwardReach = windowStart + j - scriptIndex;
            // The .48 sum lets a near syllable (.4) pair with a homophone (.08), but not two near
            // syllables (.8).
            boolean tailAligned = finalWord <= .45 && contextWord <= .45 && finalWord + contextWord <= .48;
            // With at least two prefix hits starting at or before the cursor, a step of up to six
            // tokens may accept a weaker tail.
            boolean bridged = phraseSupport >= 2 && phraseStart <= scriptIndex && forwardReach > 0 && forwardReach <= 6;
            boolean skippedOne = bridged && finalWord <= .45 && contextWord <= 1.0;
            boolean spokeSkip = bridged && forwardReach <= 2 && finalWord <= 1.0 && contextWord <= .45;
            double phraseScore = tailAligned || skippedOne || spokeSkip
                    ? cost[used - 2][j - 2] + contextWord + finalWord : 1000.0;
            int phraseHits = phraseSupport + (contextWord <= .45 ? 1 : 0) + (finalWord <= .45 ? 1 : 0);
            int exactStart = firstScriptIndex[used - 1][j - 1];
            // An exact or homophone last word may instead close the one-token-shorter alignment
            // from row used-1 when that is cheaper.
            if (finalWord <= .08 && forwardReach > 0 && forwardReach <= 6
                    && exactStart <= scriptIndex && support[used - 1][j - 1] >= 2
                    && cost[used - 1][j - 1] + finalWord < phraseScore) {
                phraseScore = cost[used - 1][j - 1] + finalWord;
                phraseHits = support[used - 1][j - 1] + 1;
                phraseStart = exactStart;
            }
            int matchedScriptSpan = windowStart + j - phraseStart;
            if (matchedScriptSpan <= 0) continue;
            // With used = 10 this needs ceil(6.0) = 6 hits, and over a span of 10 script tokens
            // denseMatch needs 5.5, so also 6.
            boolean enoughWords = phraseHits >= Math.max(2, Math.ceil(used * .6));
            boolean denseMatch = phraseHits >= matchedScriptSpan * .55;
            // Under four spoken tokens, every token must hit, the phrase must start at or before
            // the cursor, and the cost must stay within .3.
            boolean enoughSpeech = used >= 4 || phraseHits >= used && phraseStart <= scriptIndex && phraseScore <= .3;
            if (!enoughWords || !denseMatch || !enoughSpeech || phraseScore > used * .48 || phraseStart > scriptIndex + 2) {
                continue;
            }
            // Average cost plus .003 per token of distance from the cursor, e.g. .8/10 + 3*.003 =
            // .089, so nearer candidates win near-ties.
            double score = phraseScore / used + Math.abs(windowStart + j - scriptIndex) * .003;
            if (score < best) {
                best = score;
                leap = write.end();
            }
        }
        // Offers recentContinuation's result only when the alignment found no forward move.
        return leap > startIndex ? leap : Math.max(startIndex, recentContinuation(heard, scriptIndex));
    }

    /**
     * Returns the end offset of the nearest script run matching the latest heard tokens at cost
     * .08 or less, else the cursor token's start.
     */
    private int recentContinuation(List<Token> heard, int scriptIndex) {
        if (scriptIndex == 0) return 0;
        // Longer runs are tried first; the first length with any match decides.
        for (int words = Math.min(8, heard.size()); words >= 2; words--) {
            int best = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int start = Math.max(0, scriptIndex - 12); start + words <= script.size()
                    && start <= scriptIndex + 8; start++) {
                // && binds tighter: starts past cursor+2 need 3 words, past +3 need 4, and past +4
                // need earlier speech matching the text just before the cursor.
                if (start > scriptIndex + 2 && words < 3 || start > scriptIndex + 3 && words < 4
                        || start > scriptIndex + 4
                        && !overlapsReadContext(heard, heard.size() - words, scriptIndex)) {
                    continue;
                }
                boolean exact = true;
                for (int i = 0; i < words; i++) {
                    if (distance(heard.get(heard.size() - words + i),
                            script.get(start + i)) > .08) {
                        exact = false;
                        break;
                    }
                }
                if (exact) {
                    int end = start + words;
                    // Among matches of one length, the end closest to the cursor wins.
                    int delta = Math.abs(end - scriptIndex);
                    if (delta < bestDistance) {
                        bestDistance = delta;
                        best = end;
                    }
                }
            }
            if (best >= 0) return script.get(best - 1).end();
        }
        // With scriptIndex above zero the script is non-empty, so the last-token case is reachable
        // only when the cursor is past the end.
        return scriptIndex < script.size() ? script.get(scriptIndex).start()
                : script.get(script.size() - 1).end();
    }

    /**
     * True when some three consecutive heard tokens, ending at or before firstSpokenIndex and at
     * most 48 back, match the three script tokens ending at readEnd, for a readEnd up to three
     * before the cursor.
     */
    private boolean overlapsReadContext(List<Token> heard, int firstSpokenIndex, int scriptIndex) {
        // The lower bound of 3 keeps readEnd - 3 a valid index.
        for (int readEnd = scriptIndex; readEnd >= Math.max(3, scriptIndex - 3); readEnd--) {
            for (int spokenStart = Math.max(0, firstSpokenIndex - 48);
                 spokenStart + 3 <= firstSpokenIndex; spokenStart++) {
                boolean exact = true;
                for (int i = 0; i < 3; i++) {
                    if (distance(heard.get(spokenStart + i), script.get(readEnd - 3 + i)) > .08) {
                        exact = false;
                        break;
                    }
                }
                if (exact) return true;
            }
        }
        return false;
    }

    /**
     * Every skipped token costs .9 whatever it holds, just under the 1.0 of a mismatched pair.
     */
    private static double gap(Token token) {
        return .9;
    }

    /**
     * Costs rise: same text 0, homophone .08, near syllable .4, two different numbers .75, other
     * mismatch 1.0.
     */
    private static double distance(Token spoken, Token written) {
        if (spoken.text().equals(written.text()) && spoken.number() == written.number()) return 0;
        if (spoken.number() && written.number()) return .75;
        // The non-empty check stops two soundless tokens, such as two punctuation marks, from
        // counting as homophones.
        if (!spoken.sound().isEmpty() && spoken.sound().equals(written.sound())) return .08;
        if (spoken.number() || written.number()) return 1.0;
        if (!spoken.sound().isEmpty() && !written.sound().isEmpty()
                && near(spoken.sound(), written.sound())) return .4;
        return 1;
    }

    /**
     * E.g. ZHANG vs ZAN: folding gives ZANG, trimming NG to N gives ZAN, so they are near.
     */
    private static boolean near(String spoken, String written) {
        if (spoken.length() < 2 || written.length() < 2) return false;
        String a = spoken.replace("ZH", "Z").replace("CH", "C").replace("SH", "S");
        String b = written.replace("ZH", "Z").replace("CH", "C").replace("SH", "S");
        if (a.equals(b)) return true;
        if (a.endsWith("NG")) a = a.substring(0, a.length() - 1);
        if (b.endsWith("NG")) b = b.substring(0, b.length() - 1);
        if (a.equals(b)) return true;
        // The one-letter test uses the unfolded strings, so e.g. MA vs BA is near.
        if (spoken.length() != written.length()) return false;
        int differences = 0;
        for (int i = 0; i < spoken.length(); i++) {
            if (spoken.charAt(i) != written.charAt(i)) differences++;
        }
        return differences == 1;
    }

    /**
     * E.g. units E000, '1', '2', E001, '中' give token "12" spanning 0..4, then "中" spanning 4..5.
     */
    private static List<Token> tokens(int[] units) {
        List<Token> tokens = new ArrayList<>();
        for (int i = 0; i < units.length; i++) {
            int start = i;
            boolean number = units[i] == INLINE_NUMBER_START;
            String text;
            String sound = "";
            if (number) {
                StringBuilder digits = new StringBuilder();
                // Leaves i on the end marker, or at units.length when the number is unterminated.
                while (++i < units.length && units[i] != INLINE_NUMBER_END) {
                    digits.appendCodePoint(units[i]);
                }
                text = digits.toString();
                if (text.length() == 1 && text.charAt(0) >= '0' && text.charAt(0) <= '9') {
                    // A single digit takes its Chinese numeral's sound, so a spoken 五 matches a
                    // written 5 as a homophone.
                    sound = Pinyin.toPinyin("零一二三四五六七八九".charAt(text.charAt(0) - '0'));
                }
            } else {
                text = new String(Character.toChars(units[i]));
                // Only BMP characters can get a sound; supplementary code points keep an empty
                // one.
                if (units[i] <= Character.MAX_VALUE && Pinyin.isChinese((char) units[i])) {
                    sound = Pinyin.toPinyin((char) units[i]);
                }
            }
            tokens.add(new Token(
                    text, sound, number, start, Math.min(i + 1, units.length)));
        }
        return tokens;
    }

    private record Token(String text, String sound, boolean number, int start, int end) {
    }
}
