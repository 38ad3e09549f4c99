/*
 * Walks a JavaFX scene graph depth-first, appending each descendant of the given parent to the
 * caller's list in pre-order and printing its class, id, whether it has children, and its depth.
 */
package in.co.torlevia.java;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;

public class JavaFXNodePrinter {

	public void addAllDescendents(Parent parent, List<Node> allNodes, int level) {
		for (Node node : parent.getChildrenUnmodifiable()) {

			allNodes.add(node);
			boolean hasChildren = false;
			if (node instanceof Parent) {
				hasChildren = !((Parent) node).getChildrenUnmodifiable().isEmpty();
			}
			
			
			
			System.out.println("Node: " + node.getClass().getName() + "\tgetId " + node.getId() + "\t hasChildren: " + hasChildren+ "\t level: " + level);

			if (node instanceof Parent) {
				addAllDescendents((Parent) node, allNodes, level + 1);
			}
		}

	}

}
