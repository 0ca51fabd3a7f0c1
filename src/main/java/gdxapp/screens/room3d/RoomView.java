/*
 * Sets up the room's camera, lights and three actors, hands the actors to a TransformManager and
 * routes input through it first. A touch-up that reaches the second processor picks the nearest
 * actor box under the mouse and publishes it, or null, as the selected object. render clears
 * colour and depth every frame, then draws the actors and the gizmo in one batch with the same
 * camera. The fields are package-visible and are read by the tests in this package.
 */
package gdxapp.screens.room3d;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.gardaria.supercad.graphics.gdx.TransformManager;

import dressing.events.Event;
import dressing.events.EventBus;

import gdxapp.object3d.Object3D;
import gdxapp.object3d.WallSide;
import gdxapp.object3d.WorldObject;
import gdxapp.scenes.SceneEvent;

import java.util.List;

/**
 * The room: two boxes and a wall, with the transform gizmo on the selected box.
 */
public class RoomView extends ApplicationAdapter {

    PerspectiveCamera camera;

    ModelBatch batch;

    Environment environment;

    List<Object3D> actors;

    TransformManager transformManager;

    @Override
    public void create() {
        // The viewport takes the window's size at create time, which is 800 by 600 with the
        // launcher's settings.
        camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Close enough that the ring's thin tube is over two pixels thick, so it can be hovered.
        camera.position.set(0, 1f, 1.4f);
        camera.lookAt(0, 0.25f, 0);
        camera.near = 0.1f;
        camera.update();

        batch = new ModelBatch();

        environment = new Environment();
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1f));
        environment.add(new DirectionalLight().set(0.6f, 0.6f, 0.6f, -0.4f, -1f, -0.6f));

        ModelBuilder modelBuilder = new ModelBuilder();
        long attrs = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal;
        // Both boxes share this one Model, and each Object3D lays its own transform over it.
        Model box = modelBuilder.createBox(0.5f, 0.5f, 0.5f, new Material(ColorAttribute.createDiffuse(Color.LIGHT_GRAY)), attrs);
        Model wall = modelBuilder.createBox(3f, 1.5f, 0.05f, new Material(ColorAttribute.createDiffuse(Color.TAN)), attrs);

        // The boxes have half-height 0.25 and sit at y 0.25, and the wall of height 1.5 sits at y
        // 0.75, so all three rest on y 0; the second box is turned 30 degrees.
        actors = List.of(
                new Object3D(box, new WorldObject(new Vector3(-0.4f, 0.25f, 0), 0)),
                new Object3D(box, new WorldObject(new Vector3(0.3f, 0.25f, 0), 30)),
                new Object3D(wall, new WallSide(new Vector3(0, 0.75f, -0.8f), 0))
        );

        transformManager = new TransformManager(new MouseOnlyCameraController(camera));
        transformManager.setActors(actors);
        transformManager.setActive(true);

        // The gizmo comes first: a click selects only when it did not take the touch-up.
        Gdx.input.setInputProcessor(new InputMultiplexer(transformManager, new InputAdapter() {
            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                // pick gives null when the ray meets no actor's box, so null is then published as
                // the selection.
                EventBus.publish(new Event(SceneEvent.OBJECT_SELECTED.name(), pick(screenX, screenY)));
                return true;
            }
        }));
    }

    /** The actor whose box the pick ray meets nearest, or null. */
    private Object3D pick(int screenX, int screenY) {
        Ray ray = camera.getPickRay(screenX, screenY);
        Object3D nearest = null;
        float nearestDst = Float.POSITIVE_INFINITY;

        for (Object3D actor : actors) {
            Vector3 hit = new Vector3();

            // In the actor's own space its model box is not turned.
            Ray localRay = ray.cpy().mul(actor.transform.cpy().inv());

            if (Intersector.intersectRayBounds(localRay, actor.calculateBoundingBox(new BoundingBox()), hit)) {
                // hit comes back in local space; turning it back into world space makes the
                // distances of different actors comparable.
                float dst = hit.mul(actor.transform).dst(ray.origin);

                if (dst < nearestDst) {
                    nearest = actor;
                    nearestDst = dst;
                }
            }
        }
        return nearest;
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0.2f, 0.2f, 0.2f, 1f);
        // Without clearing depth, the last frame's depths would hide what this frame draws.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        batch.begin(camera);
        batch.render(actors, environment);
        // Drawn inside the same begin and end, so the gizmo is seen through this camera too.
        transformManager.draw(batch);
        batch.end();
    }
}
