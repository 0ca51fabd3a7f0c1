/*
 * Shows a gizmo of three coloured arrows and a ring over the selected Object3D and turns mouse
 * drags into moves or turns of that object. A selection event attaches the gizmo; mouseMoved then
 * hit-tests its parts to pick a move axis or the turn ring. touchDragged moves along that axis,
 * turns the object, or slides it in the screen plane, and after each step looks for a nearby
 * corner or object among the actors to snap to. touchUp applies that snap, and draw renders the
 * gizmo plus a blue line between the two matched corners.
 */
package com.gardaria.supercad.graphics.gdx;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.gardaria.supercad.model.shape3d.Torus;

import dressing.events.Event;
import dressing.events.EventHandler;

import gdxapp.fabs3d.Quad;
import gdxapp.object3d.Object3D;
import gdxapp.object3d.WallSide;
import gdxapp.scenes.SceneEvent;
import gdxapp.screens.ObjectEditor.ScreenUtilities;
import gdxapp.screens.room3d.MouseOnlyCameraController;

import java.util.List;

public class TransformManager
        implements InputProcessor, EventHandler {

    /**
     * Supplies the current camera for every projection, unprojection and view-space conversion.
     */
    private MouseOnlyCameraController cameraProvider;

    /**
     * Gizmo instance built once by buildModel; its node ids are what selectOperator matches.
     */
    private ModelInstance movementController;

    /**
     * Object being moved; null when nothing is attached or the selection was a WallSide.
     */
    private Object3D subject;

    private List<Object3D> actors;

    /**
     * World-to-gizmo-model matrix, refreshed on each attach so hover tests follow the gizmo.
     */
    private final Matrix4 inverseTransform = new Matrix4();

    /**
     * Unit vector while a handle is hovered, zero otherwise; the length test in touchDragged picks
     * the drag mode from these.
     */
    private Vector3 activeAxis = new Vector3();
    private Vector3 activeRotationAxis = new Vector3();

    /**
     * Last handled pointer position; each drag step resets it so deltas are per event, not per
     * gesture.
     */
    private Vector2 touchDownLocation = new Vector2();

    private boolean active;

    /**
     * Set by any drag step and consumed by touchUp, so a snap is applied only on release after a
     * drag.
     */
    private boolean assist = false;

    /**
     * View-space pair of closest corners (subject, other actor) found by findPossibleTranslation.
     */
    private final Vector3 subjectCorner = new Vector3();
    private final Vector3 candidateCorner = new Vector3();

    /**
     * World-space offset that would bring the subject corner onto the candidate corner.
     */
    private Vector3 suggestedTranslation = new Vector3();

    private ShapeRenderer shapeRenderer;

    private Vector3 mouseWorldLocation = new Vector3();

    private Quad displacementQuad;

    private Torus torusObject;

    private float suggestedRotation = 0f;

    public TransformManager(MouseOnlyCameraController cameraProvider) {
        this.cameraProvider = cameraProvider;

        this.shapeRenderer = new ShapeRenderer();

        buildModel();

        // Registers for selection events, which reach handle.
        subscribe(SceneEvent.OBJECT_SELECTED.name());
    }

    public void draw(ModelBatch batch) {
        try {
            if (active && subject != null) {
                // The gizmo is drawn only while the manager is active and has a subject.
                batch.render(movementController);
            }

            Camera camera = batch.getCamera();

            if (suggestedTranslation != null && suggestedTranslation.len2() > 0.001f) {
                // Ends the model batch so its queued models flush before the shape renderer draws,
                // then restarts it with the same camera so the caller's own end still matches.
                batch.end();

                Matrix4 invView = cameraProvider.getCurrentCamera().view.cpy().inv();

                // The stored corners are in view space, so the inverse view brings them back to
                // world space before projecting to window pixels, which the shape renderer's
                // default projection draws directly.
                Vector3 subjectCorner2D = cameraProvider.getCurrentCamera().project(subjectCorner.cpy().mul(invView));
                Vector3 candidateCorner2D = cameraProvider.getCurrentCamera().project(candidateCorner.cpy().mul(invView));

                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(Color.BLUE);

                shapeRenderer.rectLine(
                        subjectCorner2D.x, subjectCorner2D.y,
                        candidateCorner2D.x, candidateCorner2D.y,
                        3
                );

                shapeRenderer.end();

                batch.begin(camera);
            }
        } catch (Exception e) {
            // A failure is printed instead of thrown, so one bad frame does not stop rendering.
            e.printStackTrace();
        }
    }

    public void selectOperator(Vector3 worldPoint) {
        if (subject == null) {
            return;
        }

        Node selectedNode = null;

        // Clearing first means moving off the gizmo drops the handle, and a drag then falls to the
        // free-move branch.
        activeAxis.set(0, 0, 0);
        activeRotationAxis.set(0, 0, 0);

        Vector3 modelPoint = worldPoint.cpy().mul(inverseTransform);

        // Nodes are visited in build order (arrow_x, arrow_y, arrow_z, torus_y) and the first hit
        // wins.
        for (Node childNode : movementController.nodes) {
            BoundingBox box = new BoundingBox();

            // The box is computed without applying the node's transform.
            childNode.calculateBoundingBox(box, false);

            if (!box.contains(modelPoint)) {
                continue;
            }

            // The ring's box covers its whole disc, so a torus node needs a second exact hit test
            // on its ring.
            if (childNode.id.contains("torus")) {
                Vector3 localPoint = modelPoint.cpy().mul(childNode.localTransform);

                if (torusObject.hit(localPoint)) {
                    selectedNode = childNode;
                }
            } else {
                selectedNode = childNode;
            }

            if (selectedNode != null) {
                break;
            }
        }

        if (selectedNode != null) {
            if (selectedNode.id.equals("arrow_x")) {
                activeAxis.set(1, 0, 0);
            } else if (selectedNode.id.equals("arrow_y")) {
                activeAxis.set(0, 1, 0);
            } else if (selectedNode.id.equals("arrow_z")) {
                activeAxis.set(0, 0, 1);
            } else if (selectedNode.id.equals("torus_y")) {
                activeRotationAxis.set(0, 1, 0);
            }
        }
    }

    public void attachToObject(Object3D object3D) {
        subject = null;

        // Any previous subject is dropped first, so a null or WallSide selection leaves the gizmo
        // detached.
        if (object3D != null && !(object3D.getWorldObject() instanceof WallSide)) {
            subject = object3D;

            Matrix4 transform = object3D.getRotatedBoundingBox().getTransform().cpy();

            Quaternion quaternion = new Quaternion();
            Vector3 translation = new Vector3();

            transform.getRotation(quaternion, true);
            transform.getTranslation(translation);

            // Rotation and position come from the object's box, but scale is fixed at one half, so
            // the gizmo size does not follow the object's size.
            Vector3 scale = new Vector3(0.5f, 0.5f, 0.5f);

            transform.set(translation, quaternion, scale);

            movementController.transform.set(transform);

            inverseTransform.set(transform.cpy().inv());
        } else {
            // With no subject, no handle stays active for the next drag.
            activeAxis.setZero();
            activeRotationAxis.setZero();
        }
    }

    /**
     * Compares every subject corner with every corner of each other actor in view space, keeping
     * the closest pair under 0.1 apart. E.g. corners 0.04 apart beat corners 0.07 apart; with no
     * pair under 0.1, closestDst stays infinite and the suggestion is cleared.
     */
    private void findPossibleTranslation() {
        if (actors == null || actors.isEmpty()) {
            return;
        }

        Matrix4 view = cameraProvider.getCurrentCamera().view;
        Matrix4 invView = view.cpy().inv();

        // corners are compared in view space
        List<Vector3> subjectCorners = subject.getRotatedBoundingBox().getCorners().stream().map(c -> c.cpy().mul(view)).toList();

        subjectCorner.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        candidateCorner.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

        float maxDst = 0.1f;
        float closestDst = Float.POSITIVE_INFINITY;

        for (Object3D candidate : actors) {
            if (candidate == subject) {
                continue;
            }

            List<Vector3> corners = candidate.getRotatedBoundingBox().getCorners().stream().map(v -> v.cpy().mul(view)).toList();

            for (Vector3 subjectViewCorner : subjectCorners) {
                for (Vector3 candidateViewCorner : corners) {
                    float currentDst = subjectViewCorner.dst(candidateViewCorner);

                    if (currentDst < maxDst && currentDst < closestDst) {
                        subjectCorner.set(subjectViewCorner);
                        candidateCorner.set(candidateViewCorner);

                        closestDst = currentDst;
                    }
                }
            }
        }

        if (Float.isFinite(closestDst)) {
            // Both corners go back to world space before subtracting, so the offset can be added
            // straight to the world position.
            suggestedTranslation.set(candidateCorner.cpy().mul(invView).sub(subjectCorner.cpy().mul(invView)));
        } else {
            suggestedTranslation.setZero();
        }
    }

    private void assistPosition(Object3D subject) {
        // A translation suggestion outranks a rotation one; only one is applied per release, and
        // each is cleared after use so a later release does not repeat it.
        if (suggestedTranslation != null && suggestedTranslation.len2() > 0.0001f) {
            subject.getWorldObject().getRealWorldPosition().add(suggestedTranslation);
            subject.updatePosition();
            // Re-attaching moves the gizmo and its inverse matrix to the object's new pose.
            attachToObject(subject);

            suggestedTranslation.setZero();
        } else if (Math.abs(suggestedRotation) > 0.1f) {
            // Sets the absolute rotation copied from the nearby object rather than adding to the
            // current one.
            subject.getWorldObject().setRotation(suggestedRotation);
            subject.updatePosition();
            attachToObject(subject);

            suggestedRotation = 0f;
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returns false so other input processors, such as the camera controller, still receive
        // the press.
        touchDownLocation.set(screenX, screenY);
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (assist) {
            assistPosition(subject);
            assist = false;
            return true;
        }

        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        Vector2 mouseLocation = new Vector2(screenX, screenY);

        if (activeAxis.len() >= 0.99f) {
            // Screen y grows downward while projected y grows upward, so y is flipped to compare
            // the two. A zero delta stays zero and gives a zero step.
            Vector2 screenTranslation = mouseLocation.cpy().sub(touchDownLocation).scl(1f, -1f).nor();
            // The local axis is turned about Y by the object's rotation so the handle moves along
            // the object's own axis.
            Vector3 worldAxis = activeAxis.cpy().rotate(Vector3.Y, subject.getWorldObject().getRotation());
            // The axis on screen runs from the projected position to the projected tip of the
            // turned axis.
            Vector3 position = subject.getWorldObject().getRealWorldPosition();
            Vector3 screenAxis = cameraProvider.getCurrentCamera().project(position.cpy().add(worldAxis)).sub(cameraProvider.getCurrentCamera().project(position.cpy()));
            Vector2 screenAxis2D = new Vector2(screenAxis.x, screenAxis.y);
            // Each event moves a fixed 0.01 along the axis, signed by whether the mouse went with
            // or against the axis on screen. E.g. the axis points right on screen and the mouse
            // moves left: the dot product is negative, so the step is -0.01.
            Vector3 worldTranslation = worldAxis.cpy().scl(0.01f * Math.signum(screenAxis2D.dot(screenTranslation)));

            subject.getWorldObject().getRealWorldPosition().add(worldTranslation);
            subject.updatePosition();
            attachToObject(subject);

            touchDownLocation.set(mouseLocation);

            findPossibleTranslation();
            assist = true;

            return true;
        } else if (activeRotationAxis.len() >= 0.99f) {
            Vector2 screenTranslation = mouseLocation.cpy().sub(touchDownLocation).scl(1f, -1f).nor();
            float rotation = subject.getWorldObject().getRotation();

            // Rounding the normalized y gives -1, 0 or 1, so each event turns by one unit only
            // when the drag is mostly vertical. E.g. a screen delta of (3, -4) becomes (0.6, 0.8)
            // and rounds to +1.
            subject.getWorldObject().setRotation(rotation + Math.round(screenTranslation.y));
            subject.updatePosition();
            attachToObject(subject);

            touchDownLocation.set(mouseLocation);

            findPossibleRotation();
            assist = true;
        } else {
            if (subject != null) {
                Vector3 worldPoint = ScreenUtilities.getRealWorldPoint(screenX, screenY, cameraProvider.getCurrentCamera());
                // The world points under the current and pressed positions are both moved into
                // view space so their difference can be limited to the screen plane.
                Vector3 viewPoint = worldPoint.mul(cameraProvider.getCurrentCamera().view);

                Vector3 touchDownView = ScreenUtilities.getRealWorldPoint((int) touchDownLocation.x, (int) touchDownLocation.y, cameraProvider.getCurrentCamera())
                                                .mul(cameraProvider.getCurrentCamera().view);

                Vector3 translation = viewPoint.sub(touchDownView);

                // Dropping view depth keeps the move parallel to the screen.
                translation.z = 0;

                // Multiplying by the inverse view also applies its translation, so subtracting the
                // image of the origin leaves only the rotated direction.
                translation
                        .mul(cameraProvider.getCurrentCamera().view.cpy().inv())
                        .sub(new Vector3().mul(cameraProvider.getCurrentCamera().view.cpy().inv()));

                subject.getWorldObject().getRealWorldPosition().add(translation);
                subject.updatePosition();
                attachToObject(subject);

                touchDownLocation.set(mouseLocation);

                assist = true;

                findPossibleTranslation();
            }
        }

        // Reached by the rotation and free-move branches, so those drags are still passed on to
        // later processors.
        return false;
    }

    /**
     * Finds the other actor nearest the subject by Object3D.dst; only one closer than 0.05
     * suggests its rotation. With none, the reset to zero stands and assistPosition ignores it.
     */
    private void findPossibleRotation() {
        suggestedRotation = 0f;

        if (subject != null) {
            Object3D closest = null;

            float minDst = Float.MAX_VALUE;

            for (Object3D object : actors) {
                if (object == subject) {
                    continue;
                }

                float distance = subject.dst(object);

                if (distance < minDst) {
                    minDst = distance;

                    closest = object;
                }
            }

            if (minDst < 0.05f) {
                suggestedRotation = closest.getWorldObject().getRotation();
            }
        }
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        // libGDX sends mouseMoved only while no button is down, so the handle picked at the last
        // hover stays fixed for the whole drag.
        Vector3 worldPoint = ScreenUtilities.getRealWorldPoint(screenX, screenY, cameraProvider.getCurrentCamera());

        mouseWorldLocation.set(worldPoint);

        selectOperator(worldPoint);

        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    private void buildModel() {
        // Always passing the depth test draws the gizmo over scene geometry; the blend lets it
        // show at 0.8 alpha.
        DepthTestAttribute noDepthTest = new DepthTestAttribute(GL20.GL_ALWAYS, true);
        BlendingAttribute blendAttr = new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.8f);

        Material xMtl = new Material(ColorAttribute.createDiffuse(1f, 0f, 0f, 0.8f), blendAttr, noDepthTest);
        Material yMtl = new Material(ColorAttribute.createDiffuse(0f, 1f, 0f, 0.8f), blendAttr, noDepthTest);
        Material zMtl = new Material(ColorAttribute.createDiffuse(0f, 0f, 1f, 0.8f), blendAttr, noDepthTest);

        long attrs = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal;
        ModelBuilder modelBuilder = new ModelBuilder();

        // One arrow from x = 0.1 to 0.5 is shared by all three arrow nodes, which turn it to point
        // along each axis.
        Model arrow = modelBuilder.createArrow(0.1f, 0, 0, 0.5f, 0, 0, 0.3f, 0.2f, 16, 4, xMtl, attrs);
        // The Torus is kept in a field because selectOperator reuses it for exact ring hit tests.
        torusObject = new Torus(0.8f, 0.01f, yMtl);

        Model torus = torusObject.createModel(8, 64);

        modelBuilder.begin();

        Node xArrowNode = modelBuilder.node();
        xArrowNode.id = "arrow_x";
        attachAndApplyMaterial(xArrowNode, arrow, xMtl);

        Node yArrowNode = modelBuilder.node();
        yArrowNode.id = "arrow_y";
        attachAndApplyMaterial(yArrowNode, arrow, yMtl);
        // A 90 degree turn about Z points the copied +X arrow along +Y; the -90 degree turn about
        // Y below points it along +Z.
        yArrowNode.rotation.set(Vector3.Z, 90f);

        Node zArrowNode = modelBuilder.node();
        zArrowNode.id = "arrow_z";
        attachAndApplyMaterial(zArrowNode, arrow, zMtl);
        zArrowNode.rotation.set(Vector3.Y, -90f);

        Node yTorusNode = modelBuilder.node();
        yTorusNode.id = "torus_y";
        attachAndApplyMaterial(yTorusNode, torus, yMtl);

        Model axisModel = modelBuilder.end();

        movementController = new ModelInstance(axisModel);
        // Needed so the node rotations set above take effect in the instance's global transforms.
        movementController.calculateTransforms();
    }

    /**
     * Copies each top-level node of the source model under the parent, so one source model can
     * back several nodes with different colours.
     */
    private void attachAndApplyMaterial(Node parentNode, Model sourceModel, Material material) {
        for (Node child : sourceModel.nodes) {
            Node copiedChild = child.copy();
            parentNode.addChild(copiedChild);
            applyMaterialRecursive(copiedChild, material);
        }
    }

    private void applyMaterialRecursive(Node node, Material material) {
        for (NodePart part : node.parts) {
            // Each part gets its own copy of the material.
            part.material = material.copy();
        }
        for (Node child : node.getChildren()) {
            applyMaterialRecursive(child, material);
        }
    }

    public ModelInstance getMovementController() {
        return movementController;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<Object3D> getActors() {
        return actors;
    }

    public void setActors(List<Object3D> actors) {
        this.actors = actors;
    }

    public Quad getDisplacementQuad() {
        return displacementQuad;
    }

    public void setDisplacementQuad(Quad displacementQuad) {
        this.displacementQuad = displacementQuad;
    }

    @Override
    public void handle(Event event) {
        // Selections that arrive while inactive are ignored, so the gizmo keeps its previous
        // subject.
        if (!active) {
            return;
        }

        // Only OBJECT_SELECTED is subscribed; valueOf throws for a topic that names no SceneEvent,
        // and any other constant reaches the default branch and throws.
        SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());

        switch (sceneEvent) {
            case OBJECT_SELECTED -> {
                // Null event data detaches the gizmo.
                attachToObject((Object3D) event.getData());
            }
            default -> {
                throw new IllegalArgumentException("unhandled event: " + sceneEvent);
            }
        }
    }
}
