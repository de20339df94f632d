/*
 * Renders a 3D scene with a basket of eggs, a well, terrain, trees, grass, butterflies and a
 * scrolling sky, and handles touch, scroll-offset and preference events for it. Each onDrawFrame
 * advances time, refreshes the time-of-day colours and sky buffer, places the camera, updates and
 * culls the butterfly and egg managers, then draws the meshes in a fixed order. onContextChanged
 * must run before drawing, because it builds the shader programs, meshes, textures and the sky
 * frame buffer that the draw methods use. Preference values are re-read on every change and kept
 * in fields that the per-frame code reads.
 */
package valrarix.eggs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import valrarix._engine20.BaseRenderer;
import valrarix._engine20.FrameBuffer;
import valrarix._engine20.GlobalTime;
import valrarix._engine20.Mesh;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Thing;
import valrarix._engine20.ThingManager;
import valrarix._engine20.Utility;
import valrarix._engine20.Vector3;
import valrarix._engine20.Vector4;
import valrarix.skymanager.TimeOfDay;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL11;

// Master renderer
//
public final class IsolatedRenderer extends BaseRenderer 
	                                implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Starting both counters at their full interval makes the first frame compute the time table
	 * and read the clock at once, instead of waiting a whole interval.
	 */
	private float lastPositionUpdate = POSITION_UPDATE_INTERVAL;
	private float lastCalendarUpdate = CALENDAR_UPDATE_INTERVAL;
	/**
	 * Both intervals are in the units of time.sTimeDelta, which updateCalendar adds to the
	 * counters: 300 for the position refresh and 600 for the clock refresh.
	 */
	private static final float POSITION_UPDATE_INTERVAL = 5 * 60;
	private static final float CALENDAR_UPDATE_INTERVAL = 10 * 60;
	private static final float BASE_WIND_SPEED = -0.01f;
	/**
	 * Counts down by the frame delta. When it reaches zero, checkButterflySpawn may add one
	 * butterfly and then resets it to 5.
	 */
	private float butterflySpawnDelay = 5;
	/**
	 * Set from time.msTimeCurrent on an accepted touch. onTouch ignores any touch that comes
	 * within 250 of it.
	 */
	private long lastTouchTime = 0;

	/**
	 * Reused buffer that eggManager.getByTargetname fills on each touch. onTouch reads it up to
	 * the first null entry, so it checks at most 40 eggs.
	 */
	private Thing eggScratch[] = new Thing[40];
	
	private FrameBuffer _fbSky;
	/**
	 * Dirty flag. updateFrameBuffers redraws _fbSky and re-mixes the colours only while this is
	 * true and time of day is on.
	 */
	private boolean _buffersNeedUpdate = true;
	private TimeOfDay _tod = new TimeOfDay();

	/**
	 * These four entries, and the two colour tables below, are indexed by TimeOfDay's main and
	 * blend indices. Entry 2 is the fixed choice when time of day is off.
	 */
	private String _todSkyTex[] = { 
			"sky_night",
			"sky_pink",
			"sky", 
			"sky_pink" 
	};
	
	private Vector4 _todLightColors[] = {
		new Vector4(0.40f, 0.40f, 0.55f, 1.0f),
		new Vector4(1.00f, 0.92f, 0.86f, 1.0f),
		new Vector4(0.85f, 0.95f, 1.00f, 1.0f),
		new Vector4(1.00f, 0.95f, 0.86f, 1.0f),
	};
	
	private Vector4 _todFogColors[] = {
		new Vector4(0.35f, 0.45f, 0.60f, 1.0f),
		new Vector4(1.00f, 0.85f, 0.80f, 1.0f),
		new Vector4(0.70f, 0.95f, 1.00f, 1.0f),
		new Vector4(1.00f, 0.87f, 0.80f, 1.0f)
	};
	
	//------------------------------------------------------------------------------
	// Members
	private final GlobalTime time = new GlobalTime();
	private final ThingManager thingManager = new ThingManager();

	//------------------------------------------------------------------------------
	// Lighting & fog
	public static final Vector4 todLightColorFinal = new Vector4(0.25f, 0.25f, 0.5f, 1.0f); 
	/**
	 * Static and changed in place by set and Vector4.mix, never replaced. Every shader upload in a
	 * frame therefore sees the colour chosen earlier in that frame.
	 */
	public static final Vector4 todFogColorFinal = new Vector4(0.25f, 0.25f, 0.5f, 1.0f);
	
	//------------------------------------------------------------------------------
	// Camera
	private float cameraOffset = 0.5f;
	/**
	 * Target for cameraOffset, taken from the home screen x offset. updateCamera eases
	 * cameraOffset toward it each frame.
	 */
	private float cameraOffsetDesired = 0.5f;
	private float cameraAngle = 0;
	private Vector3 cameraPos = new Vector3();

	//------------------------------------------------------------------------------
	// Shared prefs
	private float prefCameraSpeed = 1;
	/**
	 * Static and public, and overwritten from the "pref_eggsmoveontouch" preference on every
	 * preference change.
	 */
	public static boolean prefEggsMoveOnTouch = true;
	private float prefWindSpeed = 1;
	private String prefBasketMeshName = "basket2_basket";
	private String prefBasketTexName = "basket2_d";
	public static int prefBasketNum = 2;
	private int prefNumButterflies = 2;
	private int prefEggDivisor = 2;
	private boolean prefGrassRender = true;
	private float prefGrassScale = 1;
	/**
	 * The constructor's first onSharedPreferenceChanged call replaces this value, and that call
	 * defaults to false when the preference is absent.
	 */
	private boolean pref_useTimeOfDay = true;
	/**
	 * Nothing in this class sets it. While it is true, updateCalendar runs the clock from elapsed
	 * time instead of the calendar.
	 */
	private boolean pref_superFastDay = false;
	
	//------------------------------------------------------------------------------
	// Sky
	private ShaderProgram skyProg = null;
	private Mesh skyMesh = null;
	private int skyTexGradiant = 0;
	private int skyTexDetail = 0;
	/**
	 * Only x changes. renderSky scrolls it and wraps it with % 1, and passes it to the sky
	 * shader's slot 27.
	 */
	private Vector3 skyTexOffset = new Vector3();

	//------------------------------------------------------------------------------
	// Terrain
	private ShaderProgram fogProg = null;	        // Fog shader
	private Mesh terrainMesh = null;
	private int terrainTex = 0;
	
	private Mesh terrainMeshDistant;
	private int terrainTexDistant;
	
	//------------------------------------------------------------------------------
	// Well
	private Mesh wellMesh = null;
	private int wellTex = 0;
	
	private Mesh treeMesh;
	private int treeTex;
	
	private Mesh streamMesh;

	private Mesh roadMesh;
	private int roadTex;
	
	private Mesh signMesh;
	private int signTex;
	
	private Mesh stonesMesh;
	private int stonesTex;
	
	//------------------------------------------------------------------------------
	// Egg manager
	private ThingManager eggManager = new ThingManager();
	/**
	 * Fills eggManager with egg things. It is told the egg divisor and basket mesh name both at
	 * context setup and when those preferences change.
	 */
	private EggSpawner eggs = new EggSpawner();	
	
	//------------------------------------------------------------------------------
	private Grass grass;
	
	//------------------------------------------------------------------------------
	public IsolatedRenderer(Context context) 
	{
		super(context);
		
		Log.d(VersionDefinition.TAG, "Created Isolated renderer");
		
		SharedPreferences prefs = context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// The listener is registered first and then called once with a null key. The null key
		// loads every preference field through the same code path that later changes use.
		prefs.registerOnSharedPreferenceChangeListener(this);
		onSharedPreferenceChanged(prefs, null);
		
		grass = new Grass();
	}

	//------------------------------------------------------------------------------
	@Override
	public final float getRenderFrequencyMax() 
	{
		// Returns a fixed upper bound of 30 to the base renderer.
		return 30;
	}

	//------------------------------------------------------------------------------
	@Override
	public void onResume() 
	{
		super.onResume();
		// Resetting both counters to their full interval makes the first frame after resume
		// refresh the time table and the clock.
		lastPositionUpdate = POSITION_UPDATE_INTERVAL;
		lastCalendarUpdate = CALENDAR_UPDATE_INTERVAL;
	}

	//------------------------------------------------------------------------------
	@Override
	public final void onDrawFrame() 
	{
		// Update our global time.
		time.updateTime();
		float timeDelta = time.sTimeDelta;
		
		// Order matters here. updateFrameBuffers resets the camera and projection matrices to
		// identity when it redraws the sky buffer, so updateCamera must come after it and before
		// the visibility culling that reads those matrices.
		updateCalendar(timeDelta);
		updateFrameBuffers();
		updateCamera();

		checkButterflySpawn(timeDelta);
		
		// Update & cull things
		thingManager.update(timeDelta);
		// Culling uses this frame's camera and projection, which were set just above.
		thingManager.updateVisibility(rm.matCamera, rm.matProject);
		eggManager.update(timeDelta, true);
		eggManager.updateVisibility(rm.matCamera, rm.matProject);
		
		// Only the depth buffer is cleared. The colour buffer is not cleared here.
		rm.gl.glClear(GL11.GL_DEPTH_BUFFER_BIT);
	
		// Draw basket
		rm.matModel.setIdentity();
		// The basket and eggs are drawn first. With basket 1, renderBasket also writes a
		// depth-only mesh, which hides later geometry behind it under the GL_LESS depth test.
		renderBasket();

		// Fog shader props
		rm.bind(fogProg);
		// The fog program gets slot 37 = fog colour and slot 38 = light colour, with sampler slot
		// 12 on texture unit 0. The well, stream, sign and stones all share this binding.
		fogProg.setUniform(rm.gl, 37, todFogColorFinal);
		fogProg.setUniform(rm.gl, 38, todLightColorFinal);
		fogProg.setSample(rm.gl, 12, 0);
		
		// Draw Well
		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, wellTex);
		rm.render(wellMesh);

		// Draw "stream"		
		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, skyTexGradiant);
		rm.render(streamMesh);

		// Draw sign		
		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, signTex);
		rm.render(signMesh);

		// Draw stones		
		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, stonesTex);
		rm.render(stonesMesh);

		if(prefGrassRender){
			grass.setScale(prefGrassScale);
			// The grass receives elapsed time scaled by the wind preference, plus the current
			// camera angle.
			grass.render(rm, time.sTimeElapsed * prefWindSpeed, cameraAngle);
		}
		
		renderTerrain();
		
		renderSky();
		
		// Trees
		rm.bind(fogProg);
		rm.gl.glEnable(GL11.GL_BLEND);
		// Standard alpha blending is used for the tree texture. Afterwards the blend function is
		// set back to ONE, ZERO, but blending stays enabled while the butterflies render, and is
		// disabled only at the end.
		rm.gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		fogProg.setUniform(rm.gl, 37, todFogColorFinal);
		fogProg.setUniform(rm.gl, 38, todLightColorFinal);
		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, treeTex);
		rm.render(treeMesh);
		rm.gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);

		// Butterflies
		thingManager.render(rm);		
		rm.gl.glDisable(GL11.GL_BLEND);
	}
		
	//------------------------------------------------------------------------------
	private void updateFrameBuffers()
	{
		if(!pref_useTimeOfDay){
			// With time of day off, the day colours at index 2 are copied on every frame, and the
			// sky buffer is left as it is.
			todLightColorFinal.set(_todLightColors[2]);
			todFogColorFinal.set(_todFogColors[2]);
		}
		else if(_buffersNeedUpdate){
			_buffersNeedUpdate = false;
			
			int iMain = _tod.getMainIndex();
			int iBlend = _tod.getBlendIndex();
			float blendAmount = _tod.getBlendAmount();
			
			// Each final colour is a blend between the main and the blend table entries by
			// blendAmount. For example, an amount of 0 gives the main entry unchanged.
			Vector4.mix(todLightColorFinal, _todLightColors[iMain], _todLightColors[iBlend], blendAmount);
			Vector4.mix(todFogColorFinal, _todFogColors[iMain], _todFogColors[iBlend], blendAmount);
			
			// Draws a full-target plane into _fbSky with identity matrices. The "mix" shader
			// blends the main and blend sky textures (units 0 and 1) by blendAmount, and renderSky
			// later samples the result.
			rm.bindFrameBuffer(_fbSky);
			rm.matCamera.setIdentity();
			rm.matProject.setIdentity();
			rm.matModel.setIdentity();
			
			ShaderProgram sp = rm.shaderManager.getProgram("mix");
			rm.bind(sp);
			sp.setSample(rm.gl, 12, 0);
			rm.texManager.bindTextureID(rm.gl, _todSkyTex[iMain]);
			sp.setSample(rm.gl, 17, 1);
			rm.texManager.bindTextureID(rm.gl, _todSkyTex[iBlend]);
			sp.setUniform(rm.gl, 26, blendAmount);
			rm.render(rm.meshManager.getMeshByName(rm.gl, "plane_rendertarget"));
			
			// Binding null returns rendering to the default target before the scene is drawn.
			rm.bindFrameBuffer(null);
		}
	}
	
	
	//------------------------------------------------------------------------------
	private void updateCalendar(float timeDelta)
	{
		// Find the current time
		lastPositionUpdate += timeDelta;
		lastCalendarUpdate += timeDelta;
		if(lastPositionUpdate >= POSITION_UPDATE_INTERVAL){
			lastPositionUpdate = 0;
			
			// The first two elements are passed to calculateTimeTable as floats.
			double[] latlong = Utility.getLastGPS(context);
			
			_tod.calculateTimeTable((float)latlong[0], (float)latlong[1]);
		}
		
		if(pref_superFastDay){
			// Fast mode advances one day-minute per 50 of msTimeElapsed, so a full day lasts
			// 72,000. For example, 100,000 gives 2000 % 1440 = 560, which is 9:20. The buffers are
			// marked dirty on every frame in this mode.
			int currentMinutes = (int) (time.msTimeElapsed / 50) % (24 * 60);
			_tod.update(currentMinutes, true);
			_buffersNeedUpdate = true;
		}else{
			if(lastCalendarUpdate >= CALENDAR_UPDATE_INTERVAL){
				lastCalendarUpdate = 0;
	
				Calendar calendarInstance = Calendar.getInstance();
				// Minutes since midnight. For example, 14:30 gives 14 * 60 + 30 = 870.
				int currentMinutes = calendarInstance.get(Calendar.HOUR_OF_DAY) * 60 +
									 calendarInstance.get(Calendar.MINUTE);
				
				_tod.update(currentMinutes, true);
				_buffersNeedUpdate = true;
			}
		}
	}
	
	//------------------------------------------------------------------------------
	private void renderTerrain()
	{
		// This program is looked up by name on each call. Road, near terrain and distant terrain
		// share its fog and light uniforms.
		ShaderProgram prog = rm.shaderManager.getProgram("fog_terrain");
		rm.bind(prog);
		prog.setUniform(rm.gl, 37, todFogColorFinal);
		prog.setUniform(rm.gl, 38, todLightColorFinal);
		prog.setSample(rm.gl, 12, 0);
				
		// Draw "road"
		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, roadTex);
		rm.render(roadMesh);

		// Draw terrain
		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, terrainTex);
		rm.render(terrainMesh);

		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, terrainTexDistant);
		rm.render(terrainMeshDistant);
	}
	
	//------------------------------------------------------------------------------
	private void checkButterflySpawn(float timeDelta)
	{
		// See if we need to spawn any butterflies
		butterflySpawnDelay -= timeDelta;
		if(butterflySpawnDelay > 0)
			return;
		
		// At most one butterfly is added per 5-unit period, so reaching a count of 3 from none
		// takes at least three periods. When the count is above prefNumButterflies, nothing is
		// removed here.
		int numButterflies = thingManager.countByTargetname("butterfly");
		if(numButterflies < prefNumButterflies){
			
			// Do the spawn
			thingManager.add(new ThingButterfly());
		}
		
		// The delay is reset whether or not a butterfly was added, so the count is checked again
		// only after another 5 units.
		butterflySpawnDelay = 5;
	}

	//------------------------------------------------------------------------------
	private void renderBasket() 
	{
		ShaderProgram prog = rm.shaderManager.getProgram("tint");
		rm.bind(prog);
		
		// The mesh and texture names come from basketFromPrefs. For example, a setting of "1"
		// gives "basket1_basket" and "basket1_d".
		Mesh m = rm.meshManager.getMeshByName(rm.gl, prefBasketMeshName);
		
		prog.setUniform(rm.gl, 37, todLightColorFinal);
		prog.setSample(rm.gl, 12, 0);
		rm.texManager.bindTextureID(rm.gl, prefBasketTexName);
		rm.render(m);

		eggManager.render(rm);

		// Some baskets have depth to write into
		rm.matModel.setIdentity();
		if(1 == prefBasketNum){
			// With colour writes masked off, the depth mesh writes depth only. The mask must be
			// restored afterwards, or every later draw would be invisible.
			rm.gl.glColorMask(false, false, false, false);
			ShaderProgram progDepth = rm.shaderManager.getProgram("depth");
			rm.bind(progDepth);
			m = rm.meshManager.getMeshByName(rm.gl, "basket1_depth");
			rm.render(m);
			rm.gl.glColorMask(true, true, true, true);
		}
	}
	
	
	
	//------------------------------------------------------------------------------
	private void renderSky()
	{
		rm.bind(skyProg);

		// The offset moves by -0.01 × wind × delta per frame. For example, wind 1.0 and a delta of
		// 0.5 give -0.005. Java's % keeps the dividend's sign, so x stays in the range (-1, 0].
		skyTexOffset.x += (BASE_WIND_SPEED * prefWindSpeed) * time.sTimeDelta;
		skyTexOffset.x = skyTexOffset.x % 1;

		skyProg.setUniform(rm.gl, 37, todLightColorFinal);
		skyProg.setUniform(rm.gl, 27, skyTexOffset);

		skyProg.setSample(rm.gl, 17, 1);
		rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, skyTexDetail);
		
		skyProg.setSample(rm.gl, 12, 0);
		// With time of day on, the sky samples the mixed _fbSky texture on unit 0. Otherwise it
		// samples the fixed gradient texture.
		if(pref_useTimeOfDay){
			_fbSky.bindColorTexture(rm.gl);
		}else{
			rm.gl.glBindTexture(GL11.GL_TEXTURE_2D, skyTexGradiant);
		}
			
		rm.render(skyMesh);
	}	
	
	//------------------------------------------------------------------------------
	@Override
	public void onContextChanged() 
	{
		Log.d(VersionDefinition.TAG, "onContextChanged");
		
		rm.gl.glClearColor(0, 0, 0, 1);
		rm.gl.glEnable(GL11.GL_DEPTH_TEST);
		rm.gl.glDepthFunc(GL11.GL_LESS);
		rm.gl.glEnable(GL11.GL_CULL_FACE);
		rm.gl.glCullFace(GL11.GL_BACK);
		
		// Of these programs, only fogProg and skyProg are kept in fields. The others are fetched
		// by name with shaderManager.getProgram at draw time, so the names here must match those
		// lookups.
		rm.shaderManager.createProgram(rm.gl, "fog_at",      "simple_fog_vs",         "simple_fog_alphatest_ps");
		rm.shaderManager.createProgram(rm.gl, "fog_terrain", "simple_fog_terrain_vs", "simple_fog_terrain_ps");
		rm.shaderManager.createProgram(rm.gl, "tint",        "simple_vs",             "tint_ps");
		rm.shaderManager.createProgram(rm.gl, "egg",         "egg_vs",                "egg_ps");
		rm.shaderManager.createProgram(rm.gl, "depth",       "depth_vs",              "depth_ps");
		rm.shaderManager.createProgram(rm.gl, "mix",         "simple_vs",             "mix_ps");
		rm.shaderManager.createProgram(rm.gl, "simple",      "simple_vs",             "simple_ps");
		
		// Standard fog shader
		fogProg = rm.shaderManager.createProgram(rm.gl, "fog", "simple_fog_vs", "simple_fog_ps");		
		
		// Sky shader
		skyProg = rm.shaderManager.createProgram(rm.gl, "sky", "sky_vs", "sky_ps");
		skyMesh = rm.meshManager.getMeshByName(rm.gl, "sky");	
		skyTexGradiant = rm.texManager.loadTextureFromPath(rm.gl, "sky", false, false);
		skyTexDetail = rm.texManager.loadTextureFromPath(rm.gl, "sky_grey", false, false);
		
		// Terrain
		terrainMesh = rm.meshManager.getMeshByName(rm.gl, "terrain");
		terrainTex = rm.texManager.loadTextureFromPath(rm.gl, "terrain", false, false);

		// Distant terrain
		terrainMeshDistant = rm.meshManager.getMeshByName(rm.gl, "terrain_distant");
		terrainTexDistant = rm.texManager.loadTextureFromPath(rm.gl, "terrain_distant", false, false);
		
		// Well
		wellMesh = rm.meshManager.getMeshByName(rm.gl, "well");
		wellTex = rm.texManager.loadTextureFromPath(rm.gl, "well", false, false);
		
		// Tree
		treeMesh = rm.meshManager.getMeshByName(rm.gl, "treeflat");
		treeTex = rm.texManager.loadTextureFromPath(rm.gl, "treeflattex", false, false);

		streamMesh = rm.meshManager.getMeshByName(rm.gl, "stream");

		roadMesh = rm.meshManager.getMeshByName(rm.gl, "road");
		roadTex = rm.texManager.loadTextureFromPath(rm.gl, "road", false, false);

		signMesh = rm.meshManager.getMeshByName(rm.gl, "banner");
		signTex = rm.texManager.loadTextureFromPath(rm.gl, "banner", false, false);

		stonesMesh = rm.meshManager.getMeshByName(rm.gl, "stones");
		stonesTex = rm.texManager.loadTextureFromPath(rm.gl, "stone2_d", false, false);

		
		// Setup the butterflies' destinations
		ThingButterfly.precache(rm);
		ThingButterfly.setupDestinations(rm);
		
		ThingEgg.precache(rm);
		
		// Setup egg thing factory
		eggs.setup(rm, eggManager);
		// The egg spawner is set up on eggManager first, then given the current egg divisor and
		// basket mesh name.
		eggs.showScene(eggManager, prefEggDivisor);
		eggs.showBasket(eggManager, prefBasketMeshName);

		grass.reload(rm, context);

		// The new sky buffer is empty, so the flag forces updateFrameBuffers to fill it on the
		// next frame when time of day is on.
		_buffersNeedUpdate = true;
		_fbSky = new FrameBuffer(rm.gl, 1024, 256, GL11.GL_TEXTURE_2D, GL11.GL_RGBA);
		// Linear filtering with repeat wrapping lets renderSky's scrolling x offset wrap across
		// the texture edges.
		_fbSky.setColorTextureParams(rm.gl, GL11.GL_LINEAR, GL11.GL_REPEAT);
	}

	/**
	 * Receives the home screen scroll offsets (0=left, 1=right)
	 */
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset) 
	{
		// Remember this for our update call
		cameraOffsetDesired = xOffset;
	}	
	
	//------------------------------------------------------------------------------
	public void onTouch(float x, float y) 
	{
		// Debounce: a touch within 250 of the last accepted one is dropped without updating
		// lastTouchTime.
		if(time.msTimeCurrent < lastTouchTime + 250)
			return;
		
		lastTouchTime = time.msTimeCurrent;
		
		// Convert to normalized 
		float normalizeTouchX = Utility.normalizeTouchX(x, surfaceWidth());
		float normalizeTouchY = Utility.normalizeTouchY(y, surfaceHeight());

		// Stop at the first egg that takes the touch
		eggManager.getByTargetname(eggScratch, "egg");
		
		// The loop stops at the first null slot, which ends the filled part, or at the first egg
		// whose checkTouch returns true, so at most one egg reacts to a touch.
		for(int i = 0; i < eggScratch.length; ++i){
			if(eggScratch[i] == null)
				break;
			
			ThingEgg egg = (ThingEgg) eggScratch[i];
			if(egg.checkTouch(normalizeTouchX, normalizeTouchY))
				break;
		}
	}
	
	//------------------------------------------------------------------------------
	private void updateCamera()
	{
		// Interp camera position
		float lerpSpeed = time.sTimeDelta * 5 * prefCameraSpeed; 
		// Each frame moves cameraOffset a fraction delta × 5 × speed of the remaining distance.
		// For example, a delta of 0.1 at speed 1.0 closes half the gap.
		cameraOffset += (cameraOffsetDesired - cameraOffset) * lerpSpeed;
		
		cameraPos.set(0, -5.86f, 4.5f);
		cameraAngle = landscape()? 100.0f : 160.0f;
		// The orbit span is 100 degrees in landscape and 160 in portrait, centred on zero. In
		// portrait, offset 0 gives -80, offset 0.5 gives 0 and offset 1 gives +80, and the base
		// position is rotated about Z by that angle.
		cameraAngle = cameraAngle * cameraOffset - (cameraAngle/2.0f);
		cameraPos.rotateAroundZ(cameraAngle);
		
		// The camera looks at a point above the origin with +Z as up. A wider field of view is
		// used in portrait, and the projection runs from 0.1 to 32.
		rm.matCamera.lookAt(cameraPos.x, cameraPos.y, cameraPos.z, 0, 0, 3.689f, 0, 0, 1);
		float fieldOfView = landscape()? 50.0f : 60.0f;
		rm.matProject.matrixPerspective(fieldOfView, surfaceAspectRatio(), 0.1f, 32);
	}

	//------------------------------------------------------------------------------
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
	{
		// Every call re-reads all preferences, whatever the key, so the null key from the
		// constructor loads everything. A non-numeric stored string makes the parse calls throw
		// NumberFormatException out of this listener.
		cameraSpeedFromPrefs(prefs);
		windSpeedFromPrefs(prefs);
		butterfliesFromPrefs(prefs);
		basketFromPrefs(prefs);
		eggQuantityFromPrefs(prefs);
		grassFromPrefs(prefs);
		
		prefEggsMoveOnTouch = prefs.getBoolean("pref_eggsmoveontouch", true);
		pref_useTimeOfDay = prefs.getBoolean("pref_usetimeofday", false);
	}

	//------------------------------------------------------------------------------
	private void butterfliesFromPrefs(SharedPreferences prefs) 
	{
		// Numeric stored as string.
		String svalue = prefs.getString("pref_numbutterflies", WallpaperSettings.DEFAULT_BUTTERFLY_COUNT);
		prefNumButterflies = Integer.parseInt(svalue);
	}
	
	//------------------------------------------------------------------------------
	private void eggQuantityFromPrefs(SharedPreferences prefs) 
	{
		// Numeric stored as string.
		String svalue = prefs.getString("pref_eggquantity", "2");
		// The setting is used as a divisor and pushed to the spawner at once, so the eggs shown
		// change without a context reload.
		prefEggDivisor = Integer.parseInt(svalue);
		
		// Apply pref immediately
		eggs.showScene(eggManager, prefEggDivisor);
	}

	//------------------------------------------------------------------------------
	private void basketFromPrefs(SharedPreferences prefs) 
	{
		// Numeric stored as string.
		String svalue = prefs.getString("pref_basketname", WallpaperSettings.DEFAULT_BASKET);
		// The raw string is used both as a number and in the mesh and texture names. A value of 1
		// also turns on the depth pass in renderBasket.
		prefBasketNum = Integer.parseInt(svalue);
		
		// Setup our mesh/tex names, then inform the egg manager of the basket
		prefBasketMeshName = "basket" + svalue + "_basket";
		prefBasketTexName = "basket" + svalue + "_d";
		eggs.showBasket(eggManager, prefBasketMeshName);
	}

	//------------------------------------------------------------------------------
	private void cameraSpeedFromPrefs(SharedPreferences prefs) 
	{
		// Numeric stored as string, default 5
		prefCameraSpeed = 0.5f + Float.parseFloat(prefs.getString("pref_cameraspeed", WallpaperSettings.DEFAULT_CAMERA_SPEED)) * 0.1f;
	}	

	//------------------------------------------------------------------------------
	private void windSpeedFromPrefs(SharedPreferences prefs) 
	{
		// Numeric stored as string, default 5
		prefWindSpeed = 0.5f + Float.parseFloat(prefs.getString("pref_windspeed", WallpaperSettings.DEFAULT_WIND_SPEED)) * 0.1f;
	}
	
	//------------------------------------------------------------------------------
	private void grassFromPrefs(SharedPreferences prefs) 
	{
		// Numeric stored as string, default 6; zero turns the grass off
		String svalue = prefs.getString("pref_grassheight", WallpaperSettings.DEFAULT_GRASS_HEIGHT);
		// A setting of 6 gives 0.6 + 0.4 = 1.0. Only a setting above 0 makes the scale exceed 0.4,
		// which turns grass rendering on.
		prefGrassScale = (Float.parseFloat(svalue) / 10.0f) + 0.4f;
		prefGrassRender = prefGrassScale > 0.4f;
	}
	
	//------------------------------------------------------------------------------
	private boolean landscape(){ return surfaceAspectRatio() > 1; }
}
