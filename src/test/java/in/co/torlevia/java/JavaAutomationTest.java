/*
 * JUnit 3 tests for two static helpers of JavaAutomation. areEqualParams compares an expected
 * value with an actual one, either exactly or, when the expected value is wrapped in slashes, as a
 * regular expression. fetch walks a dotted path of properties, method calls and fields starting
 * from a root object. The inner TestObject and TestObject2 classes give fetch a small object graph
 * to navigate, and the ArgumentHolder maps supply values for names used as call arguments. JUnit 3
 * runs only public methods whose names start with "test", so xtestFetch is not run.
 */
package in.co.torlevia.java;

import java.io.File;
import java.util.HashMap;

import junit.framework.TestCase;

import net.sf.torlevia.util.Utils;

public class JavaAutomationTest extends TestCase {
	/**
	 * Plain strings must match exactly and case-sensitively; a length difference in either
	 * direction fails, and null on either side gives false.
	 */
	public void testAreEqualParamsReturnsTrueForExactMatch() throws Exception {
		assertTrue(JavaAutomation.areEqualParams("abcd", "abcd"));
		assertFalse(JavaAutomation.areEqualParams("abcd", "xyz"));
		assertFalse(JavaAutomation.areEqualParams("abcd", "Abcd"));
		assertFalse(JavaAutomation.areEqualParams("abcd", "abcde"));
		assertFalse(JavaAutomation.areEqualParams("abcde", "abc"));
		assertFalse(JavaAutomation.areEqualParams(null, "abc"));
		assertFalse(JavaAutomation.areEqualParams("abcde", null));
	}

	/**
	 * Unlike Objects.equals, two nulls are expected to compare as unequal.
	 */
	public void testAreEqualParamsReturnsFalseIfBothNull() throws Exception {
		assertFalse(JavaAutomation.areEqualParams(null, null));
	}

	/**
	 * If "/" were read as an empty pattern it would match "a", since an empty regex finds a match
	 * in any string; the false result pins it to literal comparison.
	 */
	public void testAreEqualParamsHandlesSingleSlashOnlyWord() throws Exception {
		assertTrue(JavaAutomation.areEqualParams("/", "/"));
		assertFalse(JavaAutomation.areEqualParams("/", "a"));
	}

	/**
	 * Likewise, "//" would enclose an empty pattern that matches "ab"; the test requires it to be
	 * compared as plain text.
	 */
	public void testAreEqualParamsHandlesDoubleSlashOnlyWord()
			throws Exception {
		assertTrue(JavaAutomation.areEqualParams("//", "//"));
		assertFalse(JavaAutomation.areEqualParams("//", "ab"));
	}

	/**
	 * A /pattern/ value is matched by search rather than whole-string match: "/bc/" finds "bc"
	 * inside "abcd", while ^ and $ anchor explicitly. A trailing i makes the match
	 * case-insensitive, so "/bc/i" matches "ABCD" but "/bc/" does not.
	 */
	public void testAreEqualParamsReturnsTrueForRegEx() throws Exception {
		assertTrue(JavaAutomation.areEqualParams("/bc/", "abcd"));
		assertTrue(JavaAutomation.areEqualParams("/bc/i", "ABCD"));
		assertFalse(JavaAutomation.areEqualParams("/bc/", "ABCD"));
		assertTrue(JavaAutomation.areEqualParams("/^a/", "abcd"));
		assertFalse(JavaAutomation.areEqualParams("/^a/", "bcd"));
		assertTrue(JavaAutomation.areEqualParams("/d$/", "abcd"));
		assertFalse(JavaAutomation.areEqualParams("/d$/", "abc"));
		assertTrue(JavaAutomation.areEqualParams("/a+/", "acd"));
		assertFalse(JavaAutomation.areEqualParams("/a+/", "cd"));
		// Backslashes are doubled for Java, so the pattern seen is a\dc, which requires a digit
		// between a and c.
		assertTrue(JavaAutomation.areEqualParams("/a\\dc/", "a3c"));
		assertTrue(JavaAutomation.areEqualParams("/a\\d+c/", "a34c"));
		assertTrue(JavaAutomation.areEqualParams("/a\\sc/", "a c"));
		assertTrue(JavaAutomation.areEqualParams("/a\\wc/", "abc"));
	}

