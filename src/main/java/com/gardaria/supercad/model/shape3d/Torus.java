/*
 * Builds a triangle mesh of a ring round the Y axis and tests whether a point lies inside that
 * ring. createModel steps ringDivisions times round the centre circle and tubeDivisions times
 * round the tube, adds one vertex for each pair of steps, then joins neighbouring pairs into
 * quads. hit works from the stored radius and tubeRadius, while the mesh uses a slightly thinner
 * tube.
 */
package com.gardaria.supercad.model.shape3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * A ring round the Y axis, lying in the XZ plane.
 */
public class Torus {

    private final float radius;

    private final float tubeRadius;

    private final Material material;

    public Torus(float radius, float tubeRadius, Material material) {
        this.radius = radius;
        this.tubeRadius = tubeRadius;
        this.material = material;
    }

    public Model createModel(int tubeDivisions, int ringDivisions) {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();

        MeshPartBuilder part = modelBuilder.part("torus", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, material);

        // Chords round the ring cut inside the centre circle, so the mesh tube is made thinner by
        // their sag: every drawn point then lies within the tube that hit() tests.
        float drawnTubeRadius = tubeRadius - radius * (1 - MathUtils.cos(MathUtils.PI / ringDivisions));
        Vector3 normal = new Vector3();
        Vector3 position = new Vector3();

        // Vertex i * tubeDivisions + j lies at step i round the ring and step j round the tube.
        for (int i = 0; i < ringDivisions; i++) {
            float ringAngle = MathUtils.PI2 * i / ringDivisions;

            for (int j = 0; j < tubeDivisions; j++) {
                float tubeAngle = MathUtils.PI2 * j / tubeDivisions;

                // normal is the unit direction from the centre circle to the surface point: tube
                // angle 0 points straight out from the Y axis, and a quarter turn points up along
                // +Y.
                normal.set(MathUtils.cos(tubeAngle) * MathUtils.cos(ringAngle), MathUtils.sin(tubeAngle), MathUtils.cos(tubeAngle) * MathUtils.sin(ringAngle));
                // The point of the centre circle at ringAngle, pushed out along normal by the
                // drawn tube radius; e.g. ringDivisions 32 and radius 0.4 make the drawn tube 0.4
                // × (1 − cos(π/32)) ≈ 0.0019 thinner than tubeRadius.
                position.set(MathUtils.cos(ringAngle), 0, MathUtils.sin(ringAngle)).scl(radius).mulAdd(normal, drawnTubeRadius);
                part.vertex(position, normal, null, null);
            }
        }

        for (int i = 0; i < ringDivisions; i++) {
            // The last ring step joins back to step 0, and below, the last tube step joins back to
            // step 0, so both seams close without duplicate vertices.
            int next = (i + 1) % ringDivisions;

            // Indices are cast to short, so ringDivisions × tubeDivisions must stay within the
            // short range for every index to survive the cast.
            for (int j = 0; j < tubeDivisions; j++) {
                int up = (j + 1) % tubeDivisions;

                // Wound counter-clockwise seen from outside the tube, so back-face culling keeps it.
                part.rect((short) (i * tubeDivisions + j), (short) (i * tubeDivisions + up),
                        (short) (next * tubeDivisions + up), (short) (next * tubeDivisions + j));
            }
        }

        return modelBuilder.end();
    }

    /**
     * Whether a point in the torus' own space lies within the tube; the empty middle is no hit.
     */
    public boolean hit(Vector3 point) {
        // Signed radial offset of the point from the centre circle; e.g. with radius 0.4 the
        // origin gives −0.4.
        float fromCircle = (float) Math.sqrt(point.x * point.x + point.z * point.z) - radius;

        // Compares squared values, which avoids a second root; with radius 0.4 and tube radius
        // 0.02, point (0.41, 0, 0) gives 0.0001 ≤ 0.0004, a hit, while the origin gives 0.16, a
        // miss.
        return fromCircle * fromCircle + point.y * point.y <= tubeRadius * tubeRadius;
    }
}
