/*
 * Scrolls a fixed grid of tiles across a larger tile map that subclasses supply through
 * getNewCell. The grid holds the rows by columns cells of one room background and is placed one
 * cell up and left of its origin. Within a cell the layer moves by the remainder left after
 * dividing by the cell size; each whole-cell crossing shifts the present cells with moveBG, after
 * which generateTiles asks the subclass for the uncovered edge. Unless the background is static,
 * positions are offset by GameManager's world position, and the last one seen is kept so the next
 * movePrecise can count the cells crossed; setPositionEx jumps straight to a position and refills
 * the whole grid.
 */
package LorlaTro.tools;

import LorlaTro.GameManager;

import platforms.Android.TiledLayer;
import platforms.base.ResourceManager;

/**
* A tiled background. 
* Using Game Manager world position variables to 'magically' shift it around.
*/
public abstract class TiledBackground extends MovableObject implements IUpdatable {
    /**
     * Map coordinates of the tile shown in grid cell (0, 0); -1 until setPositionEx sets them.
     */
    protected int myCurrentTileColumn = -1;
    protected int myCurrentTileRow = -1;
    
    /**
     * World position used at the last move or placement, from which movePrecise finds the old tile
     * index.
     */
    private int myLastWorldPositionX = 0;
    private int myLastWorldPositionY = 0;
    /**
     * Layer position in internal units, as last passed to setPosition.
     */
    private int myX = 0;
    private int myY = 0;
    
    /**
     * Grid size in internal units: columns times cell width, rows times cell height.
     */
    private int myInternalWidth;
    private int myInternalHeight;
    
    /**
     * A static background ignores the world position.
     */
    private boolean myIsStatic;
    private boolean myHasEmptyTiles;
    
    /**
     * Cell size in logical units, the divisor for tile indices and remainders.
     */
    private int myLogicalCellWidth;
    private int myLogicalCellHeight;
    
    /**
     * Internal-unit position of the layer for a zero remainder: one cell left of and above the
     * origin.
     */
    private int myOriginX;
    private int myOriginY;
    
    
    /**
     * Room background data: [0] rows, [1] columns, [2] cell width, [3] cell height, [8] static
     * flag, [9] empty-tiles flag.
     */
    protected int []myRoomBg;
    protected TiledLayer myTiledLayer;
    
    
    protected TiledBackground(int roomNumber) {
        super(false);
        myRoomBg = ResourceManager.getRoomBackground(roomNumber);
        
        myTiledLayer = new TiledLayer(roomNumber);        
        
        myInternalWidth = getColumns() * getCellWidth();
        myInternalHeight = getRows() * getCellHeight();
        myIsStatic = myRoomBg[ 8 ] != 0;
        myHasEmptyTiles = myRoomBg[ 9 ] != 0;
        
        
        initWidthHeight(Defines.internalToLogicalX(myInternalWidth), Defines.internalToLogicalY(myInternalHeight));
        setVelocityX(0);
        setVelocityY(0);
        
        myLogicalCellWidth = Defines.internalToLogicalX(getCellWidth());
        myLogicalCellHeight = Defines.internalToLogicalY(getCellHeight());
        
        // Starts one cell up and left, in line with myOriginX and myOriginY.
        setLogicalX(-myLogicalCellWidth);
        setLogicalY(-myLogicalCellHeight);
        
        
        
        snapToPhysicalGrid();
        
        myOriginX = -getCellWidth();
        myOriginY = -getCellHeight();
    }
    
    
    /**
     * Fills every cell from map coordinates offset by the current tile column and row, which must
     * already be set.
     */
    protected void initCells() {
        for (int rowIndex = 0; rowIndex < getRows(); rowIndex++) {
            for (int colIndex = 0; colIndex < getColumns(); colIndex++) {
                setCell(colIndex, rowIndex, getNewCell((myCurrentTileColumn + colIndex), (myCurrentTileRow + rowIndex)));
            }
        }
    }
    
