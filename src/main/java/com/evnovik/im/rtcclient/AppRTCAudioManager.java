/*
 * Keeps call audio routed for as long as start has run without a matching stop. start saves the
 * current mode and speakerphone flag, then switches to communication mode and reports the chosen
 * device through the events callback. setSpeakerphoneOn reports again on every call. stop restores
 * the saved values and drops the callback. The device is picked in this order: Bluetooth SCO, a
 * wired headset, then speaker or earpiece according to the speakerphone flag.
 */
package com.evnovik.im.rtcclient;

import android.content.Context;
import android.media.AudioManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Audio routing for a call: while started the phone is in communication mode; it reports the device the sound
 * goes to (wired headset or Bluetooth when present, else speaker or earpiece) and switches the speakerphone.
 * stop() puts back the mode and speakerphone state found at start.
 */
public class AppRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeakerphone;
    private boolean running;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns null for a null context, so callers check the result before calling start.
     */
    public static AppRTCAudioManager create(Context context) {
        return context == null ? null : new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        // A second start while running is ignored, so the state saved by the first start is not
        // overwritten with communication mode.
        if (running) return;
        running = true;
        events = audioManagerEvents;
        // Saved before setMode, so stop can put the phone back as it was found.
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        update();
    }

    public void stop() {
        if (!running) return;
        running = false;
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        // Once cleared, a later setSpeakerphoneOn still changes the speaker but reports to no one.
        events = null;
    }

    public void setSpeakerphoneOn(boolean on) {
        // update runs even when nothing changed, so the listener hears the current device after
        // every call.
        if (audioManager.isSpeakerphoneOn() != on) audioManager.setSpeakerphoneOn(on);
        update();
    }

    @SuppressWarnings("deprecation")
    private void update() {
        Set<AudioDevice> available = new LinkedHashSet<>();
        if (audioManager.isBluetoothScoOn()) available.add(AudioDevice.BLUETOOTH);
        if (audioManager.isWiredHeadsetOn()) available.add(AudioDevice.WIRED_HEADSET);
        // Speaker and earpiece are always listed, and the insertion order puts Bluetooth and then
        // headset first in the reported set.
        available.add(AudioDevice.SPEAKER_PHONE);
        available.add(AudioDevice.EARPIECE);
        // With a headset plugged in and speakerphone on, this gives WIRED_HEADSET. With no
        // accessory and speakerphone on, it gives SPEAKER_PHONE.
        AudioDevice selected = available.contains(AudioDevice.BLUETOOTH) ? AudioDevice.BLUETOOTH
                : available.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET
                : audioManager.isSpeakerphoneOn() ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        if (events != null) events.onAudioDeviceChanged(selected, available);
    }
}
