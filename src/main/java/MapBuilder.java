/**
 * Turns map data into the Device tile grid, keeping only the bottom eight rows of a taller map.
 */
class MapBuilder implements MapVisitor {

	private int rowOffset;

	public MapBuilder() {
		
	}
	
	public void visitMap(BinaryDataMap map) {
		Device.tileWidth = map.tileWidth;
		Device.tileHeight = map.tileHeight;
		Device.boardCols = map.width;
		Device.boardRows = map.height;
		Device.tileSlotW = map.width;
		Device.tileSlotH = map.height;

		rowOffset = 0;

		// For a map 12 rows high, rowOffset becomes 4, so source rows 4 to 11 land in grid rows 0
		// to 7.
		if (Device.boardRows > 8) {
			rowOffset = Device.boardRows - 8;
			Device.boardRows = 8;
		}

		// The grid is sized from boardCols and the clamped boardRows, so the clamp above must come
		// first.
		Device.layoutBoardNow();
		Device.tileMap = new int[Device.boardCols][Device.boardRows];
		Device.allocateBoard();
	}

	public void visitObject(BinaryDataObject object) {
		int x = object.posX / Device.tileWidth;
		// posY minus one keeps an object whose bottom edge sits on a row boundary in the row above
		// it. With tileHeight 16, posY 32 gives row 1 before the offset.
		int y = (object.posY - 1) / Device.tileHeight - rowOffset;

		// Objects in rows cut off by the clamp are dropped. x is not range-checked, so posX must
		// fall inside the map width.
		if (y < 0) {
			return;
		}

		switch (object.objectType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// Types 0 to 5 are stored directly as the cell value. Types 6 to 16 are passed through
			// spawnSpriteAt, and any other type is ignored.
			Device.tileMap[x][y] = object.objectType;
			break;

		case 6:
			Device.spawnSpriteAt(5, -1, x, y);
			break;
		case 7:
			Device.spawnSpriteAt(1, -1, x, y);
			break;
		case 8:
			Device.spawnSpriteAt(4, -1, x, y);
			break;
		case 9:
			Device.spawnSpriteAt(3, -1, x, y);
			break;
		case 10:
			Device.spawnSpriteAt(0, -1, x, y);
			break;
		case 11:
			Device.spawnSpriteAt(2, -1, x, y);
			break;

		case 12:
			Device.spawnSpriteAt(7, -1, x, y);
			break;
		case 13:
			Device.spawnSpriteAt(6, -1, x, y);
			break;
		case 14:
			Device.spawnSpriteAt(8, -1, x, y);
			break;

		case 15:
			Device.spawnSpriteAt(4, 3, x, y);
			break;
		case 16:
			Device.spawnSpriteAt(3, 1, x, y);
			break;

		}
	}

	@Override
	public void visitTrigger(MapTrigger trigger) {
	}

	@Override
	public void visitScript(MapScript script) {
	}

}
