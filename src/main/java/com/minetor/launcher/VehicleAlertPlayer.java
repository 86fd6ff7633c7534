/*
 * Plays the cues of one VehicleAlertPolicy.Result. Speed cues become tones: SPEED_2 a double
 * beep, otherwise SPEED_1 a single one. Battery, tyre and fuel cues are spoken in Russian through
 * TextToSpeech. The engine starts in the constructor and reports readiness later, so cues that
 * arrive before then wait in a set and are spoken on readiness only if VehicleAlertPolicy.relevant
 * still holds for the latest sample and config; a null sample drops them. Every call is expected
 * on the main thread and none of them blocks. A tone generator that cannot be built, a failed
 * engine or a missing Russian voice silences that part instead of throwing. close releases both,
 * and later updates do nothing.
 */
package com.minetor.launcher;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.minetor.launcher.vehicle.AlertConfig;
import com.minetor.launcher.vehicle.VehicleAlertPolicy;
import com.minetor.launcher.vehicle.VehicleAlertPolicy.Cue;
import com.minetor.launcher.vehicle.VehicleState;

import java.util.EnumSet;
import java.util.Locale;

final class VehicleAlertPlayer {
    private static final Locale RUSSIAN = new Locale("ru", "RU");

    /**
     * Init results are posted here, because the engine may report a failed bind from inside its
     * own constructor, before the speech field is assigned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Built on the first speed cue and retried on the next one if the audio system refused it.
     */
    private ToneGenerator tones;
    /**
     * Null once the engine failed, has no Russian voice or was closed; speech cues are then
     * dropped rather than queued.
     */
    private TextToSpeech speech;
    private boolean speechReady;
    private boolean closed;
    private int utterance;
    private final EnumSet<Cue> pending = EnumSet.noneOf(Cue.class);
    /**
     * The latest update's inputs, used to recheck pending cues when the engine becomes ready.
     */
    private VehicleState latestSample;
    private AlertConfig latestConfig;
    private int latestSpeedLevel;

    VehicleAlertPlayer(Context context) {
        try {
            speech = new TextToSpeech(context.getApplicationContext(),
                    status -> main.post(() -> speechInitialized(status)));
        } catch (RuntimeException e) {
            speech = null;
        }
    }

    /**
     * The elapsed time is not needed: the policy has already decided when each cue is due.
     */
    void update(VehicleState sample, AlertConfig config, VehicleAlertPolicy.Result result,
            long elapsedRealtime) {
        if (closed) return;
        latestSample = sample;
        latestConfig = config;
        latestSpeedLevel = result.speedLevel;
        if (result.cues.contains(Cue.SPEED_2)) tone(ToneGenerator.TONE_PROP_BEEP2);
        else if (result.cues.contains(Cue.SPEED_1)) tone(ToneGenerator.TONE_PROP_BEEP);
        if (sample == null) {
            pending.clear();
            return;
        }
        for (Cue cue : result.cues) {
            if (phrase(cue) == null || speech == null) continue;
            if (speechReady) say(cue);
            else pending.add(cue);
        }
    }

    void close() {
        if (closed) return;
        closed = true;
        pending.clear();
        main.removeCallbacksAndMessages(null);
        if (tones != null) tones.release();
        tones = null;
        shutdownSpeech();
    }

    private void speechInitialized(int status) {
        if (closed || speech == null) return;
        int language = status == TextToSpeech.SUCCESS
                ? speech.setLanguage(RUSSIAN) : TextToSpeech.LANG_NOT_SUPPORTED;
        if (language == TextToSpeech.LANG_MISSING_DATA
                || language == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Without a Russian voice the phrases would be unreadable, so speech stays off.
            pending.clear();
            shutdownSpeech();
            return;
        }
        speechReady = true;
        // EnumSet order: battery before tyres before fuel.
        for (Cue cue : pending) {
            if (VehicleAlertPolicy.relevant(cue, latestSample, latestConfig, latestSpeedLevel))
                say(cue);
        }
        pending.clear();
    }

    private void tone(int type) {
        if (tones == null) {
            try {
                tones = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                return;
            }
        }
        tones.startTone(type);
    }

    /**
     * QUEUE_ADD lets several cues from one update play one after another.
     */
    private void say(Cue cue) {
        speech.speak(phrase(cue), TextToSpeech.QUEUE_ADD, null, "vehicle-alert-" + ++utterance);
    }

    private void shutdownSpeech() {
        speechReady = false;
        if (speech == null) return;
        try {
            speech.stop();
            speech.shutdown();
        } catch (RuntimeException ignored) {
            // A half-bound engine may throw; the instance is abandoned either way.
        }
        speech = null;
    }

    /**
     * The phrases follow the switch labels of SoundAlertsEditor; speed cues have none.
     */
    private static String phrase(Cue cue) {
        switch (cue) {
            case BATTERY_20: return "Заряд батареи 20 процентов";
            case BATTERY_10: return "Заряд батареи 10 процентов";
            case TIRES: return "Давление в шине ниже двух бар";
            case FUEL_LOW: return "Мало топлива в подогревателе";
            case FUEL_EMPTY: return "Топливо в подогревателе закончилось";
            default: return null;
        }
    }
}
