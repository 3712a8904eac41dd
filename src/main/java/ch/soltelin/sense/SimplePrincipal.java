/*
 * A Principal identified only by its name. equals and hashCode both use the name, and toString
 * returns it, so only a SimplePrincipal with an equal name counts as equal.
 */
package ch.soltelin.sense;

import java.io.Serializable;
import java.security.Principal;

public class SimplePrincipal implements Serializable, Principal {
	private String name;

	@Override
	public boolean equals(Object p) {
		if (this == p) {
			return true;
		} else if (p instanceof SimplePrincipal) {
			return name.equals(((SimplePrincipal) p).getName());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
