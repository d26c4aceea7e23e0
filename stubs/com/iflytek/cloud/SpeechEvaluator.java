// Stand-in for the iFlytek cloud speech evaluator (com.iflytek.cloud), which records the microphone and
// scores the reading; neither the service nor a microphone is here. The run supplies the spoken take:
//   SpeechEvaluator.setNextTake(byte[] wav, float totalScore)
// The next startEvaluating takes it (once): onBeginOfSpeech, the wav is written to the
// "ise_audio_path" parameter, and when speech ends (posted to the main thread, or at once on
// stopEvaluating) onEndOfSpeech then onResult(<total_score value="totalScore"/> XML, isLast = true).
// With no take given, startEvaluating reports onError(SpeechError) instead.
// destroy() ends the evaluator: a result still pending is dropped.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {
    private static byte[] nextWav;
    private static float nextScore;

    private final Map<String, String> parameters = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable endOfSpeech;

    /** The run's hook: the take the next evaluation hears, and the score the service gives it. */
    public static synchronized void setNextTake(byte[] wav, float totalScore) {
        nextWav = wav;
        nextScore = totalScore;
    }

    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        SpeechEvaluator evaluator = new SpeechEvaluator();
        if (listener != null) listener.onInit(0);
        return evaluator;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public void startEvaluating(String text, String params, final EvaluatorListener listener) {
        byte[] wav;
        float score;
        synchronized (SpeechEvaluator.class) {
            wav = nextWav;
            score = nextScore;
            nextWav = null;
        }
        if (endOfSpeech != null) main.removeCallbacks(endOfSpeech);
        endOfSpeech = null;
        if (wav == null) {
            main.post(() -> listener.onError(new SpeechError("no speech")));
            return;
        }
        // This stub never calls onVolumeChanged, which the SDK calls while it records.
        listener.onBeginOfSpeech();
        try {
            save(wav, parameters.get("ise_audio_path"));
        } catch (IOException e) {
            main.post(() -> listener.onError(new SpeechError(e.toString())));
            return;
        }
        final String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml_result><read_sentence><rec_paper>"
                + "<total_score value=\"" + score + "\"/></rec_paper></read_sentence></xml_result>";
        endOfSpeech = new Runnable() {
            @Override
            public void run() {
                if (endOfSpeech != this) return;
                endOfSpeech = null;
                listener.onEndOfSpeech();
                listener.onResult(new EvaluatorResult(xml), true);
            }
        };
        main.post(endOfSpeech);
    }

    /** Ends the speech now; the result follows at once. */
    public void stopEvaluating() {
        Runnable r = endOfSpeech;
        if (r != null) {
            main.removeCallbacks(r);
            r.run();
        }
    }

    /** Releases the evaluator; an evaluation still running ends with no result. */
    public boolean destroy() {
        if (endOfSpeech != null) main.removeCallbacks(endOfSpeech);
        endOfSpeech = null;
        return true;
    }

    public boolean isEvaluating() {
        return endOfSpeech != null;
    }

    private static void save(byte[] wav, String path) throws IOException {
        if (path == null) throw new IOException("ise_audio_path not set");
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
    }
}