    @Override
    public final void movePrecise(int dx, int dy) {        
        // Tile index under the previous position. It must be read before the step (dx, dy) and
        // myLastWorldPosition are applied below.
        final int divisionX = (getLogicalX() + myLastWorldPositionX) / myLogicalCellWidth;
        final int divisionY = (getLogicalY() + myLastWorldPositionY) / myLogicalCellHeight;
        myLogicalX += dx;
        myLogicalY += dy;
        int positionX;
        int positionY;
        
        if (!myIsStatic) {
            myLastWorldPositionX = GameManager.WorldPositionX;
            myLastWorldPositionY = GameManager.WorldPositionY;
            positionX = getLogicalX() + GameManager.WorldPositionX;
            positionY = getLogicalY() + GameManager.WorldPositionY;
        } else {
            positionX = getLogicalX();
            positionY = getLogicalY();
        }
        
        
        // Cells crossed since the last call, e.g. cell width 16, old position 30 (tile 1) and dx 5
        // give 35 (tile 2), so tilesLeft is 1 and the remainder is 3. Java division truncates
        // toward zero, so a negative position keeps a negative remainder.
        final int tilesLeft = positionX / myLogicalCellWidth - divisionX;
        final int tilesUp = positionY / myLogicalCellHeight - divisionY;
        
        
        final int remainderX = positionX % myLogicalCellWidth;
        final int remainderY = positionY % myLogicalCellHeight;
        
        
        // A positive remainder moves the layer left of its origin by up to one cell; a negative
        // one moves it right.
        setPositionPrecise(remainderX, remainderY);
        
        
        if ((tilesLeft != 0) || (tilesUp != 0)) moveBG(tilesLeft, tilesUp);        
    }
    
    @Override
    public final void setPositionPrecise(int x, int y) {
        // Internal position = origin minus the remainder converted from logical units.
        setPosition(myOriginX - Defines.logicalToInternalX(x, false), myOriginY - Defines.logicalToInternalY(y, false));
    }
    
    
    /**
     * Records the world position so the next movePrecise counts from it, recomputes the tile
     * indices and refills every cell instead of shifting.
     */
    public void setPositionEx(int x, int y) {
        if (!myIsStatic) {
            x += GameManager.WorldPositionX;
            y += GameManager.WorldPositionY;
            myLastWorldPositionX = GameManager.WorldPositionX;
            myLastWorldPositionY = GameManager.WorldPositionY;
        }
        
        
        myCurrentTileColumn = x / myLogicalCellWidth;
        myCurrentTileRow = y / myLogicalCellHeight;
        setPositionPrecise(x % myLogicalCellWidth, y % myLogicalCellHeight);
        
        initCells();
    }
    
    
    /**
     * Copies each cell from (col + tilesLeft, row + tilesUp); each branch runs its loops so every
     * source cell is read before it is overwritten, ascending for positive steps and descending
     * for negative ones. E.g. tilesLeft 2 with 10 columns copies columns 2..9 into 0..7 and leaves
     * 8 and 9 for generateTiles; a step of a whole grid or more copies nothing.
     */
    public void moveBG(int tilesLeft, int tilesUp) {
        myCurrentTileColumn += tilesLeft;
        myCurrentTileRow += tilesUp;
        if ((tilesLeft >= 0) && (tilesUp >= 0))
        
        {
            
            for (int rowIndex = 0; rowIndex < (getRows() - tilesUp); rowIndex++) {
                for (int colIndex = 0; colIndex < (getColumns() - tilesLeft); colIndex++) {
                    setCell(colIndex, rowIndex, getCell((colIndex + tilesLeft), (rowIndex + tilesUp)));
                }
            }
        } else if ((tilesLeft >= 0) && (tilesUp < 0))
        
        {
            
            for (int rowIndex = (getRows() - 1); rowIndex >= ( -tilesUp); rowIndex--) {
                
                for (int colIndex = 0; colIndex < (getColumns() - tilesLeft); colIndex++) {
                    setCell(colIndex, rowIndex, getCell((colIndex + tilesLeft), (rowIndex + tilesUp)));
                }
            }
            
        } else if ((tilesLeft < 0) && (tilesUp >= 0))
        
        {
            
            for (int rowIndex = 0; rowIndex < (getRows() - tilesUp); rowIndex++) {
                for (int colIndex = (getColumns() - 1); colIndex >= ( -tilesLeft); colIndex--) {
                    setCell(colIndex, rowIndex, getCell((colIndex + tilesLeft), (rowIndex + tilesUp)));
                }
            }
            
        } else
        
        {
            
            for (int rowIndex = (getRows() - 1); rowIndex >= ( -tilesUp); rowIndex--) {
                for (int colIndex = (getColumns() - 1); colIndex >= ( -tilesLeft); colIndex--) {
                    setCell(colIndex, rowIndex, getCell((colIndex + tilesLeft), (rowIndex + tilesUp)));
                }
            }
        }
        
        
        generateTiles(tilesLeft, tilesUp);
    }
    
