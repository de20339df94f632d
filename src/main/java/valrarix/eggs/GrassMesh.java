/*
 * Turns one loaded blade shape into a mesh holding instanceCount identical copies, so one draw
 * call can render many blades. createFromData replicates normals, UVs and offset indices and keeps
 * the source positions. Each frame renderFrame_setup rotates and scales those positions, copies
 * them into every instance slot and uploads them before the base setup, and renderFrame_render
 * draws only the first N copies.
 */
package valrarix.eggs;

import valrarix._engine20.GL20;
import valrarix._engine20.Mesh;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Utility;

import java.nio.FloatBuffer;

/**
 * A mesh that performs instancing.
 */
class GrassMesh extends Mesh {
    private final int instanceCount;
    private float radians;
    private float scale = 1.0f;
    private float[] posOriginal;
    private float[] posInstance;
    private FloatBuffer posInstanceBuffer;


    /** Create with "instanceCount" total instances. */
    GrassMesh(int instanceCount) {
        super();
        this.instanceCount = instanceCount;
        setAngle(0f);
    }

    /** Slightly different from regular mesh - save the initial positions, then do the transform per-frame */
    @Override
    public synchronized void createFromData(GL20 gl, Data data, boolean createTangents) {
        byte[] normals = new byte[data.normals.length * instanceCount];
        float[] uvs = new float[data.texcoords.length * instanceCount];
        short[] tris = new short[data.indices.length * instanceCount];
        for (int instance = 0; instance < instanceCount; instance++) {
            // Normals and texcoords are the same per-instance
            System.arraycopy(data.normals, 0, normals, data.normals.length * instance, data.normals.length);
            System.arraycopy(data.texcoords, 0, uvs, data.texcoords.length * instance, data.texcoords.length);

            // Vertex indices (offset by instance #)
            final int indexCount = data.indices.length;
            // Each copy's indices are shifted by its first vertex number, so copy 1 of a 4-vertex
            // blade uses vertices 4 to 7; the short cast keeps 16 bits, read as unsigned when
            // drawing, so total vertices must stay within 65536.
            final int indexOffset = instance * indexCount;
            final int vertOffset = instance * data.getVertexCount();
            for (int index = 0; index < indexCount; index++) {
                tris[indexOffset + index] = (short) (data.indices[index] + vertOffset);
            }
        }
        // The source positions are kept for per-frame transforms; the instance array starts zeroed
        // until transformInstances fills it.
        posOriginal = data.positions;
        posInstance = new float[data.positions.length * instanceCount];
        Data instanceData = new Data(posInstance, normals, uvs, data.colors, tris, 1);

        super.createFromData(gl, instanceData, createTangents);
        posInstanceBuffer = Utility.newFloatBuffer(posInstance.length);
    }

    @Override
    public void renderFrame_setup(GL20 gl, ShaderProgram prog, int frame1, int frame2, float blend) {
        transformInstances(gl);
        super.renderFrame_setup(gl, prog, frame1, frame2, blend);
    }

    /** Render everything. */
    public void renderFrame_render(GL20 gl, int instances) {
        // Indices per blade times the requested count: 24 indices per blade and 15 instances draws
        // the first 360 indices.
        int indicesCount = (numIndices / instanceCount) * instances;
        gl.glDrawElements(GL20.GL_TRIANGLES, indicesCount, GL20.GL_UNSIGNED_SHORT, 0);
    }

    /** Change all the instances to this angle (in degrees). */
    public void setAngle(float angle) {
        // Divides by degrees per radian: 90 becomes about 1.5708.
        radians = angle / 57.295776f;
    }

    /** Change scale (1.0 for full) */
    public void setScale(float s) {
        scale = s;
    }

    /** How many vertices per instance? */
    public int getVertexCount() {
        // Counts one blade's vertices, so it is only valid after createFromData has set
        // posOriginal.
        return posOriginal.length / 3;
    }

    //---------------------------------------------------------------------------------------------
    //- Updates vertex data for each instance. Rotate them on the Z-axis
    //---------------------------------------------------------------------------------------------
    private void transformInstances(GL20 gl) {
        final float radSin = (float) Math.sin(radians);
        final float radCos = (float) Math.cos(radians);
        final int vertArrayLength = posOriginal.length;
        for (int vertOffset = 0; vertOffset < vertArrayLength; vertOffset += 3) {
            final float x = posOriginal[vertOffset];
            final float y = posOriginal[vertOffset + 1];
            // Rotation about Z: at 90 degrees a vertex at (1,0) moves to (0,1); only z is
            // stretched by setScale.
            posInstance[vertOffset] = radCos * x - radSin * y;
            posInstance[vertOffset + 1] = radSin * x + radCos * y;
            posInstance[vertOffset + 2] = posOriginal[vertOffset + 2] * scale;
        }
        // All copies share the first copy's local shape; their placement comes from the separate
        // position attribute that Grass binds per batch.
        for (int instance = 1; instance < instanceCount; instance++) {
            // Copy from first instance...
            System.arraycopy(posInstance, 0, posInstance, instance * vertArrayLength, vertArrayLength);
        }

        // Put it in the buffer/VBO:
        Utility.putArrayToBuffer(posInstance, 0, posInstanceBuffer, posInstance.length);
        posInstanceBuffer.position(0);
        // The whole array is re-uploaded each frame into the first frame's vertex buffer with
        // dynamic usage.
        gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, frames[0].bufVertexHandle);
        gl.glBufferData(GL20.GL_ARRAY_BUFFER, posInstance.length * 4, posInstanceBuffer, GL20.GL_DYNAMIC_DRAW);
        gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
    }
}
