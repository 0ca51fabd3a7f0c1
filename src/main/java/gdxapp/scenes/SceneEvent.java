/*
 * Topics travel as the constants' name() strings, which the bus matches exactly.
 */
package gdxapp.scenes;

/**
 * The topics of the scene's events.
 */
public enum SceneEvent {
    OBJECT_SELECTED
}
