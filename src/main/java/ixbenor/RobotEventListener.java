package ixbenor;

import robocode.Event;

/**
 * Callback interface for robot event listeners.
 */
public interface RobotEventListener {
    
    /** callback for when an event the caller listens for has occurred */
    public void onEvent(int type, Event event);
    
}
