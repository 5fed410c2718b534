/*
 * Builds a flat grid mesh over a longitude/latitude region read from a params table, to be drawn
 * as one triangle strip. The constructor reads the pan and tilt bounds, negates the tilt bounds
 * for a DOWN orientation, unwraps the region across the ±π seam and picks the segment count.
 * buildMesh then lays out interleaved [x,y,z,u,v] vertices, builds a second copy shifted right by
 * the region width, and writes strip indices whose rows are joined by degenerate triangles. Arrays
 * and counts come back in a Hashtable under fixed keys.
 */
package com.syvolin.library360.mesh;

import android.graphics.RectF;

import com.syvolin.library360.utils.GeometryUtils;

import java.util.Hashtable;

public class GridMesh {

    public static final Double DEG_TO_RAD = 0.017453292519943;

    private float left;
    private float top;
    private float right;
    private float bottom;
    private RectF region;
    private float offset;
    private float scale;
    private Boolean flipped;
    private float phase;
    private float uSpan;

    private int segments;
    private int vertexCount;
    private int indexCount;
    private Hashtable<String, Object> params;

    /**
     * params must hold Number values under panMin, panMax, outTiltMin and outTiltMax, a String
     * under orientation and a type key; s sets the segment count for types other than
     * equirectangular, and 0 means 64.
     */
    public GridMesh(Hashtable<String, Object> params, int s) {
        this.setLeft(((Number) params.get("panMin")).floatValue());
        this.setTop(((Number) params.get("outTiltMin")).floatValue());
        this.setRight(((Number) params.get("panMax")).floatValue());
        this.setBottom(((Number) params.get("outTiltMax")).floatValue());
        // For DOWN the tilt range is negated and its ends swapped so top stays below bottom, e.g.
        // outTilt -10..60 becomes top -60, bottom 10.
        if (GeometryUtils.classifyOrientation((String) params.get("orientation")) == GeometryUtils.InitialOrientation.DOWN) {
            this.setTop(((Number) params.get("outTiltMax")).floatValue()*-1);
            this.setBottom(((Number) params.get("outTiltMin")).floatValue()*-1);
        }

        this.setRegion(new RectF(this.getLeft(), this.getTop(),this.getRight(), this.getBottom()));
        // normalizeWrap edits the stored RectF in place, so only region holds the unwrapped right
        // edge; the right field keeps the raw value.
        this.setRegion(this.normalizeWrap(this.getRegion()));

        this.params = params;
        if (params.get("type").equals("equirectangular")) {
            this.segments = 128;
        } else {
            if (s != 0) {
                this.segments = s;
            } else {
                this.segments = 64;
            }
        }

        this.offset = 0.0F ;
        this.scale = 1.0F ;
        this.flipped = false ;
        this.phase = 0.0F ;

    }



    /**
     * Unwraps a region whose right edge lies before its left edge.
     */
    public RectF normalizeWrap(RectF region){
        // Example: left 3.0 and right -3.0 give width -6.0, so right becomes about 3.28 and the
        // span runs across the seam; the passed RectF is changed and also returned.
        if ( region.width() < 0) {
            //add 2pi to allow unwrapping from [pi -> -pi] or vice versa.
            region.right += 2*Math.PI ;
        }
        return region;
    }

