package in.co.torlevia.java;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import org.mozilla.javascript.NativeArray;

public class JavaAutomation {
	
    public Window[] openWindows = null;
    
	private boolean isRecording;
	private boolean isPlaying;
	
	private boolean isInteractiveRun;
	private boolean isExecuteSnippet;
	
	
	
	/**
	 * Row 0 of the result is always the header row, so data row n sits at index n+1. Returns null
	 * when comp is not a JTable. When columns is null, rows and count are ignored.
	 */
	public ArrayList<ArrayList<Object>> processGetTableContents(Component comp, Object[] columns, Object rows, Integer count) {
		if(comp instanceof JTable){
			JTable table = (JTable) comp;
			int rowCount = table.getRowCount();
			int colCount = table.getColumnCount();
			ArrayList<ArrayList<Object>> tableContents = new ArrayList<ArrayList<Object>>(); 
			ArrayList<Object> tableHeaders = new ArrayList<Object>();
			for(int i =0;i<colCount;i++){
				String columnName = table.getColumnName(i);
				tableHeaders.add(columnName);
			}
			tableContents.add(tableHeaders);
			for(int i =0;i< rowCount;i++){
				ArrayList<Object> rowContents= new ArrayList<Object>();
				for(int k =0;k< colCount;k++){
					Object value =  table.getValueAt(i, k); 
					rowContents.add(value);
				}
				tableContents.add(rowContents);
			}
			if(columns == null){
				return tableContents;
			}else{
				ArrayList<Integer> columnNumber = new ArrayList<Integer>();
				for(int i =0;i<columns.length;i++){
					if(columns[i] instanceof Integer){
						columnNumber.add((Integer) columns[i]);
					}else if(columns[i] instanceof Double){
						columnNumber.add(((Double) columns[i]).intValue());
					}else{
						// A column name adds every header it matches, so a repeated header name
						// yields that column more than once.
						for(int j =0;j<tableHeaders.size();j++){
							if(areEqualParams(columns[i].toString(), tableHeaders.get(j).toString())){
								columnNumber.add(j);
							}
						}
					}
				}
				int limit = tableContents.size();
				List<Integer> rowNumber = new ArrayList<Integer>();
				if(rows == null){
					ArrayList<ArrayList<Object>> tableContentsModified = new ArrayList<ArrayList<Object>>();
					for(int i =0;i<limit;i++){
						ArrayList<Object> rowContentsModified= new ArrayList<Object>();
						for(int j =0;j<columnNumber.size();j++){
							ArrayList<Object> rowContents = tableContents.get(i);
							rowContentsModified.add(rowContents.get(columnNumber.get(j)));
						}
						tableContentsModified.add(rowContentsModified);
					}
					return tableContentsModified;
				}else{
					ArrayList<ArrayList<Object>> tableContentsModified = new ArrayList<ArrayList<Object>>();
					if(rows instanceof Double){
						rows = ((Double) rows).intValue();
					}
					// count is an exclusive end index here, not a number of rows. For example,
					// rows 2 and count 5 take indices 2, 3 and 4. Index 0 is the header row.
					if(rows instanceof Integer && count != null){
						int rowNum = (Integer) rows;
						for(int i =rowNum;i<count && i < limit;i++){
							ArrayList<Object> rowContentsModified = new ArrayList<Object>();
							for(int j =0;j<columnNumber.size();j++){
								ArrayList<Object> rowContents = tableContents.get(i);
								rowContentsModified.add(rowContents.get(columnNumber.get(j)));
							}
							tableContentsModified.add(rowContentsModified);
						}
						return tableContentsModified;
					}else if(rows instanceof String){
						// The header row is searched too. A row is taken at its first matching
						// cell, and the search stops once count rows have been found.
						for(int i =0;i< limit;i++){
							ArrayList<Object> rowContent = tableContents.get(i);
							for(int j =0;j<rowContent.size();j++){
								if(areEqualParams(rows.toString(), 
									tableContents.get(i).get(j).toString())
										){
									rowNumber.add(i);
									break;
									
								}
							}
							if(count != null && rowNumber.size() >= count){
								break;
							}
						}
					}else if(rows instanceof NativeArray){
						NativeArray arr = (NativeArray) rows;
						for(int k=0;k<arr.size();k++){
							Object value  = arr.get(k);
							if(value instanceof Double){
								rowNumber.add(((Double) value).intValue());
							}else if(value instanceof Integer){
								rowNumber.add(((Integer) value));
							}
						}
					}
					ArrayList<ArrayList<Object>> tableContentsModified1 = new ArrayList<ArrayList<Object>>();
					for(int i =0;i<rowNumber.size();i++){
						ArrayList<Object> rowContentsModified= new ArrayList<Object>();
						for(int j =0;j<columnNumber.size();j++){
							ArrayList<Object> rowContents = tableContents.get(rowNumber.get(i));
							rowContentsModified.add(rowContents.get(columnNumber.get(j)));
						}
						tableContentsModified1.add(rowContentsModified);
					}
					return tableContentsModified1;
				}	
			}
		}
		return null;
	}
	
	
	public ElXY getElXY(Component comp) {
		ElXY elXY = new ElXY(comp);
		elXY.setPos();
		return elXY;
	}

