/*
 * Opens the room in an 800 by 600 desktop window; configuration is public so the tests open their
 * window with the same settings.
 */
package gdxapp;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import gdxapp.screens.room3d.RoomView;

public class DesktopLauncher {

    public static void main(String[] args) {
        new Lwjgl3Application(new RoomView(), configuration());
    }

    public static Lwjgl3ApplicationConfiguration configuration() {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Room");
        config.setWindowedMode(800, 600);
        config.disableAudio(true);
        // A 24-bit depth buffer makes the point read back under the mouse exact enough for the
        // thin ring.
        config.setBackBufferConfig(8, 8, 8, 8, 24, 0, 0);
        // The back buffer asks for 8 bits per channel including alpha, no stencil and 0 samples,
        // so each pixel holds a single sample.
        return config;
    }
}
