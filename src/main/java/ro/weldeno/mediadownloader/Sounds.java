package ro.weldeno.mediadownloader;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Plays the notification sounds kept as Sounds/NAME.wav in the resources. Where no sound device
 * exists the sound is skipped and the caller goes on.
 */
public class Sounds {
    public static void play(String name) {
        try (InputStream in = Sounds.class.getResourceAsStream("/Sounds/" + name + ".wav")) {
            Clip clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(in)));
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) clip.close();
            });
            clip.start();
        } catch (Exception e) {
            System.err.println("Sound " + name + " not played: " + e);
        }
    }
}
