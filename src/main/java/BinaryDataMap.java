/*
 * Holds one map's header in a single shared instance: size in tiles, tile size and a property
 * table. MapBuilder.visitMap copies width, height and both tile sizes into Device.
 */
import java.util.Hashtable;

public class BinaryDataMap {

	public int width;

	public int height;

	public int tileWidth;

	public int tileHeight;

	public Hashtable properties = new Hashtable();

	private static BinaryDataMap instance;

	public static BinaryDataMap getInstance() {
		if (instance == null) {
			instance = new BinaryDataMap();
		}
		return instance;
	}

	private BinaryDataMap() {
	}

	/**
	 * Zeroes every field and empties properties so the shared instance can be refilled for the
	 * next map.
	 */
	void reset() {
		width = 0;
		height = 0;
		tileWidth = 0;
		tileHeight = 0;

		properties.clear();
	}

	public String toString() {
		return new StringBuffer().append("BinaryDataMap [width=").append(width).append(", height=").append(height)
				.append(", tilewidth=").append(tileWidth).append(", tileheight=").append(tileHeight)
				.append(", properties=").append(properties).append("]").toString();
	}

}
