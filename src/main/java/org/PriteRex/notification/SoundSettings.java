/*
 * Immutable value pairing a Bukkit Sound with the volume and pitch to play it at, read back
 * through plain getters.
 */
package org.PriteRex.notification;

import org.bukkit.Sound;

/**
 * The sound played for one notification type.
 */
public class SoundSettings {
    private final Sound sound;
    private final float volume;
    private final float pitch;

    public SoundSettings(Sound sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    public Sound getSound() { return sound; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
}
