/*
 * Builds and draws a compass from three fixed-point meshes that share one unit sphere. The first
 * is a textured section running from the equator downward. The second is a flat disc capping the
 * equator plane. The third is an untextured section continuing from the lower edge of the first
 * down to the bottom pole. Mesh buffers are built lazily in draw when geometryDirty is set, and
 * both textures are repainted with Android canvas drawing when textureDirty is set, so draw must
 * run with the GL context current. setLevel and setReversed only set those flags; the rebuild
 * itself happens at the next draw.
 */
package us.welretia.spytoolkitfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A compass globe section with a degree strip texture, a compass rose disc on top
 * and an untextured lower band, drawn with fixed-point vertex arrays.
 */
public class CompassDial {
    /**
     * Number of slices and rings in the globe, for each level
     */
    private static final int[] SLICES_BY_LEVEL = {
            15,
            25,
            30
    };
    /**
     * Latitude divisions from the equator to the bottom pole; each ring spans PI / (2 * rings), so
     * 3 rings give 30 degree steps.
     */
    private static final int[] RINGS_BY_LEVEL = {
            3,
            6,
            6
    };
    /**
     * How many of those rings belong to the textured section; the remaining rings - bands form the
     * untextured section, e.g. level 0 gives 2 textured rings and 1 untextured. Indices are stored
     * one byte each and read as GL_UNSIGNED_BYTE, so a section can hold at most 256 vertices;
     * level 2 needs 31 * 4 = 124.
     */
    private static final int[] BANDS_BY_LEVEL = {
            2,
            3,
            3
    };

    /*
     * Textured upper globe section mesh data buffers/indices
     */
    private IntBuffer sphereVertices;
    /**
     * Equal to the vertex positions, since every point lies on the unit sphere and its outward
     * normal is its own position.
     */
    private IntBuffer sphereNormals;
    private IntBuffer sphereTexCoords;
    private ByteBuffer sphereIndices;

    /*
     * Compass rose disc (triangle fan) mesh data buffers/indices
     */
    private IntBuffer capVertices;
    private IntBuffer capNormals;
    private IntBuffer capTexCoords;
    private ByteBuffer capIndices;

    /*
     * Untextured lower globe section mesh data buffers/indices
     */
    private IntBuffer bandVertices;
    /**
     * The lower section has no normal or texture coordinate buffers; draw disables those arrays
     * before drawing it.
     */
    private ByteBuffer bandIndices;

    /**
     * OpenGL texture IDs for the degree strip and the compass rose
     */
    private int[] textureIds;

    /**
     * "Level of detail" index for globe
     */
    private int level = 0;

    /**
     * True if reverse direction mode in use
     */
    private boolean reverseDirection = false;

    /**
     * Set to true if mesh buffers need reconstruction
     */
    private boolean geometryDirty = true;

    /**
     * Set to true if textures need reconstruction
     */
    private boolean textureDirty = true;

    /**
     * Cardinal labels indexed by q / 90 for q in 0, 90, 180, 270 in both texture builders; reverse
     * mode in the strip shifts the index by 2.
     */
    private static final String[] COMPASS_LABELS = {"N", "W", "S", "E"};


    /**
     * Rebuilds all three meshes for the current level and clears geometryDirty; it is called only
     * from draw.
     */
    private void buildMeshes() {
        buildSphere();
        buildBand();
        buildDisc();

        geometryDirty = false;
    }

