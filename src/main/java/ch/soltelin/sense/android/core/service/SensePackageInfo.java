/*
 * Mutable bean describing one application package: its display name, class, application ref,
 * package name, installed flag and icon. Identity rests on appRef alone: equals and hashCode
 * ignore every other field, so two instances with the same appRef but different names or icons are
 * equal, and a HashSet keeps just one of them.
 */
package ch.soltelin.sense.android.core.service;

import android.graphics.drawable.Drawable;

public class SensePackageInfo {

	public SensePackageInfo() {
	}

	private String name = null;
	private String className = null;
	private String appRef = null;
	private String packageName = null;
	private boolean installed = false;
	/**
	 * Stays null until setIcon is called; no default icon is loaded.
	 */
	private Drawable icon = null;
	
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAppRef() {
		return appRef;
	}
	
	public void setAppRef(String appRef) {
		this.appRef = appRef;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public boolean isInstalled() {
		return installed;
	}
	
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof also accepts subclasses as possible equals.
		if (!(obj instanceof SensePackageInfo))
			return false;
		SensePackageInfo other = (SensePackageInfo) obj;
		// Two instances with null appRef compare equal.
		if (appRef == null) {
			if (other.appRef != null)
				return false;
		} else if (!appRef.equals(other.appRef))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only appRef feeds the hash, matching equals: null gives 31 * 1 + 0 = 31.
		result = prime * result + ((appRef == null) ? 0 : appRef.hashCode());
		return result;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
}
