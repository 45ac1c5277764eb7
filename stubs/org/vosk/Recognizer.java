/*
 * Stand-in for the Vosk speech engine's Recognizer (com.alphacephei:vosk), see Model. It hears the
 * text that the audio carries: each non-zero sample is one UTF-16 code unit of what was said and a
 * zero sample is silence. At least 0.3 s of silence after speech ends an utterance. Results are the
 * engine's JSON: {"partial" : "..."} while speaking and {"text" : "..."} for a whole utterance.
 */
package org.vosk;

import org.json.JSONObject;

public class Recognizer {
    private final int endpoint;
    private final StringBuilder heard = new StringBuilder();
    private String utterance;
    private int silence;

    public Recognizer(Model model, float sampleRate) {
        endpoint = Math.max(1, Math.round(sampleRate * 0.3f));
    }

    /** Returns true once an utterance has ended in silence; getResult then gives it. */
    public boolean acceptWaveForm(short[] data, int length) {
        for (int i = 0; i < length; i++) {
            if (data[i] != 0) {
                silence = 0;
                heard.append((char) data[i]);
            } else if (++silence == endpoint && heard.length() > 0 && utterance == null) {
                utterance = heard.toString();
                heard.setLength(0);
            }
        }
        return utterance != null;
    }

    public String getPartialResult() {
        return "{\"partial\" : " + JSONObject.quote(heard.toString()) + "}";
    }

    /** Gives the ended utterance, or all heard so far, and starts a new utterance. */
    public String getResult() {
        String text = utterance;
        if (text == null) {
            text = heard.toString();
            heard.setLength(0);
        }
        utterance = null;
        return "{\"text\" : " + JSONObject.quote(text) + "}";
    }

    public void close() {
    }
}
