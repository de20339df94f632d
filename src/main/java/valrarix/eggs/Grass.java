/*
 * Draws a field of grass blades from one shared instanced mesh, split into batches of up to 40
 * blades that are culled against the view's left and right edges. reload builds the shader,
 * texture, mesh and per-batch position buffers from a raw resource, and must run before render.
 * Each frame, render tests every batch's bounding sphere against the two Plane objects and draws
 * only the batches that pass.
 */
package valrarix.eggs;

import android.content.Context;
import android.content.res.Resources;

import valrarix._engine20.GL20;
import valrarix._engine20.GlobalRand;
import valrarix._engine20.Matrix4;
import valrarix._engine20.RenderManager;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Vector3;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Manages rendering of the Grass. Instancing is used.
 */
class Grass {
    /**
     * Must equal the instance count given to the GrassMesh below, since a batch draws at most that
     * many copies of the mesh's replicated geometry.
     */
    private final int batchSizeMax = 40;         // Number of blades in a batch


    class Batch {                           // One batch/mesh/VBO is up to batchSizeMax blades of grass
        private final Vector3 position = new Vector3();
        private final float radius;

        /**
         * Builds a bounding sphere from an x,y,z float array: the centre is the mean of all points
         * and the radius is the distance to the farthest one. Every vertex of a blade repeats the
         * blade's position, so each blade is weighted equally.
         */
        Batch(float[] positions) {
            for (int i = 0; i < positions.length; i += 3) {
                position.x += positions[i];
                position.y += positions[i + 1];
                position.z += positions[i + 2];
            }
            position.divide(positions.length / 3);

            float maximum = 0f;
            for (int i = 0; i < positions.length; i += 3) {
                float distance = position.distanceTo(positions[i], positions[i + 1], positions[i + 2]);
                maximum = Math.max(distance, maximum);
            }
            radius = maximum;
        }

        /**
         * A batch is rejected only when its whole sphere lies behind some plane: dot plus distance
         * is the centre's signed distance, so -3 against radius 2 culls, while -1 keeps the batch.
         */
        public boolean visible(Plane[] planes) {
            for (Plane plane : planes) {
                if (plane.normal.dotProduct(position) + plane.distance < -radius) {
                    return false;
                }
            }
            return true;
        }
    }

    class Plane {
        public Vector3 normal = new Vector3();
        public float distance;

        public void set(float nx, float ny, float nz, float dist) {
            normal.set(nx, ny, nz);
            distance = dist;
        }

        /**
         * Scales distance by the same length as the normal so the plane equation gives true signed
         * distances, which the radius test in Batch.visible relies on.
         */
        public void normalize() {
            float magnitude = normal.magnitude();
            normal.divide(magnitude);
            distance /= magnitude;
        }
    }

    private GrassMesh grassMesh = new GrassMesh(batchSizeMax);
    private int grassTex;
    private ShaderProgram grassProg;
    private int instanceCount;
    private Batch[] batches;
    private int[] posVBOs;
    private Plane[] planes = new Plane[2];
    private Vector3 wind = new Vector3();


    Grass() {
        // Setup clip-planes
        for (int i = 0; i < planes.length; i++) {
            planes[i] = new Plane();
        }
    }

    /**
     * The model matrix is reset before the planes are taken from the model-view-projection matrix,
     * so the planes share the batch centres' space. The shared mesh is set up once, then each
     * visible batch swaps in its own position buffer and draws only as many instances as it holds.
     */
    public void render(RenderManager rm, float timeSeconds, float angle) {
        rm.bind(grassProg);
        rm.matModel.setIdentity();
        rm.bindTransforms();
        setClipPlanes(rm.getModelViewProj());
        grassProg.setSample(rm.gl, 12, 0);
        rm.gl.glBindTexture(GL20.GL_TEXTURE_2D, grassTex);
        wind.set(1.5f * timeSeconds, 0f, (float) Math.sin(timeSeconds));
        grassProg.setUniform(rm.gl, 41, wind);
        grassProg.setUniform(rm.gl, 37, IsolatedRenderer.todFogColorFinal);
        grassProg.setUniform(rm.gl, 38, IsolatedRenderer.todLightColorFinal);
        grassMesh.setAngle(angle);
        grassMesh.renderFrame_setup(rm.gl, grassProg, 0, -1, 0f); // Positions, normals, UV
        for (int i = 0, len = getBatchCount(); i < len; i++) {
            if (batches[i].visible(planes)) {
                grassProg.setAttribute(rm.gl, 1, posVBOs[i]);
                grassMesh.renderFrame_render(rm.gl, getBatchSize(i));
            }
        }
        grassMesh.renderFrame_clear(rm.gl);
    }

    /**
     * The grass mesh is loaded before readFromFile because the batch buffers are sized from the
     * mesh's per-blade vertex count.
     */
    public void reload(RenderManager rm, Context context) {
        grassProg = rm.shaderManager.createProgram(rm.gl, "grass", "grass_vs", "simple_fog_ps");
        grassTex = rm.texManager.loadTextureFromPath(rm.gl, "grassblade", false, true);
        rm.meshManager.createMeshFromFile(rm.gl, "grass_geo", false, grassMesh);
        readFromFile(rm, context, "terrain_grass");
    }

    public void setScale(float z) {
        grassMesh.setScale(z);
    }

