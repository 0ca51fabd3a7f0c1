/*
 * Holds an object's placement, which Object3D reads to build its transform.
 */
package gdxapp.object3d;

import com.badlogic.gdx.math.Vector3;

/**
 * What an object is in the room: its position in metres and its rotation about Y in degrees.
 */
public class WorldObject {

    private final Vector3 realWorldPosition;

    private float rotation;

    public WorldObject(Vector3 realWorldPosition, float rotation) {
        // The passed vector is kept, not copied, so whoever built it shares the live position.
        this.realWorldPosition = realWorldPosition;
        this.rotation = rotation;
    }

    /** The live position: callers move the object by changing it, then update its Object3D. */
    public Vector3 getRealWorldPosition() {
        return realWorldPosition;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
