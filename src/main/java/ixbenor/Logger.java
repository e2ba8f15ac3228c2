package ixbenor;

import java.util.ArrayList;

/**
 * Simple logging utility class, makes it easier to switch
 * logging on and off and silence statements below specific
 * levels.
 *
 */
public final class Logger {
	private ModularRobot robot = null;
	private int debugLevel = 0;
	ArrayList paintQueue = new ArrayList();
	int counter = 0;
	
	public Logger(final ModularRobot bot, final int level) {
		robot = bot;
		debugLevel = level;
	}
	
	/**
	 * Lower levels matter more: a level is enabled when it is at most the current debug level.
	 */
	public final boolean isDebugEnabled(final int level) {
		if (level <= debugLevel){
			return true;
		}
		return false;
	}
	public final void setDebugLevel(final int level) {
		debugLevel = level;
	}
	
	public final void logAtLevel(final int level, final String text) {
		if (level <= debugLevel) {
			robot.out.println(text);
		}
	}
	/**
	 * Prints whatever the debug level is.
	 */
	public final void log(final String text) {
		robot.out.println(text);
	}
	
	/**
	 * Coordinates and size are truncated to ints when stored.
	 */
	public final void addPaintPoint(final Vector2D point, final double size, final int color) {
		paintQueue.add(new PaintLine(this, (int)point.getX(), (int)point.getY(), (int)size, color));
	}
}