    /**
     * The extra grid column repeats the seam at theta = 2 PI, so the strip texture can run from s
     * = 0 to s = 1 without wrapping.
     */
    void buildSphere() {
        int[] vertices;
        int[] texCoords;
        int[] normals;
        byte[] indices;

        int n = 0;
        int t = 0;
        int s = 0;

        int slices = SLICES_BY_LEVEL[level];
        int rings = RINGS_BY_LEVEL[level];
        int bandCount = BANDS_BY_LEVEL[level];

        /* VERTEX DATA */
        vertices = new int[(slices + 1) * (bandCount + 1) * 3];
        normals = new int[(slices + 1) * (bandCount + 1) * 3];

        n = 0;
        // Vertices are stored slice-major: slice v, ring u sits at index (bands + 1) * v + u,
        // which the index loop below relies on.
        for (int v = 0; v <= slices; v++) {
            for (int u = 0; u <= bandCount; u++) {
                double theta = v * 2 * Math.PI / slices;
                // phi is latitude below the equator; at level 0 the last textured ring is u = 2,
                // phi = 2 * PI / 6 = 60 degrees.
                double phi = u * Math.PI / (2 * rings);

                double x = Math.sin(theta) * Math.cos(phi);
                // Negative y places this section below the equator plane, where the disc sits at y
                // = 0.
                double y = -Math.sin(phi);
                double z = Math.cos(theta) * Math.cos(phi);
                // Values are 16.16 fixed point for GL_FIXED, so 65536 is 1.0; cos(60 degrees) =
                // 0.5 becomes 32768.
                vertices[n] = (int) (x * 65536);
                // n has already been advanced, so vertices[n - 1] reads back the value just
                // written to the same slot.
                normals[n++] = vertices[n - 1];
                vertices[n] = (int) (y * 65536);
                normals[n++] = vertices[n - 1];
                vertices[n] = (int) (z * 65536);
                normals[n++] = vertices[n - 1];
            }
        }

        /*
         * TEXCOORD data
         */
        texCoords = new int[(slices + 1) * (bandCount + 1) * 2];

        t = 0;
        for (int v = 0; v <= slices; v++) {
            for (int u = 0; u <= bandCount; u++) {
                // Shifting before dividing keeps integer precision: slice 1 of 15 gives 65536 / 15
                // = 4369, about 0.0667, and the last slice gives exactly 65536.
                texCoords[t++] = (v << 16) / slices;
                // t reaches 1.0 at the lowest textured ring, not at the pole, so the strip's full
                // height covers only this section.
                texCoords[t++] = (u << 16) / bandCount;
            }
        }

        /*
         * Triangle indices
         */
        indices = new byte[slices * bandCount * 2 * 3];

        s = 0;
        // Here u walks slices and v walks rings, the reverse of the vertex loop naming; each cell
        // pairs the current column with the next one, bands + 1 vertices further on.
        for (int u = 0; u < slices; u++) {
            for (int v = 0; v < bandCount; v++) {
                // Two triangles per cell: (this, next column, next ring), then (next column, next
                // column and next ring, next ring); seen from outside they wind clockwise, which
                // is why draw sets GL_CW before this mesh.
                indices[s++] = (byte) ((bandCount + 1) * u + v);
                indices[s++] = (byte) ((bandCount + 1) * u + v + (bandCount + 1));
                indices[s++] = (byte) ((bandCount + 1) * u + v + 1);

                indices[s++] = (byte) ((bandCount + 1) * u + v + (bandCount + 1));
                indices[s++] = (byte) ((bandCount + 1) * u + v + (bandCount + 1) + 1);
                indices[s++] = (byte) ((bandCount + 1) * u + v + 1);
            }
        }

        // GL reads these arrays from native memory, so they are direct buffers in native byte
        // order; position is reset so GL starts at element 0.
        ByteBuffer buf = ByteBuffer.allocateDirect(4 * vertices.length);
        buf.order(ByteOrder.nativeOrder());
        sphereVertices = buf.asIntBuffer();
        sphereVertices.put(vertices);
        sphereVertices.position(0);

        buf = ByteBuffer.allocateDirect(4 * normals.length);
        buf.order(ByteOrder.nativeOrder());
        sphereNormals = buf.asIntBuffer();
        sphereNormals.put(normals);
        sphereNormals.position(0);

        sphereIndices = ByteBuffer.allocateDirect(indices.length);
        sphereIndices.put(indices);
        sphereIndices.position(0);

        buf = ByteBuffer.allocateDirect(4 * texCoords.length);
        buf.order(ByteOrder.nativeOrder());
        sphereTexCoords = buf.asIntBuffer();
        sphereTexCoords.put(texCoords);
        sphereTexCoords.position(0);
    }

