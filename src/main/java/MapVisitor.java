/**
 * Receives the map header, each object, triggers and scripts; MapBuilder implements it.
 */
public interface MapVisitor {

	public void visitMap(BinaryDataMap map);

	public void visitObject(BinaryDataObject object);
	
	void visitTrigger(MapTrigger trigger);

	void visitScript(MapScript script);
	
}
