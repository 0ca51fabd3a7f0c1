package gdxapp.fabs3d;

/**
 * A four-sided face; the gizmo only holds one as its displacement quad.
 */
public class Quad {
}