    /**
     * Reuses the sphere latitude formula, so this section's top ring coincides exactly with the
     * textured section's bottom ring.
     */
    void buildBand() {
        int[] vertices;
        byte[] indices;

        int slices = SLICES_BY_LEVEL[level];
        int rings = RINGS_BY_LEVEL[level];
        int bandCount = BANDS_BY_LEVEL[level];
        int n = 0;
        int s = 0;

        // Rings below the textured section: 3 - 2 = 1 at level 0, 6 - 3 = 3 at levels 1 and 2. The
        // last vertex row collapses every slice onto (0, -1, 0).
        int rowVerts = rings - bandCount;

        /* VERTEX DATA */
        vertices = new int[(slices + 1) * (rowVerts + 1) * 3];

        n = 0;
        for (int v = 0; v <= slices; v++) {
            // u starts at bandCount and ends at rings, where phi = PI / 2 reaches the pole.
            for (int u = bandCount; u <= rings; u++) {
                double theta = v * 2 * Math.PI / slices;
                double phi = u * Math.PI / (2 * rings);

                double x = Math.sin(theta) * Math.cos(phi);
                double y = -Math.sin(phi);
                double z = Math.cos(theta) * Math.cos(phi);
                vertices[n++] = (int) (x * 65536);
                vertices[n++] = (int) (y * 65536);
                vertices[n++] = (int) (z * 65536);
            }
        }

        /*
         * Triangle indices
         */
        indices = new byte[slices * rowVerts * 2 * 3];

        s = 0;
        // Same cell pattern as buildSphere with rowVerts + 1 vertices per column; in the pole row,
        // the second triangle of each cell is degenerate because both of its pole vertices
        // coincide.
        for (int u = 0; u < slices; u++) {
            for (int v = 0; v < rowVerts; v++) {
                indices[s++] = (byte) ((rowVerts + 1) * u + v);
                indices[s++] = (byte) ((rowVerts + 1) * u + v + (rowVerts + 1));
                indices[s++] = (byte) ((rowVerts + 1) * u + v + 1);

                indices[s++] = (byte) ((rowVerts + 1) * u + v + (rowVerts + 1));
                indices[s++] = (byte) ((rowVerts + 1) * u + v + (rowVerts + 1) + 1);
                indices[s++] = (byte) ((rowVerts + 1) * u + v + 1);
            }
        }

        ByteBuffer buf = ByteBuffer.allocateDirect(4 * vertices.length);
        buf.order(ByteOrder.nativeOrder());
        bandVertices = buf.asIntBuffer();
        bandVertices.put(vertices);
        bandVertices.position(0);

        bandIndices = ByteBuffer.allocateDirect(indices.length);
        bandIndices.put(indices);
        bandIndices.position(0);
    }