    public void generateTiles(int tilesLeft, int tilesUp) {
        
        // Limited to the grid size, so a step of a whole grid or more refills every cell; updateGrid
        // sees these values before any edge cell is fetched.
        tilesLeft = Math.max(-getColumns(), Math.min(tilesLeft, getColumns()));
        tilesUp = Math.max(-getRows(), Math.min(tilesUp, getRows()));
        updateGrid(tilesLeft, tilesUp);
        
        
        // Positive steps refill the last tilesLeft columns (2 of 10: columns 9 and 8) and negative
        // steps the first -tilesLeft; rows follow the same rule, and when both steps are non-zero
        // the corner block is fetched in both passes.
        if (tilesLeft > 0) {
            for (int rowIndex = 0; rowIndex < getRows(); rowIndex++) {
                for (int colIndex = (getColumns() - 1); colIndex > (getColumns() - 1 - tilesLeft); colIndex--) {
                    setCell(colIndex, rowIndex, getNewCell((myCurrentTileColumn + colIndex), (myCurrentTileRow + rowIndex)));
                }
            }
        } else if (tilesLeft < 0) {
            for (int rowIndex = 0; rowIndex < getRows(); rowIndex++) {
                for (int colIndex = 0; colIndex < ( -tilesLeft); colIndex++) {
                    setCell(colIndex, rowIndex, getNewCell((myCurrentTileColumn + colIndex), (myCurrentTileRow + rowIndex)));
                }
            }
        }
        if (tilesUp > 0) {
            for (int colIndex = 0; colIndex < getColumns(); colIndex++) {
                for (int rowIndex = (getRows() - 1); rowIndex > (getRows() - 1 - tilesUp); rowIndex--) {
                    setCell(colIndex, rowIndex, getNewCell((myCurrentTileColumn + colIndex), (myCurrentTileRow + rowIndex)));
                }
            }
        } else if (tilesUp < 0) {
            for (int colIndex = 0; colIndex < getColumns(); colIndex++) {
                for (int rowIndex = 0; rowIndex < ( -tilesUp); rowIndex++) {
                    setCell(colIndex, rowIndex, getNewCell((myCurrentTileColumn + colIndex), (myCurrentTileRow + rowIndex)));
                }
            }
        }
    }
    
    public int getCellHeight() {
        return myRoomBg[ 3 ];
    }
    
    public int getCellWidth() {
        return myRoomBg[ 2 ];
    }
    
    public int getRows() {
        return myRoomBg[ 0 ];
    }
    
    public int getColumns() {
        return myRoomBg[ 1 ];
    }
    
    public boolean isBgStatic() {
        return myIsStatic;
    }
    
    public int getCell(int colIndex, int rowIndex) {
        return myTiledLayer.getCell(colIndex, rowIndex);
    }
    
    public void setCell(int colIndex, int rowIndex, int tile) {
        myTiledLayer.setCell(colIndex, rowIndex, tile);
    }
    
    /**
     * Keeps its own copy of the position, which getX and getY return.
     */
    protected void setPosition(int x, int y) {
        myX = x;
        myY = y;
        myTiledLayer.setPosition(x, y);
    }
    
    @Override
    public int getX() {
        return myX;
    }
    
    @Override
    public int getY() {
        return myY;
    }
    
    @Override
    public int getWidth() {
        return myInternalWidth;
    }
    
    @Override
    public int getHeight() {
        return myInternalHeight;
    }
    
    @Override
    public boolean isVisible() {
        return true;
    }
    
    public boolean hasEmptyTiles() {
        return myHasEmptyTiles;
    }
    
    public TiledLayer getTiledLayer() {
        return myTiledLayer;
    }
    
    public void dispose() {
        myTiledLayer.dispose();
    }
    
    /**
     * Gives the tile for map coordinates (tileColumn, tileRow); every cell in the grid is filled
     * through it.
     */
    abstract public int getNewCell(int tileColumn, int tileRow);
    
    /**
     * Called by generateTiles before new edge cells are fetched, with the steps already limited to
     * the grid size.
     */
    abstract public void updateGrid(int tilesLeft, int tilesUp);
}
