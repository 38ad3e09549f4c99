/*
 * Holds an arKey, an accessor string and its Rhino NativeObject form, all fixed at construction.
 * It also holds a component that setComponent attaches later and that stays null until then.
 * toString prints only the key and the accessor.
 */
package in.co.torlevia.java;

import org.mozilla.javascript.NativeObject;

public class ARObject {
	private String arKey;
	private String accessor;
	private NativeObject accessorObj;
	private Object component;
	
	public ARObject(String arKey, String accessor, NativeObject accessorObj){
		this.arKey = arKey;
		this.accessor = accessor;
		this.accessorObj = accessorObj;
	}
	
	public String getArKey() {
		return arKey;
	}

	public String getAccessor() {
		return accessor;
	}

	public NativeObject getAccessorObj() {
		return accessorObj;
	}

	public Object getComponent() {
		return component;
	}

	public void setComponent(Object component) {
		this.component = component;
	}

	@Override
	public String toString() {
		return "ARObject [arKey=" + arKey + ", accessor=" + accessor + "]";
	}
}