	/**
	 * Root object for the fetch tests: path backs getFile(), frame is a private field with no
	 * getter, and getTitle is inherited from TestObject2.
	 */
	class TestObject extends TestObject2 {
		private String path = "/a/b/c";
		private TestObject2 frame = null;

		/**
		 * The one-argument constructor runs this first through this(), so frame is set whichever
		 * constructor is used.
		 */
		public TestObject() {
			super();
			frame = new TestObject2();
		}

		public TestObject(String path) {
			this();
			this.path = path;
		}

		public File getFile() {
			return new File(this.path);
		}

		/**
		 * String overload; "getFile(x)" must reach this one once x has been looked up in the
		 * argument map.
		 */
		public File getFile(String path) {
			return new File(path);
		}

		public TestObject getAnother() {
			return new TestObject();
		}

		/**
		 * The argument map holds a boxed Boolean for this primitive boolean parameter, so fetch
		 * must still find and call this method.
		 */
		public String getBoolean(boolean bool) {
			return String.valueOf(bool);
		}
	}

	class TestObject2 {
		private String title = "sample title";

		public String getTitle() {
			return title;
		}
	}

	public void xtestFetch() throws Exception {
		TestObject testObject = new TestObject();
		assertEquals(new File(Utils.makePathOSIndependent("/a/b/c")), JavaAutomation.fetch(testObject, "File"));
		assertEquals(Utils.makePathOSIndependent("\\a\\b\\c"), JavaAutomation.fetch(testObject, "File.Path"));
		assertEquals("\\a\\b", JavaAutomation.fetch(testObject, "File.ParentFile.Path"));
		assertEquals(new File("/a/b/c"), JavaAutomation.fetch(testObject, "getFile()"));
		HashMap<String, ArgumentHolder> map = new HashMap<String, ArgumentHolder>();
		map.put("x", new ArgumentHolder("/x/y/z"));
		assertEquals(new File("/x/y/z"), JavaAutomation.fetch(testObject, "getFile(x)", map));
		assertEquals(new File("/x/y/z").getParentFile().getPath(), JavaAutomation.fetch(testObject, "getFile(x).ParentFile.Path", map));
		assertEquals(new File("/x/y/z").getParentFile().getPath(), JavaAutomation.fetch(testObject, "getFile(x).getParentFile().Path", map));
		assertEquals(new File("/x/y/z").getParentFile().getPath(), JavaAutomation.fetch(testObject, "getFile(x).getParentFile().getPath()", map));
		assertEquals(new File("/x/y/z").getParentFile().getPath(), JavaAutomation.fetch(testObject, "getFile(x).getParentFile().getPath()", map));
		assertEquals(new File("/x/y/z").getParentFile().getPath(), JavaAutomation.fetch(testObject, "getFile(x).getParentFile().getPath()", map));
		
		
		HashMap<String, ArgumentHolder> map2 = new HashMap<String, ArgumentHolder>();
		map2.put("true", new ArgumentHolder(true));
		map2.put("false", new ArgumentHolder(false));
		assertEquals("true", JavaAutomation.fetch(testObject, "getBoolean(true)", map2));
		assertEquals("false", JavaAutomation.fetch(testObject, "getBoolean(false)", map2));
	}

