import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	private StageController owner;
	// read offline file
	private InputStream is;
	private int len;
	private byte[] buffer;
	private int count; // read offset in the buffer

	private short flag; // content flags: layer bits, animations, physical IDs

	// layer information
	private int[] maxTileid; // width of each layer in tiles
	private int[] maxXY; // height of each layer in tiles

	private byte[][] physicalID;

	private int template;
	private String[] fileNames;
	private short fileNum;
	public Image[] tilemap;

	private boolean[] repeatX;
	private boolean[] repeatY;

	private short[][][] lyCache;
	private short[][][] layer; // this layers id build by the big sheet map id
	private short tile;

	public int ATotal; // total ani in the world
	public short[] animationId;
	public int[] aniX;
	public int[] aniY;
	public int[] aniSteps;
	public short[][] aniStepType;
	public short[][] aniStepId;
	public byte[][] aniStepData_B;
	public short[][] aniStepData_S;
	public int[][] aniStepData_I;
	public String[][] aniStepData_C;

	public TileMap(StageController s) {
		owner = s;
	}

	/**
	 * Sets owner.active to show whether the file was found. Every array parsed from the file is
	 * left on this object.
	 */
	public void load(int name) {

		try {
			is = this.getClass()
					.getResourceAsStream(name + ".sce");
			if (is == null) {
				System.out.println(name + ".sce not exist!");
				owner.active = false;
				return;
			}
			owner.active = true;

			// The first pass only measures the stream length so the buffer can be sized exactly.
			// The stream cannot be rewound, so it is reopened below.
			len = 0;
			while (is.read() != -1) {
				len++;
			}
			is.close();

			// reopen for data reading
			is = this.getClass()
					.getResourceAsStream(name + ".sce");

			buffer = new byte[len];
			new DataInputStream(is).readFully(buffer, 0, len);// read the whole file
			is.close();

		} catch (IOException e) {
			System.out.println(name + ".sce not exist!");
			return;
		}

		count = 0;
		this.parseFile();
		buffer = null;// release all
	}

	/**
	 * After this call, drawing or lookup methods other than getPhysicalId and setPhysicalId will
	 * throw until load runs again.
	 */
	public void release() {
		maxTileid = null;
		maxXY = null;
		physicalID = null;
		fileNames = null;
		tilemap = null;
		repeatX = null;
		repeatY = null;
		lyCache = null;
		layer = null;
		animationId = null;
		aniX = null;
		aniY = null;
		aniSteps = null;
		aniStepType = null;
		aniStepId = null;
		aniStepData_B = null;
		aniStepData_S = null;
		aniStepData_I = null;
		aniStepData_C = null;
	}

	private byte readByte() {
		return buffer[count++];
	}

	private short readShort() {
		// Two bytes, little-endian; adding 0x100 and masking yields the unsigned byte value. Bytes
		// 0x34, 0x12 give 0x1234. Values above 0x7FFF come back negative, and -1 is used elsewhere
		// for an empty tile.
		return (short) (((buffer[count++] + 0x100) & 0xFF) + (((buffer[count++] + 0x100) & 0xFF) << 8));
	}

	private int readInt() {
		// Four bytes, little-endian, built the same way as readShort, with the lowest byte first.
		return ((buffer[count++] + 0x100) & 0xFF)
				+ (((buffer[count++] + 0x100) & 0xFF) << 8)
				+ (((buffer[count++] + 0x100) & 0xFF) << 16)
				+ (((buffer[count++] + 0x100) & 0xFF) << 24);
	}

	/**
	 * Reads a fixed-width field of len bytes. On the first zero byte the text stops there and the
	 * rest of the field is skipped, so count always advances by exactly len. With len 32 and a
	 * zero at index 5, six bytes are read, 26 are skipped and the string has 5 characters.
	 */
	private String readString(int len) {
		byte[] var = new byte[len];
		int j = len;// temp store for string length

		for (int i = 0; i < len; i++) {// read some bytes
			var[i] = this.readByte();// using byte reading
			if (var[i] == 0) {// end signal
				j = i;
				// The zero byte has already been consumed, hence the extra -1.
				count += len - 1 - j;// offset move the space
				break;
			}
		}

		return new String(var, 0, j);
	}

	/**
	 * The file has no section table, so each reader relies on the previous one leaving count at
	 * the start of the next section. The order must match the file.
	 */
	private void parseFile() {
		// read title data, compulsive ORDER
		this.readHeader();

		// read image sources
		this.readStrings();

		// read tiles
		if ((flag & 0x0f) != 0) { // as long as have a layer to draw will read
									// this area of picture
			this.readLayers();
		}

		// read physical ID, if have
		if ((flag & 0x0020) == 0x0020) {
			this.readPhysicalIds();
		}

		// read animation
		if ((flag & 0x0010) == 0x0010) {
			this.readAnimations();
		}
	}

	private void readHeader() {

		// load data from offline binary file

		owner.mapWidth = this.readInt(); // map width
		owner.mapHeight = this.readInt(); // map height
		owner.tileWidth = this.readByte();
		owner.tileHeight = this.readByte();

		// A tile size of 16 gives a shift of 4 and 32 gives 5. Any other size leaves the previous
		// shift in place.
		if (owner.tileWidth == 16)
			owner.tileWidthShift = 4;
		else if (owner.tileWidth == 32)
			owner.tileWidthShift = 5;
		if (owner.tileHeight == 16)
			owner.tileHeightShift = 4;
		else if (owner.tileHeight == 32)
			owner.tileHeightShift = 5;

		// change from pixel to tile
		owner.mapWidth = owner.mapWidth >> owner.tileWidthShift;
		owner.mapHeight = owner.mapHeight >> owner.tileHeightShift;

		flag = this.readShort();

		// layerCount becomes the number of set bits among the low four flag bits, which is the
		// layer count used to size every per-layer array.
		owner.layerCount = 0;
		if ((flag & 0x0001) == 1) {
			owner.layerCount++;
		}
		if ((flag & 0x0002) == 2) {
			owner.layerCount++;
		}
		if ((flag & 0x0004) == 4) {
			owner.layerCount++;
		}
		if ((flag & 0x0008) == 8) {
			owner.layerCount++;
		}

	}

	private void readStrings() {
		int i = 0;
		template = this.readInt();
		fileNames = new String[template];
		for (i = 0; i < template; i++) {
			fileNames[i] = this.readString(32);
		}
		// read tile count
		fileNum = this.readShort();

		if (fileNum < 0) {
			fileNum = 0;
			return;
		}
		int k = 0;
		int columns = (256 >> owner.tileWidthShift);// the image is 256 fix
		tilemap = new Image[fileNum];
		for (i = 0; i < template; i++) {
			Image img;

			img = GameCanvas.imageCache.loadImage(fileNames[i]);
			int w = (img.getWidth() >> owner.tileWidthShift);// tiles per image row
			int h = (img.getHeight() >> owner.tileHeightShift);// tile rows in the image

			for (int j = 0; j < columns * h; j++) {
				if ((j % columns) < w) {
				}
				k++;
			}

			img = null;
		}
	}

	private void readLayers() {
		repeatX = new boolean[owner.layerCount];
		repeatY = new boolean[owner.layerCount];
		maxTileid = new int[owner.layerCount];
		maxXY = new int[owner.layerCount];
		layer = new short[owner.layerCount][][];
		lyCache = new short[owner.layerCount][][];

		for (int i = 0; i < owner.layerCount; i++) {
			repeatX[i] = false;
			repeatY[i] = false;
			maxTileid[i] = this.readInt();// amount of small tiles in X axis
			maxXY[i] = this.readInt();// amount of small tiles in Y axis
			// show everything that is in the stage as tiles
			layer[i] = new short[maxTileid[i]][maxXY[i]];
			// The cache covers the 176x208 screen plus one partial tile on each axis. With
			// 16-pixel tiles that is ((191 >> 4) + 1) by ((223 >> 4) + 1) = 12 by 14.
			lyCache[i] = new short[(176 + owner.tileWidth - 1 >> owner.tileWidthShift) + 1][(208 + owner.tileHeight - 1 >> owner.tileHeightShift) + 1];
			// Each row of the file is read in turn, but the data is stored as [column][row].
			for (int j = 0; j < maxXY[i]; j++) {
				for (int k = 0; k < maxTileid[i]; k++) {
					layer[i][k][j] = this.readShort();
				}
			}
		}
	}

	private void readPhysicalIds() {
		physicalID = new byte[owner.mapWidth][owner.mapHeight];
		// Same row-by-row file order as the layers, stored as [x][y].
		for (int i = 0; i < owner.mapHeight; i++) {
			for (int j = 0; j < owner.mapWidth; j++) {
				physicalID[j][i] = this.readByte();
			}
		}
	}

	private void readAnimations() {
		int i = 0;
		ATotal = this.readInt();

		if (ATotal == 0) {
			return;
		}

		animationId = new short[ATotal];
		aniX = new int[ATotal];
		aniY = new int[ATotal];
		aniSteps = new int[ATotal];
		aniStepType = new short[ATotal][];
		aniStepId = new short[ATotal][];
		aniStepData_B = new byte[ATotal][];
		aniStepData_S = new short[ATotal][];
		aniStepData_I = new int[ATotal][];
		aniStepData_C = new String[ATotal][];

		for (i = 0; i < ATotal; i++) {
			animationId[i] = this.readShort(); // animation ID
			aniX[i] = this.readInt();
			aniY[i] = this.readInt();
			// These bytes must still be passed over so the next field is read from the right
			// offset.
			count += 36; // skip 36 bytes the game doesn't use
			aniSteps[i] = this.readInt(); // how many steps

			aniStepType[i] = new short[aniSteps[i]];
			aniStepId[i] = new short[aniSteps[i]];
			aniStepData_B[i] = new byte[aniSteps[i]];
			aniStepData_S[i] = new short[aniSteps[i]];
			aniStepData_I[i] = new int[aniSteps[i]];
			aniStepData_C[i] = new String[aniSteps[i]];

			for (int j = 0; j < aniSteps[i]; j++) {
				aniStepType[i][j] = this.readShort();// step type
				aniStepId[i][j] = this.readShort();
				switch (aniStepType[i][j]) {
				case 0:
					aniStepData_B[i][j] = this.readByte();
					break;
				case 1:
					aniStepData_S[i][j] = this.readShort();
					break;
				case 2:
					aniStepData_I[i][j] = this.readInt();
					break;
				case 3:
					// Step types other than 0 to 3 read no payload, so the next step starts right
					// after the id field.
					aniStepData_C[i][j] = this.readString(aniStepType[i][j] - 3);
					break;
				default:
					break;
				}

			}
		}
	}

	/**
	 * Coordinates outside the layer wrap around, so repeated layers can ask for any column or row.
	 */
	private short getTile(int layer, int col, int row) {

		// wrap the column into the layer
		if (col >= maxTileid[layer]) {
			col %= maxTileid[layer];
		} else if (col < 0) {
			// With width 10, col -1 becomes (10 + (-1 % 10)) % 10 = 9, and col -10 becomes 0.
			col = (maxTileid[layer] + col % maxTileid[layer]) % maxTileid[layer];
		}

		// wrap the row into the layer
		if (row >= maxXY[layer]) {
			row %= maxXY[layer];
		} else if (row < 0) {
			row = (maxXY[layer] + row % maxXY[layer]) % maxXY[layer];
		}

		return this.layer[layer][col][row];

	}

	public void releaseAnimations() {
		animationId = null;
		aniX = null;
		aniY = null;
		aniSteps = null;
		aniStepType = null;
		aniStepId = null;
		aniStepData_B = null;
		aniStepData_S = null;
		aniStepData_I = null;
		aniStepData_C = null;
	}

	public void setPhysicalId(int irow, int jcol, int id) {
		if (physicalID == null) {
			return;
		}
		// The first index is a tile x below mapWidth and the second is a tile y below mapHeight.
		// Negative values are not rejected here.
		if (irow < owner.mapWidth && jcol < owner.mapHeight) {
			physicalID[irow][jcol] = (byte) id;
		} else {
			System.out
					.println("Set physical ID failed: use the coordinate based on tile or check the coordinate if correct.");
		}

	}

	public void setWrap(int layer, boolean x, boolean y) {
		repeatX[layer] = x;
		repeatY[layer] = y;
	}

	/**
	 * @param x
	 *            tile column
	 * @param y
	 *            tile row
	 */
	public byte getPhysicalId(int x, int y) {
		if (physicalID == null) {
			return 0;
		}
		// Rows just above the map count as open space. Further up the result is 0x09 and below the
		// map it is 0x02.
		if (y < -7) { // out the upper edge
			return 0x09;
		}

		else if (y >= owner.mapHeight + 5) { // out the bottom edge
			return 0x02;
		}

		else {
			if (x >= owner.mapWidth || x < 0 || y < -7) {
				System.out.println("Get physical ID failed: use the coordinate based on tile or check the coordinate if correct.");
				return 0x01;
			}

			// A y between -7 and -1 gets past the checks above; the array access throws, and the
			// result is 0.
			try {
				return physicalID[x][y];
			} catch (Exception e) {
				return 0x00;
			}

		}
	}

	public boolean checkKeyResource(short id) {
		int i = 0;
		// typeKeys and imageNames are parallel arrays, so index i picks the resource for id.
		while (id != GameConstants.typeKeys[i]) {
			i++;
			if (i == GameConstants.typeKeys.length) {
				System.out.println("Type Key Error:" + id + " doesn't exit!");
				return false;
			}
		}
		try {
			InputStream resource = this.getClass().getResourceAsStream(
					GameConstants.imageNames[i] + ".anj");

			if (resource == null) {
				System.out.println(GameConstants.imageNames[i]
						+ ".anj doesn't exit!");
				return false;

			}
			resource.close();
			return true;
		} catch (IOException e) {
			System.out.println("Type Key Error:" + id + " doesn't exit!");
			return false;
		}
	}

	// build cache before painting
	public void buildCache(int layerNum, int offx, int offy) {
		// Every slot is reset to -1 first, so slots skipped below draw nothing.
		for (int x = 0; x < (176 >> owner.tileWidthShift) + 1; x++) {
			for (int y = 0; y < (208 >> owner.tileHeightShift) + 1; y++) {
				lyCache[layerNum][x][y] = -1;
			}
		}

		m = 0;
		for (int x1 = offx >> owner.tileWidthShift; x1 <= (offx + 176) >> owner.tileWidthShift; x1++) {
			if (x1 < 0 || x1 >= maxTileid[layerNum]) { // repeat the big
														// layer's picture or
														// not
				if (!repeatX[layerNum]) { // whether can repeat
					// The screen slot still advances when a column is skipped, keeping later tiles
					// at their screen positions.
					m++;
					continue;
				}
			}

			n = 0;
			for (int y1 = offy >> owner.tileHeightShift; y1 <= (offy + 208) >> owner.tileHeightShift; y1++) {

				if (y1 < 0 || y1 >= maxXY[layerNum]) {
					if (!repeatY[layerNum]) { // whether can repeat
						// Same as for columns: skipped rows still consume a slot.
						n++;
						continue;
					}
				}

				tile = getTile(layerNum, x1, y1); // get the tile id
				if (tile > -1) {
					if (tile > 65535) {
						System.out
								.println("Please output your SCE file using linearity ID.");
						return;
					}
					lyCache[layerNum][m][n] = tile;// cache

				}
				n++;
			}

			m++;

		}
	}

	/** m position of x for using when building cache */
	private int m;
	/** n position of y for using when building cache */
	private int n;

	// paints layer 0 directly for the given view region
	public void paintRegion(Graphics gc, int z1Dx, int z1Dy, int xs, int xe,
			int ys, int ye) {

		int baseYSide = 16; // the edge of y axis will be check out with base
							// size
		int baseXSide = 16; // the edge of x axis will be check out with base
							// size

		int startY = -(z1Dy & (baseYSide - 1)); // from the final small tile side
		// Starting from the aligned position (z1Dy 37 gives -5), this steps to the last 16-pixel
		// row whose bottom edge is below ys.
		while (startY + baseYSide <= ys) {
			startY += baseYSide;
		}
		startY = startY;

		int startX = -(z1Dx & (baseXSide - 1));
		while (startX + baseXSide <= xs) {
			startX += baseXSide;
		}
		startX = startX;

		if (z1Dy + startY >> owner.tileHeightShift < 0) {
			startY = startY;
		}

		if (z1Dx + startX >> owner.tileWidthShift < 0) {
			startX = startX;
		}

		// Only layer 0 is drawn here, with a fixed 16-pixel step, and tile ids come straight from
		// the layer rather than from the cache.
		for (int y = z1Dy + startY >> owner.tileHeightShift; y <= (z1Dy + ye) >> owner.tileHeightShift; y++) {

			int drawX = startX;

			for (int x = z1Dx + startX >> owner.tileWidthShift; x <= (z1Dx + xe) >> owner.tileWidthShift; x++) {
				final short id = getTile(0, x, y);// layer 0
				if (id >= 0)
					gc
							.drawImage(tilemap[id], drawX, startY,
									Graphics.TOP | Graphics.LEFT);
				drawX += baseXSide;
			}
			startY += baseYSide;
		}
	}

	public void paintLayers(Graphics gc, int layerNum, int left, int top) {
		// set the painting area at 176x208 at upper left position
		gc.setClip(0, 0, 176, 208);
		// The masking gives the pixel remainder only because tileWidth is a power of two. left 37
		// with 16-pixel tiles starts at -5, so the first tile is partly off-screen.
		m = -(left & (owner.tileWidth - 1));
		for (int x1 = 0; x1 < (176 >> owner.tileWidthShift) + 1; x1++) {
			if (repeatX[layerNum] || x1 >= 0 && x1 < maxTileid[layerNum]) {
				n = -(top & (owner.tileHeight - 1)); // from the final small tile side
				for (int y1 = 0; y1 < (208 >> owner.tileHeightShift) + 1; y1++) {
					if ((lyCache[layerNum][x1][y1] > -1)
							&& (tilemap[lyCache[layerNum][x1][y1]] != null)) {
						gc.drawImage(tilemap[lyCache[layerNum][x1][y1]], m, n, 0);
					}
					n += owner.tileHeight;
				}
			}
			m += owner.tileWidth;
		}
		gc.setClip(0, 0, 176, 208);
	}
}
