/*
 * Loads the shipped meshes, textures and shader sources through a RenderManager under Robolectric,
 * and checks that they fit what the scene code assumes. That means spawn tags for every group,
 * triangle meshes with the right frame counts, and a point mesh for grass. It also means textures
 * that load, and a shader slot table that matches the shader declarations both ways.
 */
package valrarix._engine20;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped art and shaders, read through the managers, hold what the wallpaper reads. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	private final RenderManager rm = new RenderManager(RuntimeEnvironment.getApplication(), new GL20());

	private Mesh mesh(String name) {
		return rm.meshManager.getMeshByName(rm.gl, name);
	}

	/** Each group has a tag that belongs to it and not to a longer group it prefixes. */
	private void assertGroups(String meshName, String... groups) {
		String[] names = mesh(meshName).getTagNames();
		for (String group : groups) {
			boolean found = false;
			for (String name : names) {
				boolean longer = false;
				for (String other : groups) {
					// For group egg_, a tag that contains egg_b1 is set aside, so egg_ must be met
					// by a tag that belongs to no longer group.
					longer |= other.length() > group.length() && name.contains(other);
				}
				found |= name.contains(group) && !longer;
			}
			assertTrue(meshName + " " + group, found);
		}
	}

	@Test
	public void tagMeshesHoldEveryGroupTheSpawnersSort() {
		assertGroups("eggspawns", "egg_", "egg_b1", "egg_b2");
		assertGroups("bfdest", "bfdest_", "bfdest_exit", "bfdest_b1", "bfdest_b2");
	}

	@Test
	public void drawnMeshesLoadAsTrianglesWithTheirFrames() {
		for (String name : new String[] { "egg", "bf1", "bf2", "bf3", "bf4", "sky", "terrain", "terrain_distant",
				"well", "treeflat", "stream", "road", "banner", "stones", "basket1_basket", "basket2_basket",
				"basket1_depth", "plane_rendertarget", "grass_geo" }) {
			Mesh m = mesh(name);
			// A numIndices that is a multiple of 3 means whole triangles. Names starting with bf
			// must hold 40 frames, and all others one.
			assertTrue(name, m.vertexCount > 0 && m.numIndices > 0 && m.numIndices % 3 == 0);
			assertEquals(name, name.startsWith("bf") ? 40 : 1, m.frames.length);
		}
		Mesh points = mesh("terrain_grass");
		assertEquals(0, points.numIndices);
		// terrain_grass has no indices, and its vertex count comes in whole multiples of 40.
		assertTrue(points.vertexCount > 0 && points.vertexCount % 40 == 0);
	}

	@Test
	public void everyTextureLoads() {
		for (String name : new String[] { "eg0_d", "eg1_d", "eg2_d", "eg3_d", "eg4_d", "eg5_d", "eg6_d", "eg7_d",
				"eg8_d", "eg9_d", "sky", "sky_grey", "sky_night", "sky_pink", "terrain", "terrain_distant", "well",
				"treeflattex", "road", "banner", "stone2_d", "basket1_d", "basket2_d", "grassblade", "bf" }) {
			// glGenTextures never hands out 0 as a texture name.
			assertNotEquals(name, 0, rm.texManager.loadTextureFromPath(rm.gl, name));
		}
	}

	@Test
	public void slotTableAndShaderDeclarationsMatch() {
		StringBuilder text = new StringBuilder();
		for (String name : new String[] { "simple_vs", "simple_ps", "tint_ps", "mix_ps", "simple_fog_vs",
				"simple_fog_ps", "simple_fog_alphatest_ps", "simple_fog_terrain_vs", "simple_fog_terrain_ps",
				"egg_vs", "egg_ps", "depth_vs", "depth_ps", "sky_vs", "sky_ps", "grass_vs" }) {
			text.append(rm.shaderManager.readText(name));
		}
		for (int slot : new int[] { 1, 12, 17, 26, 27, 37, 38, 41, ShaderProgram.MVP, ShaderProgram.MODEL_VIEW,
				ShaderProgram.BLEND }) {
			String name = ShaderProgram.NAMES[slot];
			// Matches only the form uniform or attribute, one type word and the name, separated by
			// single spaces and ending in a semicolon.
			assertTrue(slot + " " + name, name != null
					&& Pattern.compile("(uniform|attribute) \\w+ " + name + ";").matcher(text).find());
		}
		// and nothing a shader declares is out of the table's reach
		Matcher declared = Pattern.compile("(uniform|attribute) \\w+ (\\w+);").matcher(text);
		while (declared.find()) {
			// The reverse check: every name a source declares must have a slot, or ShaderProgram
			// could never reach it.
			assertTrue(declared.group(2), Arrays.asList(ShaderProgram.NAMES).contains(declared.group(2)));
		}
	}
}
