/*
 * Stores one debug mark's ends, radius and colour index, and paint draws it onto whatever
 * Graphics2D it is handed.
 */
package ixbenor;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A debug mark queued by the Logger and drawn on the battlefield: a circle of radius size
 * around its first end, and a line to its second end when that lies elsewhere.
 */
public final class PaintLine {
	private static final Color[] COLORS = { Color.RED, Color.GREEN, Color.YELLOW };

	private Logger logger = null;
	private int x1 = 0;
	private int y1 = 0;
	private int x2 = 0;
	private int y2 = 0;
	private int size = 0;
	private int color = 0;

	/** A point: a circle of radius size around (x, y). */
	public PaintLine(final Logger logger, final int x, final int y, final int size, final int color) {
		// Both ends are equal, so paint draws only the circle.
		this(logger, x, y, x, y, size, color);
	}

	public PaintLine(final Logger logger, final int x1, final int y1, final int x2, final int y2,
			final int size, final int color) {
		this.logger = logger;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.size = size;
		this.color = color;
	}

	public final void paint(final Graphics2D g) {
		// colour indexes past the table are drawn white
		g.setColor((color >= 0 && color < COLORS.length) ? COLORS[color] : Color.WHITE);
		// The oval's box starts size left of and above the first end: size 10 at (50, 50) gives a
		// 20 by 20 box from (40, 40).
		g.drawOval(x1 - size, y1 - size, 2 * size, 2 * size);
		if (x1 != x2 || y1 != y2) {
			g.drawLine(x1, y1, x2, y2);
		}
	}
}
