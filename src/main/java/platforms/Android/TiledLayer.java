/*
 * Draws a grid of background tiles for a room with OpenGL ES 1.1. The constructor loads the room's
 * background descriptor and creates one texture and one ImmutableGLSprite per tile set. setCell
 * marks the grid dirty, and the next paint rebuilds every sprite's quads before drawing each
 * sprite with its texture. The layer's position and the screen drawing offset are applied as one
 * translation. A cell of 0 is empty; other values are 1-based tile numbers. dispose frees the
 * sprites and releases the images taken in the constructor.
 */
package platforms.Android;

import LorlaTro.BasicCanvas;

import javax.microedition.khronos.opengles.GL11;

import platforms.Android.tools.ImmutableGLSprite;
import platforms.Android.tools.Texture;
import platforms.base.ResourceManager;

public class TiledLayer {
	
	private Texture[] mTextures;
	private int mCols;
	private int mRows;
	private ImmutableGLSprite[] mBackground;
	private int mTileWidth;
	private int mTileHeight;
	private int mX = 0;
	private int mY = 0;
	boolean mDisposed = false;
	private int[][] mCells;
	private ResourceManager.BackgroundDescriptor mDesc;
	private boolean mIsDirty = true;
	public int TileCount;	
	
	public TiledLayer(int roomNumber){
		this(roomNumber, 0, 0);
	}
	
	/**
	 * A columns or rows value of 0 takes the size from the room vector, where index 1 is columns,
	 * 0 is rows, and 2 and 3 are the tile width and height.
	 */
	public TiledLayer(int roomNumber, int columns, int rows){
		mDesc = ResourceManager.getBackgroundDescriptor(roomNumber);
		mTextures = new Texture[mDesc.Tiles.length];
		int[] descVector = ResourceManager.getRoomBackground(roomNumber);
		mCols = (columns == 0) ? descVector[1] : columns;
		mRows = (rows == 0) ? descVector[0] : rows;
		int tileWidth = descVector[2];
		int tileHeight = descVector[3];
		
		mBackground = new ImmutableGLSprite[mDesc.Tiles.length];
		for(int i = 0; i < mTextures.length; ++i){
			mTextures[i] = ResourceManager.getImage(mDesc.Tiles[i].ImageId, "images", true);			
			// The capacity covers the worst case of every cell putting all its sub-tiles into this
			// one sprite.
			mBackground[i] = new ImmutableGLSprite(mCols * mRows * mDesc.SubTilesPerTile, 1);
			
		}
		mTileWidth = tileWidth;
		mTileHeight = tileHeight;
				
		// Indexed as [column][row]; new int arrays start at 0, so every cell begins empty.
		mCells = new int[mCols][];
		for(int i = 0; i < mCols; ++i){
			mCells[i] = new int[mRows];
		}
		
		TileCount = 0;
		if(mDesc.Tiles != null){
		    for(int i = 0; i < mDesc.Tiles.length; ++i){
			    // TileCount is the sum of TilesCount over all tile sets.
			    TileCount += mDesc.Tiles[i].TilesCount;
		    }
		}
	}
	
	/**
	 * Moves relative to the current position; setPosition sets it absolutely.
	 */
	public void move(int x, int y){
		mX += x;
		mY += y;
	}
	
	public int getCell(int col, int row){
		return mCells[col][row];
	}
	
	public void setCell(int col, int row, int tile){
		int[] currCol = mCells[col];
		// Writing the value a cell already has does not mark the layer dirty, so repeated writes
		// cause no rebuild.
		if(currCol[row] != tile){
			mIsDirty = true;
			currCol[row] = tile;
		}
	}
	
	private void paintMesh(){
		if(mIsDirty){
			// Quads are rebuilt only after a cell changed, not on every frame.
			rebuildMesh();
		}
		GL11 gl = GLGraphicsEx.GL11;
		ImmutableGLSprite.beginDraw();
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef(BasicCanvas.ScreenDrawingOffsetX + mX, BasicCanvas.ScreenDrawingOffsetY + mY, 0);
		for(int i = 0; i < mBackground.length; ++i){
			// Texture i belongs to sprite i, so each bind applies to the draw that follows it.
			mTextures[i].bind();
			mBackground[i].draw();
		}
		ImmutableGLSprite.endDraw();
		gl.glPopMatrix();
	}
	