    /**
     * Builds the rose disc in the y = 0 plane. One centre vertex comes first, followed by slices +
     * 1 rim vertices, the last repeating the first to close the triangle fan.
     */
    void buildDisc() {
        int[] vertices;
        int[] texCoords;
        int[] normals;
        byte[] indices;

        int slices = SLICES_BY_LEVEL[level];
        int n = 0, i = 0;

        vertices = new int[(slices + 2) * 3];
        normals = new int[(slices + 2) * 3];
        n = 0;

        vertices[n++] = 0;
        vertices[n++] = 0;
        vertices[n++] = 0;

        // normals keeps its own cursor; after the centre entries both cursors are at 3, and they
        // advance together through the rim loop.
        n = 0;
        normals[n++] = 0;
        normals[n++] = 65536;
        normals[n++] = 0;

        for (i = 0; i <= slices; i++) {
            double theta = i * 2 * Math.PI / slices;
            double x = Math.sin(theta);
            double z = Math.cos(theta);

            // The rim uses the same theta as the sphere slices, so at equal levels its points
            // coincide with the sphere's equator ring (phi = 0).
            vertices[n] = (int) (x * 65536);
            normals[n++] = 0;
            vertices[n] = 0;
            normals[n++] = 65536;
            vertices[n] = (int) (z * 65536);
            normals[n++] = 0;
        }

        /*
         * TEXCOORD data
         */
        texCoords = new int[(slices + 2) * 2];

        i = 0;
        // The centre maps to the middle of the rose bitmap, 32768 in each coordinate.
        texCoords[i++] = (1 << 16) / 2;
        texCoords[i++] = (1 << 16) / 2;
        for (int u = 0; u <= slices; u++) {
            double theta = u * 2 * Math.PI / slices;
            // Rim points map onto the circle inscribed in the square texture. theta = 0 gives
            // (0.5, 1.0), the bottom centre of the bitmap, where the rose draws N, so N faces the
            // +z direction.
            double x = (Math.sin(theta) + 1) / 2;
            double z = (Math.cos(theta) + 1) / 2;
            texCoords[i++] = (int) (x * 65536);
            texCoords[i++] = (int) (z * 65536);
        }

        i = 0;
        // Fan indices are simply 0 to slices + 1 in order, slices + 2 in total, matching the count
        // passed in draw.
        int count = slices + 1;
        indices = new byte[count + 1];
        for (int u = 0; u <= count; u++) {
            indices[i++] = (byte) u;
        }

        ByteBuffer buf = ByteBuffer.allocateDirect(4 * vertices.length);
        buf.order(ByteOrder.nativeOrder());
        capVertices = buf.asIntBuffer();
        capVertices.put(vertices);
        capVertices.position(0);

        buf = ByteBuffer.allocateDirect(4 * normals.length);
        buf.order(ByteOrder.nativeOrder());
        capNormals = buf.asIntBuffer();
        capNormals.put(normals);
        capNormals.position(0);

        capIndices = ByteBuffer.allocateDirect(indices.length);
        capIndices.put(indices);
        capIndices.position(0);

        buf = ByteBuffer.allocateDirect(4 * texCoords.length);
        buf.order(ByteOrder.nativeOrder());
        capTexCoords = buf.asIntBuffer();
        capTexCoords.put(texCoords);
        capTexCoords.position(0);
    }

    /**
     * On return the vertex array stays enabled, texturing and the other arrays are off, and the
     * colour is black.
     */
    public void draw(GL10 gl) {
        if (geometryDirty) {
            buildMeshes();
        }
        if (textureDirty) {
            createTextures(gl);
        }

        int slices = SLICES_BY_LEVEL[level];
        int rings = RINGS_BY_LEVEL[level];
        int bands = BANDS_BY_LEVEL[level];

        // Declares the sphere pattern's clockwise winding, as seen from outside, as front-facing.
        gl.glFrontFace(gl.GL_CW);

        // textured globe
        gl.glColor4x(0x10000, 0, 0, 0x10000);
        gl.glEnable(gl.GL_TEXTURE_2D);
        gl.glEnableClientState(gl.GL_VERTEX_ARRAY);
        gl.glEnableClientState(gl.GL_TEXTURE_COORD_ARRAY);
        // White, so the texture's colours come through unchanged under the default modulate mode.
        gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);

        // 90000 / 65536 is about 1.37. glScalex multiplies the current matrix, so the scale also
        // applies to the disc and the lower section, and it is still in effect after return.
        gl.glScalex(90000, 90000, 90000);

        gl.glEnableClientState(gl.GL_NORMAL_ARRAY);
        gl.glBindTexture(gl.GL_TEXTURE_2D, textureIds[0]);
        gl.glVertexPointer(3, gl.GL_FIXED, 0, sphereVertices);
        gl.glNormalPointer(gl.GL_FIXED, 0, sphereNormals);
        gl.glTexCoordPointer(2, gl.GL_FIXED, 0, sphereTexCoords);
        gl.glDrawElements(
                gl.GL_TRIANGLES,
                slices * bands * 2 * 3, gl.GL_UNSIGNED_BYTE, sphereIndices);

