import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
	// internal variables.
	public int frameCount;
	private Image[] frames;

	// create a sprite sheet by cutting frames out of an image, with rotations/flipping
	public static SpriteSheet load(final String sheetName, final int[] modules, final byte[] moduleIndexes, final byte[] transforms) throws IOException {
		// variables setup.
		Image texture = MainCanvas.loadImage(sheetName);
		// One frame per entry in moduleIndexes. transforms must be at least that long.
		final int frameCount = moduleIndexes.length;
		final Image[] frames = new Image[frameCount];
		int i;

		// cut each frame; its rectangle is packed as x, y, width, height bytes (high to low)
		for (i = 0; i < frameCount; ++i) {
			final int content = modules[moduleIndexes[i]];
			// Each field is 8 bits, so rectangles are limited to 255. Example: 0x10200818 gives x
			// 16, y 32, width 8, height 24.
			final int x = content >> 24 & 0xff;
			final int y = content >> 16 & 0xff;
			final int width = content >> 8 & 0xff;
			final int height = content & 0xff;

			// map the stored transform code to the MIDP transform value
			int transform = Sprite.TRANS_NONE;
			// Code 0 and any unknown code leave the frame untransformed.
			switch (transforms[i]) {
				case 1: transform = Sprite.TRANS_ROT270; break;
				case 2: transform = Sprite.TRANS_ROT180; break;
				case 3: transform = Sprite.TRANS_ROT90; break;
				case 4: transform = Sprite.TRANS_MIRROR; break;
				case 5: transform = Sprite.TRANS_MIRROR_ROT270; break;
				case 6: transform = Sprite.TRANS_MIRROR_ROT180; break;
				case 7: transform = Sprite.TRANS_MIRROR_ROT90; break;
			}
			// The region is cut before the transform, so rotations by 90 or 270 swap the frame's
			// width and height.
			frames[i] = Image.createImage(texture, x, y, width, height, transform);
		}

		// sprite sheet has been created
		final SpriteSheet result = new SpriteSheet();
		result.frameCount = frameCount;
		result.frames = frames;
		return result;
	}

	// size of a single frame.
	public final int getWidth(final int frame) { return frames[frame].getWidth(); }
	public final int getHeight(final int frame) { return frames[frame].getHeight(); }

	// draw a frame with its top left corner at the given position
	public final void draw(final int frame, final int x, final int y) {
		// Draws through the shared Graphics, so positions are relative to the current viewport.
		MainCanvas.graphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
	}
}
