/*
 * Captures 16 kHz mono 16-bit microphone audio on a dedicated thread and feeds it to a Vosk
 * Recognizer, reporting partial and final text, loudness, silencing and input-device changes
 * through Listener. start spawns the thread, which owns the AudioRecord and Recognizer and
 * releases both in its finally block. stop clears the shared running flag, stops the recorder so a
 * blocking read returns, then waits briefly for the thread. The audio field lets stop and the
 * routing callback reach the recorder that the thread created. Routing-callback reports arrive on
 * the main executor; all other listener calls come from the capture thread.
 */
package cn.elteren.teleprompter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

final class OfflineSpeech {
    interface Listener {
        void text(String text, boolean finalResult);

        void level(double rms);

        void input(String device, boolean changed);

        void silenced(boolean silenced);

        void error(String reason);
    }

    /**
     * Volatile because stop writes it from the caller's thread, the capture thread clears it in
     * finally, and the main-executor callback reads it.
     */
    private volatile boolean running;
    private volatile AudioRecord audio;
    /**
     * Holds the thread from the latest start so stop can join it.
     */
    private Thread thread;

    boolean isRunning() {
        return running;
    }

    void start(Context context, Model model, Listener listener) {
        // A second start during an active session is ignored; running becomes false again only in
        // stop or the capture thread's finally.
        if (running) return;
        running = true;
        thread = new Thread(() -> {
            AudioRecord current = null;
            Recognizer recognizer = null;
            try {
                // Id of the last reported input device, -1 until the first report; shared by the
                // main-executor callback and the polling in the read loop.
                AtomicInteger routed = new AtomicInteger(-1);
                int minimum = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) throw new IllegalStateException("不支持本地识别所需的录音格式");
                // The buffer is at least twice the minimum and at least 6400 bytes, which is 3200
                // samples or 0.2 s at 16000 Hz; a minimum of 1280 gives 6400.
                AudioRecord.Builder builder = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(16000)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(Math.max(minimum * 2, 6400));
                builder.setPrivacySensitive(false);
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("请开启麦克风权限");
                }
                current = builder.build();
                audio = current;
                if (current.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("麦克风初始化失败");
                // Track silencing and input routing changes for this session.
                current.registerAudioRecordingCallback(context.getMainExecutor(), new AudioManager.AudioRecordingCallback() {
                    @Override
                    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configurations) {
                        // Reads the field rather than the captured recorder, so callbacks arriving
                        // after finally has cleared audio do nothing.
                        AudioRecord active = audio;
                        if (active == null || !running) return;
                        for (AudioRecordingConfiguration configuration : configurations) {
                            // Configurations cover every recording on the device; only the entry
                            // for this recorder's session is used.
                            if (configuration.getClientAudioSessionId() != active.getAudioSessionId()) continue;
                            listener.silenced(configuration.isClientSilenced());
                            try {
                                reportInput(configuration.getAudioDevice(), routed, listener);
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                });
                recognizer = new Recognizer(model, 16000.0f);
                // A stop during the recognizer's construction ends the session here, and finally
                // still releases both objects.
                if (!running) return;
                current.startRecording();
                // 1600 samples is 100 ms of audio at 16 kHz.
                short[] data = new short[1600];
                String lastPartial = "";
                int ticks = 0;
                while (running) {
                    int count = current.read(data, 0, data.length, AudioRecord.READ_BLOCKING);
                    // A negative count after stop has cleared running counts as a normal end, not
                    // an error.
                    if (count < 0) {
                        if (running) throw new IllegalStateException("收音中断（" + count + "）");
                        break;
                    }
                    if (count == 0) continue;
                    double sum = 0.0;
                    // RMS of the chunk: samples 3 and -4 give (9+16)/2 = 12.5, and sqrt gives
                    // about 3.54.
                    for (int i = 0; i < count; i++) sum += (double) data[i] * data[i];
                    listener.level(Math.sqrt(sum / count));
                    // Every tenth read, about once a second, polls the active configuration as a
                    // backup to the routing callback.
                    if (++ticks % 10 == 0) {
                        try {
                            AudioRecordingConfiguration configuration = current.getActiveRecordingConfiguration();
                            if (configuration != null) {
                                listener.silenced(configuration.isClientSilenced());
                                reportInput(configuration.getAudioDevice(), routed, listener);
                            }
                        } catch (RuntimeException ignored) {
                        }
                    }
                    // acceptWaveForm returns true when an utterance is finalized; the result JSON
                    // then carries "text" instead of "partial".
                    boolean complete = recognizer.acceptWaveForm(data, count);
                    String json = complete ? recognizer.getResult() : recognizer.getPartialResult();
                    JSONObject result = new JSONObject(json);
                    String value = result.optString(complete ? "text" : "partial", "");
                    // Final results are always delivered, even when empty; partials are delivered
                    // only when non-empty and different from the last one.
                    if (complete || (!value.isEmpty() && !value.equals(lastPartial))) {
                        if (running) listener.text(value, complete);
                    }
                    // Reset after a final so the next utterance's first partial is reported even
                    // if it matches the old one.
                    lastPartial = complete ? "" : value;
                }
            } catch (Exception | LinkageError error) {
                // Errors raised after stop has cleared running are not reported.
                if (running) listener.error("收音失败：" + error.getMessage());
            } finally {
                // Clears running and audio before releasing, so stop and late callbacks no longer
                // reach the recorder.
                running = false;
                audio = null;
                if (current != null) {
                    try {
                        current.stop();
                    } catch (Exception ignored) {
                    }
                    current.release();
                }
                if (recognizer != null) recognizer.close();
            }
        }, "offline-speech");
        thread.start();
    }

    /**
     * getAndSet suppresses repeats; changed is false only for the first report. For example,
     * built-in id 5 first gives input(name, false), wired id 9 next gives input(name, true), and
     * id 9 again gives nothing.
     */
    private static void reportInput(AudioDeviceInfo device, AtomicInteger routed, Listener listener) {
        if (device == null) return;
        int previous = routed.getAndSet(device.getId());
        if (previous == device.getId()) return;
        String name;
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET -> name = "有线麦克风";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> name = "蓝牙麦克风";
            case AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> name = "USB麦克风";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC -> name = "手机麦克风";
            default -> name = "外接麦克风";
        }
        listener.input(name, previous != -1);
    }

    void stop() {
        running = false;
        AudioRecord current = audio;
        if (current != null) {
            try {
                current.stop();
            } catch (Exception ignored) {
            }
        }
        // The identity check avoids a self-join when a listener calls stop on the capture thread;
        // the join waits at most 500 ms and may return while the thread is still finishing.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(500);
            } catch (InterruptedException error) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
