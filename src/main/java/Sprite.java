/*
 * Plays one animated object whose frames, timing and hit boxes come from an AnimationLoader,
 * looked up by a type and a sequence number. attachTo turns those numbers into cached indices and
 * a frame count; setType and setFrame refresh that cache, and update, paint and getFrameRect read
 * it. reset restores the live fields from the stored spawn values. update advances a tick counter
 * and acts when a sequence ends, which can change owner.state or pass the sprite to owner.map.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    AnimationLoader loader;
    GameScreen owner;
    private int typeIndex;
    private int actionIndex;
    public int[] bounds;
    public byte pendingFrame = -1;
    public int originX = -1;
    public int originY = -1;
    public int prevX = -1;
    public int prevY = -1;
    public byte status;
    public byte mode;
    public byte layer;
    public short elapsed;
    public int frameCount;
    public short frame;
    public int sequence;
    public short type;
    public byte category = 0;
    /**
     * setFrame changes the sequence only while this is true; reset and the end of a sequence in
     * update set it, and this class never clears it.
     */
    public boolean dirty = true;
    /**
     * Index into owner.map.ids, read when a type 36 sprite finishes its sequence; reset sets it
     * equal to maxHp.
     */
    public int slot = -1;
    public int maxHp = -1;
    public byte moveSpeed = 0;
    public short contactEffect = 0;
    public boolean grounded;
    public int homeX = -1;
    public int homeY = -1;
    /**
     * Spawn values of the fields named without the initial prefix, which reset copies over.
     */
    public int initialSequence = -1;
    public byte initialCategory = 0;
    public byte initialStatus = 0;
    public byte initialVariant = 0;
    public byte initialMoveSpeed = 0;
    public byte initialSpawnKind = 0;
    public short initialContactEffect = 0;
    public byte initialMoveMode = -1;
    public short initialTouchEffect = 0;
    public int initialLink = -1;
    public byte initialSpawnPeriod = 10;
    public short initialPathOffset = 0;
    public short initialPathLength = 0;
    public byte spawnKind = 0;
    public byte variant = 0;
    public byte hitFlags = 0;
    public short pathOffset = 0;
    public short pathLength = 0;
    public byte pathStep = 1;
    public byte moveMode = -1;
    public short touchEffect = 0;
    public byte spawnPeriod = 10;
    public byte verticalSpeed = 0;

    /**
     * The sprite can only animate once attachTo has given it a loader; setFrame, paint and update
     * all use loader.
     */
    public Sprite(short type, GameScreen owner) {
        this.owner = owner;
        this.type = type;
        this.elapsed = 0;
        this.frame = 0;
        this.status = 0;
        this.mode = 0;
        this.layer = 0;
        this.bounds = new int[4];
    }

    public void release() {
        this.loader = null;
        this.bounds = null;
    }

    /**
     * Caches the loader indices for the current type and sequence, so sequence should already hold
     * the wanted value; update compares against the frame count read here.
     */
    public void attachTo(AnimationLoader loader) {
        this.loader = loader;
        this.typeIndex = loader.typeIndex(this.type);
        this.actionIndex = loader.actionIndex(this.typeIndex, this.sequence);
        this.frameCount = loader.frameCount(this.typeIndex, this.actionIndex);
    }

    /**
     * Before attachTo only the type is stored, and attachTo resolves it later; afterwards the
     * indices are refreshed at once against the current sequence, without restarting the timer.
     */
    public void setType(short type) {
        this.type = type;
        if (this.loader != null) {
            this.typeIndex = this.loader.typeIndex(type);
            this.actionIndex = this.loader.actionIndex(this.typeIndex, this.sequence);
            this.frameCount = this.loader.frameCount(this.typeIndex, this.actionIndex);
        }

    }

    public void reset() {
        // Set first so that the setFrame call below is sure to restart the initial sequence.
        this.dirty = true;
        this.originX = this.homeX;
        this.originY = this.homeY;
        this.sequence = this.initialSequence;
        this.category = this.initialCategory;
        this.status = this.initialStatus;
        this.variant = this.initialVariant;
        this.moveSpeed = this.initialMoveSpeed;
        this.spawnKind = this.initialSpawnKind;
        this.contactEffect = this.initialContactEffect;
        this.moveMode = this.initialMoveMode;
        this.touchEffect = this.initialTouchEffect;
        // maxHp and slot both come from initialLink, so a reset starts the unit at its full value.
        this.maxHp = this.initialLink;
        this.slot = this.maxHp;
        this.spawnPeriod = this.initialSpawnPeriod;
        this.pathOffset = this.initialPathOffset;
        this.pathLength = this.initialPathLength;
        this.pathStep = 1;
        this.setFrame(this.initialSequence);
        if (this.type == 0) {
            // Type 0 keeps a fixed 20 by 22 box, which getFrameRect uses for box 50.
            this.bounds[2] = 20;
            this.bounds[3] = 22;
        }

    }

    /**
     * Restarts the timer and frame for the new sequence and re-resolves its action index and frame
     * count; when dirty is false the call changes nothing.
     */
    public void setFrame(int sequence) {
        if (this.dirty) {
            this.sequence = sequence;
            this.elapsed = 0;
            this.frame = 0;
            this.actionIndex = this.loader.actionIndex(this.typeIndex, this.sequence);
            this.frameCount = this.loader.frameCount(this.typeIndex, this.actionIndex);
        }
    }

    /**
     * Returns the shared bounds array as x, y, w, h, so callers must copy it before the next call.
     * The result is null when the box is missing from the current frame.
     */
    public int[] getFrameRect(int boxId) {
        // Answers without the loader: origin (100, 60) gives the box (90, 50, 20, 22), centred
        // across the origin with its top 10 above it.
        if (this.type == 0 && boxId == 50) {
            this.bounds[0] = this.originX - 10;
            this.bounds[1] = this.originY - 10;
            this.bounds[2] = 20;
            this.bounds[3] = 22;
            return this.bounds;
        } else {
            // Box offsets from the loader are relative to the origin, so the returned box moves
            // with the sprite.
            int boxIndex = this.loader.findBoxIndex(this.typeIndex, this.actionIndex, this.frame, boxId);
            if (boxIndex == -1) {
                return null;
            } else {
                this.bounds[0] = this.originX + this.loader.getBoxX(this.typeIndex, this.actionIndex, this.frame, boxIndex);
                this.bounds[1] = this.originY + this.loader.getBoxY(this.typeIndex, this.actionIndex, this.frame, boxIndex);
                this.bounds[2] = this.loader.getBoxWidth(this.typeIndex, this.actionIndex, this.frame, boxIndex);
                this.bounds[3] = this.loader.getBoxHeight(this.typeIndex, this.actionIndex, this.frame, boxIndex);
                // When either size is zero the point is treated as a centre: width 0 and height 10
                // at (40, 30) becomes (40, 25, 0, 10).
                if (this.bounds[2] == 0 || this.bounds[3] == 0) {
                    this.bounds[0] -= this.bounds[2] >> 1;
                    this.bounds[1] -= this.bounds[3] >> 1;
                }

                return this.bounds;
            }
        }
    }

    public void paint(Graphics g, int cameraX, int cameraY) {
        if (this.status >= 0) {
            this.loader.drawFrame(g, this.originX - cameraX, this.originY - cameraY, this.typeIndex, this.actionIndex, this.frame);
        }
    }

    public void update() {
        if (this.status >= 0) {
            ++this.elapsed;
            this.frame = this.loader.findFrameByTime(this.typeIndex, this.actionIndex, this.elapsed);
            // At the last frame: type 50 holds on its last frame, type 36 becomes the unit ids[slot],
            // and every other type loops back to frame 0.
            if (this.frame >= this.frameCount - 1) {
                this.dirty = true;
                if (this.type == 50) {
                    // Stepping back one means the next tick reaches the same elapsed value, and so
                    // the same last frame.
                    --this.elapsed;
                } else if (this.type == 36) {
                    // Hands this sprite, the id at ids[slot] and its origin to owner.map; slot
                    // must be a valid index into ids here.
                    this.owner.map.configureUnit(this, this.owner.map.ids[this.slot], this.originX, this.originY);
                } else {
                    this.elapsed = 0;
                    this.frame = 0;
                }

                // These status changes come after the loop or hold above, and setFrame takes
                // effect because dirty was set just before.
                if (this.status == 7 && this.type == 0) {
                    this.status = 0;
                    this.owner.state = 42;
                } else if (this.status == 9) {
                    if (this.type != 3 && this.type != 26 && this.type != 27) {
                        this.status = 1;
                        this.setFrame(1);
                    } else {
                        this.status = 0;
                        this.setFrame(0);
                    }
                }
            }

        }
    }
}
