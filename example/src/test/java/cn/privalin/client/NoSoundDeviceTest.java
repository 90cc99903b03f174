package cn.privalin.client;

import static cn.privalin.example.ExampleHost.chat;
import static cn.privalin.example.TestGame.mc;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.privalin.example.TestGame;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Run by its own surefire execution with no ALSA device, so no Clip can open. */
class NoSoundDeviceTest {
    @BeforeAll
    static void start() {
        TestGame.start();
    }

    @Test
    void whenNothingCanPlayTheBlipGoesToTheGamesSoundManager() {
        CommsConfig.holdMinSeconds.set(0.0);
        chat("Alex", "one");
        chat("Steve", "two");
        TestGame.ticks(1);
        CommsConfig.blipEnabled.set(false);
        CommsConfig.goneSoundEnabled.set(false);
        chat("Pilot", "three");
        TestGame.ticks(1);
        // Alex's blip; with no hold, Steve's arrival moves the head on (the low gone sound), then his blip.
        assertEquals(List.of("privalin:comms_blip 1.35 0.55", "privalin:comms_blip 0.7 0.55",
                        "privalin:comms_blip 1.35 0.55"),
                mc().getSoundManager().played().stream()
                        .map(s -> s.getLocation() + " " + s.getPitch() + " " + s.getVolume()).toList());
    }
}
