/*
 * Describes a dialog by its title, checkbox labels and button labels, given either directly or
 * read from a Rhino NativeObject under the keys "title", "checkboxes" and "buttons". The fields
 * are final, but the getters return the stored arrays themselves, so a change made through a
 * returned array shows in the object.
 */
package in.co.torlevia.java;

import java.util.ArrayList;
import java.util.Arrays;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class AppletDialogObject {
	final String title;
	final String[] checkboxes;
	final String[] buttons;
	
	public AppletDialogObject(String title, String[] checkboxes, String[] buttons) {
		super();
		this.title = title;
		this.checkboxes = checkboxes;
		this.buttons = buttons;
	}
	@SuppressWarnings("unchecked")
	public AppletDialogObject(NativeObject nativeObject){
		NativeArray checkboxes = (NativeArray) nativeObject.get("checkboxes");
		ArrayList<String> checkboxList = new ArrayList<String>();
		// When the lookup yields null the list stays empty, so the field becomes a zero-length
		// array rather than null.
		if(checkboxes!=null){
			for(int j=0;j<checkboxes.size();j++){
				String checkbox = (String) checkboxes.get(j);
				checkboxList.add(checkbox);
			}
		}
		
		NativeArray buttons = (NativeArray) nativeObject.get("buttons");
		ArrayList<String> buttonList = new ArrayList<String>();
		if(buttons!=null){
			for(int j=0;j<buttons.size();j++){
				String button = (String) buttons.get(j);
				buttonList.add(button);
			}
		}
		
		String title = (String) nativeObject.get("title");
		String[] checkboxAr = checkboxList.toArray(new String[checkboxList.size()]);
		String[] buttonAr = buttonList.toArray(new String[buttonList.size()]);
		this.title = title;
		this.checkboxes = checkboxAr;
		this.buttons = buttonAr;
	}
	public String getTitle() {
		return title;
	}
	public String[] getCheckboxes() {
		return checkboxes;
	}
	public String[] getButtons() {
		return buttons;
	}
	@Override
	public String toString() {
		return "AppletDialogObject [title=" + title + ", checkboxes=" + Arrays.toString(checkboxes) + ", buttons="
				+ Arrays.toString(buttons) + "]";
	}
	
	
	
}
