package LorlaTro.tools;

import platforms.base.ResourceManager;

/**
 * The tiled background of a room: its cells are the room's cell table (rows of columns,
 * ResourceManager.getRoomTiles); beyond the room it is empty.
 */
public class RoomBackground extends TiledBackground {

	private final int[][] myRoomCells;

	public RoomBackground(int roomNumber) {
		super(roomNumber);
		myRoomCells = ResourceManager.getRoomTiles(roomNumber);
		initCells();
	}

	public int getNewCell(int tileColumn, int tileRow) {
		if (tileRow < 0 || tileRow >= myRoomCells.length || tileColumn < 0 || tileColumn >= myRoomCells[tileRow].length) {
			return 0;
		}
		return myRoomCells[tileRow][tileColumn];
	}

	/** The cells come from the room's table alone, so there is nothing to keep in step. */
	public void updateGrid(int tilesLeft, int tilesUp) {
	}
}
