/*
 * Checks that ArgumentHolder tells primitives from their wrappers for int, long, double, float and
 * boolean. A primitive argument selects the matching primitive overload, while a boxed object goes
 * through the Object constructor and reports the wrapper class.
 */
package in.co.torlevia.java;

import junit.framework.TestCase;

public class ArgumentHolderTest extends TestCase {

	public void testArgumentHolderReturnsCorrectClass() throws Exception{
		assertEquals(int.class, new ArgumentHolder(1).getArgClass());
		assertEquals(Integer.class, new ArgumentHolder(new Integer(1)).getArgClass());

		assertEquals(long.class, new ArgumentHolder(Long.MAX_VALUE).getArgClass());
		assertEquals(Long.class, new ArgumentHolder(new Long(Long.MAX_VALUE)).getArgClass());
		
		assertEquals(double.class, new ArgumentHolder(Double.MAX_VALUE).getArgClass());
		assertEquals(Double.class, new ArgumentHolder(new Double(Double.MAX_VALUE)).getArgClass());
		
		assertEquals(float.class, new ArgumentHolder(Float.MAX_VALUE).getArgClass());
		assertEquals(Float.class, new ArgumentHolder(new Float(Float.MAX_VALUE)).getArgClass());
		
		assertEquals(boolean.class, new ArgumentHolder(true).getArgClass());
		assertEquals(Boolean.class, new ArgumentHolder(Boolean.TRUE).getArgClass());
	}
}
