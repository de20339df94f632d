package valrarix.eggs;

import valrarix._engine20.Mesh;
import valrarix._engine20.RenderManager;
import valrarix._engine20.ThingManager;
import valrarix._engine20.Vector3;

import java.util.LinkedList;

/**
 * Spawns eggs.
 */
class EggSpawner {
    /* Get egg spawn points for a mesh, hide and show them easily */
    /* TODO: We can get their position and normal, but not apply transformations! */

    private SpawnList spawnsScene = new SpawnList();
    private SpawnList spawnsBasket1 = new SpawnList();
    private SpawnList spawnsBasket2 = new SpawnList();

    /** Call when scene is changing
     *  divisor:  Spawn 1 in "divisor"
     *  If you send 999 as divisor, we will clear all the eggs */
    public void showScene(ThingManager tm, int divisor) {
        // 999 hides every scene egg. Any other divisor shows every divisor-th point and must be at
        // least 1, since zero makes the modulo throw.
        if (divisor == 999) {
            spawnsScene.visible(tm, divisor, false);    // Clear ALL eggs
        } else {
            spawnsScene.visible(tm, divisor, true);
        }
    }

    /** Call when basket changes */
    public void showBasket(ThingManager tm, final String basketName) {
        // A name containing neither key hides both baskets.
        spawnsBasket1.visible(tm, 1, basketName.contains("basket1"));
        spawnsBasket2.visible(tm, 1, basketName.contains("basket2"));
    }

    public void setup(RenderManager rm, ThingManager tm) {
        // A new GL context sets up again, so the old points and their eggs go first.
        for (SpawnList list : new SpawnList[] { spawnsScene, spawnsBasket1, spawnsBasket2 }) {
            list.visible(tm, 1, false);
            list.clear();
        }
        Mesh spawns = rm.meshManager.getMeshByName(rm.gl, "eggspawns");
        String[] names = spawns.getTagNames();
        for (String name : names) {
            Mesh.Tag tag = spawns.getTag(name);
            // Basket tags also contain "egg", so these checks must come before the plain "egg"
            // branch.
            if (name.contains("egg_b1")) {
                spawnsBasket1.add(new SpawnPoint(tag.getPosition(), tag.getNormal()));
            } else if (name.contains("egg_b2")) {
                spawnsBasket2.add(new SpawnPoint(tag.getPosition(), tag.getNormal()));
            } else if (name.contains("egg")) {
                // scene egg, smaller the further it is from the center
                SpawnPoint spawn = new SpawnPoint(tag.getPosition(), tag.getNormal());
                spawnsScene.add(spawn);
                // Full size within 5 units of the origin, then 1/20 smaller per unit: 15 units
                // gives 0.5, 25 gives 0, and beyond that it goes negative.
                spawn.scale = 1f - Math.max(spawn.position().magnitude() - 5f, 0f) / 20f;
            }
        }
    }

    class SpawnList extends LinkedList<SpawnPoint> {
        private static final long serialVersionUID = 3873686105211036224L;

        /** Call when scene is changing
         *  divisor:  Spawn 1 in "divisor"    */
        public void visible(ThingManager tm, int divisor, boolean visible) {
            for (int i = 0; i < size(); i++) {
                if (!visible) {
                    get(i).visible(tm, false);
                    continue;
                }
                if ((i % divisor) == 0) {
                    /* TODO: Random egg-chance, or a randomly-ordered array is fine. */
                    get(i).visible(tm, true);
                } else {
                    get(i).visible(tm, false);
                }
            }
        }
    }

    class SpawnPoint {
        public ThingEgg egg;
        public float scale = 1f;
        private final Vector3 position;
        private final Vector3 normal;

        /* A point where an egg might be spawned */
        SpawnPoint(Vector3 pos, Vector3 norm) {
            position = pos;
            normal = norm;
        }

        public Vector3 position() {
            return position;
        }

        public Vector3 normal() {
            return normal;
        }

        public void visible(ThingManager tm, boolean visible) {
            // Repeated calls keep an existing egg and skip deleting an absent one, so each point
            // owns at most one egg.
            if (egg != null) {
                // spawn exists. Delete it?
                if (!visible) {
                    egg.delete();
                    egg = null;
                }
            } else {
                // egg doesn't exist yet, create it?
                if (visible) {
                    egg = new ThingEgg();
                    egg.origin.set(position());
                    egg.setOrientation(normal());
                    // Scale is read only here, so a later change does not affect a live egg.
                    egg.scale.set(scale);
                    tm.add(egg);
                }
            }
        }
    }
}
