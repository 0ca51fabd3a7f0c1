/*
 * Drives the transform gizmo through the running room window. Each test recreates the scene, takes
 * the unturned box a and the box b turned 30 degrees, and sends mouse events through the installed
 * input processor. Selection is published on the GL thread, as a click would publish it. Helpers
 * find arrow and ring points from the box centre and its turn, and judge drawn colours by hue
 * alone, since lighting changes their brightness.
 */
package gdxapp.screens.room3d;

import static gdxapp.screens.room3d.RoomWindow.click;
import static gdxapp.screens.room3d.RoomWindow.drag;
import static gdxapp.screens.room3d.RoomWindow.gl;
import static gdxapp.screens.room3d.RoomWindow.mouseAt;
import static gdxapp.screens.room3d.RoomWindow.pixel;
import static gdxapp.screens.room3d.RoomWindow.press;
import static gdxapp.screens.room3d.RoomWindow.release;
import static gdxapp.screens.room3d.RoomWindow.restart;
import static gdxapp.screens.room3d.RoomWindow.room;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import dressing.events.Event;
import dressing.events.EventBus;

import gdxapp.object3d.Object3D;
import gdxapp.scenes.SceneEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The gizmo, driven with the mouse on the room as the start joins it.
 */
class GizmoTest {

    private Object3D a;
    private Object3D b;

    @BeforeEach
    void startAgain() throws Exception {
        restart();
        a = room.actors.get(0);
        b = room.actors.get(1);
    }

    private static void select(Object3D object) throws Exception {
        gl(() -> {
            EventBus.publish(new Event(SceneEvent.OBJECT_SELECTED.name(), object));
            return null;
        });
    }

    private static Vector3 centre(Object3D object) {
        // Read from the box transform, so it is the box middle in world space as of the last
        // updatePosition.
        return object.getRotatedBoundingBox().getTransform().getTranslation(new Vector3());
    }

    private static Vector3 position(Object3D object) {
        // Copied because the live vector changes as the gizmo moves the object.
        return object.getWorldObject().getRealWorldPosition().cpy();
    }

    private static Vector3 turned(Object3D object, Vector3 axis) {
        // Vector3.rotate takes degrees, as WorldObject stores them; e.g. X turned by b's 30
        // degrees is about (0.866, 0, −0.5).
        return axis.cpy().rotate(Vector3.Y, object.getWorldObject().getRotation());
    }

    /** Halfway along an arrow, which runs from 0.05 to 0.25 from the centre. */
    private static int[] onArrow(Object3D object, Vector3 axis) {
        return mouseAt(centre(object).add(turned(object, axis).scl(0.15f)));
    }

    private static int[] onRing(Object3D object) {
        // A point 0.4 along world −x from the centre, where the tests expect the ring to be drawn.
        return mouseAt(centre(object).sub(0.4f, 0, 0));
    }

    private static boolean shows(Color pixel, Color colour) {
        // Normalising drops brightness, so only hue counts: a shaded red (0.8, 0.1, 0.1) scores
        // 0.985 against RED, while grey (0.5, 0.5, 0.5) scores 0.577.
        return new Vector3(pixel.r, pixel.g, pixel.b).nor().dot(colour.r, colour.g, colour.b) > 0.9f;
    }

    private static void assertNear(Vector3 expected, Vector3 actual) {
        assertTrue(expected.epsilonEquals(actual, 1e-4f), expected + " != " + actual);
    }

    @Test
    void clickSelectsABoxAndNothingElse() throws Exception {
        // The start's click publishes the box under the mouse, and the gizmo sits on it.
        click(mouseAt(centre(b)));
        // Copied so that later moves of the gizmo leave the checked matrix as it was.
        Matrix4 gizmo = room.transformManager.getMovementController().transform.cpy();
        assertNear(centre(b), gizmo.getTranslation(new Vector3()));
        // The gizmo turns with the box, 30 degrees about Y.
        assertEquals(30, gizmo.getRotation(new Quaternion(), true).getAngleAround(Vector3.Y), 0.01f);
        assertTrue(shows(pixel(onArrow(b, Vector3.X)), Color.RED));

        // A click high in the window, away from the boxes, must remove the gizmo.
        click(new int[] {400, 40});
        assertFalse(shows(pixel(onArrow(b, Vector3.X)), Color.RED));

        select(a);
        click(new int[] {5, 595});
        assertFalse(shows(pixel(onArrow(a, Vector3.X)), Color.RED));

        select(a);
        // While the manager is inactive, a new selection must leave the gizmo on a.
        room.transformManager.setActive(false);
        select(b);
        assertNear(centre(a), room.transformManager.getMovementController().transform.getTranslation(new Vector3()));
        room.transformManager.setActive(true);

        assertThrows(IllegalArgumentException.class, () -> room.transformManager.handle(new Event("OBJECT_MOVED", a)));

        // An arrow drag that ends off the box, then a click there without moving: the selection
        // is cleared, and the next drag from there moves nothing.
        select(a);
        int[] at = onArrow(a, Vector3.Y);
        press(at);
        // Mouse y grows downward, so −20 moves the pointer 20 pixels up on each of the ten events.
        at = drag(at, 0, -20, 10);
        release(at);
        Vector3 lifted = position(a);
        click(at);
        // This drag has no press of its own and follows the cleared selection, so a must stay
        // where the lift left it.
        release(drag(at, 10, 0, 1));
        assertNear(lifted, position(a));
    }

