/*
 * Extends the shared MetadataObject with one mutable flag, isDoClick, and passes every other
 * constructor argument unchanged to the superclass.
 */
package in.co.torlevia.java;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.util.MetadataObject;

public class JavaAutomationMetadataObject extends MetadataObject {

	private boolean isDoClick;

	public JavaAutomationMetadataObject(String name, String className,
			String tag, String[] attributes, String action, String value,
			String type, ApplicationType applicationType, String itemCount, String matchWith,
			String selectedIndex, String selectedValue, String selectAction,
			String[] sinceVersion, String assertType, boolean isDoClick) {
		// Arguments must stay in the superclass's parameter order; many neighbouring parameters
		// are Strings, so a swapped pair would still compile.
		super(name, className, tag, attributes, action, value, type,
				applicationType, itemCount, matchWith, selectedIndex, selectedValue, selectAction, sinceVersion,
				assertType);
		this.isDoClick = isDoClick;

	}

	public boolean isDoClick() {
		return isDoClick;
	}

	public void setDoClick(boolean isDoClick) {
		this.isDoClick = isDoClick;
	}

}
