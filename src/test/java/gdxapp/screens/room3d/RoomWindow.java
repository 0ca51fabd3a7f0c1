/*
 * Starts one real desktop window running the room, once per test run, on a daemon thread so that
 * it never keeps the JVM alive. Every step is posted to the application thread and waited for, so
 * tests run in order between frames. The input helpers call the installed processor directly on
 * that thread, bypassing the operating system. Coordinates are mouse pixels, with y growing down
 * the 600-high window.
 */
package gdxapp.screens.room3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;

import gdxapp.DesktopLauncher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Starts the program's room view once in a real window, runs test steps on its GL thread and feeds
 * it mouse input through the processor that the start installed.
 */
class RoomWindow {

    private static final CountDownLatch created = new CountDownLatch(1);

    /**
     * The subclass releases the latch after the first create; later restarts count down again,
     * which an already released latch ignores.
     */
    static final RoomView room = new RoomView() {
        @Override
        public void create() {
            super.create();
            created.countDown();
        }
    };

    static {
        Thread thread = new Thread(() -> new Lwjgl3Application(room, DesktopLauncher.configuration()));
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs a step on the GL thread, after a frame drawn since the step before it. */
    static <T> T gl(Callable<T> step) throws Exception {
        // Waits at most 30 seconds for the first create before posting anything.
        created.await(30, TimeUnit.SECONDS);
        CompletableFuture<T> result = new CompletableFuture<>();

        Gdx.app.postRunnable(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable e) {
                // A failure in the step, a failed assertion included, is carried back and rethrown
                // by get wrapped in an ExecutionException.
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Creates the room again, so that each test starts from the start's scene. */
    static void restart() throws Exception {
        gl(() -> {
            room.create();
            return null;
        });
    }

    static void input(Consumer<InputProcessor> event) throws Exception {
        gl(() -> {
            event.accept(Gdx.input.getInputProcessor());
            return null;
        });
    }

    /** The mouse position of the pixel that a world point is drawn at. */
    static int[] mouseAt(Vector3 world) {
        Vector3 screen = room.camera.project(world.cpy());
        // project gives y upward; e.g. screen y 300.7 truncates to 300 and becomes mouse row 299.
        return new int[] {(int) screen.x, Gdx.graphics.getHeight() - 1 - (int) screen.y};
    }

    static void press(int[] at) throws Exception {
        // mouseMoved comes first so the processors see the pointer at the press point; click sends
        // no such move.
        input(processor -> processor.mouseMoved(at[0], at[1]));
        input(processor -> processor.touchDown(at[0], at[1], 0, 0));
    }

    /** Drags from the mouse position by (dx, dy) per event and returns where the mouse ends. */
    static int[] drag(int[] from, int dx, int dy, int events) throws Exception {
        int[] at = from.clone();

        for (int i = 0; i < events; i++) {
            at[0] += dx;
            at[1] += dy;
            // The step reads at when it runs, and input waits for it, so the next increment always
            // comes after.
            input(processor -> processor.touchDragged(at[0], at[1], 0));
        }
        return at;
    }

    static void release(int[] at) throws Exception {
        input(processor -> processor.touchUp(at[0], at[1], 0, 0));
    }

    static void click(int[] at) throws Exception {
        input(processor -> processor.touchDown(at[0], at[1], 0, 0));
        release(at);
    }

    static Color pixel(int[] at) throws Exception {
        return gl(() -> {
            ByteBuffer rgba = BufferUtils.newByteBuffer(4);
            Gdx.gl.glReadPixels(at[0], Gdx.graphics.getHeight() - 1 - at[1], 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, rgba);
            // Read big-endian, the RGBA bytes form 0xRRGGBBAA, the RGBA8888 layout that Color(int)
            // expects.
            return new Color(rgba.order(ByteOrder.BIG_ENDIAN).getInt(0));
        });
    }
}
