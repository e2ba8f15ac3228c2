/*
 * Draws Logger marks onto a black image and probes single pixels, and times Profiler parts around
 * sleeps so they land inside and past a cycle.
 */
package ixbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Logger levels and painting, and Profiler timings. */
public class DebugTest {
	private static boolean drawn(final BufferedImage image, final int x, final int y) {
		// Any non-black pixel counts as drawn, since the image starts black; the mask drops the
		// alpha byte.
		return (image.getRGB(x, y) & 0xFFFFFF) != 0;
	}

	@Test
	public void loggerPrintsByLevelAndQueuedMarksDrawWhereTheyShould() {
		final FakePeer peer = new FakePeer();
		final ModularRobot robot = peer.robot(2);
		robot.logger.logAtLevel(2, "shown");
		robot.logger.logAtLevel(3, "hidden");
		assertEquals("shown\n", peer.console.toString());

		robot.logger.addPaintPoint(new Vector2D(50, 50), 10, 0);
		// Colour 10 is past the table, so this mark is drawn white.
		robot.logger.paintQueue.add(new PaintLine(robot.logger, 20, 80, 80, 80, 5, 10));
		final BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		for (Object mark : robot.logger.paintQueue) {
			((PaintLine) mark).paint(g);
		}
		// the point: a circle of radius 10 around (50, 50), nothing at its centre
		assertTrue(drawn(image, 60, 50) && drawn(image, 50, 40));
		assertTrue(!drawn(image, 50, 50));
		// the line: from (20, 80) to (80, 80), a circle of radius 5 around (20, 80)
		assertTrue(drawn(image, 50, 80) && drawn(image, 20, 75));
		// (50, 70) lies 10 above the line and outside the radius 5 circle.
		assertTrue(!drawn(image, 50, 70));
	}

	@Test
	public void profilerCountsTimingsInsideTheCycleAndSkipsPastIt() throws Exception {
		final Profiler profiler = new Profiler();
		Thread.sleep(20);
		profiler.endCycle();
		profiler.start("part");
		profiler.stop("part");
		// late sleeps 20 ms between start and stop and, as the assertions expect, ends up counted
		// as a skip instead of a cycle.
		profiler.start("late");
		Thread.sleep(20);
		profiler.stop("late");
		final ProfileEntry part = (ProfileEntry) profiler.get("part");
		final ProfileEntry late = (ProfileEntry) profiler.get("late");
		assertEquals(1, part.cycles);
		assertEquals(0, part.skips);
		assertEquals(0, late.cycles);
		assertEquals(1, late.skips);
	}
}
