/*
 * Holds one placed map object in a single shared instance: type, name, priority, position, size
 * and a property table. MapBuilder.visitObject turns posX and posY into a cell by dividing by the
 * tile size, and uses objectType to choose what goes in that cell.
 */
import java.util.Hashtable;

public class BinaryDataObject {

	public int objectType;

	public int objectName;

	public int basePriority;

	public int posX;

	public int posY;

	public int width;

	public int height;

	public Hashtable properties = new Hashtable();
	
	private static BinaryDataObject instance;

	public static BinaryDataObject getInstance() {
		if (instance == null) {
			instance = new BinaryDataObject();
		}
		return instance;
	}
	
	private BinaryDataObject() {	
	}
	
	/**
	 * Clears every field and the property table so the shared instance can be reused for the next
	 * object.
	 */
	void reset() {
		objectType = 0;
		objectName = 0;
		basePriority = 0;
		posX = 0;
		posY = 0;
		width = 0;
		height = 0;
		
		properties.clear();
	}

	public String toString() {
		return new StringBuffer().append("BinaryDataObject [objectType=").append(objectType).append(", objectName=")
				.append(objectName).append(", basePriority=").append(basePriority).append(", x=").append(posX)
				.append(", y=").append(posY).append(", width=").append(width).append(", height=").append(height)
				.append(", properties=").append(properties).append("]").toString();
	}
	

	
}
