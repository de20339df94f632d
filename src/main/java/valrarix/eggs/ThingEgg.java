/*
 * Eggs drawn with a random texture that wiggle when touched and can report touches when marked
 * breakable. renderAdditions projects the egg's origin to screen space each frame, and checkTouch
 * compares a touch against that last projected point. Touching starts a wiggle that update plays
 * out around the base yaw saved by setOrientation.
 */
package valrarix.eggs;

import valrarix._engine20.GlobalRand;
import valrarix._engine20.GlobalTime;
import valrarix._engine20.RenderManager;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Thing;
import valrarix._engine20.Vector3;
import valrarix._engine20.Vector4;

class ThingEgg extends Thing {
	// Decorative Configuration
	private boolean _breakable = false;
	private boolean _wiggleable = true;
	private Vector4 _screenPos = new Vector4();
	private Vector4 _wiggleBase = new Vector4();
	private float _wiggleTime = 0f;
	
	// CUSTOM TEXTURE NAMES
	static final String[] _texList = { "eg0_d", "eg1_d", "eg2_d", "eg3_d", "eg4_d", "eg5_d", "eg6_d", "eg7_d", "eg8_d", "eg9_d" };
	
	public ThingEgg() {
		super();
		
		// Egg texture
		// Builds the same name as _texList[i], so the list must keep "eg<i>_d" at index i.
		this.texName = "eg" + GlobalRand.intRange(0, _texList.length) + "_d";
		this.meshName = "egg";
		this.shaderName = "egg";
		this.vis_width = 0.425f;
		this.targetName = "egg";
	}
	
	public void setBreakable(boolean b) {
		_breakable = b;
	}
	
	@Override
	public void setOrientation(Vector3 orientation) {
		super.setOrientation(orientation);
		// Keeps the set yaw as the center the wiggle swings around.
		_wiggleBase.set(this.angles);
	}
	
	@Override
	public void update(float timeDelta) {
		super.update(timeDelta);
		
		if (_wiggleTime >= 0f) {
			_wiggleTime -= timeDelta;
			
			// Multiplying by the remaining time makes the swing die out linearly as the wiggle's
			// 1.25 seconds run down to zero.
			float wiggleAmount = _wiggleTime * GlobalTime.waveSin(_wiggleTime, 0f, 12f, 0f, 1.59f);
			this.angles.a = _wiggleBase.a + wiggleAmount;
		}
	}
	
	public boolean checkTouch(float x, float y) {
		// The touch counts as a hit within 0.1 of the projected point, in the same coordinates the
		// perspective divide produced.
		boolean hit = (Vector3.distanceBetween(x, y, 0f, _screenPos.x, _screenPos.y, 0f) < 0.1f);
		
		// Requiring the timer to have run out keeps a second touch from restarting a wiggle
		// already in progress.
		if (IsolatedRenderer.prefEggsMoveOnTouch && hit && _wiggleable && _wiggleTime <= 0f) {
			_wiggleTime = 1.25f;
		}
		
		return (hit && _breakable);
	
	}
	
	@Override
	protected void renderAdditions(RenderManager rm, ShaderProgram sp) {
		if (_breakable || _wiggleable) {
			// Projects the model origin (w = 1), then divides by w to get screen-space x and y.
			_screenPos.set(0, 0, 0, 1);
			rm.transformVec4(_screenPos, _screenPos);
			
			_screenPos.divide(_screenPos.a);
		}
		
		sp.setUniform(rm.gl, 37, IsolatedRenderer.todFogColorFinal);
		sp.setUniform(rm.gl, 38, IsolatedRenderer.todLightColorFinal);
	}
	
	public static void precache(RenderManager rm) {
		rm.meshManager.createMeshFromFile(rm.gl, "egg");
		// Loads every texture, since the constructor may pick any of them.
		for (String texName : _texList) {
			rm.texManager.loadTextureFromPath(rm.gl, texName);
		}
	}
}
