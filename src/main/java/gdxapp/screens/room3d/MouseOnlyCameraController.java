/*
 * Wraps the camera given at construction and hands it back; it reads no input itself.
 */
package gdxapp.screens.room3d;

import com.badlogic.gdx.graphics.Camera;

/**
 * Holds the camera that the room is drawn with.
 */
public class MouseOnlyCameraController {

    private final Camera currentCamera;

    public MouseOnlyCameraController(Camera currentCamera) {
        this.currentCamera = currentCamera;
    }

    public Camera getCurrentCamera() {
        return currentCamera;
    }
}