	public void paint(GraphicsEx g){
		paintMesh();
	}
	
	private void paintDrawTexture(GLGraphicsEx g){
		ImmutableGLSprite.beginDraw();
		for(int col = 0; col < mCells.length; ++col){
			int[] currCol = mCells[col];
			for(int row = 0; row < currCol.length; ++row){
				int tile = currCol[row];
				if(tile != 0){
					tile--;
					int tileDescIndex = mDesc.IndexToTileDescriptorMapping[tile];					
					g.drawImage(mTextures[tileDescIndex], col * mTileWidth, row * mTileHeight, mTileWidth, mTileHeight);
				}
			}
		}
		ImmutableGLSprite.endDraw();
	}
	
	private void rebuildMesh(){			
		// Clears the quads of all sprites before adding quads for the current cells.
		reset();
		int subTilesPerTile = mDesc.SubTilesPerTile;
		
		for(int col = 0; col < mCells.length; ++col){
			int[] currCol = mCells[col];
			for(int row = 0; row < currCol.length; ++row){
				int tile = currCol[row];
				if(tile == 0) continue;
				// Turns the 1-based cell value into a 0-based tile index.
				tile--;
				int tileX = col * mTileWidth;
				int tileY = row * mTileHeight;
				int x = 0;
				int y = 0;
				// Sub-tiles fill the tile row by row: x grows by the sub-tile width and wraps to
				// the next row once it reaches the tile width.
				for(int i = 0; i < mDesc.SubTilesPerTile; ++i){
					// E.g. cell value 3 with 4 sub-tiles per tile gives tile 2 and sub-tile
					// indices 8 to 11.
					int subTileIndex = tile * subTilesPerTile + i;
					int tileDescIndex = mDesc.IndexToTileDescriptorMapping[subTileIndex];
					ResourceManager.TileSetDescriptor tileDesc = mDesc.Tiles[tileDescIndex];
					ImmutableGLSprite sprite = mBackground[tileDescIndex];
										
					if(x >= mTileWidth){
						x = 0;
						y += mDesc.SubTileHeight;
					}					
					int quadWidth = mDesc.SubTileWidth;
					int quadHeight = mDesc.SubTileHeight;
					
					// Quads are clipped at the tile edge, e.g. a 40-wide tile with 16-wide
					// sub-tiles gets quads of width 16, 16 and 8.
					if(mDesc.SubTileWidth + x > mTileWidth){
						quadWidth = mTileWidth - x;						
					}
					if(mDesc.SubTileHeight + y > mTileHeight){
						quadHeight = mTileHeight - y;						
					}
					
					int quadIndex = sprite.addQuad(tileX + x, tileY + y, quadWidth, quadHeight);					
					// UV entries are stored per tile set, so the global sub-tile index is made
					// relative to that set's start index.
					short[] uv = tileDesc.UVMappings[subTileIndex - tileDesc.TilesStartIndex];
					sprite.mapTexture(quadIndex, 0, uv[0], uv[1], uv[2], uv[3]);					 					
					x += mDesc.SubTileWidth;
				}
			}
		}
		mIsDirty = false;
	}
	
	private void reset(){
		
		for(int i = 0; i < mBackground.length; ++i){
			if(mBackground[i] != null){
				mBackground[i].reset();
			}
		}   
	}
	
	public void setPosition(int x, int y){
		mX = x;
		mY = y;
	}
	
	public void dispose(){
		// Safe to call twice; the flag makes later calls do nothing.
		if(!mDisposed){		
			if(mBackground != null){
				for(int i = 0; i < mBackground.length; ++i){
					if(mBackground[i] != null){
						mBackground[i].dispose();
					}
				}
				mBackground = null;
			}
			for(int i = 0; i < mDesc.Tiles.length; ++i){         
				// Balances the getImage call made for each tile set in the constructor.
				ResourceManager.releaseImage(mDesc.Tiles[i].ImageId);
			}
			
			mDisposed = true;
		}
	}

	
}