	/**
	 * Paths on both sides go through makePathOSIndependent, and results are turned into strings
	 * with + "", so both sides are compared in the same normalised form.
	 */
	public void testFetch() throws Exception {
		TestObject testObject = new TestObject();
		assertEquals(new File(Utils.makePathOSIndependent("/a/b/c")), JavaAutomation.fetch(testObject, "File"));
		assertEquals(Utils.makePathOSIndependent("/a/b/c"), Utils.makePathOSIndependent(JavaAutomation.fetch(testObject, "File.Path") + ""));
		assertEquals(Utils.makePathOSIndependent("/a/b"), Utils.makePathOSIndependent(JavaAutomation.fetch(testObject, "File.ParentFile.Path") + ""));
		assertEquals(new File(Utils.makePathOSIndependent("/a/b/c")), JavaAutomation.fetch(testObject, "getFile()"));
		// x is a name, not a value: fetch looks it up here and passes the held path to
		// getFile(String).
		HashMap<String, ArgumentHolder> map = new HashMap<String, ArgumentHolder>();
		map.put("x", new ArgumentHolder(Utils.makePathOSIndependent("/x/y/z")));
		assertEquals(new File(Utils.makePathOSIndependent("/x/y/z")), JavaAutomation.fetch(testObject, "getFile(x)", map));
		// Chains mix property form (ParentFile, Path) and call form (getParentFile(), getPath()).
		// Each variant must reach the same parent path, for example /x/y for /x/y/z.
		assertEquals(Utils.makePathOSIndependent(new File(Utils.makePathOSIndependent("/x/y/z")).getParentFile().getPath()), Utils.makePathOSIndependent(JavaAutomation.fetch(testObject, "getFile(x).ParentFile.Path", map) + ""));
		assertEquals(Utils.makePathOSIndependent(new File(Utils.makePathOSIndependent("/x/y/z")).getParentFile().getPath()), Utils.makePathOSIndependent(JavaAutomation.fetch(testObject, "getFile(x).getParentFile().Path", map) + ""));
		assertEquals(Utils.makePathOSIndependent(new File(Utils.makePathOSIndependent("/x/y/z")).getParentFile().getPath()), Utils.makePathOSIndependent(JavaAutomation.fetch(testObject, "getFile(x).getParentFile().getPath()", map) + ""));
		assertEquals(Utils.makePathOSIndependent(new File(Utils.makePathOSIndependent("/x/y/z")).getParentFile().getPath()), Utils.makePathOSIndependent(JavaAutomation.fetch(testObject, "getFile(x).getParentFile().getPath()", map) + ""));
		assertEquals(Utils.makePathOSIndependent(new File(Utils.makePathOSIndependent("/x/y/z")).getParentFile().getPath()), Utils.makePathOSIndependent(JavaAutomation.fetch(testObject, "getFile(x).getParentFile().getPath()", map) + ""));
		
		
		// The keys "true" and "false" map call-argument text to boxed booleans, so
		// getBoolean(true) returns the String "true".
		HashMap<String, ArgumentHolder> map2 = new HashMap<String, ArgumentHolder>();
		map2.put("true", new ArgumentHolder(true));
		map2.put("false", new ArgumentHolder(false));
		assertEquals("true", JavaAutomation.fetch(testObject, "getBoolean(true)", map2));
		assertEquals("false", JavaAutomation.fetch(testObject, "getBoolean(false)", map2));
	}

	public void testFetchFieldMethod() throws Exception {
		TestObject testObject = new TestObject();
		// The :field suffix makes fetch read the private frame field directly, then call
		// getTitle() on the TestObject2 it holds.
		assertEquals("sample title", JavaAutomation.fetch(testObject, "frame:field.getTitle()"));
	}
	
	
	public void testFetchX() throws Exception{
		// Map.get takes an Object, and the call text puts a type marker before the colon of each
		// key. map2 is empty, so disp_value is not resolved through it and is expected to reach
		// get as the literal key.
		HashMap<String, String> map = new HashMap<String, String>();
		HashMap<String, ArgumentHolder> map2 = new HashMap<String, ArgumentHolder>();
		map.put("value", "6");
		map.put("disp_value", "Jun");
		assertEquals("Jun", JavaAutomation.fetch((Object)map, "get(java_lang_Object:disp_value)", map2));
		assertEquals("6", JavaAutomation.fetch((Object)map, "get(java_lang_Object:value)", map2));
	}
}
