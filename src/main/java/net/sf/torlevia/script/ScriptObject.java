/*
 * Holds the properties of one scripted step (event, type, shortHand, value, accessor, relative
 * position and the popup, domain and web-context scope) and turns them back into JSON. They are
 * filled through setters, the full constructor, or a JSON object parsed with Rhino. On the JSON
 * route, parseJSON yields a NativeObject, and setVariables copies each present key and converts
 * Rhino arrays into plain Object[] (accessor elements into ordered maps). That way toJson and
 * callers only see Java arrays and maps. getPrefix joins the three scope fields into one delimited
 * string.
 */
package net.sf.torlevia.script;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class ScriptObject {

	private static final Logger logger = Logger.getLogger(ScriptObject.class
			.getName());
	private String event = null;
	private String type = null;
	/**
	 * Either a single value or, after conversion from a Rhino array, an Object[].
	 */
	private Object shortHand = null;
	private Object value = null;
	private String arKey = null;
	private String arValue = null;
	private String relationStr = null;
	private String anchorStr = null;
	private String eventType = null;
	private String keyCode = null;
	
	public String getPopup() {
		return popup;
	}

	public void setPopup(String popup) {
		this.popup = popup;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getWebContext() {
		return webContext;
	}

	public void setWebContext(String webContext) {
		this.webContext = webContext;
	}

	private String popup = null;
	private String domain = null;
	private String webContext = null;
	/**
	 * After setVariables this is an Object[] whose slots are LinkedHashMaps, or null where the
	 * source element was not a JSON object.
	 */
	private Object accessor = null;
	private Object relativePosition = null;

    public ScriptObject() {
    }

    public ScriptObject(String event, String type, Object shortHand, Object value, String arKey, String arValue,
                        String relationStr, String anchorStr, String eventType, String keyCode, boolean isPopupDomainPrefixes,
                        String popup, String domain, String webContext) {
		super();
		this.event = event;
		this.type = type;
		this.shortHand = shortHand;
		this.value = value;
		this.arKey = arKey;
		this.arValue = arValue;
		this.relationStr = relationStr;
		this.anchorStr = anchorStr;
		this.eventType = eventType;
		this.keyCode = keyCode;
		this.popup = popup;
		this.domain = domain;
		this.webContext = webContext;
	}

	public ScriptObject(String json) {
		// The cast expects a top-level JSON object; a top-level array or scalar would fail it with
		// a ClassCastException.
		NativeObject jsonNO = (NativeObject)parseJSON(json);
		// Malformed JSON was logged by parseJSON and leaves every field unset.
		if (jsonNO != null) {
			setVariables(jsonNO);
		}
	}

	public ScriptObject(NativeObject jsonNO) {
		setVariables(jsonNO);
	}

	/**
	 * Keys absent or null in the JSON leave the current field value untouched. String fields take
	 * toString of the Rhino value, while the four object-typed fields keep the raw value until the
	 * conversions at the end.
	 */
	private void setVariables(NativeObject jsonNO){
		if(jsonNO.get("event")!=null)
			this.event = jsonNO.get("event").toString();
		if(jsonNO.get("type")!=null)
			this.type = jsonNO.get("type").toString();
		if(jsonNO.get("shortHand")!=null){
			this.shortHand = jsonNO.get("shortHand");
		}
		if(jsonNO.get("value")!=null){
			this.value = jsonNO.get("value");
		}
		if(jsonNO.get("arKey")!=null)
			this.arKey = jsonNO.get("arKey").toString();
		if(jsonNO.get("arValue")!=null)
			this.arValue = jsonNO.get("arValue").toString();
		if(jsonNO.get("relationStr")!=null)
			this.relationStr = jsonNO.get("relationStr").toString();
		if(jsonNO.get("anchorStr")!=null)
			this.anchorStr = jsonNO.get("anchorStr").toString();
		if(jsonNO.get("eventType")!=null)
			this.eventType = jsonNO.get("eventType").toString();
		if(jsonNO.get("keyCode")!=null)
			this.keyCode = jsonNO.get("keyCode").toString();
		if(jsonNO.get("popup")!=null)
			this.popup = jsonNO.get("popup").toString();
		if(jsonNO.get("domain")!=null)
			this.domain = jsonNO.get("domain").toString();
		if(jsonNO.get("webContext")!=null)
			this.webContext = jsonNO.get("webContext").toString();
		if(jsonNO.get("accessor")!=null){
			this.accessor = jsonNO.get("accessor");
		}
		if(jsonNO.get("relativePosition")!=null){
			this.relativePosition = jsonNO.get("relativePosition");
		}
		// Conversions run after all copies so that each one sees the final field value; value and
		// shortHand become flat Object[] with elements left as Rhino produced them.
		if(value instanceof NativeArray){
			value = getArrayFromNativeArray(value);
		}
		if(this.shortHand instanceof NativeArray){
			this.shortHand = getArrayFromNativeArray(this.shortHand);
		}
		if(accessor instanceof NativeArray){
			NativeArray nArray = (NativeArray)accessor;
			// Sized by the array length, not the id count, so holes in a sparse array stay null at
			// their original index.
			Object[] array = new Object[(int) nArray.getLength()];
			
			for (Object o : nArray.getIds()) {
				int index = ((Integer)o).intValue();
				Object val = nArray.get(index, null);
				if(val instanceof NativeObject){
					// LinkedHashMap keeps the JSON key order, which toJson later passes to
					// Utils.toJSON.
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					NativeObject nObject = (NativeObject)val;
					Set<Object> set = nObject.keySet();
					for (Object object : set) {
						String key = object.toString();
						Object mapVal = nObject.get(object);
						// Only one level of nesting is flattened; an array inside a map value
						// becomes Object[], but objects inside that array stay Rhino objects.
						if(mapVal instanceof NativeArray){
							mapVal = getArrayFromNativeArray(mapVal);
						}
						map.put(key, mapVal);
					}
					array[index]=map;
				}
				this.accessor = array;
			}
			
		}
	    if(relativePosition instanceof NativeArray){
	    	relativePosition = getArrayFromNativeArray(relativePosition);
	    }
	}
	
	@SuppressWarnings("deprecation")
	private Object[] getArrayFromNativeArray(Object obj){
		Object[] array = null;
		if(obj instanceof NativeArray){
			NativeArray nArray = (NativeArray)obj;
			array = new Object[(int) nArray.getLength()];
			for (Object o : nArray.getIds()) {
				int index = ((Integer)o).intValue();
				Object val = nArray.get(index, null);
				array[index] = val;
			}
		}
		return array;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}

	public void setShortHand(Object shortHand) {
		// Applies the same array conversion as the JSON route, unlike setValue and setAccessor,
		// which store the argument as given.
		if (shortHand instanceof NativeArray){
			this.shortHand = getArrayFromNativeArray(shortHand);
		} else {
			this.shortHand = shortHand;
		}
	}

	public Object getShortHand() {
		return shortHand;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setRelationStr(String relationStr) {
		this.relationStr = relationStr;
	}

	public String getRelationStr() {
		return relationStr;
	}

	public void setAnchorString(String anchorStr) {
		this.anchorStr = anchorStr;
	}

	public String getAnchorString() {
		return anchorStr;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}

	public String getKeyCode() {
		return keyCode;
	}

	public String getArKey(){
		return arKey;
	}

	public void setArKey(String arKey){
		this.arKey = arKey;
	}

	public String getArValue() {
		return arValue;
	}
	public void setArValue(String arValue) {
		this.arValue = arValue;
	}

	public Object getAccessor(){
		return accessor;
	}

	public void setAccessor(Object accessor){
		this.accessor = accessor;
	}

	public void setRelativePosition(Object relativePosition){
		this.relativePosition = relativePosition;
	}

	public Object getRelativePosition(){
		return relativePosition;
	}
	
	/**
	 * Appends popup, then domain, then webcontext, each as name:escapedValue, skipping blank ones
	 * and putting the delimiter only between parts. With popup "p", no domain and webContext "w",
	 * the result is "popup:p__SAHIDELIMITER__webcontext:w"; with all three blank it is "".
	 */
	public String getPrefix() {
		StringBuilder prefix = new StringBuilder();
		if (!Utils.isBlankOrNull(popup)) {
			prefix.append("popup:" + Utils.escapeDoubleQuotesAndBackSlashes(popup));
		}
		if (!Utils.isBlankOrNull(domain)) {
			if (prefix.length() > 0) {
				prefix.append("__SAHIDELIMITER__");
			}
			prefix.append("domain:" + Utils.escapeDoubleQuotesAndBackSlashes(domain));
		}
		if (!Utils.isBlankOrNull(webContext)) {
			if (prefix.length() > 0) {
				prefix.append("__SAHIDELIMITER__");
			}
			prefix.append("webcontext:"
					+ Utils.escapeDoubleQuotesAndBackSlashes(webContext));
		}
		return prefix.toString();
	}

	public boolean isEventOnly(){
		// True only when an event is set and type, shortHand and value are all null; relation,
		// anchor and accessor fields do not affect the result.
		if(event != null && type == null && shortHand == null && value == null){
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// arKey, arValue and accessor are not included in this text.
		return "ScriptObject [event=" + event + ", type=" + type
				+ ", shortHand=" + shortHand + ", value=" + value
				+ ", relationStr=" + relationStr + ", anchorStr=" + anchorStr
				+ ", eventType=" + eventType + ", keyCode=" + keyCode
				+ ", popup=" + popup + ", domain=" + domain + ", webContext="
				+ webContext + ", relativePosition=" + relativePosition + "]";
	}

	// Serializes every declared field with a non-empty value via reflection
	public String toJson(){
		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// getDeclaredFields gives no guaranteed order, so key order in the output can vary, and
		// the static logger is among the fields returned.
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				Object val = field.get(this);
				// Static fields, null values and values whose text is empty are left out, and
				// sahiLanguage is always skipped.
				if(java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getName().equals("sahiLanguage") || val==null || val.toString().equals("")){
					continue;
				}
				if(!isFirst)sb.append(",");
				sb.append(Utils.quote(field.getName()));
				sb.append(":");
				// Array elements are rendered one by one: strings quoted, maps through
				// Utils.toJSON, other values by toString, and null elements dropped, so indices
				// after a hole shift down.
				if(val instanceof Object[]){
					List<Object> list = new ArrayList<Object>();
					for (Object object : (Object[])val) {
						if(object instanceof String){
							list.add(Utils.quoted(object.toString()));
						} else if(object instanceof Map){
							list.add(Utils.toJSON((Map)object));
						} else if (object != null){
							list.add(object.toString());
						}
					}
					sb.append(list.toString());
				} else {
					// Every non-array value is written as a quoted string, so numbers and booleans
					// come out as JSON strings.
					sb.append(Utils.quote(val.toString()));
				}
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			isFirst=false;
		}
        sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Interpreted mode (level -1) with primitive wrapping off. On a parse error the input and
	 * stack trace are logged, and null is returned. The context is exited before returning.
	 */
	private Object parseJSON(String json) {
		Context cx = Context.enter();

		// Primitive wrapping off and interpreted mode are set before the scope and parser are
		// built, so they apply to the values the parser creates.
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		cx.setOptimizationLevel(-1);

		// The standard objects give the parser the scope it needs to build NativeObject and
		// NativeArray results.
		ScriptableObject scope = cx.initStandardObjects();
		JsonParser jp = new JsonParser(cx, scope);
        Object obj = null;
		try {
			obj = jp.parseValue(json);
        } catch (JsonParser.ParseException e) {
            System.out.println(json);
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            Context.exit();
        }
        return obj;
	}
}
