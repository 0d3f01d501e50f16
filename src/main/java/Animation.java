import java.io.DataInputStream;

/**
 * Plays key frames from a SpriteSheet. Each animation frame shows one or more key frames and has a
 * cumulative end tick; the element's own state is packed into an int and passed to update and
 * draw.
 */
public final class Animation {
	// attached sprite sheet
	public SpriteSheet sheet;

	// includes frame data and end frames (absolute in complex anims, relative in simple ones)
	private byte[] frameData;
	/**
	 * frameData holds 3 bytes (index, dx, dy) per key slot. When flag 0x10 is set, one more byte
	 * per animation frame follows, holding that frame's last key slot.
	 */
	private short[] frameEnds;

	private int flags;

	// Total time passed in the animation's loop.
	public int totalTicks;

	// Creates an animation for the specified sprite sheet.
	public Animation(final SpriteSheet sheet, final int animationFrameCount, final int keyFrameCount, int flags) {
		// set the sprite sheet reference
		this.sheet = sheet;

		// prepare frames
		int numBytes = keyFrameCount * 3;
		// Flag 0x10 marks frames that own several key slots. Example: 4 animation frames over 6
		// key frames gives 18 + 4 = 22 bytes.
		if (animationFrameCount != keyFrameCount) { flags |= 0x10; numBytes += animationFrameCount; }
		frameData = new byte[numBytes];
		frameEnds = new short[animationFrameCount];
		this.flags = flags;
	}

	// Sets a key frame's parameters. The end time of an animation frame is set by the first key frame with a
	// duration for it; later key frames of the same animation frame don't change it.
 	public final void setKeyFrame(final int frame, final int keySlot, final int index, final int duration, final int dx, final int dy) {
 		int i = keySlot * 3;
 		frameData[i++] = (byte)index;
 		frameData[i++] = (byte)dx;
 		frameData[i] = (byte)dy;
 		// A later slot of the same frame overwrites this, so the byte ends up holding the frame's
 		// last slot.
 		if ((flags & 0x10) != 0) frameData[(frameData.length - frameEnds.length) + frame] = (byte)keySlot;
 		// Zero means not yet set. Frames must be filled in order because the end adds onto
 		// frameEnds[frame - 1]. Example: durations 5 and 3 give ends 5 and 8 and totalTicks 8.
 		if (frameEnds[frame] == 0) {
 			frameEnds[frame] = (short)(frame == 0 ? duration : frameEnds[frame - 1] + duration);
 			totalTicks += duration;
 		}
	}

	// advances an animating element, returning its frame ref and animation action
	// (action 0: stopped, 1: playing forward, 2: playing backwards)
	public final int update(final int animState, final int dt) {
		// State layout: bits 0-1 action, bits 2-15 frame, bits 16-31 tick read as 0..65535.
		int action = animState & 3;
		int frame = (animState & 0xfffc) >>> 2;
		int tick = (animState & 0xffff0000) >>> 16;
		// Only play when there is still time left...
		switch (action) {
			case 1:
				tick += dt;
				break;
			case 2:
				tick -= dt;
				break;
		}
		// Play modes with flag 0x10 ignored: 0 plays once and stops, 1 loops, 2 reverses at the
		// end and plays forward again at tick 0.
		switch (flags & ~0x10) {
			case 0: {
				if (tick >= totalTicks) { action = 0; }
				break;
			}
			case 1: {
				if (tick >= totalTicks) { frame = 0; tick -= totalTicks; }
				break;
			}
			case 2: {
				if (tick < 0) { action = 1; tick = 0; }
				else if (tick >= totalTicks) { action = 2; }
				break;
			}
		}
		switch (action) {
			case 1: {
				// Scans forward from the current frame and never passes the last one, so a tick
				// beyond totalTicks stays on the last frame.
				for (final int lastFrame = frameEnds.length - 1; frame < lastFrame && tick >= frameEnds[frame]; ++frame) { }
				break;
			}
			case 2: {
				while (frame > 0 && tick < frameEnds[frame - 1]) { --frame; }
				break;
			}
		}

		// Update the element with the new action and frame and ticks and etc...
		return (frame << 2) | (tick << 16) | action;
	}

	// Draws the current frame of the animation.
	public final void draw(final int animState, final int x, final int y, final int trans) {
		// Setup the first and last key frames.
		int first, end;
		first = end = (animState & 0xfffc) >>> 2;
		if ((flags & 0x10) != 0) {
			// Get first and last frames.
			final int offset = (frameData.length - frameEnds.length) + first;
			// A frame's slots start right after the previous frame's last slot. Without flag 0x10,
			// the slot number equals the frame number.
			if (first != 0) first = (frameData[offset - 1] & 0xff) + 1;
			end = frameData[offset] & 0xff;
		}

		// Mul by three...
		first += (first << 1);
		// Converts slot numbers to byte offsets, 3 bytes per slot.
		end += (end << 1);

		// validate Transformation
		if (trans == 4) {
			// Mirrored - use the frames in the second half of the sheet and flip the x offsets
			final int max = sheet.frameCount >> 1;
			for (int i = first; i <= end; i += 3) {
				final int frame = max + frameData[i];
				// Mirrored frames are drawn from their right edge, so dx is added and the frame
				// width is subtracted.
				sheet.draw(frame, x + frameData[i + 1] - sheet.getWidth(frame), y - frameData[i + 2]);
			}

		} else {
			// Untransformed - draw directly
			for (int i = first; i <= end; i += 3) {
				sheet.draw(frameData[i], x - frameData[i + 1], y - frameData[i + 2]);
			}
		}
	}

	// loads an animation definition file and builds the animation from it
	public static Animation load(final String name, final SpriteSheet sheet, final int flags) {
		Animation anim = null;
		try {
			// File layout: ignored boolean, frame count byte, key count byte, then per frame a
			// short duration, a key count byte, and per key an index byte and signed dx and dy
			// bytes.
			final DataInputStream in = MainCanvas.openResourceStream(name + ".anm");

			int i = 0;
			in.readBoolean();
			final int animFrameCount = in.readUnsignedByte();
			final int keyFrameCount = in.readUnsignedByte();
			anim = new Animation(sheet, animFrameCount, keyFrameCount, flags);
			for (int af = 0; af < animFrameCount; ++af) {
				final int duration = in.readShort();
				for (int kf = in.readUnsignedByte(), k = 0; k < kf; ++k, ++i) {
					// Java evaluates arguments left to right, so the three reads match the file
					// order index, dx, dy.
					anim.setKeyFrame(af, i, in.readUnsignedByte(), duration, in.readByte(), in.readByte());
				}
			}
			in.close();

		} catch (Exception e) {
			// Any read or format error yields null, not a partial animation.
			anim = null;
		}

		return anim;
	}
}
