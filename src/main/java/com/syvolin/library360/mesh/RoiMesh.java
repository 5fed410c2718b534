/*
 * Builds a square grid mesh for a region of interest, mapped through an inverse transform taken
 * from params. configure sets the grid side and the vertex and index counts, and the constructor
 * calls it with 8. buildMesh maps each grid point into unit space and then through the inverse,
 * using the result as clip-space position and as u and v, and joins the rows into one triangle
 * strip. Results come back in a Hashtable under fixed keys.
 */
package com.syvolin.library360.mesh;

import android.graphics.Matrix;

import com.syvolin.library360.projection.Projection;

import java.util.Hashtable;

public class RoiMesh {

    private int columns;
    private int rows;
    private int indexStride;
    private int viewWidth;
    private int viewHeight;

    private int indexCount;
    private int vertexCount;
    private Hashtable<String, Object> params;
    private Projection callback;

    public RoiMesh(
            Hashtable<String, Object> params,
            int vw,
            int vh,
            Projection callback
    ) {

        this.params = params;
        this.viewWidth = vw;
        this.viewHeight = vh;
        // configure(8) gives a 3×3 grid: ceil(max(2, √8)) = 3, so there are 9 vertices and 16
        // indices, and 14 is stored as indexStride.
        this.indexStride = this.configure(8);
        this.callback = callback;

    }


    /**
     * The grid side is the rounded-up square root of the requested count, at least 2; each row
     * pair takes 2·vpe strip indices plus 2 for the join. Calling it again changes the sizes the
     * next buildMesh uses.
     */
    public int configure(int verticesPerEdge) {
        int vpe = (int) Math.ceil(
                Math.max(2, Math.sqrt(verticesPerEdge))
        );

        this.vertexCount = vpe * vpe;
        this.indexCount = (vpe - 1) * ((vpe * 2) + 2);
        this.columns = vpe;
        this.rows = vpe;
        return this.indexCount - 2;
    }


    public Hashtable<String, Object> buildMesh() {
        int i, j, idx;

        int columns = this.columns;
        int rows = this.rows;

        Matrix roiTransformPosition = new Matrix();
        roiTransformPosition.reset();
        // Scales grid coordinates (j, i) into [0,1], so the last column and row map to 1.
        roiTransformPosition.setScale(1F / ((float) columns - 1), 1f / ((float) rows - 1.0f));

        float[] roiTransform = new float[16];
        android.opengl.Matrix.setIdentityM(roiTransform, 0);
        android.opengl.Matrix.scaleM(roiTransform, 0, 2, 2, 1F);
        android.opengl.Matrix.translateM(roiTransform, 0,-0.5F, -0.5F, 0F);
        android.opengl.Matrix.multiplyMM(roiTransform, 0, (float[]) this.params.get("orientationMatrix"),0,roiTransform,0);

        // params must hold a 16-float orientationMatrix and an android.graphics.Matrix under
        // ROITransformInvert.
        Matrix inverse = (Matrix) this.params.get("ROITransformInvert");

        short[] indexArray = new short[this.indexCount];
        float[] vertexArray = new float[this.vertexCount * 5];

        float[] pos = new float[2];
        float[] uvw = new float[2];
        int arrayOffset, vertexIdx;

        for (i=0, idx=0; i<rows; i++) {
            for (j=0; j<columns; j++) {
                // mapPoints applies the full transform of both matrices, translation included,
                // before the result reaches pos.
                roiTransformPosition.mapPoints(uvw, new float[]{j, i} );
                inverse.mapPoints(pos, uvw);

                arrayOffset = 5*idx;
                vertexIdx = arrayOffset+3;

                // Position maps pos from [0,1] to clip space [-1,1], so pos 0.25 gives -0.5; u and
                // v keep pos itself.
                vertexArray[arrayOffset] = ((2.0f * pos[0]) - 1.0f);
                vertexArray[arrayOffset+1] = ((2.0f * pos[1]) - 1.0f);
                vertexArray[arrayOffset+2] = 0.0f;
                vertexArray[vertexIdx] = pos[0];
                vertexArray[vertexIdx+1] = pos[1];

                idx++;
            }
        }

        for (i=0, idx=0; i<rows -1; i++) {
            int vRow = i * columns;
            int vNext = (i + 1) * columns;

            for (j=0; j<columns; j++) {
                indexArray[idx++] = (short)(vRow + j);
                indexArray[idx++] = (short)(vNext + j);
            }

            // After each row pair, the last bottom vertex and the next row's first vertex are
            // added, so the strip jumps to the next row through zero-area triangles; these are the
            // +2 per row in configure's count.
            indexArray[idx++] = (short)(vNext + columns - 1);
            indexArray[idx++] = (short)(vNext);

        }

        Hashtable<String, Object> output = new Hashtable<>();
        output.put("vertexArray", vertexArray);
        output.put("indexArray", indexArray);
        output.put("indexCount", this.indexCount);
        output.put("vertexCount", this.vertexCount);

        return output;
    }
}
