package ixbenor;

/**
 * Constants for the different modes the movement manager can be running in.
 */
public enum MovementMode {
    /** No modifications to the ideal movement choices. */
    Normal,
    /** Do not drive the bot at all. */
    NoMove,
    /** Do not fire. */
    NoFire
}