    @Test
    void gizmoShowsItsColours() throws Exception {
        select(a);
        assertTrue(shows(pixel(onArrow(a, Vector3.X)), Color.RED));
        assertTrue(shows(pixel(onArrow(a, Vector3.Y)), Color.GREEN));
        assertTrue(shows(pixel(onArrow(a, Vector3.Z)), Color.BLUE));
        assertTrue(shows(pixel(onRing(a)), Color.GREEN));
    }

    @Test
    void noHandleIsActiveOverTheRingsMiddleOrTheBackground() throws Exception {
        // A drag from there neither turns the box nor steps it along an axis.
        select(a);
        // Offset 0.15 along x and 0.25 along z from the centre, a point the test treats as inside
        // the ring.
        int[] inTheMiddle = mouseAt(centre(a).add(0.15f, 0, 0.25f));
        int[] onNothing = {5, 595};

        for (int[] at : new int[][] {inTheMiddle, onNothing}) {
            Vector3 before = position(a);
            press(at);
            release(drag(at, 0, -10, 1));
            assertEquals(0, a.getWorldObject().getRotation());
            // The box still moves by more than the 0.01 of one arrow event, so the drag was not an
            // axis step.
            assertTrue(position(a).dst(before) > 0.015f);
        }
    }

    @Test
    void arrowDragsMoveAlongTheTurnedAxis() throws Exception {
        // Three events along each arrow as drawn, then three back.
        for (Object3D box : new Object3D[] {a, b}) {
            select(box);

            for (Vector3 axis : new Vector3[] {Vector3.X, Vector3.Y, Vector3.Z}) {
                Vector3 before = position(box);
                // Projecting the arrow tip and the centre gives the arrow's direction on screen;
                // scaled to 10 pixels, it becomes one drag step.
                Vector3 tip = room.camera.project(centre(box).add(turned(box, axis).scl(0.25f)));
                Vector3 along = tip.sub(room.camera.project(centre(box))).nor().scl(10);
                int[] at = onArrow(box, axis);

                press(at);
                // project counts y upward and the mouse counts it downward, hence the negated y.
                at = drag(at, Math.round(along.x), -Math.round(along.y), 3);
                // Three events move 0.03 along the turned axis, so 0.01 per event whatever the
                // length in pixels.
                assertNear(before.cpy().mulAdd(turned(box, axis), 0.03f), position(box));
                release(drag(at, -Math.round(along.x), Math.round(along.y), 3));
                assertNear(before, position(box));
            }
        }
    }

    @Test
    void ringDragTurnsOneDegreePerEvent() throws Exception {
        select(a);
        int[] at = onRing(a);
        press(at);
        at = drag(at, 0, -10, 3);
        // Ten pixels up per event turns the box one degree per event, so three events give 3
        // degrees.
        assertEquals(3, a.getWorldObject().getRotation());
        release(drag(at, 0, 10, 3));
        assertEquals(0, a.getWorldObject().getRotation());
    }

    @Test
    void freeDragFollowsTheMouseParallelToTheScreen() throws Exception {
        // The grabbed point of the front face, below the ring, stays under the mouse.
        select(a);
        // Offsets of 0.25 in z and −0.2 in y put the point on a's front face, the face turned
        // towards the camera at z 1.4.
        Vector3 grabbed = centre(a).add(-0.1f, -0.2f, 0.25f);
        Vector3 before = position(a);
        int[] at = mouseAt(grabbed);

        press(at);
        at = drag(at, 8, 0, 3);
        Vector3 moved = position(a).sub(before);
        // grabbed is shifted by the box's own move and projected to find where it is drawn now.
        Vector3 screen = room.camera.project(grabbed.add(moved));

        // Nothing may move along the view direction, so the box moves in a plane facing the
        // screen.
        assertEquals(0, moved.dot(room.camera.direction), 1e-3f);
        // Three events of 8 pixels put the mouse 24 pixels right; adding 0.5 aims at the pixel's
        // centre.
        assertEquals(at[0] + 0.5f, screen.x, 1.5f);
        // 599 − y turns the mouse row into project's upward count for the 600-high window; e.g.
        // mouse row 100 is screen y 499.5.
        assertEquals(599 - at[1] + 0.5f, screen.y, 1.5f);
        release(at);
    }

    @Test
    void releaseSnapsTheNearCornerOntoTheOther() throws Exception {
        // A's bottom right back corner starts 0.06 behind B's leftmost one; one step along z
        // brings it within 0.1, with the blue line drawn between them until the release.
        Vector3 corner = a.getRotatedBoundingBox().getCorners().get(1);
        Vector3 target = b.getRotatedBoundingBox().getCorners().get(0);
        gl(() -> {
            // Shifts a so that its corner sits exactly 0.06 in −z from the target.
            a.getWorldObject().getRealWorldPosition().add(target.cpy().sub(corner).sub(0, 0, 0.06f));
            a.updatePosition();
            return null;
        });
        select(a);

        int[] at = onArrow(a, Vector3.Z);
        press(at);
        at = drag(at, 0, 10, 1);
        assertTrue(shows(pixel(mouseAt(corner.cpy().lerp(target, 0.5f))), Color.BLUE));
        release(at);
        assertNear(target, corner);
    }

    @Test
    void releaseAfterARingDragTakesTheNearBoxsRotation() throws Exception {
        // A is moved within 0.05 of the turned B.
        gl(() -> {
            // Moves a from x −0.4 to −0.32, towards b at 0.3.
            a.getWorldObject().getRealWorldPosition().add(0.08f, 0, 0);
            a.updatePosition();
            return null;
        });
        select(a);

        int[] at = onRing(a);
        press(at);
        // Two degrees of ring drag; the release must then set a's rotation to b's 30.
        release(drag(at, 0, -10, 2));
        assertEquals(30, a.getWorldObject().getRotation());
    }
}
