/*
 * Builds a target element with an x/y offset, either from a Rhino NativeObject's "element" and
 * "compInfo" properties or directly from an AWT Component or JavaFX Node.
 */
package in.co.torlevia.java;

import java.awt.Component;

import javafx.scene.Node;

import org.mozilla.javascript.NativeObject;

public class RelationObject {

	Object element;
	int xOffset;
	int yOffset;

	ComponentInfo componentInfo;

	public RelationObject(Object object, int[] offset) {
		if (object instanceof NativeObject) {

			NativeObject nativeObject = (NativeObject) object;
			element = nativeObject.get("element");
			componentInfo = (ComponentInfo) nativeObject.get("compInfo");

		} else if (object instanceof Component) {
			this.element = object;
		} else if (object instanceof Node) {
			this.element = object;
		}

		// offset needs at least two entries; an object of any other type leaves element null.
		this.xOffset = offset[0];
		this.yOffset = offset[1];
	}

}
