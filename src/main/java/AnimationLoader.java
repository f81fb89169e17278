import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationLoader {

    public static final int FORMAT_VERSION = 1634349568;

    private Runtime runtime;

    private long startFreeMemory; // measured when a stage starts loading
    private long usedMemory;

    private DataInputStream stream;
    private String currentFile; // Currently loaded anj file.
    StageController engine;

    // === Current stage data (active resources) ===
    private int resourceCount; // Total resources in current stage
    private short[] resourceTypes; // Resource type keys
    private AnimationData[] animations; // Parsed animation data
    private int nameCount; // Bitmap filename count
    private String[] resourceNames; // Bitmap filenames
    private Image[] images; // Loaded bitmap images

    // === Previous stage data (retained for reuse) ===
    private int oldCount; // Previous resource count
    private short[] oldTypes; // Previous resource type keys
    private AnimationData[] oldAnimations; // Previous animation data
    private int oldNameCount; // Previous bitmap file count
    private String[] oldNames; // Previous bitmap filenames
    private Image[] oldImages; // Previous loaded images

    private int frameIndex;
    private int partIndex;

    RspImageLoader imageLoader;

    // Parsed contents of one .anj file.
    private final class AnimationData {
        private byte boneCount;
        private int[] boneIndices; // Resource name indices
        private short partCount;
        private byte[] partTypes; // Index into boneIndices
        private short[] partX; // Source X
        private short[] partY; // Source Y
        private short[] partWidth; // Width
        private short[] partHeight; // Height

        private short frameTotal;
        private byte[] frameOffsetX; // Frame offset X
        private byte[] frameOffsetY; // Frame offset Y
        private byte[] framePartCount; // Parts per frame
        private byte[][] framePartIndex; // Part index per frame entry
        private byte[][] framePartX; // Part X offset
        private byte[][] framePartY; // Part Y offset
        private byte[][] partSourceY;

        private byte[] boxCount; // Box count per frame
        private byte[][] boxIds; // Box IDs
        private short[][] boxCenterX;
        private short[][] boxCenterY;
        private short[][] boxWidth;
        private short[][] boxHeight;

        private int actionCount;
        private short[] actionIds; // Action IDs
        private short[] actionFrameCounts; // Frame count per action
        private short[][] frameTimes; // Frame start times
        private short[][] frameParts; // Frame index per action frame

        // Reads the animation data from the current stream.
        private void read() throws Exception {
        	
            boneCount = stream.readByte();

            boneIndices = new int[boneCount];
            for (int index = 0; index < boneCount; index++) {
                // Each name is stored with a short length prefix; the string read is three bytes
                // shorter than that value, so a stored length of 10 yields 7 characters.
                short length = stream.readShort();
                // Bones hold indices into resourceNames, not the names, so two animations naming
                // the same bitmap share one image slot.
                boneIndices[index] = registerName(readString(length - 3));
            }
            // Part count and part rectangles are read unsigned, so each lies in 0..255 even though
            // the on-disk byte is signed.
            partCount = (short) stream.readUnsignedByte();
            partTypes = new byte[partCount];
            partX = new short[partCount];
            partY = new short[partCount];
            partWidth = new short[partCount];
            partHeight = new short[partCount];
            for (int i = 0; i < partCount; i++) {
                partTypes[i] = stream.readByte();
                partX[i] = (short) stream.readUnsignedByte();
                partY[i] = (short) stream.readUnsignedByte();
                partWidth[i] = (short) stream.readUnsignedByte();
                partHeight[i] = (short) stream.readUnsignedByte();
            }
            frameTotal = stream.readShort();

            frameOffsetX = new byte[frameTotal];
            frameOffsetY = new byte[frameTotal];
            boxCount = new byte[frameTotal];
            boxIds = new byte[frameTotal][];
            boxCenterX = new short[frameTotal][];
            boxCenterY = new short[frameTotal][];
            boxWidth = new short[frameTotal][];
            boxHeight = new short[frameTotal][];
            framePartCount = new byte[frameTotal];
            framePartIndex = new byte[frameTotal][];
            framePartX = new byte[frameTotal][];
            framePartY = new byte[frameTotal][];
            partSourceY = new byte[frameTotal][];
            for (int frame = 0; frame < frameTotal; frame++) {
                frameOffsetX[frame] = stream.readByte();
                frameOffsetY[frame] = stream.readByte();
                boxCount[frame] = stream.readByte();

                // When the count is zero or negative the per-frame id arrays stay null;
                // findBoxIndex checks for zero before touching them.
                if (boxCount[frame] > 0) {
                    boxIds[frame] = new byte[boxCount[frame]];
                    boxCenterX[frame] = new short[boxCount[frame]];
                    boxCenterY[frame] = new short[boxCount[frame]];
                    boxWidth[frame] = new short[boxCount[frame]];
                    boxHeight[frame] = new short[boxCount[frame]];
                    for (int index = 0; index < boxCount[frame]; index++) {
                        boxIds[frame][index] = stream.readByte();
                        boxCenterX[frame][index] = (short) stream.readUnsignedByte();
                        boxCenterY[frame][index] = (short) stream.readUnsignedByte();
                        boxWidth[frame][index] = (short) stream.readUnsignedByte();
                        boxHeight[frame][index] = (short) stream.readUnsignedByte();
                    }

                }
                // This count is read signed; a negative value makes the array allocation throw,
                // which ends read() with the animation only partly filled.
                framePartCount[frame] = stream.readByte();
                framePartIndex[frame] = new byte[framePartCount[frame]];
                framePartX[frame] = new byte[framePartCount[frame]];
                framePartY[frame] = new byte[framePartCount[frame]];
                partSourceY[frame] = new byte[framePartCount[frame]];
                for (int index = 0; index < framePartCount[frame]; index++) {
                    framePartIndex[frame][index] = stream.readByte();
                    framePartX[frame][index] = stream.readByte();
                    framePartY[frame][index] = stream.readByte();
                    partSourceY[frame][index] = stream.readByte();
                }
            }
            // Read as a signed byte, so more than 127 actions would come out negative.
            actionCount = stream.readByte();
            actionIds = new short[actionCount];
            actionFrameCounts = new short[actionCount];
            frameTimes = new short[actionCount][];
            frameParts = new short[actionCount][];
            for (int i = 0; i < actionCount; i++) {
                actionIds[i] = stream.readShort();
                actionFrameCounts[i] = stream.readShort();
                frameTimes[i] = new short[actionFrameCounts[i]];
                frameParts[i] = new short[actionFrameCounts[i]];
                for (int j = 0; j < actionFrameCounts[i]; j++) {
                    frameTimes[i][j] = stream.readShort();
                    frameParts[i][j] = stream.readShort();
                }
            }
        }
    }

    public AnimationLoader(StageController controller) {

        engine = controller;
    }

    /**
     * Loads all animation resources for the current stage at once.
     * Retains previous stage data to reduce reload time on stage transitions.
     */
    public void load(int newCount, short[] newTypes) {
        // Must run before the new arrays are built, because it moves the current arrays into the
        // old slots and resets nameCount to 0.
        retainOld();

        resourceCount = newCount;
        resourceTypes = new short[newCount];
        animations = new AnimationData[newCount];
        resourceNames = new String[newCount];
        for (int i = 0; i < newCount; i++) {
            resourceTypes[i] = newTypes[i];
        }

        runtime = Runtime.getRuntime();
        // Collecting before sampling makes freeMemory a baseline for the per-file usage figures
        // printed below.
        System.gc();
        startFreeMemory = runtime.freeMemory();

        System.out.println("total:" + startFreeMemory + "B" + " (" + (startFreeMemory >> 10) + "KB)");
        System.out.println("//===========================================//");
        System.out.println("//             ANJ Memory State              //");
        System.out.println("//===========================================//");

        // Must run before loadImages: parsing fills resourceNames and nameCount, which decide how
        // many images are loaded.
        resolveActions();

        loadImages();

        // Images and animations not matched by this stage become unreachable here, once the reuse
        // passes have copied what they need.
        clearOld();
    }

    /**
     * Parses action data for all resources — checks if previous stage already parsed this resource.
     */
    private void resolveActions() {
        // check if preloaded action data can be reused
        for (int index = 0; index < resourceCount; index++) {
            // Only the first old entry with the same type key is reused.
            for (int stored = 0; stored < oldCount; stored++) {
                if (resourceTypes[index] == oldTypes[stored] && oldAnimations[stored] != null) {
                    // share action data from previous stage
                    animations[index] = oldAnimations[stored];

                    // remap bone indices
                    for (int k = 0; k < oldAnimations[stored].boneCount; k++) {
                        // Old bone indices point into oldNames; they are turned back into names
                        // and registered again, because the new stage numbers its names from zero.
                        // The shared object's array is changed in place.
                        animations[index].boneIndices[k] = registerName(oldNames[oldAnimations[stored].boneIndices[k]]);
                    }

                    break;
                }
            }
        }

        // drop obsolete old data
        oldAnimations = null;

        // parse remaining .anj files
        for (int index = 0; index < resourceCount; index++) {
            // Entries still null had no parsed match in the previous stage and are parsed from
            // their .anj file.
            if (animations[index] == null) {
                animations[index] = new AnimationData();
                // May be null when the type key is not in the table; the resource is then looked
                // up as "null.anj".
                currentFile = typeName(resourceTypes[index]);

                try {
                    InputStream in = getClass().getResourceAsStream(currentFile + ".anj");
                    if (in == null) {
                        throw new IOException();
                    }
                    stream = new DataInputStream(in);
                } catch (Exception e) {
                    System.out.println(currentFile + ".anj not exist!");
                    // A missing file leaves the entry null and moves on to the next resource.
                    animations[index] = null;
                    continue;
                }

                try {
                    // reject files with an unexpected format version
                    if (stream.readInt() != FORMAT_VERSION) {
                        System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");

                        return;
                    }
                } catch (IOException ioe) {
                }

                System.gc();
                // Free memory is measured around read() to log how much each parsed file took up.
                usedMemory = runtime.freeMemory();

                if (animations[index] != null) {
                    try {
                        animations[index].read();
                    } catch (Exception e) {
                    }
                }

                System.gc();
                usedMemory -= runtime.freeMemory();

                System.out.println(currentFile + ".anj used" + " " + usedMemory + "B" + " (" + (usedMemory >> 10)
                        + "KB)");

                try {
                    stream.close();
                    stream = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads or reuses bitmap images needed by the current stage.
     */
    private void loadImages() {
        // create new image loader
        RspImageLoader loader = new RspImageLoader();

        // Sized by nameCount, which holds every name registered while resolving actions, including
        // names re-registered from reused animations.
        images = new Image[nameCount];

        // check previous stage's loaded image cache
        for (int i = 0; i < nameCount; i++) {
            for (int j = 0; j < oldNameCount; j++) {
                // Name matches are exact string comparisons; a hit shares the old Image object,
                // not a copy.
                if (resourceNames[i].equals(oldNames[j])) {
                    images[i] = oldImages[j];
                    break;
                }
            }
        }
        // drop obsolete old image data
        oldImages = null;

        // process uncached image files
        for (int i = 0; i < nameCount; i++) {
            if (images[i] == null) {
                System.gc();
                usedMemory = runtime.freeMemory();

                images[i] = loader.loadImage(resourceNames[i]);

                System.gc();
                usedMemory -= runtime.freeMemory();

                System.out.println(resourceNames[i] + " " + "used" + " " + usedMemory + "B" + " ("
                        + (usedMemory >> 10) + "KB)");
            }
        }

        // release image loader
        loader = null;
    }

    /**
     * Stage-by-stage loading of animation data for smoother gameplay.
     * Step 3 prepares the stage, steps 4-9 parse animation data, steps 10-15 load images,
     * step 16 clears the previous stage data.
     */
    public void loadStaged(int newCount, short[] newTypes) {
        // loadTick is used as a loading-step counter; each call does only the work of the current
        // step, so the loading spreads over several frames.
        if (engine.game.loadTick == 3) {
            retainOld();

            resourceCount = newCount;
            resourceTypes = new short[newCount];
            animations = new AnimationData[newCount];
            resourceNames = new String[newCount];
            for (int i = 0; i < newCount; i++) {
                resourceTypes[i] = newTypes[i];
            }

            runtime = Runtime.getRuntime();
            System.gc();
            startFreeMemory = runtime.freeMemory();

            System.out.println("total:" + startFreeMemory + "B" + " (" + (startFreeMemory >> 10)
                    + "KB)");
            System.out.println("//===========================================//");
            System.out.println("//             ANJ Memory State              //");
            System.out.println("//===========================================//");
        } else if (engine.game.loadTick < 10) {
            loadStagedActions();
        } else if (engine.game.loadTick < 16) {
            loadStagedImages();
        } else if (engine.game.loadTick == 16) {
            // Old data is released only at step 16, after both reuse passes (steps 4 and 10) have
            // read it.
            clearOld();
        }
    }

    /**
     * Staged loading of .anj animation data: step 4 reuses previous stage data,
     * steps 5-8 parse the remaining files in four batches.
     */
    private void loadStagedActions() {
        int start = 0;
        int end = 0;

        // Reuse must finish at step 4 before batches 5-8, since those parse only entries still
        // null.
        if (engine.game.loadTick == 4) {
            for (int index = 0; index < resourceCount; index++) {
                for (int stored = 0; stored < oldCount; stored++) {
                    if (resourceTypes[index] == oldTypes[stored] && oldAnimations[stored] != null) {
                        // get action data from previously parsed files
                        animations[index] = oldAnimations[stored];

                        // remap bone indices
                        for (int k = 0; k < oldAnimations[stored].boneCount; k++) {
                            animations[index].boneIndices[k] = registerName(oldNames[oldAnimations[stored].boneIndices[k]]);
                        }

                        break;
                    }
                }
            }

            // release previous state animation data
            oldAnimations = null;
        } else {
            if (engine.game.loadTick == 5) {
                start = 0;
                // The four batches split by resourceCount/4; with 10 resources they are 0-2, 2-5,
                // 5-6 and 6-10. The last batch always ends at resourceCount, so rounding loses no
                // entries.
                end = resourceCount / 4;
            } else if (engine.game.loadTick == 6) {
                start = resourceCount / 4;
                end = resourceCount / 2;
            } else if (engine.game.loadTick == 7) {
                start = resourceCount / 2;
                end = ((resourceCount / 4) * 3);
            } else if (engine.game.loadTick == 8) {
                start = ((resourceCount / 4) * 3);
                end = resourceCount;
            }

            for (int index = start; index < end; index++) {
                if (animations[index] == null) {
                    animations[index] = new AnimationData();
                    currentFile = typeName(resourceTypes[index]);

                    try {
                        InputStream in = getClass().getResourceAsStream(currentFile + ".anj");
                        if (in == null) {
                            throw new IOException();
                        }
                        stream = new DataInputStream(in);
                    } catch (Exception e) {
                        System.out.println(currentFile + ".anj not exist!");
                        animations[index] = null;
                        continue;
                    }

                    try {
                        // version check
                        if (stream.readInt() != FORMAT_VERSION) {
                            System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");

                            // A bad version stops only this batch; later steps still run over
                            // their own ranges.
                            return;
                        }
                    } catch (IOException ioe) {
                    }

                    System.gc();
                    usedMemory = runtime.freeMemory();

                    if (animations[index] != null) {
                        try {
                            animations[index].read();
                        } catch (Exception e) {
                        }
                    }

                    System.gc();
                    usedMemory -= runtime.freeMemory();

                    System.out.println(currentFile + ".anj used" + " "
                            + usedMemory + "B" + " (" + (usedMemory >> 10) + "KB)");

                    try {
                        stream.close();
                        stream = null;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Staged loading of bitmap images: step 10 reuses cached images,
     * steps 11-14 load the rest in four batches, step 15 releases the image loader.
     */
    private void loadStagedImages() {
        int start = 0;
        int end = 0;

        // Step 10 must follow every action step, because nameCount only settles once every .anj
        // file has registered its bitmap names.
        if (engine.game.loadTick == 10) {
            // create image loader
            imageLoader = new RspImageLoader();

            images = new Image[nameCount];

            // check previous stage's loaded image cache
            int j;
            for (int i = 0; i < nameCount; i++) {
                for (j = 0; j < oldNameCount; j++) {
                    if (resourceNames[i].equals(oldNames[j])) {
                        images[i] = oldImages[j];
                        break;
                    }
                }
            }
            // drop obsolete old image data
            oldImages = null;
        } else {
            if (engine.game.loadTick == 11) {
                start = 0;
                // Same quarter split as the action batches; with 7 names: 0-1, 1-3, 3-3 (empty),
                // 3-7.
                end = nameCount / 4;
            } else if (engine.game.loadTick == 12) {
                start = nameCount / 4;
                end = nameCount / 2;
            } else if (engine.game.loadTick == 13) {
                start = nameCount / 2;
                end = ((nameCount / 4) * 3);
            } else if (engine.game.loadTick == 14) {
                start = ((nameCount / 4) * 3);
                end = nameCount;
            }

            for (int i = start; i < end; i++) {
                if (images[i] == null) {
                    System.gc();
                    usedMemory = runtime.freeMemory();

                    images[i] = imageLoader.loadImage(resourceNames[i]);

                    System.gc();
                    usedMemory -= runtime.freeMemory();

                    System.out.println(resourceNames[i] + " " + "used"
                            + " " + usedMemory + "B" + " (" + (usedMemory >> 10)
                            + "KB)");
                }
            }

            // Step 15 takes the else branch with start = end = 0 and so loads nothing; it only
            // drops the loader.
            if (engine.game.loadTick == 15) {
                imageLoader = null;
            }
        }
    }

    /**
     * Frees memory by nulling current stage's resource arrays.
     */
    public void releaseArrays() {
        animations = null;
        resourceTypes = null;
        resourceNames = null;
        images = null;
        nameCount = 0;
        System.gc();
    }

    /**
     * Reads a string of the given byte length from the input stream.
     */
    private String readString(int length) throws Exception {
        // A negative length here makes the array allocation throw.
        byte[] dst = new byte[length];
        for (int i = 0; i < length; i++) {
            dst[i] = stream.readByte();
        }
        return new String(dst, 0, length);
    }

    /**
     * Resolves a type key to its resource file name.
     */
    private String typeName(short typeKey) {
        int index = 0;
        // Linear scan of the parallel tables typeKeys and imageNames; the index found in typeKeys
        // selects the file name.
        while (typeKey != GameConstants.typeKeys[index]) {
            index++;
            if (index == GameConstants.typeKeys.length) {
                System.out.println("Type Key Error:" + typeKey + " doesn't exit in type table.");
                return null;
            }
        }

        return GameConstants.imageNames[index];
    }

    /**
     * Registers a bitmap filename by name (returns existing index or adds new entry).
     */
    private int registerName(String name) {
        int index = 0;
        // The first name is always stored at slot 0, so resourceNames must have length at least 1
        // here; a stage with zero resources fails on this write.
        if (nameCount == 0) {
            resourceNames[0] = name;
            nameCount++;
        } else {
            while (!name.equals(resourceNames[index])) {
                index++;
                if (index == nameCount) {
                    break;
                }
            }

            if (index == nameCount) {
                // Grows by one slot at a time, copying the whole array, once there are more
                // distinct names than resources.
                if (nameCount == resourceNames.length) {
                    // expand
                    String[] reallocated = resourceNames;
                    resourceNames = new String[reallocated.length + 1];
                    for (int i = 0; i < reallocated.length; i++) {
                        resourceNames[i] = reallocated[i];
                    }
                    reallocated = null;
                }
                resourceNames[index] = name;
                nameCount++;
            }
        }

        // Returns the existing index for a duplicate name or the new slot's index, so each name is
        // stored once.
        return index;
    }

    /**
     * Saves current stage data as "old" so that shared resources can be reused next stage.
     * Clears the current data arrays.
     */
    private void retainOld() {
        // Nothing is kept on the first load or after releaseArrays; the old fields then stay as
        // they were.
        if (animations == null) {
            return;
        }

        oldCount = resourceCount;
        oldTypes = resourceTypes;
        oldAnimations = animations;

        oldNameCount = nameCount;
        oldNames = resourceNames;
        oldImages = images;

        resourceCount = 0;
        nameCount = 0;
        resourceTypes = null;
        animations = null;
        resourceNames = null;
        images = null;
    }

    /**
     * Clears old stage data caches.
     */
    private void clearOld() {
        oldCount = 0;
        oldTypes = null;
        oldAnimations = null;

        oldNameCount = 0;
        oldNames = null;
        oldImages = null;
    }

    /**
     * Finds the index of a resource type in the current stage.
     */
    public int typeIndex(short key) {
        int index = 0;
        // Assumes at least one resource; an unknown key logs and returns 0, so the first resource
        // is used in its place.
        while (key != resourceTypes[index]) {
            index++;
            if (index == resourceCount) {
                System.out.println("Resource Type " + key + " haven't load.");
                return 0;
            }
        }

        return index;
    }

    /**
     * Finds the internal action index by action ID.
     */
    public int actionIndex(int type, int action) {
        int index = 0;
        // An unknown action id logs and returns 0, falling back to the first action.
        while (action != animations[type].actionIds[index]) {
            index++;
            if (index == animations[type].actionCount) {
                System.out.println("Action " + action + " not found in " + typeName(resourceTypes[type]));
                return 0;
            }
        }

        return index;
    }

    /**
     * Gets the number of animation frames in a given action.
     */
    public int frameCount(int type, int action) {
        return animations[type].actionFrameCounts[action];
    }

    /**
     * Finds the index of a frame's box with the given ID, or -1 if it is not present.
     */
    public int findBoxIndex(int type, int action, int frame, int boxId) {
        int boxIndex = 0;
        // Zero ids means this frame's id arrays were never allocated, so it must return before
        // indexing them.
        if (animations[type].boxCount[animations[type].frameParts[action][frame]] == 0) {
            return -1;
        }
        while (boxId != animations[type].boxIds[animations[type].frameParts[action][frame]][boxIndex]) {
            boxIndex++;
            if (boxIndex == animations[type].boxCount[animations[type].frameParts[action][frame]]) {
                return -1;
            }
        }

        return boxIndex;
    }

    /**
     * Gets the left X coordinate of a frame's box.
     */
    public byte getBoxX(int type, int action, int frame, int boxIndex) {
        // The two stored values are combined as a centre minus half a size, giving the top-left:
        // 40 and 20 give 40 - 10 = 30. The cast wraps results outside -128..127.
        return (byte) (animations[type].boxCenterX[animations[type].frameParts[action][frame]][boxIndex]
                - (animations[type].boxWidth[animations[type].frameParts[action][frame]][boxIndex] >> 1));
    }

    /**
     * Gets the top Y coordinate of a frame's box.
     */
    public byte getBoxY(int type, int action, int frame, int boxIndex) {
        return (byte) (animations[type].boxCenterY[animations[type].frameParts[action][frame]][boxIndex]
                - (animations[type].boxHeight[animations[type].frameParts[action][frame]][boxIndex] >> 1));
    }

    /**
     * Gets the width of a frame's box.
     */
    public short getBoxWidth(int type, int action, int frame, int boxIndex) {
        return animations[type].boxWidth[animations[type].frameParts[action][frame]][boxIndex];
    }

    /**
     * Gets the height of a frame's box.
     */
    public short getBoxHeight(int type, int action, int frame, int boxIndex) {
        return animations[type].boxHeight[animations[type].frameParts[action][frame]][boxIndex];
    }

    /**
     * Finds the frame index for the given time point.
     */
    public short findFrameByTime(int type, int action, int timePoint) {
        short index = 0;
        for (; index < animations[type].actionFrameCounts[action]; index++) {
            // Frame times are read as ascending start times; the result is the last frame starting
            // at or before timePoint, or -1 when timePoint comes before the first frame.
            if (timePoint < animations[type].frameTimes[action][index]) {
                return (short) (index - 1);
            }
        }

        // A time past every start returns the last frame index.
        return (short) (index - 1);
    }

    /**
     * Renders a single animation frame at the given (x, y) offset.
     */
    public void drawFrame(Graphics g, int x, int y, int type, int action, int frame) {
        if (frame >= animations[type].actionFrameCounts[action]) {
            System.out.println("Action Frame Overflow:");
            System.out.println("type: " + typeName(resourceTypes[type]));
            System.out.println("action: " + animations[type].actionIds[action]);
            System.out.println("frame state: " + (frame + 1) + "/" + animations[type].actionFrameCounts[action]);

            // An out-of-range frame logs and draws frame 0 instead of throwing.
            frame = 0;
        }

        frameIndex = animations[type].frameParts[action][frame];

        for (int index = 0; index < animations[type].framePartCount[frameIndex]; index++) {
            partIndex = animations[type].framePartIndex[frameIndex][index];

            // Parts whose bitmap failed to load or is still waiting for a later batch are skipped.
            if (images[animations[type].boneIndices[animations[type].partTypes[partIndex]]] != null) {
                // clip to the part's region, then draw the sheet shifted by the part's source offset
                g.setClip(x + animations[type].frameOffsetX[frameIndex] + animations[type].framePartX[frameIndex][index], y
                                + animations[type].frameOffsetY[frameIndex] + animations[type].framePartY[frameIndex][index],
                        animations[type].partWidth[partIndex], animations[type].partHeight[partIndex]);

                // The sheet is moved left and up by the part's source rectangle so that only that
                // rectangle shows through the clip. The clip is not restored afterwards.
                g.drawImage(images[animations[type].boneIndices[animations[type].partTypes[partIndex]]], x
                                + animations[type].frameOffsetX[frameIndex] + animations[type].framePartX[frameIndex][index]
                                - animations[type].partX[partIndex],
                        y + animations[type].frameOffsetY[frameIndex] + animations[type].framePartY[frameIndex][index]
                                - animations[type].partY[partIndex],
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
