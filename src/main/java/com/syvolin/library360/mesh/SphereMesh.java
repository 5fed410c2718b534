package com.syvolin.library360.mesh;

import android.graphics.RectF;

import com.syvolin.library360.projection.Projection;

import java.util.Hashtable;

/**
 * Builds a unit sphere over a longitude/latitude region in radians. Vertices are [x,y,z,u,v], and
 * the indices form one triangle strip.
 */
public class SphereMesh {

    public static final Double DEG_TO_RAD = 0.017453292519943;

    public class AngleSample {
        public float angle;
        public float sine;
        public float cosine;
    }

    /**
     * Full sphere: longitude 0 to 2π, latitude -π/2 to π/2.
     */
    private RectF region = new RectF(
            (float)(DEG_TO_RAD * 0.0),
            (float)(DEG_TO_RAD *-90.0),
            (float)(DEG_TO_RAD *360.0),
            (float)(DEG_TO_RAD *90.0)
    );
    private int columns;
    private float radius;
    private int latCount;
    private int lonCount;
    private Projection listener;
    private Hashtable<String, Object> params;

    private Integer vertexCount;
    private Integer indexCount;

    public SphereMesh(
            Hashtable<String, Object> params,
            int numColumns,
            int latitudeCount,
            int longitudeCount,
            Projection callback
    ) {
        // The default region already has a positive width, so this leaves it unchanged.
        this.region = normalizeWrap(region);

        this.columns = numColumns;
        // One extra column puts the last column on the far longitude edge. For example, 64
        // requested columns sample 65 longitudes, from 0 to 2π inclusive.
        this.columns ++; //= numColumns + 1;
        this.radius = 1.0f;

        this.params = params ;
        this.latCount = latitudeCount;
        this.lonCount = longitudeCount;

        this.setListener(callback);
    }


    public void setListener(Projection listener) {
        this.listener = listener;
    }

    /**
     * Unwraps a region whose right edge lies before its left edge.
     */
    public RectF normalizeWrap(RectF region){
        // Only right moves, and the passed rect is changed in place.
        if ( region.width() < 0) {
            //add 2pi to allow unwrapping from [pi -> -pi] or vice versa.
            region.right += 2*Math.PI ;
        }
        return region;
    }


    /**
     * Create an array of vertices
     * and an array of faces (indices) for the sphere.
     */
    public Hashtable<String, Object> buildMesh(){

        int i, j, i1 ;
        int vUp, vnext ;
        int arrayOffset ;

        int columns = this.columns ;
        int rows;

        float vertexStride = 5;
        float longitude, latitude  ;

        // The names are crossed: regionWidth holds the latitude span and regionHeight the
        // longitude span.
        float regionWidth = this.region.height() ;
        float regionHeight = this.region.width() ;

        //check for full longitude range
        boolean fullWidth = regionHeight >= 2*Math.PI;

        //a full range adds one strip column that wraps back to the first vertex
        if (fullWidth) {
            // Only the local count grows. Vertices use this.columns, while the index loop walks
            // this extra column.
            columns +=1 ;
        }

        // Rows follow the region's aspect, truncated: 65 columns over π latitude and 2π longitude
        // give 32 rows. At least 2 rows are needed for latitudeDelta to stay finite.
        rows = Math.abs( (int)(this.columns * regionWidth / regionHeight ) ) ;

        //vertex count
        this.vertexCount = this.columns * rows;


        //rect count
        int rectCount = fullWidth ?  ((rows-1)*(2*(columns+1))) : ((rows-1)*(columns+1)*2) ;

        //index count
        this.indexCount = rectCount-2;


        //create array of indices
        short[] indexArray = new short[this.indexCount];

        //create array of vertices [x,y,z,u,v]
        float[] vertexArray = new float[this.vertexCount * (int) vertexStride];



        //sin and cosine for longitude
        SphereMesh.AngleSample[] angleX = new SphereMesh.AngleSample[this.columns];
        //sin and cosine for latitude
        SphereMesh.AngleSample[] angleY = new SphereMesh.AngleSample[rows];

        //longitude and latitude deltas
        float longitudeDelta = (float) (1.0 / (this.columns-1)) ;
        // The rows-1 denominator puts the first and last rows on the region's top and bottom
        // edges.
        float latitudeDelta = (float) (1.0 / (rows-1.0)) ;

        //loop over columns
        for (i=0; i<this.columns; i++) {
            //determine longitude
            longitude = (i * longitudeDelta *regionHeight) + this.region.left;
            //init sine/cosine array
            angleX[i] = new SphereMesh.AngleSample();
            //set angle
            angleX[i].angle = longitude;
            //compute cosin
            angleX[i].cosine = (float)(Math.cos(longitude));
            //compute sine
            angleX[i].sine = (float)(Math.sin(longitude)) ;
        }

        //loop over rows
        for (i=0; i<rows; i++) {
            //determine latitude
            latitude = (i * latitudeDelta * regionWidth ) + this.region.top ;
            //init sine/cosine array
            angleY[i] = new SphereMesh.AngleSample() ;
            //set angle
            angleY[i].angle = latitude ;
            //compute cosin
            angleY[i].cosine = (float)(Math.cos(latitude)) ;
            //compute sine
            angleY[i].sine = (float)(Math.sin(latitude)) ;
        }

        for (i=0,i1=0; i<rows; i++){

            for (j=0; j<this.columns; j++,i1++) {
                arrayOffset = 5 * i1;
                // Unit-sphere point: y is the sine of latitude, and x and z split the cosine of
                // latitude by longitude. u and v hold the angles in radians.
                vertexArray[arrayOffset] = radius * angleX[j].cosine * angleY[i].cosine;	//x
                vertexArray[arrayOffset + 1] = radius * angleY[i].sine;	//y
                vertexArray[arrayOffset + 2] = radius * angleX[j].sine * angleY[i].cosine;	//z
                vertexArray[arrayOffset + 3] = angleX[j].angle;
                vertexArray[arrayOffset + 4] = angleY[i].angle;
            }
        }

        //loop over rects and create indexArray
        for (i=0, i1 = 0; i<rows-1; i++){

            // Per row pair, the strip takes 2*columns indices using the local count, plus two join
            // indices between pairs. For example, 66 local columns and 32 rows give 31*134-2 =
            // 4152, matching indexCount.
            vUp = i * this.columns;
            vnext = (i+1) * this.columns;

            for (j=0; j< columns; j++, i1+=2){

                //top-next
                indexArray[i1] = (short)(vUp +  (j % this.columns));

                // From the second row pair on, repeat the first top vertex so the new strip starts
                // with degenerate triangles.
                if (j == 0 && i != 0) {
                    indexArray[i1+1] = (short)(vUp + (j % this.columns)) ;
                    i1++;
                }

                indexArray[i1+1] = (short)(vnext + (j % this.columns));

                // Except in the final row pair, repeat the last bottom vertex to close the strip
                // segment.
                if (j == columns-1 && i != rows-2)
                {
                    indexArray[i1+2] = (short)((j % this.columns) + vnext) ;
                    i1++;
                }

            }

        }

        Hashtable<String, Object> output = new Hashtable<>();
        output.put("vertexArray", vertexArray);
        output.put("indexArray", indexArray);
        output.put("indexCount", this.indexCount);
        output.put("vertexCount", this.vertexCount);

        return output;

    }


}
