/*
 * Unpacks a speech-model zip bundled in the app assets into app-private storage once, then builds
 * one Vosk Model that every caller shares. All work runs on a single background thread, so
 * concurrent load calls queue up and the static model field is only touched from that thread. The
 * callback also fires on that thread, with either the cached model or a failure message. A marker
 * file written after a successful extract-and-open lets later launches skip extraction.
 */
package cn.elteren.teleprompter;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.vosk.Model;

final class ModelLoader {
    interface Callback {
        void ready(Model model);

        void failed(String reason);
    }

    /**
     * Cached after the first successful construction and read or written only inside worker tasks,
     * which the single-thread executor runs one at a time, so no lock is needed.
     */
    private static Model model;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static void load(Context source, Callback callback) {
        // The application context is used so the queued task does not keep the caller's own
        // context alive.
        Context context = source.getApplicationContext();
        worker.execute(() -> {
            try {
                if (model == null) {
                    File base = new File(context.getFilesDir(), "speech");
                    File extracted = new File(base, "vosk-model-small-cn-0.22");
                    File ready = new File(base, "ready-v1");
                    // The marker is created only after the Model has opened, so an interrupted
                    // extraction leaves no marker and the next load extracts again over the
                    // partial files.
                    if (!ready.exists()) {
                        if (!base.isDirectory() && !base.mkdirs()) throw new IOException("无法准备模型目录");
                        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(context.getAssets().open("model-cn.zip")))) {
                            ZipEntry entry;
                            byte[] buffer = new byte[32 * 1024];
                            // The trailing separator makes the prefix check require a real child
                            // path; without it a sibling such as "speech2" would pass startsWith.
                            String home = base.getCanonicalPath() + File.separator;
                            while ((entry = zip.getNextEntry()) != null) {
                                File output = new File(base, entry.getName());
                                // Reject entries that would land outside the model directory.
                                if (!output.getCanonicalPath().startsWith(home)) throw new IOException("模型路径无效");
                                if (entry.isDirectory()) {
                                    if (!output.isDirectory() && !output.mkdirs()) throw new IOException("无法创建模型目录");
                                    continue;
                                }
                                File parent = output.getParentFile();
                                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("模型空间不足");
                                // zip.read returns -1 at the end of the current entry, so each
                                // copy loop writes exactly one entry.
                                try (OutputStream file = new BufferedOutputStream(new FileOutputStream(output))) {
                                    int read;
                                    while ((read = zip.read(buffer)) != -1) file.write(buffer, 0, read);
                                }
                            }
                        }
                        // The model is assigned before the marker is created; if createNewFile
                        // then fails, failed is reported but the model stays cached, so later
                        // calls in this process get ready.
                        model = new Model(extracted.getAbsolutePath());
                        if (!ready.createNewFile()) throw new IOException("模型状态保存失败");
                    } else {
                        model = new Model(extracted.getAbsolutePath());
                    }
                }
                callback.ready(model);
            } catch (Exception | LinkageError error) {
                // LinkageError is caught as well, so a missing native library becomes a failure
                // callback instead of ending the worker thread.
                callback.failed("中文模型未就绪：" + error.getMessage());
            }
        });
    }
}
