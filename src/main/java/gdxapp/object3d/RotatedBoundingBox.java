/*
 * Keeps eight world-space corners of an object's model box and a transform placed at the box
 * centre. update rewrites both in place from the object's transform, so the list and its vectors
 * stay the same objects, and anyone holding them sees later moves.
 */
package gdxapp.object3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * An object's model box as it is placed in the world.
 */
public class RotatedBoundingBox {

    private final BoundingBox box;

    private final Matrix4 transform = new Matrix4();

    private final List<Vector3> corners = new ArrayList<>();

    public RotatedBoundingBox(BoundingBox box) {
        this.box = box;

        for (int i = 0; i < 8; i++) {
            corners.add(new Vector3());
        }
    }

    public void update(Matrix4 objectTransform) {
        transform.set(objectTransform).translate(box.getCenter(new Vector3()));

        // The first four corners run round the bottom face and the last four round the top, so
        // the first four outline the footprint.
        for (int i = 0; i < 8; i++) {
            // k picks the corner's x and z in the order (min, min), (max, min), (max, max), (min,
            // max); e.g. corner 1 of a box of side 0.5 is (0.25, −0.25, −0.25) before turning.
            int k = i % 4;

            corners.get(i).set(
                    k == 1 || k == 2 ? box.max.x : box.min.x,
                    i < 4 ? box.min.y : box.max.y,
                    k < 2 ? box.min.z : box.max.z
            ).mul(objectTransform);
        }
    }

    /** The box centre in the world, turned with the object. */
    public Matrix4 getTransform() {
        return transform;
    }

    public List<Vector3> getCorners() {
        return corners;
    }
}