    /**
     * Parses a raw resource with big-endian reads: a BMDL header allowing one frame, then a VERT
     * section of 16-bit fixed-point blade positions. These become one GL buffer and one Batch per
     * group of batchSizeMax blades. Errors are only printed.
     */
    private void readFromFile(RenderManager rm, Context context, String filename) {
        final Resources r = context.getResources();
        final int resourceID = r.getIdentifier(filename, "raw", VersionDefinition.PACKAGE_NAME);

        try (InputStream inputStream = r.openRawResource(resourceID)) {
            final DataInputStream inData = new DataInputStream(inputStream);

            byte[] segchars = new byte[4];
            inData.read(segchars, 0, 4);    // Read first tag
            if (segchars[0] != 'B' || segchars[1] != 'M' || segchars[2] != 'D' || segchars[3] != 'L') {
                throw new Exception(" - invalid chunk tag: BMDL");
            }
            inData.readInt();
            inData.readInt();
            int fileFrames = inData.readInt();
            if (fileFrames > 1) {
                throw new Exception("ERROR: There should only be one frame in a pointCloud model!");
            }
            inData.skip(12);                // Skip offsets, bones, and extra frames (KFFR)

            // Find the "Vert" section:
            while (segchars[0] != 'V' || segchars[1] != 'E') {
                inData.read(segchars, 0, 2);
            }
            inData.read(segchars, 0, 2);
            if (segchars[0] != 'R' || segchars[1] != 'T') {
                throw new Exception(" - Failed to find VERT tag!");
            }
            instanceCount = inData.readInt();
            final int vertScale = inData.readInt();
            // Positions are shorts divided by this scale, with 0 falling back to 128; a stored 320
            // with scale 128 becomes 2.5.
            final int vertScaleLocal = (vertScale == 0) ? 128 : vertScale;
            inData.skip(4);            // 4 channels

            final int batchCount = getBatchCount();
            posVBOs = new int[batchCount];
            ByteBuffer idBufferBytes = ByteBuffer.allocateDirect(batchCount * 4);
            idBufferBytes.order(ByteOrder.nativeOrder());
            IntBuffer idBuffer = idBufferBytes.asIntBuffer();
            rm.gl.glGenBuffers(batchCount, idBuffer);
            idBuffer.get(posVBOs);

            batches = new Batch[instanceCount];
            final int instanceVertCount = grassMesh.getVertexCount();
            final float[] pos = new float[instanceVertCount * batchSizeMax * 3];
            ByteBuffer posBufferBytes = ByteBuffer.allocateDirect(pos.length * 4);    // # floats * # bytes per float
            posBufferBytes.order(ByteOrder.nativeOrder());
            FloatBuffer posBuffer = posBufferBytes.asFloatBuffer(); // Convert it to floats!

            for (int batch = 0; batch < batchCount; batch++) {
                final int batchLength = getBatchSize(batch);

                // Build the batch
                for (int instance = 0; instance < batchLength; instance++) {
                    float x = (float) inData.readShort() / vertScaleLocal;
                    float y = (float) inData.readShort() / vertScaleLocal;
                    float z = (float) inData.readShort() / vertScaleLocal;
                    y += GlobalRand.floatRange(-0.066f, 0.066f);
                    z += GlobalRand.floatRange(-0.066f, 0.066f);
                    // Every vertex of the blade gets the blade's position, matching GrassMesh's
                    // per-instance vertex layout; blade index 2 with 10 vertices fills floats 60
                    // to 89.
                    for (int vertex = 0; vertex < instanceVertCount; vertex++) {
                        int offset = instanceVertCount * 3 * instance + vertex * 3;
                        pos[offset] = x;
                        pos[offset + 1] = y;
                        pos[offset + 2] = z;
                    }
                }
                batches[batch] = new Batch(pos);
                posBuffer.put(pos);
                // put advances the position; rewinding lets glBufferData read from the start and
                // lets the next batch's put begin at index 0 instead of overflowing.
                posBuffer.position(0);
                rm.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, posVBOs[batch]);
                int vboSize = batchLength * instanceVertCount * 3 * 4;    // Vertex count * # floats in position * # bytes per float
                rm.gl.glBufferData(GL20.GL_ARRAY_BUFFER, vboSize, posBuffer, GL20.GL_STATIC_DRAW);
                rm.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds up so a partial batch is counted: 95 blades give 3 batches.
     */
    private int getBatchCount() {
        return (int) Math.ceil((float) instanceCount / batchSizeMax);
    }

    /**
     * Only the last batch can be short: with 95 blades, batch 2 spans 80 to 95, giving 15.
     */
    private int getBatchSize(int index) {
        int start = index * batchSizeMax;
        int end = Math.min(start + batchSizeMax, instanceCount);
        return (instanceCount > index) ? end - start : 0;
    }

    //---------------------------------------------------------------------------------------------
    //- Set the left and right clip planes from the model-view-projection matrix
    //---------------------------------------------------------------------------------------------
    private void setClipPlanes(Matrix4 mat) {
        // Adding element groups 0,4,8,12 to 3,7,11,15, taken as matrix rows, gives the plane where
        // clip-space x equals -w, the left edge; subtracting them below gives the right edge.
        planes[0].set(   // Left
                mat._m[3] + mat._m[0],
                mat._m[7] + mat._m[4],
                mat._m[11] + mat._m[8],
                mat._m[15] + mat._m[12]);
        planes[0].normalize();
        planes[1].set(   // Right
                mat._m[3] - mat._m[0],
                mat._m[7] - mat._m[4],
                mat._m[11] - mat._m[8],
                mat._m[15] - mat._m[12]);
        planes[1].normalize();
    }
}
