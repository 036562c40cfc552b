/*
 * Keeps an off-screen image one tile larger each way than the 240 by 320 view, used as a
 * wrap-around ring of 16 by 21 tile slots. Scrolling then redraws only the row or column that
 * enters. scrollTo fills the whole ring for a position, while the four scroll methods move by
 * pixels and draw each entering line into the slot it maps to by modulo, layer A then layer B.
 * getCell and setCell work on the separate cellGrid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScroller {

	Image image;

	int viewWidth;
	int viewHeight;

	int tileSize;

	short tilesLayerA[][];
	short tilesLayerB[][];
	short cellGrid[][];

	int mapCols;
	int mapRows;

	GameScreen owner;

	Image buffer;
	Graphics bufferGraphics;

	int bufferHeight;
	int bufferWidth;
 
	int visibleRows;
	int visibleCols;

	int tilesPerRow;

	int pixelOffsetX;
	int pixelOffsetY;

	int tileX;
	int tileY; 
	private int scrollTileX;
	private int scrollTileY;
	 

	/**
	 * The width, height and size arguments are not read; the view, tile and buffer sizes are fixed
	 * here.
	 */
	public TileScroller (GameScreen owner, int width, int height, int size)
	{
		this.owner = owner;

		viewWidth = 240;
		viewHeight = 320;

		tileSize = 16;

		bufferWidth = 16; 
		bufferWidth <<= 4;
 
		bufferHeight = 21;
		bufferHeight <<= 4;

		visibleCols = bufferWidth / 16;
		visibleRows = bufferHeight / 16;
		 

		try
		{
			buffer = Image.createImage(bufferWidth, bufferHeight);
		}
		catch (Exception e)
		{
			GameScreen.log("Scroller Constructor Exception: " + e);
		}

		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	}

	/**
	 * Needs non-negative coordinates. Example: newX 500 gives tileX 31 and pixelOffsetX 4, so map
	 * column 31 goes to ring column 31 % 16 = 15 and column 32 wraps to ring column 0, the same
	 * slots the incremental scrolls use.
	 */
	final void scrollTo (int newX, int newY) 
	{ 
		pixelOffsetX = newX % tileSize;
		pixelOffsetY = newY % tileSize;

		tileX = newX / tileSize;
		tileY = newY / tileSize;
	    scrollTileX = newX / tileSize;
	    scrollTileY = newY / tileSize;
		int offsetX = scrollTileX % visibleCols;
		int offsetY = scrollTileY % visibleRows;

		for (int sy = 0; sy < visibleRows; sy++)
		{
			for (int sx = 0; sx < visibleCols; sx++)
			{
				drawTile (offsetX, offsetY, tilesLayerA[sy + tileY][sx + tileX]);
				drawTile (offsetX, offsetY, tilesLayerB[sy + tileY][sx + tileX]);
				
				offsetX++;
				offsetX %= visibleCols;
			}
			
			offsetY++;
			offsetY %= visibleRows;
		}
	}

	/**
	 * ref is 1-based, and 0 draws nothing. Example: ref 18 with tilesPerRow 8 is index 17, sheet
	 * row 2 and column 1, so the sheet is drawn 32 pixels up and 16 left under the slot's 16 by 16
	 * clip.
	 */
	private void drawTile (int bx, int by, int ref)
	{
		if (ref == 0)
		{
			return;
		}

		ref--;

		int rx = bx * tileSize;
		int ry = by * tileSize;

		bufferGraphics.setClip (rx, ry, tileSize, tileSize);

		ry -= ref / tilesPerRow * tileSize;
		rx -= ref % tilesPerRow * (tileSize);
		 
		bufferGraphics.drawImage (image, rx, ry, 0);
		
	}

	/**
	 * At tileY 0 the offset is held at 0 instead of scrolling past the top.
	 */
	final void scrollUp (int pixels)
	{
		pixelOffsetY -= pixels;
		 

		while (pixelOffsetY < 0)
		{
			pixelOffsetY += tileSize;

			if (tileY > 0)
			{
				int offsetX = tileX % visibleCols;
				int offsetY = (tileY - 1) % visibleRows;

				for (int x = 0; x < visibleCols; x++)
				{
					 
					drawTile (offsetX, offsetY, tilesLayerA[tileY - 1] [tileX + x]);
					drawTile (offsetX, offsetY, tilesLayerB[tileY - 1] [tileX + x]);
		 
					offsetX++;
					offsetX %= visibleCols;
				}

				tileY--;
			}
			else
				pixelOffsetY = 0;
			 
		}
	}

	/**
	 * The row entering at the bottom, tileY + visibleRows, takes ring row tileY % visibleRows, the
	 * slot the top row just left. Once tileY reaches mapRows - visibleRows, the offset is held at
	 * tileSize - 1 instead.
	 */
	final void scrollDown (int pixels)
	{ 
		pixelOffsetY += pixels;

		while (pixelOffsetY >= tileSize)
		{
			pixelOffsetY -= tileSize;

			if (tileY < mapRows - visibleRows)
			{
				int offsetX = tileX % visibleCols;
				int offsetY = tileY % visibleRows;

				for (int x = 0; x < visibleCols; x++)
				{
					drawTile (offsetX, offsetY, tilesLayerA[tileY + visibleRows] [tileX + x]);
					drawTile (offsetX, offsetY, tilesLayerB[tileY + visibleRows] [tileX + x]);
					
					offsetX++;
					offsetX %= visibleCols;
				}

				tileY++;
			}
			 
			else
				pixelOffsetY = tileSize - 1;
		}
	}

	final void scrollLeft (int pixels)
	{
		pixelOffsetX -= pixels;
 

		while (pixelOffsetX < 0)
		{
			pixelOffsetX += tileSize;

			if (tileX > 0)
			{
				int offsetY = tileY % visibleRows;
				int offsetX = (tileX - 1) % visibleCols;

				for (int y = 0; y < visibleRows; y++)
				{
					drawTile (offsetX, offsetY, tilesLayerA[tileY + y] [tileX - 1]);
					drawTile (offsetX, offsetY, tilesLayerB[tileY + y] [tileX - 1]);
		 
					
					offsetY++;
					offsetY %= visibleRows;
				}

				tileX--;

			}
			else
				pixelOffsetX = 0;

		 
		}
	}

	final void scrollRight (int pixels) 
	{
		pixelOffsetX += pixels;
	 
		while (pixelOffsetX >= tileSize)
		{
			pixelOffsetX -= tileSize;

			if (tileX < mapCols - visibleCols)
			{
				int offsetY = tileY % visibleRows;
				int offsetX = tileX % visibleCols;

				for (int y = 0; y < visibleRows; y++)
				{					
					drawTile (offsetX, offsetY, tilesLayerA[tileY + y] [tileX + visibleCols]);
					drawTile (offsetX, offsetY, tilesLayerB[tileY + y] [tileX + visibleCols]);
					
					offsetY++;
					offsetY %= visibleRows;
				}

				tileX++;
			}
			 
			else
				pixelOffsetX = tileSize - 1;
		}
	}

	/**
	 * Off-map cells read as 0, so callers may probe one cell past an edge.
	 */
	public final int getCell (int row, int col)
	{
		if (row >= mapRows || row < 0) 
		{
			return 0;
		}

		if (col >= mapCols || col < 0)
		{
			return 0;
		}

		return (cellGrid[row][col]);
	}

	/**
	 * No range check here, unlike getCell.
	 */
	public final void setCell (int row, int col, int v) 
	{
		cellGrid[row][col] = (short)v;
	}
}
