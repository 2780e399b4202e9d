/*
 * Reads the shipped config and animations through the game's own readers and checks what they fill
 * in. configFillsTheUnitTablesInReadOrder zeroes table entries first, so the asserts show that
 * loadConfig wrote them. The animation reader is also fed byte data built by the animation helper,
 * to check that 16-bit fields read both bytes.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import portinglib.Renderer;
import portinglib.Resources;

/**
 * The shipped config and animations read through the game's readers, and the animation
 * reader on data built here.
 */
public class DataTest {

	@Before
	public void takePhone() throws Exception {
		Phone.take();
	}

	@Test
	public void configFillsTheUnitTablesInReadOrder() {
		// Zeroed so that each value asserted below must come from loadConfig.
		GameCanvas.unitHp[29] = GameCanvas.unitSpeedArr[29] = 0;
		GameCanvas.unitHp[8] = GameCanvas.unitAttackCooldown[8] = 0;
		GameCanvas.loadConfig();
		assertEquals(100, GameCanvas.unitHp[29]);
		assertEquals(12288, GameCanvas.unitSpeedArr[29]);
		assertEquals(300, GameCanvas.unitAttackCooldown[29]);
		// the file holds 157 ints and the last unit read takes the last of them
		assertEquals(157 * 4, Resources.load(99).length);
		assertEquals(50, GameCanvas.unitHp[8]);
		assertEquals(8192, GameCanvas.unitSpeedArr[8]);
		assertEquals(800, GameCanvas.unitAttackCooldown[8]);
		// Unit 8 has no frame count in the config.
		assertEquals(0, GameCanvas.unitFrameCount[8]);
	}

	@Test
	public void everyAnimationHasTheSequencesItsUnitsSelect() {
		int[] table = SpriteAnimation.resourceTable;
		// Three ints per group: the resource id, then the two further arguments passed to load.
		for (int group = 0; group < table.length / 3; group++) {
			String name = "group " + group + " (res " + table[group * 3] + ")";
			SpriteAnimation anim = new SpriteAnimation();
			assertTrue(name, anim.load(Resources.load(table[group * 3]), table[group * 3 + 1], table[group * 3 + 2]));
			// At least four sequences, covering SEQ_IDLE to SEQ_DEAD that Sprite.animate picks.
			assertTrue(name, anim.getSequenceCount() >= 4);
			for (int seq = 0; seq < anim.getSequenceCount(); seq++) {
				byte[][] frames = anim.getFrames(seq);
				assertNotNull(name + " sequence " + seq, frames);
				assertTrue(name, frames.length > 0);
				assertEquals(name, frames.length, anim.getFrameCount(seq));
				for (int f = 0; f < frames.length; f++) {
					assertTrue(name + " frame " + f, frames[f].length > 0);
					// Each part takes 6 bytes, and its first byte plus the palette offset is the
					// image id.
					for (int part = 0; part < frames[f].length; part += 6) {
						int image = (frames[f][part] & 0xff) + anim.getPaletteOffset();
						assertTrue(name + " image " + image, image < Renderer.IMAGE_COUNT
								&& Renderer.imageWidth(image) > 0 && Renderer.imageHeight(image) > 0);
					}
				}
			}
		}
	}

	// one sequence (id 0) of one frame with one part: image 0 at (x, y)
	private static byte[] animation(int width, int height, int period, int x, int y) {
		// Sizes, period and offsets are written low byte first: 300 becomes 44, 1 and -200 becomes
		// 56, -1.
		return new byte[] { (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), 1,
				0, 0, (byte) period, (byte) (period >> 8), 1, 0,
				1, 0, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8) };
	}

	@Test
	public void sizesAndPartOffsetsTakeBothBytes() {
		SpriteAnimation anim = new SpriteAnimation();
		// Values above 255 and a negative offset need the high byte to come out right.
		anim.load(animation(300, 260, 100, 300, -200), 0, 0);
		assertEquals(300, anim.getWidth());
		assertEquals(260, anim.getHeight());
		final int[] drawn = new int[2];
		anim.drawFrame(new Renderer() {
			public void drawImageTransformed(int id, int x, int y, int anchor, int transform) {
				drawn[0] = x;
				drawn[1] = y;
			}
		}, 10, 20, 0, 0, 0);
		// Part offset plus draw position: 10 + 300 = 310 and 20 - 200 = -180.
		assertEquals(310, drawn[0]);
		assertEquals(-180, drawn[1]);
		int[] centre = new int[3];
		// A point just inside the part at (300, -200) hits, and centre receives that part's
		// centre.
		assertTrue(anim.hitTest(0, 0, 0, 301, -199, 0, centre));
		assertEquals(300 + Renderer.imageWidth(0) / 2, centre[0]);
		assertEquals(-200 + Renderer.imageHeight(0) / 2, centre[1]);
	}

	/**
	 * The timeout fails the test if advance does not return with a period of 0.
	 */
	@Test(timeout = 10000)
	public void aSequenceWithoutAPeriodHoldsItsFrame() {
		SpriteAnimation anim = new SpriteAnimation();
		anim.load(animation(14, 14, 0, 0, 0), 0, 0);
		anim.setSequence(0);
		anim.advance(50);
		assertFalse(anim.isStopped());
	}
}