	/**
	 * Turns a script value into a {low, high} pair. Null or an unrecognised type gives {0, 0}. A
	 * single number n gives {n, n}. An array fills the pair in order, so a one-entry array [5]
	 * gives {5, 0}.
	 */
	public int[] fixOffset(Object offset) {
		int[] offsetArr = new int[2];
		if(offset == null){
			offsetArr = new int[]{0,0};
		}
		if(offset instanceof Integer){
			offsetArr = new int[]{(Integer) offset,(Integer) offset};
		}
		if(offset instanceof Double){
			offsetArr = new int[]{((Double) offset).intValue(),((Double) offset).intValue()};
		}
		if(offset instanceof NativeArray){
			NativeArray arr = (NativeArray) offset;
			for(int k=0;k<arr.size();k++){
				Object value  = arr.get(k);
				if(value instanceof Double){
					offsetArr[k] = ((Double) value).intValue();
				}else if(value instanceof Integer){
					offsetArr[k] = ((Integer) value);
				}
			}
		}
		return offsetArr;
	}


	public boolean processAreHorizontallyAligned(Component leftComp, Component rightComp,
			String position, Object gap, Object offset) {
		
		ElXY leftElPos = getElXY(leftComp);
		ElXY rightElPos = getElXY(rightComp);
		
		boolean isError = false;
		if(gap != null){
			//fix the gap
			int[] gapArr = fixOffset(gap);
			
			// Both bounds are inclusive. For example, with gap [5, 10] and the left component's
			// right edge at 100, the right component must start at x 105 to 110. A single number
			// means an exact gap.
			if(rightElPos.leftTop[0] < leftElPos.rightTop[0] + gapArr[0] 
					|| rightElPos.leftTop[0] > leftElPos.rightTop[0] + gapArr[1]){
				isError = true;
			}
		}
		
		int[] offsetArr = fixOffset(offset);
		// The right component's top y must lie within offsetArr[0] above and offsetArr[1] below
		// the left component's top y. A null offset requires an exact match.
		if((position.equals("both") || position.equals("top"))){
			if(leftElPos.leftTop[1] - offsetArr[0] > rightElPos.leftTop[1]
					|| leftElPos.leftTop[1] + offsetArr[1] < rightElPos.leftTop[1]){
				isError = true;
			}
		}
		
		if((position.equals("both") || position.equals("bottom"))){
			if(leftElPos.leftBottom[1] - offsetArr[0] > rightElPos.leftBottom[1]
					|| leftElPos.leftBottom[1] + offsetArr[1] < rightElPos.leftBottom[1]){
				isError = true;
			}
		}
		
		if((position.equals("center") || position.equals("middle"))){
			if(leftElPos.center[1] - offsetArr[0] > rightElPos.center[1]
					|| leftElPos.center[1] + offsetArr[1] < rightElPos.center[1]){
				isError = true;
			}
		}
		
		// Any position other than these five always makes the check fail.
		if(!(position.equals("both") 
				|| position.equals("top") 
				|| position.equals("bottom") 
				|| position.equals("center") 
				|| position.equals("middle"))){
			isError = true;
		}
		
		return !isError;
	}

