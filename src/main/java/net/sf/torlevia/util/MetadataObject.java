package net.sf.torlevia.util;

import net.sf.torlevia.playback.ApplicationType;

/**
 * Describes one component class: its API names (comma-separated in name), the attributes that
 * identify it, its recorded action and the fetch expressions that read and select its value. The
 * tag, application type, versions and assert type are accepted but not kept.
 */
public class MetadataObject {

	private final String name;
	private final String className;
	private final String[] attributes;
	private final String action;
	private final String value;
	private final String type;
	private final String itemCount;
	private final String matchWith;
	private final String selectedIndex;
	private final String selectedValue;
	private final String selectAction;

	public MetadataObject(String name, String className, String tag, String[] attributes, String action, String value,
			String type, ApplicationType applicationType, String itemCount, String matchWith, String selectedIndex,
			String selectedValue, String selectAction, String[] sinceVersion, String assertType) {
		this.name = name;
		this.className = className;
		this.attributes = attributes;
		this.action = action;
		this.value = value;
		this.type = type;
		this.itemCount = itemCount;
		this.matchWith = matchWith;
		this.selectedIndex = selectedIndex;
		this.selectedValue = selectedValue;
		this.selectAction = selectAction;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * The class name after its last dot or dollar sign.
	 */
	public String getSimpleClassName() {
		return className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
	}

	public String getJavaAPIName() {
		return name;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public String getAction() {
		return action;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String getItemCount() {
		return itemCount;
	}

	public String getMatchWith() {
		return matchWith;
	}

	public String getSelectedIndex() {
		return selectedIndex;
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	public String getSelectAction() {
		return selectAction;
	}

	@Override
	public String toString() {
		return "MetadataObject [name=" + name + ", className=" + className + ", type=" + type + ", action=" + action + "]";
	}
}
