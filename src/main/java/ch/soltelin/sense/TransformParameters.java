package ch.soltelin.sense;

/**
 * Marker interface for block transformer parameters.
 */
public interface TransformParameters {

}
