package ixbenor;

import robocode.Event;

/**
 * An event designed to mark the detection of a gun's bullet wave
 * and allow tracking of it for prediction and learning analysis.
 */
public final class WaveEvent extends Event {
	private Wave wave = null;

	/**
	 * Holds the given wave by reference for listeners to track.
	 */
	public WaveEvent(final Wave wave){
		this.wave = wave;
	}
	
	public final Wave getWave(){
		return wave;
	}
}
