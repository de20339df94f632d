/*
 * Gives the shared wallpaper service base its scene renderer through createRenderer.
 */
package valrarix.eggs;

import valrarix._engine20.BaseRenderer;
import valrarix._engine20.BaseWallpaperService;

/** The live wallpaper service: draws the scene of IsolatedRenderer. */
public class Wallpaper extends BaseWallpaperService {
	@Override
	protected BaseRenderer createRenderer() {
		return new IsolatedRenderer(this);
	}
}
