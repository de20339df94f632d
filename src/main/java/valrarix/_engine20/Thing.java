/*
 * Holds one scene object's place, size and turn, advances its animation, and draws it with its
 * named shader, texture and mesh. render builds the model matrix from origin, orientation, turn
 * and scale, lets a subclass add its own uniforms, then has the mesh draw. The mesh draws one
 * frame, or a blend of two frames when an AnimPlayer is attached. A ThingManager sets manager on
 * add, and delete uses it to take the thing out.
 */
package valrarix._engine20;

/**
 * A drawable object of the scene, kept by a ThingManager.
 */
public class Thing {
	/** Seconds since start, set by GlobalTime.updateTime. */
	public static float sTimeElapsed;

	public Vector3 origin = new Vector3();
	public Vector3 scale = new Vector3();
	/** a = turn in degrees about the thing's up axis (Z, or the normal given to setOrientation). */
	public Vector4 angles = new Vector4();
	public String meshName;
	public String texName;
	public String shaderName;
	public String targetName;
	/** Cull radius, times the largest scale. */
	public float vis_width = 1;
	public AnimPlayer anim;

	private final Matrix4 orientation = new Matrix4();
	ThingManager manager;
	/**
	 * Starts true, so a thing is drawn before the first culling pass.
	 */
	boolean visible = true;

	public Thing() {
		scale.set(1);
	}

	public void update(float timeDelta) {
		if (anim != null)
			anim.update(timeDelta);
	}

	/** Turns the thing's up axis (Z) onto the normal. */
	public void setOrientation(Vector3 normal) {
		orientation.setIdentity();
		float len = normal.magnitude();
		// Normalizing only z is enough for the angle acos(nz). For a normal of (1, 0, 0) that is
		// 90 degrees about (0, 1, 0), which takes Z onto +X.
		float nz = normal.z / len;
		// The axis is Z x normal; when it vanishes the normal points up (no turn) or down.
		if (normal.x * normal.x + normal.y * normal.y > 1e-12f)
			orientation.rotate((float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, nz)))), -normal.y, normal.x, 0);
		else if (nz < 0)
			orientation.rotate(180, 1, 0, 0);
	}

	/** model = T(origin) * R(orientation) * Rz(angles.a) * S(scale). */
	public void render(RenderManager rm) {
		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
		rm.bind(sp);
		rm.texManager.bindTextureID(rm.gl, texName);

		Matrix4 m = rm.matModel;
		m.setIdentity();
		m.translate(origin.x, origin.y, origin.z);
		// Each step post-multiplies, so vertices meet the steps in reverse: scale first, then the
		// Z turn, then the orientation, and the translation last.
		Matrix4.multiply(m, m, orientation);
		m.rotate(angles.a, 0, 0, 1);
		m.scale(scale.x, scale.y, scale.z);
		// Runs before rm.bindTransforms, with the program already bound.
		renderAdditions(rm, sp);
		rm.bindTransforms();

		Mesh mesh = rm.meshManager.getMeshByName(rm.gl, meshName);
		if (anim == null)
			mesh.renderFrame_setup(rm.gl, sp, 0, -1, 0);
		else
			mesh.renderFrame_setup(rm.gl, sp, anim.getFrame(), anim.getNextFrame(), anim.getBlend());
		mesh.renderFrame_render(rm.gl);
		mesh.renderFrame_clear(rm.gl);
	}

	/** Called after the model matrix is set, before the draw. */
	protected void renderAdditions(RenderManager rm, ShaderProgram sp) {
	}

	/** Has the manager drop this thing. */
	public void delete() {
		if (manager != null)
			manager.things.remove(this);
	}
}
