/*
 * Value holder pairing an identifier's text and index with its raw value; the constructor narrows
 * a Double raw value to an Integer, so getRawIdentifierString gives "3", not "3.0".
 */
package in.co.torlevia.java;

class IdentifierInfo {

	private Object text;
	private int index;

	private Object rawIdentifier;

	public IdentifierInfo(Object text, int index, Object rawIdentifier) {
		this.text = text;
		this.index = index;

		if(rawIdentifier instanceof Double) { // numeric identifiers arriving as Double are stored as int
			// intValue truncates toward zero, so 2.7 is stored as 2.
			rawIdentifier = ((Double) rawIdentifier).intValue();
		}
		this.rawIdentifier = rawIdentifier;

	}

	public Object getText() {
		return text;
	}

	public int getIndex() {
		return index;
	}
	
	public String getRawIdentifierString() {
		if (rawIdentifier != null)
			return rawIdentifier.toString();
		else
			return null;
	}
	
	public Object getRawIdentifier() {
		return rawIdentifier;
	}

	@Override
	public String toString() {
		return "text = " + text + ", index = " + index ;
	}

}
