/*
 * Butterflies fly along curved paths between destination points that come from a tagged mesh.
 * setupDestinations must fill the four static destination lists before any butterfly is built,
 * because the constructor and selectNewPath pick entries from them. Each update moves the
 * butterfly along its path and eases its scale and heading toward targets set by selectNewPath. At
 * the end of a path it idles for a delay, then picks a new path. If the path ended at an exit
 * point, it is deleted instead.
 */
package valrarix.eggs;

import valrarix._engine20.AnimPlayer;
import valrarix._engine20.CurvedPath;
import valrarix._engine20.GlobalRand;
import valrarix._engine20.GlobalTime;
import valrarix._engine20.Mesh;
import valrarix._engine20.RenderManager;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Thing;
import valrarix._engine20.Utility;
import valrarix._engine20.Vector3;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class ThingButterfly extends Thing {
	// Configuration
	private static float BUTTERFLY_SPEED = 2.0f;
	
	// Mesh options
	private static String[] _meshList = { "bf1", "bf2", "bf3", "bf4" };
	// AI Destination options
	private static ArrayList<Vector3> _destStandard = new ArrayList<Vector3>();
	private static ArrayList<Vector3> _destExit = new ArrayList<Vector3>();
	private static ArrayList<Vector3> _destBasket1 = new ArrayList<Vector3>();
	private static ArrayList<Vector3> _destBasket2 = new ArrayList<Vector3>();
	
	/**
	 * Sampled by progress along the path to scale the vertical bob; it is zero at both ends, so
	 * takeoff and landing happen without bobbing.
	 */
	private static float[] _pathNoiseGraph = new float[] { 0f, 0.45f, 1.15f, 1.0f, 0.7f, 1.0f, 0.55f, 0f };
	
	private float _desiredScale;
	private CurvedPath _path;
	private float _pathProgress = 0f;
	private float _desiredYaw = 0f;
	/**
	 * Seconds to idle at the end of the current path: 1.0 for the first arrival, then re-rolled to
	 * 3–8 seconds each time a new path starts.
	 */
	private float _newPathDelay = 1.0f;
	private boolean _deleteAtDestination = false;
	private AnimPlayer _animFly = new AnimPlayer(0, 29, 0.5f, true);
	private AnimPlayer _animIdle = new AnimPlayer(30, 39, 0.8f, true);
	private Vector3 _pathDest = new Vector3();
	private Vector3 _pathControl = new Vector3();
	
	public ThingButterfly() {
		super();
		this.meshName = _meshList[GlobalRand.intRange(0, _meshList.length)];
		this.texName = "bf";
		this.shaderName = "fog_at";
		this.anim = _animFly;
		this.anim.randomizeCurrentFrame();
		this.targetName = "butterfly";
		this.vis_width = 0.3f;
		
		// Starts at a random exit point, which selectNewPath then uses as the start of the first
		// curve.
		this.origin.set( _destExit.get(GlobalRand.intRange(0, _destExit.size())) );
		
		this.selectNewPath();
	}
	
	@Override
	public void update(float timeDelta) {
		super.update(timeDelta);
		
		//
		// advance path progress
		//
		float speed = timeDelta * (BUTTERFLY_SPEED / _path.getLength());
		_pathProgress += speed;
		
		//
		// Enforce scale
		//
		float curScale = this.scale.x;
		// Moves a fraction of the remaining gap per frame: from 1.0 toward 2.0 at timeDelta 0.1,
		// scale becomes 1.1, so growth slows as it nears the target.
		float scaleDelta = (_desiredScale - curScale) * timeDelta;
		this.scale.set(curScale + scaleDelta);

		//
		// Enforce orientation
		//
		float angleDelta = _desiredYaw - this.angles.a;
		// With timeDelta 0.05 the heading closes 30% of the remaining angle each frame.
		angleDelta = angleDelta * 6.0f * timeDelta;
		this.angles.a += angleDelta;
				
		if (_pathProgress >= 1.0f) {
			if (_deleteAtDestination) {
				this.delete();
			}
			
			// Only after the idle delay runs out does a new path start; progress resets to 0 and
			// the fly animation resumes from its middle.
			if (_newPathDelay <= 0f) {
				this.selectNewPath();
				_animFly.setPercentageComplete(0.5f);
				this.anim = _animFly;
				
				_newPathDelay = GlobalRand.floatRange(3f, 8f);
				_pathProgress = 0.0f;
				
			} else {
				this.anim = _animIdle;
				
				// Clamped to 1 so the position stays at the destination while idling.
				_pathProgress = 1.0f;
				_newPathDelay -= timeDelta;
			}
		}
		
		//
		// Slide along the spline
		//
		_path.solveForOffset(_pathProgress, this.origin);
		
		// path noise
		float multiplier = Utility.floatFromPercentageGraph(_pathProgress, _pathNoiseGraph, true);
		// A sine bob on z driven by global elapsed time, weighted by the noise graph.
		float displacement = GlobalTime.waveSin(Thing.sTimeElapsed * 9.0f, 0f, 0.2f, 0.0f, 0.16f);
		displacement *= multiplier;
		this.origin.z += displacement;
	}
	
	@Override
	protected void renderAdditions(RenderManager rm, ShaderProgram sp) {
		super.renderAdditions(rm, sp);
		sp.setUniform(rm.gl, 37, IsolatedRenderer.todFogColorFinal);
		sp.setUniform(rm.gl, 38, IsolatedRenderer.todLightColorFinal);
	}
	
	@Override
	public void render(RenderManager rm) {
		// Culling is off while drawing, so faces seen from behind are drawn too, then on again so
		// later draws still cull.
		rm.gl.glDisable(GL10.GL_CULL_FACE);
		super.render(rm);
		rm.gl.glEnable(GL10.GL_CULL_FACE);
	}
	
	private void selectNewPath() {
		// Re-rolls until the destination is at least 1 unit from the current position, so a path
		// never shrinks to almost nothing.
		do {
			// select a new destination
			int rand100 = GlobalRand.intRange(0, 100);
			// Rolls below 70 pick a standard point, 70–74 pick a basket point at double scale, and
			// the rest pick an exit point.
			if (rand100 < 70) {
				// flowing
				_pathDest.set( _destStandard.get(GlobalRand.intRange(0, _destStandard.size())) );
				_desiredScale = 1.0f;
				_deleteAtDestination = false;
				
			} else if (rand100 < 75) {
				// basket
				if ( IsolatedRenderer.prefBasketNum == 2 ) {
					_pathDest.set( _destBasket2.get(GlobalRand.intRange(0, _destBasket2.size())) );
					
				} else {
					_pathDest.set( _destBasket1.get(GlobalRand.intRange(0, _destBasket1.size())) );
				}
				_desiredScale = 2.0f;
				_deleteAtDestination = false;
				
			} else {
				// exit
				_pathDest.set( _destExit.get(GlobalRand.intRange(0, _destExit.size())) );
				_desiredScale = 1.0f;
				
				_deleteAtDestination = true;
			}
		} while ( _pathDest.distanceTo(this.origin) < 1.0f );
		
		// setup a new path
		_pathControl.set( this.origin );
		_pathControl.add(_pathDest);
		_pathControl.multiply(0.5f);
		_pathControl.z += GlobalRand.floatRange(2.5f, 5.0f);
		_path = new CurvedPath(this.origin, _pathDest, _pathControl);
		
		// setup a new orientation
		_desiredYaw = Vector3.angleFrom2dVector(_pathDest.x - this.origin.x, _pathDest.y - this.origin.y);
	}
	
	public static void precache(RenderManager rm) {
		for (String name : _meshList) {
			rm.meshManager.createMeshFromFile(rm.gl, name);
		}
		
		rm.texManager.loadTextureFromPath(rm.gl, "bf");
	}
	
	
	/**
	 * This method is meant to be called only once.
	 */
	public static void setupDestinations(RenderManager rm) {
		Mesh m = rm.meshManager.getMeshByName(rm.gl, "bfdest");
		String[] tags = m.getTagNames();
		Mesh.Tag t;
		
		// Basket and exit names also contain "bfdest_", so they must be tested first or they would
		// fall into the standard list; each call appends again.
		for (String name : tags) {
			t = m.getTag(name);
			if ( name.contains("bfdest_b1") ) {
				_destBasket1.add(t.getPosition());
				
			} else if ( name.contains("bfdest_b2") ) {
				_destBasket2.add(t.getPosition());
				
			} else if ( name.contains("bfdest_exit") ) {
				_destExit.add(t.getPosition());
				
			} else if ( name.contains("bfdest_") ) {
				_destStandard.add( t.getPosition() );
			}
		}
	}
}