	public boolean processAreVerticallyAligned(Component topComp,
			Component bottomComp, String position, Object gap, Object offset) {

		ElXY topElPos = getElXY(topComp);
		ElXY bottomElPos = getElXY(bottomComp);
		
		boolean isError = false;
		if(gap != null){
			//fix the gap
			int[] gapArr = fixOffset(gap);
			
			// The bottom component's top y must be between the top component's bottom y plus
			// gapArr[0] and plus gapArr[1], inclusive.
			if(bottomElPos.leftTop[1] < topElPos.leftBottom[1] + gapArr[0] 
					|| bottomElPos.leftTop[1] > topElPos.leftBottom[1] + gapArr[1]){
				isError = true;
			}
		}
		
		int[] offsetArr = fixOffset(offset);
		if((position.equals("both") || position.equals("left"))){
			if(topElPos.leftTop[0] - offsetArr[0] > bottomElPos.leftTop[0]
					|| topElPos.leftTop[0] + offsetArr[1] < bottomElPos.leftTop[0]){
				isError = true;
			}
		}
		
		if((position.equals("both") || position.equals("right"))){
			if(topElPos.rightTop[0] - offsetArr[0] > bottomElPos.rightTop[0]
					|| topElPos.rightTop[0] + offsetArr[1] < bottomElPos.rightTop[0]){
				isError = true;
			}
		}
		
		if((position.equals("center") || position.equals("middle"))){
			if(topElPos.center[0] - offsetArr[0] > bottomElPos.center[0]
					|| topElPos.center[0] + offsetArr[1] < bottomElPos.center[0]){
				isError = true;
			}
		}
		
		// Any position other than these five always makes the check fail.
		if(!(position.equals("both") 
				|| position.equals("left") 
				|| position.equals("right") 
				|| position.equals("center") 
				|| position.equals("middle"))){
			isError = true;
		}
		
		return !isError;
		
		
	}

	public boolean processIsVisiblyInside(Component comp1, Component comp2) {
		
		ElXY el1Pos = getElXY(comp1);
		ElXY el2Pos = getElXY(comp2);
				
		// The test uses strict inequalities, so a shared edge means comp1 is not inside comp2.
		if(el1Pos.leftBottom[0] > el2Pos.leftBottom[0]
				&& el1Pos.leftBottom[1] < el2Pos.leftBottom[1]
				&& el1Pos.rightTop[0] < el2Pos.rightTop[0]
				&& el1Pos.rightTop[1] > el2Pos.rightTop[1]	
				){
			return true;
		}
		
		return false;
	}

	public boolean processIsVisiblyOutside(Component comp1, Component comp2) {
		
		ElXY el1Pos = getElXY(comp1);
		ElXY el2Pos = getElXY(comp2);
		
		
		int width1 = el1Pos.rightTop[0] - el1Pos.leftTop[0];
		int width2 = el2Pos.rightTop[0] - el2Pos.leftTop[0];
		
		int height1 = el1Pos.rightBottom[1] - el1Pos.rightTop[1];
		int height2 = el2Pos.rightBottom[1] - el2Pos.rightTop[1];
		
		int distanceX = el1Pos.center[0] - el2Pos.center[0];
		int distanceY = el1Pos.center[1] - el2Pos.center[1];
		
		// Two boxes overlap when their centres are no further apart than their half sizes
		// combined. Touching edges count as overlap and give false. Halves are truncated, so a
		// width of 5 contributes 2.
		if((Math.abs(distanceX) <= (width1/2) + (width2/2))
				&&
			(Math.abs(distanceY) <= (height1/2) + (height2/2))
				){
			return false;
		}
		
		return true;
	}

