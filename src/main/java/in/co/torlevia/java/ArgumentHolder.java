/*
 * Pairs a call argument with the Class it is matched against. Each primitive overload records the
 * primitive class (int.class, not Integer.class), and int[] keeps int[].class.
 */
package in.co.torlevia.java;

public class ArgumentHolder {
	Object value = null;
	private Class<?> argClass;
	
	public ArgumentHolder(boolean arg){
		value = arg;
		argClass = boolean.class;
	}
	
	public ArgumentHolder(int arg){
		value = arg;
		argClass = int.class;
	}
	
	public ArgumentHolder(int[] arg){
		value = arg;
		argClass = int[].class;
	}
	
	public ArgumentHolder(short arg){
		value = arg;
		argClass = short.class;
	}
	
	public ArgumentHolder(long arg){
		value = arg;
		argClass = long.class;
	}
	
	public ArgumentHolder(float arg) {
		value = arg;
		argClass = float.class;
	}
	
	public ArgumentHolder(double arg) {
		value = arg;
		argClass = double.class;
	}
	
	public ArgumentHolder(char arg) {
		value = arg;
		argClass = char.class;
	}
	
	public ArgumentHolder(byte arg) {
		value = arg;
		argClass = byte.class;
	}
	
	/**
	 * Any other value records its runtime class, so a boxed Integer gives Integer.class; a null
	 * argument throws NullPointerException at getClass().
	 */
	public ArgumentHolder(Object arg){
		value = arg;
		argClass = arg.getClass();
	}
	
	public Class<?> getArgClass() {
		return argClass;
	}
	
	
	public Object getValue() {
		return value;
	}
	
	
}
