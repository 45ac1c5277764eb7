/*
 * Stand-in for the Vosk speech engine's Model (com.alphacephei:vosk). The served library carries
 * native code for x86-64 Linux only and no registry serves the Chinese model, so this plain
 * replacement lets the app run under Robolectric on any machine. It only opens the unpacked model
 * folder; recognition is done by the stand-in Recognizer. A device build uses the real Vosk
 * Android library and model instead.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model: " + path);
    }
}