	/**
	 * Each space is an inclusive {low, high} range for an edge of topEl minus the same edge of
	 * bottomEl: top y, right x, bottom y and left x in turn. A null space skips that edge.
	 */
	public boolean processAreVisiblyOn(Component topEl, Component bottomEl,
			Object topSpace, Object rightSpace, Object bottomSpace, Object leftSpace) {

		ElXY el1Pos = getElXY(topEl);
		ElXY el2Pos = getElXY(bottomEl);
		
		if(topSpace != null){
			//fix the gap
			int[] topSpaceArr = fixOffset(topSpace);
			
			if(el1Pos.rightTop[1] < el2Pos.rightTop[1] + topSpaceArr[0] 
					|| el1Pos.rightTop[1] > el2Pos.rightTop[1] + topSpaceArr[1]){
				return false;
			}
		}
		
		if(rightSpace != null){
			//fix the gap
			int[] rightSpaceArr = fixOffset(rightSpace);
			
			if(el1Pos.rightTop[0] < el2Pos.rightTop[0] + rightSpaceArr[0] 
					|| el1Pos.rightTop[0] > el2Pos.rightTop[0] + rightSpaceArr[1]){
				return false;
			}
		}
		
		if(bottomSpace != null){
			//fix the gap
			int[] bottomSpaceArr = fixOffset(bottomSpace);
			
			if(el1Pos.leftBottom[1] < el2Pos.leftBottom[1] + bottomSpaceArr[0] 
					|| el1Pos.leftBottom[1] > el2Pos.leftBottom[1] + bottomSpaceArr[1]){
				return false;
			}
		}
		
		if(leftSpace != null){
			//fix the gap
			int[] leftSpaceArr = fixOffset(leftSpace);
			
			if(el1Pos.leftBottom[0] < el2Pos.leftBottom[0] + leftSpaceArr[0] 
					|| el1Pos.leftBottom[0] > el2Pos.leftBottom[0] + leftSpaceArr[1]){
				return false;
			}
		}
		
		
		
		return true;
	}
	
	
	/**
	 * Fields stay null until setPos runs and hold a snapshot from that moment. getElXY calls
	 * setPos before returning.
	 */
	@SuppressWarnings("unused")
	class ElXY{
		
		private Component comp;
		
		public int[] leftTop;
		public int[] rightTop;
		public int[] leftBottom;
		public int[] rightBottom;
		
		public int[] center;
		
		public ElXY(Component comp) {
			this.comp = comp;
		}
		
		public int[] getLeftTop() {
			int[] pos = getPosition(comp, false);
			return pos;
		}
		
		public int[] getRightTop() {
			Rectangle rectangle = getRectangle();
			int width = Double.valueOf(rectangle.getWidth()).intValue();
			int[] pos = getPosition(comp, false);
			return new int[]{
				pos[0] + width,
				pos[1]
			};
		}
		
		public int[] getLeftBottom() {
			Rectangle rectangle = getRectangle();
			int height = Double.valueOf(rectangle.getHeight()).intValue();
			int[] pos = getPosition(comp, false);
			return new int[]{
					pos[0],
					pos[1] + height
			};
		}
		
		public int[] getRightBottom() {
			Rectangle rectangle = getRectangle();
			int width = Double.valueOf(rectangle.getWidth()).intValue();
			int height = Double.valueOf(rectangle.getHeight()).intValue();
			int[] pos = getPosition(comp, false);
			return new int[]{
					pos[0] + width,
					pos[1] + height
			};
		}
		