        // Seen from above (+y), the fan's rim runs counter-clockwise as theta grows, so the disc
        // needs CCW front faces.
        gl.glFrontFace(gl.GL_CCW);
        gl.glBindTexture(gl.GL_TEXTURE_2D, textureIds[1]);
        gl.glVertexPointer(3, gl.GL_FIXED, 0, capVertices);
        gl.glNormalPointer(gl.GL_FIXED, 0, capNormals);
        gl.glTexCoordPointer(2, gl.GL_FIXED, 0, capTexCoords);
        // slices + 2 covers the centre plus the closing rim vertex.
        gl.glDrawElements(
                gl.GL_TRIANGLE_FAN,
                (slices + 2), gl.GL_UNSIGNED_BYTE, capIndices);

        // Cleanup after we're done drawing
        gl.glDisableClientState(gl.GL_NORMAL_ARRAY);

        gl.glFrontFace(gl.GL_CW);
        gl.glColor4x(0, 0, 0, 0x10000);
        gl.glDisable(gl.GL_TEXTURE_2D);
        gl.glDisableClientState(gl.GL_TEXTURE_COORD_ARRAY);

        // black band
        gl.glVertexPointer(3, gl.GL_FIXED, 0, bandVertices);
        // At level 0 this is 15 * (3 - 2) * 6 = 90 indices.
        gl.glDrawElements(
                gl.GL_TRIANGLES,
                slices * (rings - bands) * 2 * 3, gl.GL_UNSIGNED_BYTE, bandIndices);
    }

    /**
     * Needs the GL context current; both builders bind into textureIds, so the new names must
     * exist before they run.
     */
    void createTextures(GL10 gl) {
        // New names are generated on every rebuild, once the old ones are deleted. Index 0 is the
        // degree strip, index 1 is the rose.
        if (textureIds != null) {
            gl.glDeleteTextures(2, textureIds, 0);
        }
        textureIds = new int[2];
        gl.glGenTextures(2, textureIds, 0);

        createDegreeTexture(gl);
        createRoseTexture(gl);

        textureDirty = false;
    }

    /**
     * Paints a 512 x 64 strip that wraps once around the textured section, then uploads it to
     * texture 0. x spans 0 to 360 degrees of slice angle; ticks run along the top, with numbers
     * and letters below.
     */
    void createDegreeTexture(GL10 gl) {
        gl.glBindTexture(gl.GL_TEXTURE_2D, textureIds[0]);

        gl.glPixelStorei(gl.GL_UNPACK_ALIGNMENT, 1);
        gl.glTexParameterx(gl.GL_TEXTURE_2D,
                gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(gl.GL_TEXTURE_2D,
                gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);

        gl.glTexParameterx(gl.GL_TEXTURE_2D,
                gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
        gl.glTexParameterx(gl.GL_TEXTURE_2D,
                gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);

        int width = 512;
        int height = 64;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        for (int q = 0; q < 360; q += 10) {
            // Integer degree-to-pixel mapping truncates: 10 degrees lands at 5120 / 360 = 14, and
            // 90 degrees at exactly 128.
            int x = q * width / 360;
            canvas.drawLine(x, 0, x, 20, paint);
        }

        paint.setColor(Color.RED);
        for (int q = 0; q < 360; q += 90) {
            int x = q * width / 360;
            // The 30 pixel red quarter ticks are drawn over the 20 pixel white ticks at the same
            // x.
            canvas.drawLine(x, 0, x, 30, paint);
        }

        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(9);
        paint.setColor(Color.WHITE);

        for (int q = 0; q < 360; q += 30) {
            int x = q * width / 360;
            // cardinal directions get letters instead of numbers
            if (q % 90 != 0) {
                // Labels run against the angle: q = 30 prints 330. Reverse mode adds 180 modulo
                // 360, so q = 30 prints 150 and q = 210 prints 330 rather than 510.
                canvas.drawText(Integer.toString(reverseDirection ? (540 - q) % 360 : (360 - q)), x, 30, paint);
            }
        }

        paint.setTextSize(20);
        paint.setColor(Color.RED);
        // q runs to 360 inclusive, so a letter is also centred at x = 512. It and the letter at x
        // = 0 are each half cut off, and the two halves meet at the seam, where s = 1 joins s = 0.
        for (int q = 0; q <= 360; q += 90) {
            int x = q * width / 360;

            if (reverseDirection) {
                // Shifted by two quarters: q = 0 gives index 2 (S), and q = 360 gives 540 / 90 % 4
                // = 2 again, so both ends of the strip still match.
                canvas.drawText(COMPASS_LABELS[((q + 180) / 90) % 4], x, 50, paint);
            } else {
                canvas.drawText(COMPASS_LABELS[(q / 90) % 4], x, 50, paint);
            }
        }

        // White at y = 0 fading to black at y = 5; drawn after the ticks, it covers their top 5
        // pixels.
        Shader shader = new LinearGradient(0, 5, 0, 0, Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRect(0, 0, width, 5, paint);

        // Four bytes per pixel matches ARGB_8888, and copyPixelsToBuffer advances the buffer
        // position, hence the reset before upload.
        ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);

        bmp.copyPixelsToBuffer(pixels);
        pixels.position(0);
        gl.glTexImage2D(
                gl.GL_TEXTURE_2D,
                0,
                gl.GL_RGBA,
                width,
                height,
                0,
                gl.GL_RGBA,
                gl.GL_UNSIGNED_BYTE,
                pixels);
    }

    /**
     * Paints the 512 x 512 rose for the disc and uploads it to texture 1. It ignores
     * reverseDirection, so toggling reverse mode changes only the strip.
     */
    void createRoseTexture(GL10 gl) {
        int[] maxTextureSize = new int[1];
        gl.glGetIntegerv(gl.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        gl.glBindTexture(gl.GL_TEXTURE_2D, textureIds[1]);

        gl.glPixelStorei(gl.GL_UNPACK_ALIGNMENT, 1);
        gl.glTexParameterx(gl.GL_TEXTURE_2D,
                gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(gl.GL_TEXTURE_2D,
                gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);

        gl.glTexParameterx(gl.GL_TEXTURE_2D,
                gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
        gl.glTexParameterx(gl.GL_TEXTURE_2D,
                gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);

        int width = 512;
        int height = width;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The stops give a black face out to 94% of the radius, a thin white ring at 95%, black
        // again at 98%, then a fade to transparent at the rim (about 241, 243, 251 and 256
        // pixels).
        int[] colors = {
                Color.BLACK, Color.BLACK, Color.WHITE, Color.BLACK, Color.TRANSPARENT
        };
        float[] stops = {
                0.0f, 0.94f, 0.95f, 0.98f, 1.0f
        };
        Shader s = new RadialGradient((float) width / 2, (float) height / 2,
                (float) width / 2, colors, stops, Shader.TileMode.CLAMP);
        paint.setShader(s);
        canvas.drawCircle((float) width / 2, (float) height / 2, (float) width / 2, paint);
        paint.setShader(null);

        // Each compass point is two triangles from the centre up to y = 128, spreading 20 pixels
        // to either side, one filled grey and one white.
        Path path = new Path();
        path.moveTo(width / 2, height / 4);
        path.lineTo(width / 2 + 20, height / 2 - 20);
        path.lineTo(width / 2, height / 2);
        path.close();

        Path path2 = new Path();
        path2.moveTo(width / 2, height / 4);
        path2.lineTo(width / 2 - 20, height / 2 - 20);
        path2.lineTo(width / 2, height / 2);
        path2.close();

        canvas.save();
        // The rotations are not undone between iterations, so they add up to 0, 90, 270 and 540
        // (that is, 180), giving one point in each of the four directions.
        for (int q = 0; q < 4; q++) {
            canvas.rotate(q * 90, width / 2, height / 2);
            paint.setColor(0xFF808080);
            canvas.drawPath(path, paint);
            paint.setColor(Color.WHITE);
            canvas.drawPath(path2, paint);
        }
        canvas.restore();

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        for (int q = 0; q < 360; q += 10) {
            canvas.save();
            canvas.rotate(q, width / 2, height / 2);
            // Draws 64 pixels inward from the bottom edge (512 to 448); rotating about the centre
            // turns it into a radial tick every 10 degrees.
            canvas.drawLine(
                    width / 2, height,
                    width / 2, height * 7 / 8, paint);
            canvas.restore();
        }

        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);
        for (int q = 0; q < 360; q += 90) {
            canvas.save();
            canvas.rotate(q, width / 2, height / 2);
            // Cardinal ticks run further, to 512 * 17 / 20 = 435.2, about 77 pixels long, over the
            // white ticks.
            canvas.drawLine(
                    width / 2, height,
                    width / 2, height * 17 / 20.0F, paint);
            canvas.restore();
        }

        paint.setTextSize(24);
        paint.setTextAlign(Align.CENTER);
        paint.setColor(Color.WHITE);
        for (int q = 0; q < 360; q += 30) {
            // cardinal directions get letters instead of numbers
            if (q % 90 != 0) {
                float cx = width / 2;
                float cy = height / 2;
                float r = cx;

                // Numbers sit at 70% of the radius, about 179 pixels, at angle -q from straight
                // down: q = 30 lands near (166, 411), left of the bottom centre.
                double theta = -q * 2 * Math.PI / 360;
                float x = (float) (Math.sin(theta) * 0.7 * r + cx);
                float y = (float) (Math.cos(theta) * 0.7 * r + cy);

                canvas.save();
                canvas.rotate(q, x, y);
                canvas.drawText(Integer.toString(q), x, y, paint);
                canvas.restore();
            }
        }

        paint.setTextSize(40);
        paint.setColor(Color.RED);
        for (int q = 0; q < 360; q += 90) {
            float cx = width / 2;
            float cy = height / 2;
            float r = cx;

            // Letters use +q with the N, W, S, E order, which puts them at the same headings as
            // the numbers: N at (256, 422.4), W at x = 422.4 on the right, and E at x = 89.6,
            // where the numbers put heading 90.
            double theta = q * 2 * Math.PI / 360;
            float x = (float) (Math.sin(theta) * 0.65 * r + cx);
            float y = (float) (Math.cos(theta) * 0.65 * r + cy);

            canvas.save();
            // Rotating by -q matches the number rotation for the same heading; E has q = 270, and
            // -270 is the 90 that the number loop would use.
            canvas.rotate(-q, x, y);
            canvas.drawText(COMPASS_LABELS[q / 90], x, y, paint);
            canvas.restore();
        }

        ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
        bmp.copyPixelsToBuffer(pixels);
        pixels.position(0);

        gl.glTexImage2D(
                gl.GL_TEXTURE_2D,
                0,
                gl.GL_RGBA,
                width,
                height,
                0,
                gl.GL_RGBA,
                gl.GL_UNSIGNED_BYTE,
                pixels);
    }

    /**
     * Set the mesh "level of detail" (range 0 - 2) to display
     *
     * @param i level index
     */
    public void setLevel(int i) {
        // An unchanged level returns early, so nothing is rebuilt. A value outside 0 to 2 is
        // stored anyway and throws ArrayIndexOutOfBoundsException at the next draw.
        if (i == level) {
            return;
        }

        level = i;
        geometryDirty = true;
    }

    /**
     * Only textures are marked dirty, because the meshes do not depend on direction; an unchanged
     * value returns early.
     */
    public void setReversed(boolean set) {
        if (set == reverseDirection) {
            return;
        }

        reverseDirection = set;
        textureDirty = true;
    }
}
