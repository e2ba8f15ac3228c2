package ixbenor;

/**
 * Wave condition with the default behaviour.
 */
public final class DefaultWaveGun extends WaveCondition {

    /**
     * Creates a new instance of DefaultWaveGun
     */
    public DefaultWaveGun() { }

}
