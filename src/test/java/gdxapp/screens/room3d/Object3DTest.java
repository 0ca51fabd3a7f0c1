/*
 * Checks corner and centre placement and dst on the room's first two boxes, moved on the GL thread
 * with place. place changes the live position vector in place, sets the rotation and calls
 * updatePosition, which the corners and transform need before they show the move.
 */
package gdxapp.screens.room3d;

import static gdxapp.screens.room3d.RoomWindow.gl;
import static gdxapp.screens.room3d.RoomWindow.restart;
import static gdxapp.screens.room3d.RoomWindow.room;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import gdxapp.object3d.Object3D;

import org.junit.jupiter.api.Test;

/**
 * The rules that the drags and snaps rest on, on the room's two boxes of side 0.5.
 */
class Object3DTest {

    private static void place(Object3D box, float x, float y, float z, float rotation) throws Exception {
        gl(() -> {
            box.getWorldObject().getRealWorldPosition().set(x, y, z);
            box.getWorldObject().setRotation(rotation);
            box.updatePosition();
            return null;
        });
    }

    @Test
    void cornersAndCentreFollowPositionAndRotation() throws Exception {
        restart();
        Object3D box = room.actors.get(0);
        place(box, 1, 0.25f, 2, 90);

        Vector3 centre = box.getRotatedBoundingBox().getTransform().getTranslation(new Vector3());
        assertTrue(centre.epsilonEquals(1, 0.25f, 2, 1e-5f), centre.toString());
        assertEquals(90, box.getRotatedBoundingBox().getTransform().getRotation(new Quaternion()).getAngleAround(Vector3.Y), 1e-3f);
        // The corner at +x, -y, -z of the model turns to -x, -z.
        Vector3 corner = box.getRotatedBoundingBox().getCorners().get(1);
        // Corner 1 is (0.25, −0.25, −0.25) in the model; 90 degrees about Y sends it to (−0.25,
        // −0.25, −0.25), and adding the position (1, 0.25, 2) gives the expected point.
        assertTrue(corner.epsilonEquals(0.75f, 0, 1.75f, 1e-5f), corner.toString());
    }

    @Test
    void dstIsTheGapBetweenTheBoxes() throws Exception {
        restart();
        Object3D a = room.actors.get(0);
        Object3D b = room.actors.get(1);
        place(a, 0, 0.25f, 0, 0);

        place(b, 0.5f, 0.25f, 0, 0);
        // a spans x −0.25 to 0.25 and b spans 0.25 to 0.75, so their faces meet.
        assertEquals(0, a.dst(b), 1e-5f, "touching");
        place(b, 0.3f, 0.25f, 0.1f, 30);
        assertEquals(0, a.dst(b), 1e-5f, "overlapping");
        place(b, 0.6f, 0.25f, 0, 0);
        // b now starts at 0.35, which is 0.1 past a's face at 0.25.
        assertEquals(0.1f, a.dst(b), 1e-5f, "side by side");
        place(b, 0.6f, 0.9f, 0, 0);
        // b's bottom at 0.65 is 0.15 above a's top at 0.5; the reversed call also checks that dst
        // gives the same result either way round.
        assertEquals(Math.hypot(0.1, 0.15), b.dst(a), 1e-5f, "apart in height too");
        // Turned by 45 degrees, the box's nearest corner is 0.25 * sqrt(2) from its centre.
        place(b, 0.35f + 0.25f * (float) Math.sqrt(2), 0.25f, 0, 45);
        // b's nearest corner lands at x 0.35, which is 0.1 from a's face.
        assertEquals(0.1f, a.dst(b), 1e-5f, "corner to face");
    }
}
