/*
 * A WorldObject with no state or behaviour of its own; only its type differs.
 */
package gdxapp.object3d;

import com.badlogic.gdx.math.Vector3;

/**
 * One side of a wall. The gizmo does not attach to it.
 */
public class WallSide extends WorldObject {

    public WallSide(Vector3 realWorldPosition, float rotation) {
        super(realWorldPosition, rotation);
    }
}
