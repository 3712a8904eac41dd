package ch.soltelin.sense;

/**
 * The Interface Preparable.
 */
@Deprecated
public interface Preparable {
	/**
	 * Prepare.
	 */
	@Deprecated
	void prepare();
}