		public int[] getCenter() {
			Rectangle rectangle = getRectangle();
			int width = Double.valueOf(rectangle.getWidth()).intValue();
			int height = Double.valueOf(rectangle.getHeight()).intValue();
			// Integer halving truncates. A width of 5 puts centerX at left plus 2.
			int centerX = getLeftTop()[0] + width/2;
			int centerY = getLeftTop()[1] + height/2;
			return new int[]{centerX,centerY};
		}
		
		public void setPos() {
			this.leftTop = getLeftTop();
			this.rightTop = getRightTop();
			this.leftBottom = getLeftBottom();
			this.rightBottom = getRightBottom();
			this.center = getCenter();
		}

		public Rectangle getRectangle() {
			return comp.getBounds();
		}
		
	}
	
	
	/**
	 * occurrence is 1-based and "ANY" matches every ancestor. The walk stops at the first ancestor
	 * with no metadata, so no ancestor above that one is ever returned. Returns null when no match
	 * is found.
	 */
	public Object processParentNode(Component comp, String tagName, Integer occurrence) {
		Component parentNode = comp.getParent();
		int count = 0;
		while(parentNode != null){
			
			Class clazz = getSignificantMetadataClass(parentNode.getClass());
			if(clazz == null){
				break;
			}
			JavaAutomationMetadataObject metadataObject = getMetadata(clazz.getName());
			if(metadataObject == null){
				break;
			}
			String apiName = metadataObject.getJavaAPIName();
			if(tagName.equals("ANY") || areEqualParams(tagName, apiName)){
				count++;
				if(count == occurrence.intValue()){
					return parentNode;
				}
			}
			parentNode = parentNode.getParent();
		}
		
		return null;

	}

	public void takePageScreenShot(Component comp, String filePath, String format, String appletName) {
		try{
			if(comp == null){
				Container container = getContainer(appletName);
				// For a browser window, the image is taken of its first child rather than of the
				// container itself.
				if(isBrowserWindow(appletName)){
					comp = container.getComponents()[0];
				}else{
					comp = container;
				}
			}
			// A zero width or height makes the BufferedImage constructor throw. That exception,
			// like any other here, is only printed.
			Dimension size =comp.getSize();
			
			BufferedImage myImage 
	           = new BufferedImage(size.width, 
	             size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = myImage.createGraphics();
			comp.printAll(g2);
			OutputStream out=new FileOutputStream(filePath);
			ImageIO.write(myImage,format,out);
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean isWindowExists(String appletName) {
		// index selects a zero-based occurrence among windows whose name matches. openWindows must
		// be set before this is called.
		int index = getElementIndex(appletName);
		 
		appletName = getElementName(appletName);
		
		Window[] windows = this.openWindows;
		int counter = 0;
		for(Window window: windows){
			String appletOrFrameName = 
					getAppletOrFrameName(window);
			if(areEqualParams(appletName,appletOrFrameName)){
				if(counter == index){
					return true;
				}else{
					counter++;
				}
				
			}
		}
		return false;
	}

	

	public boolean canRecord() {
		// Recording is allowed only while isRecording is set. While a snippet is being played, it
		// is allowed only in an interactive run.
		return this.isRecording && (!(this.isPlaying && this.isExecuteSnippet) || this.isInteractiveRun);
	}

	
	public String dumpHierarchy(String appletName) {
		StringBuilder sb = new StringBuilder();
		Container container = getContainer(appletName);
		sb.append(">>>> Window name: " + container.getName() + ", Applet name: " + getAppletOrFrameName(container) + "\n\n");
		dumpComponents(container,sb);
		return sb.toString();
	}

	/**
	 * Depth-first, parent before children. Each component's toString is followed by a blank line.
	 */
	private void dumpComponents(Container container, StringBuilder sb) {
		Component[] components = (Component[]) container.getComponents();
		for(int i=0;i<components.length;i++){
			Component comp = components[i];
			sb.append(comp).append("\n\n");
			if(comp instanceof Container){
				dumpComponents((Container) comp,sb);
			}
		}
		
	}

}