    public Hashtable<String, Object> buildMesh(){

        int i, j, i1 ;
        int vUp, vRow, vBot ;
        int arrayOffset ;

        float vertexStride = 5 ;
        float longitude, latitude  ;
        // regionWidth is the latitude span taken from height(), and regionHeight is the longitude
        // span taken from width().
        float regionWidth = this.getRegion().height() ;
        float regionHeight = this.getRegion().width() ;

        //segment count
        int segCount = this.segments > 10 ? this.segments : 10 ;

        int columns = segCount ;
        // Rows follow the region's aspect ratio from the raw segment count, with a minimum of 10:
        // with 64 segments, a π latitude span and a 2π longitude span, rows = ceil(64·π/2π) = 32.
        int rows = (int) Math.max(10, Math.ceil(this.segments * regionWidth / regionHeight )) ;

        //segment size
        float columnDelta = (1.0F / (columns-1)) * regionHeight ;
        // Both deltas divide by count minus one so the last column and row land on the far edges;
        // both counts are at least 10, so neither divisor is zero.
        float rowDelta = (1.0F / (rows-1)) * regionWidth ;

        //vertex count
        this.vertexCount = columns * rows ;
        //index count
        this.indexCount = 2 * (columns+1) * (rows-1) - 2 ;

        //create array of indices
        short[] indexArray = new short[this.indexCount] ;

        //create array of vertices [x,y,z,u,v]
        float[] vertexArray = new float[this.vertexCount * (int) vertexStride] ;
        // vertexArray2 has the same layout as vertexArray, but its x values are shifted right by
        // the region's longitude span.
        float[] vertexArray2 = new float[this.vertexCount * (int) vertexStride] ;

        // uSpan is the scaled longitude width covered by the grid, which equals width() times
        // scale.
        this.uSpan = (columns-1) * columnDelta * this.scale ;


        for (i=0, i1=0; i<rows; i++){
            latitude = (this.getRegion().top + (i*rowDelta));
            // The last row is set straight to bottom so that accumulated float steps cannot
            // overshoot or fall short of the edge.
            if (i == rows-1) {
                latitude = this.getRegion().bottom;
            }

            for (j=0; j<columns; j++, i1++) {
                longitude = (this.getRegion().left + ((j * columnDelta)));

                arrayOffset = 5*i1 ;

                // x and y take scaled angles while u and v keep the raw angles, so with scale 1
                // the position and texture coordinate coincide; z stays 0.
                vertexArray[arrayOffset]    = (scale * (longitude));
                vertexArray[arrayOffset+1]  = (scale * (latitude));
                vertexArray[arrayOffset+2]  = 0;
                vertexArray[arrayOffset+3]  = (longitude);
                vertexArray[arrayOffset+4]  = (latitude );

                //vertexArray2
                vertexArray2[arrayOffset]    = (scale * (longitude) + getRegion().width());
                vertexArray2[arrayOffset+1]  = (scale * (latitude));
                vertexArray2[arrayOffset+2]  = 0;
                vertexArray2[arrayOffset+3]  = (longitude);
                vertexArray2[arrayOffset+4]  = (latitude );

            }
        }
        int rightVertIndex = columns -1;
        for ( j=0; j<rows; j++) {
            // Each row's first vertex in vertexArray2 takes its x from the same row's last vertex
            // in vertexArray, so the shifted copy starts where the first grid ends.
            vertexArray2[j*columns*5] = vertexArray[j * (columns*5) + rightVertIndex*5] ;
        }

        //loop over rects and create indexArray
        for (i=0, i1=0; i<rows-1; i++){

            // Each row pair adds 2·columns indices and each join adds two repeats, giving
            // 2·(columns+1)·(rows-1)-2; for example, 3 columns and 3 rows give 6+6+2 = 14. Indices
            // are shorts, so vertexCount must stay within 32767.
            vUp = i*columns;
            vBot = (i+1)*columns;

            for (j=0; j<columns; j++, i1+=2){

                //vertex idx
                vRow = j + vUp;

                //top-bottom
                indexArray[i1] = (short)(vRow);

                // From the second row pair on, the first top index is repeated, which forms
                // degenerate triangles joining this strip to the previous one.
                if (j == 0 && i != 0) {
                    indexArray[i1+1] = (short)(vRow) ;
                    i1++;
                }

                indexArray[i1+1]  = (short)(vBot + j );

                // In every row pair except the last, the final bottom index is repeated; together
                // with the next pair's opening repeat this makes the zero-area joining triangles.
                if (j == (int) (columns-1) && (int) i != rows-2) {
                    indexArray[i1+2] = (short)(vBot + j) ;
                    i1++ ;
                }

            }
        }

        // Callers read the arrays and counts from this table by these keys.
        Hashtable<String, Object> output = new Hashtable<>();
        output.put("vertexArray", vertexArray);
        output.put("vertexArray2", vertexArray2);
        output.put("indexArray", indexArray);
        output.put("indexCount", this.indexCount);
        output.put("vertexCount", this.vertexCount);

        return output ;

    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public RectF getRegion() {
        return region;
    }

    public void setRegion(RectF region) {
        this.region = region;
    }

}
