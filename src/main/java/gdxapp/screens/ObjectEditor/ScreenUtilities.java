/*
 * Turns a mouse pixel into the world point drawn there from one depth value read back, so it must
 * run on the GL thread once the scene is drawn.
 */
package gdxapp.screens.ObjectEditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.FloatBuffer;

public class ScreenUtilities {

    /**
     * Shared by all calls and overwritten by each read; e.g. in a 600-high window mouse row 300
     * reads GL row 299, and unproject's own flip of 300.5 gives 299.5, the centre of that row.
     */
    private static final FloatBuffer depth = BufferUtils.newFloatBuffer(1);

    /**
     * The world point of what is drawn under a pixel, from the depth read back at that pixel.
     */
    public static Vector3 getRealWorldPoint(int screenX, int screenY, Camera camera) {
        // GL counts rows up from the bottom of the window.
        Gdx.gl.glReadPixels(screenX, Gdx.graphics.getHeight() - screenY - 1, 1, 1, GL20.GL_DEPTH_COMPONENT, GL20.GL_FLOAT, depth);

        // The depth belongs to the pixel's centre, so the point is unprojected there too.
        return camera.unproject(new Vector3(screenX + 0.5f, screenY + 0.5f, depth.get(0)));
    }
}
