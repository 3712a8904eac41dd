/*
 * Empty deprecated interface with no members for implementers to provide.
 */
package ch.soltelin.sense;

@Deprecated
public interface DeprecatedMarker {
}
