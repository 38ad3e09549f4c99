/*
 * Collects what is known about one UI element: identifier info, class name, API type, current
 * value, table cell data, list item index and named relations to other elements. It is a plain
 * holder filled through setters with no checks, and every field except relations starts null.
 */
package in.co.torlevia.java;

import java.util.HashMap;

public class ComponentInfo {
	
	private IdentifierInfo identifierInfo;
	private String className;
	private String apiType;
	private HashMap<String, RelationObject> relations = new HashMap<String, RelationObject>();
	private Object value;
	private Object[] cell;
	private Object jListIndexValue;
	
	public void setIdentifierInfo(IdentifierInfo identifierInfo){
		this.identifierInfo = identifierInfo;
	}
	
	public IdentifierInfo getIdentifierInfo(){
		return identifierInfo;
	}
	
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public void addRelation(String relationType, RelationObject relationObject){
		// A second relation of the same type replaces the first, since the map keeps one object
		// per type.
		relations.put(relationType, relationObject);
	}
	
	/**
	 * @return the relations
	 */
	public HashMap<String, RelationObject> getRelations() {
		// The live map is returned, so callers can add or remove relations directly.
		return relations;
	}
	
	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * @param cell the cell to set
	 */
	public void setCellInfo(Object[] cell) {
		this.cell = cell;
	}
	
	/**
	 * @return the cell
	 */
	public Object[] getCellInfo() {
		return cell;
	}

	/**
	 * @param value the list item index to set
	 */
	public void setListItemIndex(Object value) {
		this.jListIndexValue = value;
		
	}
	
	/**
	 * @return the jListIndexValue
	 */
	public Object getListItemIndex() {
		return jListIndexValue;
	}

	public String getApiType() {
		return apiType;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	@Override
	public String toString() {
		// Cell, list index and API type are left out; the relations follow the value, one
		// "type:relation" line each, in HashMap order.
		return "identifierInfo=" + identifierInfo + "\n" +
				"className=" + className + "\n" +
				"value=" + value + getRelationsToString() + "";
	}

	private String getRelationsToString() {
		StringBuilder sb = new StringBuilder();
		for(String key : relations.keySet()){
			sb.append("\n" + key +":" + relations.get(key).toString());
		}
		return sb.toString();
	}
	
}
