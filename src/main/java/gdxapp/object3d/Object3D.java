/*
 * Places a model instance from its WorldObject's position and Y rotation, and keeps a box round it
 * in world space that dst uses to measure the gap to another object. updatePosition rebuilds the
 * transform and must be called after the WorldObject changes, or the corners lag behind. dst
 * splits the gap into a height part and a footprint part in XZ, then joins them with Pythagoras.
 */
package gdxapp.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import java.util.List;

/**
 * The drawn object of a world object.
 */
public class Object3D extends ModelInstance {

    private final WorldObject worldObject;

    private final RotatedBoundingBox rotatedBoundingBox;

    public Object3D(Model model, WorldObject worldObject) {
        super(model);
        this.worldObject = worldObject;
        // Built before updatePosition, which updates it; the box is taken while the transform is
        // still the identity, so it is the model's own box.
        this.rotatedBoundingBox = new RotatedBoundingBox(calculateBoundingBox(new BoundingBox()));

        updatePosition();
    }

    public void updatePosition() {
        // Translation first and rotation second, so the model turns about its own origin and then
        // moves to the position; rotation is in degrees.
        transform.setToTranslation(worldObject.getRealWorldPosition()).rotate(Vector3.Y, worldObject.getRotation());
        rotatedBoundingBox.update(transform);
    }

    /**
     * The gap between the two boxes, 0 where they touch or overlap. Both turn about Y only, so the
     * gap is made of the one between their footprints and the one between their heights.
     */
    public float dst(Object3D other) {
        List<Vector3> corners = rotatedBoundingBox.getCorners();
        List<Vector3> otherCorners = other.getRotatedBoundingBox().getCorners();

        // Corner 0 lies on the bottom face and corner 4 on the top; e.g. bottoms 0 and 0.65 with
        // tops 0.5 and 1.15 give max(0 − 1.15, 0.65 − 0.5) = 0.15.
        float vertical = Math.max(0, Math.max(corners.get(0).y - otherCorners.get(4).y, otherCorners.get(0).y - corners.get(4).y));
        float horizontal = 0;

        if (!Intersector.overlapConvexPolygons(footprint(corners), footprint(otherCorners), null)) {
            // Both directions are needed because, once a box is turned, the nearest point can be a
            // corner of either box against an edge of the other.
            horizontal = Math.min(footprintGap(corners, otherCorners), footprintGap(otherCorners, corners));
        }

        return (float) Math.hypot(horizontal, vertical);
    }

    private static float[] footprint(List<Vector3> corners) {
        float[] vertices = new float[8];

        for (int i = 0; i < 4; i++) {
            vertices[2 * i] = corners.get(i).x;
            vertices[2 * i + 1] = corners.get(i).z;
        }
        return vertices;
    }

    /** The least distance from a footprint corner of one box to a footprint edge of the other. */
    private static float footprintGap(List<Vector3> corners, List<Vector3> edges) {
        float gap = Float.POSITIVE_INFINITY;

        for (int i = 0; i < 4; i++) {
            Vector3 start = edges.get(i);
            Vector3 end = edges.get((i + 1) % 4);

            for (int j = 0; j < 4; j++) {
                Vector3 corner = corners.get(j);
                gap = Math.min(gap, Intersector.distanceSegmentPoint(start.x, start.z, end.x, end.z, corner.x, corner.z));
            }
        }
        return gap;
    }

    public WorldObject getWorldObject() {
        return worldObject;
    }

    public RotatedBoundingBox getRotatedBoundingBox() {
        return rotatedBoundingBox;
    }
}
