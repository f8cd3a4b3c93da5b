/*
 * Keeps one avatar's outfit, item-unlock progress, coin totals, per-tag counts and answer flags,
 * and draws the avatar. The static itemTable drives most of it: the constructor picks the first
 * row of each slot, advanceToNextValid moves currentIndex through rows that cost something and
 * have a name, and addWinnings pays down remainingCost, bumping pendingCount for each row reached
 * so getRecentNames and commitPending can read those rows back. State leaves and returns through
 * write/read (a binary stream) and toTable/loadFrom (keyed hashtables), and mergeFrom, mergeState
 * and mergeScore fold another copy's progress in. draw stacks eight layers from slotBoxes and the
 * chosen rows and animates one of them from tick, which addTicks advances. The static bitWords and
 * selectableCache are shared by every instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A player's avatar and profile: the outfit (5 slots from the item table), the items unlocked by
 * earned coins, the coins, the motto, item counts by tag and the quiz answers.
 */
public final class Avatar {
    /**
     * Indexed [box][generation][bodyVariant] to give a sprite id. Both generation and
     * bodyVariant must be 0 or 1. draw uses box 0 at slot 0, box 1 at slot 3 and box 2 at slot 5.
     */
    private static final int[][][] slotBoxes = {
        {{63, 65}, {155, 157}},
        {{59, 61}, {151, 153}},
        {{55, 57}, {147, 149}}
    };

    /**
     * Text ids for the five slot names, indexed by slot 0 to 4 and read only by slotName.
     */
    private static final int[] slotNameIds = {
        288, 289, 286, 287, 290
    };


    /**
     * Column 0 is the row's level and column 1 its cost; across the rows, levels never go down
     * and, within a level, costs never go down. Row 0 has sprite id 0 in both generations, so draw
     * paints nothing for a slot that holds row 0.
     */
    private static final int[][] itemTable = {
            // level, cost, then for generation 0 and generation 1 each: name id, sprite id, slot, value
            {1, 0, 331, 0, 0, 1, 331, 0, 0, 2},
            {1, 0, 311, 71, 1, 3, 352, 163, 1, 3},
            {1, 0, 291, 97, 2, 3, 332, 189, 2, 1},
            {1, 0, 301, 81, 3, 1, 342, 173, 3, 3},
            {1, 0, 316, 117, 4, 3, 357, 209, 4, 1},
            {1, 0, 321, 127, 0, 1, 321, 219, 0, 1},
            {1, 315, 293, 101, 2, 1, 334, 193, 2, 1},
            {1, 315, 300, 79, 3, 2, 341, 171, 3, 1},
            {1, 400, 314, 77, 1, 1, 355, 169, 1, 3},
            {1, 400, 315, 115, 4, 2, 356, 207, 4, 1},
            {1, 400, 324, 133, 0, 1, 324, 225, 0, 1},
            {1, 400, 296, 107, 2, 3, 337, 199, 2, 3},
            {1, 400, 304, 87, 3, 1, 345, 179, 3, 1},
            {2, 530, 312, 73, 1, 2, 353, 161, 1, 2},
            {2, 530, 318, 121, 4, 1, 359, 213, 4, 3},
            {2, 673, 306, 91, 3, 2, 347, 183, 3, 3},
            {2, 673, 326, 137, 0, 2, 326, 229, 0, 2},
            {2, 673, 295, 105, 2, 3, 336, 197, 2, 2},
            {2, 673, 330, 145, 0, 2, 330, 237, 0, 2},
            {2, 673, 302, 83, 3, 3, 343, 175, 3, 2},
            {3, 660, 322, 129, 0, 3, 322, 221, 0, 3},
            {3, 660, 313, 75, 1, 1, 354, 159, 1, 1},
            {3, 842, 299, 113, 2, 2, 340, 205, 2, 1},
            {3, 842, 307, 93, 3, 2, 348, 185, 3, 2},
            {3, 842, 328, 141, 0, 3, 328, 233, 0, 3},
            {3, 842, 294, 103, 2, 2, 335, 195, 2, 2},
            {3, 842, 317, 119, 4, 3, 358, 211, 4, 3},
            {4, 1320, 310, 69, 1, 2, 351, 165, 1, 2},
            {4, 1320, 323, 131, 0, 2, 323, 223, 0, 2},
            {4, 1685, 297, 109, 2, 2, 338, 201, 2, 3},
            {4, 1685, 319, 123, 4, 2, 360, 215, 4, 2},
            {4, 1685, 303, 85, 3, 1, 344, 177, 3, 1},
            {4, 1685, 309, 67, 1, 3, 350, 167, 1, 1},
            {4, 1685, 325, 135, 0, 2, 325, 227, 0, 2},
            {5, 2640, 292, 99, 2, 1, 333, 191, 2, 3},
            {5, 2640, 320, 125, 4, 1, 361, 217, 4, 2},
            {5, 3370, 305, 89, 3, 3, 346, 181, 3, 3},
            {5, 3370, 327, 139, 0, 1, 327, 231, 0, 1},
            {5, 3370, 308, 95, 3, 3, 349, 187, 3, 2},
            {5, 3370, 298, 111, 2, 1, 339, 203, 2, 2},
            {5, 3370, 329, 143, 0, 3, 329, 235, 0, 3}
        };

    /**
     * With 41 rows this is (41 >> 5) + 1 = 2 words, 64 bits, one bit for every row index.
     */
    private static final int bitWordCount = (itemTable.length >> 5) + 1;
    /**
     * One bit per table row, shared by all instances: commitPending sets bits, isBitSet reads them
     * and clearBits empties them.
     */
    private static int[] bitWords = new int[bitWordCount];
    /**
     * Filled lazily by isSelectable, one byte array per row; only the name columns 2 and 6 are
     * ever written.
     */
    private static byte[][] selectableCache;
    /**
     * Indexed by sprite id; draw does nothing while it is null, and height reads it without a
     * check.
     */
    public Sprite[] sprites;
    /**
     * The table row worn in each of the five slots.
     */
    private int[] itemRows;
    /**
     * Snapshot taken by saveRows; it stays null until then, so hasNewItems must not run before
     * saveRows.
     */
    private int[] savedRows;
    /**
     * The next row to be paid for, or -1 once no row is left.
     */
    private int currentIndex;
    /**
     * Coins still needed to reach currentIndex, counting any skipped unnamed rows on the way.
     */
    public int remainingCost;
    /**
     * Written by loadFrom and mergeState through computeTargetCost and zeroed by reset; targetCost
     * returns it while it is positive.
     */
    public int cachedTargetCost;
    /**
     * Rows reached by addWinnings since the last clearPending or saveRows.
     */
    private int pendingCount;
    /**
     * Only loadFrom changes it, setting it false when the loaded data fails a check; draw then
     * paints nothing.
     */
    private boolean valid = true;
    /**
     * 25 text ids, the same count as the default flags array.
     */
    public static final int[] eventTexts = {605, 606, 607, 608, 609, 565, 567, 569, 571, 573, 575, 577, 579, 581, 583, 585, 587, 589, 591, 593, 595, 597, 599, 601, 603};
    /**
     * Answer flags, where 0 means unset. Indices 0 to 4 are filled only by initFlags and are left
     * out of write, toTable and setFlag; indices 5 and up are the stored ones.
     */
    private int[] flags;
    /**
     * addWinnings, getLevel and getCurrentIndex read session.level, so it must be set before they
     * run while a target row is left.
     */
    public Player session;
    /**
     * Static, shared by all avatars; see height.
     */
    private static int cachedHeight;
    public String name;
    public int generation;
    public String nickname;
    public int extraCount;
    public int score;
    public int winnings;
    public int bonus;
    private boolean locked;
    /**
     * Raised by addTicks and zeroed by resetTick; draw divides it by jitterPeriod and waitPeriod
     * to time the jitter and the frame changes.
     */
    private long tick;
    private int jitterPeriod;
    private int waitPeriod;
    private int frameIndex;
    private int xJitter;
    private int yJitter;
    public int bodyVariant;
    private short offsetX;
    private short offsetY;
    /**
     * Maps an Integer tag to an Integer count.
     */
    private Hashtable counts;
    public int spare;
    /**
     * Marks flag indices already returned by pickRandomFlag; initFromOther allocates it, so it
     * must run before pickRandomFlag or isAllUsed.
     */
    private boolean[] used;
    /**
     * Both are updated only by advanceBy.
     */
    public int movedTotal;
    public boolean moved;
    /** The day (days since the epoch) the hub last greeted the player; 0 means never. */
    public int lastDay;
    /** The world tile (0 to 109) the avatar stands on; the world sets it. */
    public int tile;

    /**
     * Generation 0 reads the generation-0 columns, and any other value reads the generation-1
     * columns.
     */
    public Avatar(String name, int generation, boolean locked) {
        this.name = name;
        this.generation = generation;
        this.itemRows = new int[5];
        this.locked = locked;
        // Each avatar gets its own animation timing, so several avatars on screen do not jitter or
        // change frame in step; frameIndex starts at 0 or 2 because of the & 2.
        this.jitterPeriod = (Utils.random() % 1500) + 1500;
        this.waitPeriod = (Utils.random() % 2000) + 200;
        this.frameIndex = Utils.random() & 2;
        this.xJitter = Utils.random() & 1;
        this.yJitter = Utils.random() & 1;
        this.bodyVariant = 0;
        // itemRows[slot] starts at the first table row whose slot column matches. Slot values
        // run 0 to 4, which is why there are 5 rows.
        int col = (generation == 0) ? 4 : 8;
        // Every entry starts at -1 so that the loop below can tell whether a slot has already been
        // matched and keep only the earliest row.
        for (int index = 0; index < itemRows.length; index++) {
            itemRows[index] = -1;
        }
        for (int index = 0; index < itemTable.length; index++) {
            int slot = itemTable[index][col];
            if (itemRows[slot] == -1) {
                itemRows[slot] = index;
            }
        }
        // currentIndex is still 0 here, so the search starts at row 1. Rows 1 to 5 cost 0, so if
        // row 6 has a name, remainingCost becomes 315.
        this.advanceToNextValid();
        // counts and flags are created after advanceToNextValid, which only needs isSelectable and
        // the table.
        this.counts = new Hashtable();
        this.flags = new int[25];
        this.nickname = Device.text(511);
    }

    /**
     * Gives a nameless generation-0 avatar that starts locked.
     */
    public Avatar() {
        this(null, 0, true);
    }

    /**
     * Starts the avatar over the way the constructor sets it up for the current generation: the
     * first item of each slot, progress from row 0, no counts or answers and the default motto.
     * Passing true also unlocks it, so isRegistered then returns true.
     */
    public final void reset(boolean unlock) {
        // Builds a throwaway avatar to get the constructor's starting rows and progress. score,
        // winnings, bonus, bodyVariant, lastDay and tile are not touched.
        Avatar fresh = new Avatar(this.name, this.generation, true);
        this.itemRows = fresh.itemRows;
        this.currentIndex = fresh.currentIndex;
        this.remainingCost = fresh.remainingCost;
        // Zeroing the cache makes targetCost work the value out again from the rows.
        this.cachedTargetCost = 0;
        this.pendingCount = 0;
        this.counts = fresh.counts;
        this.flags = fresh.flags;
        this.nickname = fresh.nickname;
        this.setRegistered(unlock);
    }

    /**
     * The field order here must match read exactly. An IOException stops writing partway with no
     * signal to the caller.
     */
    public final void write(DataOutputStream stream) {
        try {
            stream.writeInt(this.generation);
            stream.writeInt(this.score);
            stream.writeInt(this.winnings);
            stream.writeInt(this.bonus);
            stream.writeUTF(this.nickname);
            stream.writeBoolean(this.locked);
            stream.writeInt(this.currentIndex);
            stream.writeInt(this.remainingCost);
            stream.writeInt(this.cachedTargetCost);
            // The full length is written, but only entries 5 and up follow it; read allocates that
            // length and leaves entries 0 to 4 at 0.
            stream.writeInt(this.flags.length);
            for (int i = 5; i < this.flags.length; i++) {
                stream.writeInt(this.flags[i]);
            }

            // A null name is stored as an empty string, so read brings it back as "" rather than
            // null.
            stream.writeUTF(this.name != null ? this.name : "");
            stream.writeInt(this.bodyVariant);
            for (int i = 0; i < 5; i++) {
                stream.writeInt(this.itemRows[i]);
            }

            // Pairs follow in Hashtable enumeration order, so the order can differ between writes
            // of the same counts.
            if (this.counts != null) {
                stream.writeInt(this.counts.size());
                Enumeration enumeration = this.counts.keys();
                while (enumeration.hasMoreElements()) {
                    Integer tag = (Integer) enumeration.nextElement();
                    Integer count = (Integer) this.counts.get(tag);
                    stream.writeInt(tag.intValue());
                    stream.writeInt(count.intValue());
                }
            } else {
                stream.writeInt(0);
            }
            stream.writeInt(this.lastDay);
        } catch (IOException e) {
        }
    }

    /**
     * Requires itemRows to be allocated already, as the constructor does. After reading,
     * flags[0..4] are 0. An IOException ends reading and leaves the fields read so far.
     */
    public final void read(DataInputStream stream) {
        try {
            this.generation = stream.readInt();
            this.score = stream.readInt();
            this.winnings = stream.readInt();
            this.bonus = stream.readInt();
            this.nickname = stream.readUTF();
            this.locked = stream.readBoolean();
            this.currentIndex = stream.readInt();
            this.remainingCost = stream.readInt();
            this.cachedTargetCost = stream.readInt();
            // The array length comes from the stream, so a length under 5 leaves the loop below
            // empty.
            this.flags = new int[stream.readInt()];
            for (int i = 5; i < this.flags.length; i++) {
                this.flags[i] = stream.readInt();
            }

            this.name = stream.readUTF();
            this.bodyVariant = stream.readInt();
            for (int i = 0; i < 5; i++) {
                this.itemRows[i] = stream.readInt();
            }

            // A new table replaces the old counts, so tags missing from the stream are dropped.
            int count = stream.readInt();
            this.counts = new Hashtable(count);

            for (int i = 0; i < count; i++) {
                int tag = stream.readInt();
                int value = stream.readInt();
                this.counts.put(new Integer(tag), new Integer(value));
            }
            this.lastDay = stream.readInt();
        } catch (IOException e) {
        }
    }

    /**
     * Static, so it can run before any avatar exists. Each id is registered together with id + 1,
     * the flipped image draw asks for.
     */
    public static void requireSprites(MenuScreen screen) {
        for (int i = 0; i < slotBoxes.length; i++) {
            for (int j = 0; j < slotBoxes[i].length; j++) {
                screen.requireSprite(slotBoxes[i][j][1]);
                screen.requireSprite((slotBoxes[i][j][1] + 1));
                screen.requireSprite(slotBoxes[i][j][0]);
                screen.requireSprite((slotBoxes[i][j][0] + 1));
            }
        }

        // Id 0 (row 0) and -1 are skipped, matching the ids that draw never paints.
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][3] != 0 && itemTable[i][3] != -1) {
                screen.requireSprite(itemTable[i][3]);
                screen.requireSprite((itemTable[i][3] + 1));
            }
            if (itemTable[i][7] != 0 && itemTable[i][7] != -1) {
                screen.requireSprite(itemTable[i][7]);
                screen.requireSprite((itemTable[i][7] + 1));
            }
        }
    }

    public final void resetTick() {
        this.tick = 0L;
        this.frameIndex = 0;
    }

    /**
     * Paints the avatar with its anchor at x, y. flipped selects the mirrored sprites, lit shows
     * marker sprite 253, and otherwise a registered avatar shows 254; hideMarker suppresses both.
     */
    public final void draw(Graphics graphics, int x, int y, boolean flipped, boolean lit, boolean hideMarker) {
        if (this.valid && this.sprites != null) {
            int clipRight = Device.width();
            int clipBottom = Device.height();
            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY;
            int col = (this.generation == 0) ? 3 : 7;

            // The loop's slot counts eight layers, and later layers paint over earlier ones.
            // Layers 0, 3 and 5 come from slotBoxes; the others come from itemRows, with layer 1
            // (default) using slot 4, layer 2 slot 3, layer 4 slot 2, layer 6 slot 1 and layer 7
            // slot 0.
            for (int slot = 0; slot < 8; slot++) {
                int spriteId = 0;

                switch (slot) {
                    case 0:
                        spriteId = slotBoxes[0][this.generation][this.bodyVariant];
                        break;
                    case 2:
                        spriteId = itemTable[this.itemRows[3]][col];
                        if (spriteId == -1) {
                            spriteId = (this.generation == 0) ? 79 : 171;
                        }
                        break;
                    case 3:
                        spriteId = slotBoxes[1][this.generation][this.bodyVariant];
                        break;
                    case 4:
                        spriteId = itemTable[this.itemRows[2]][col];
                        if (spriteId == -1) {
                            spriteId = (this.generation == 0) ? 101 : 193;
                        }
                        break;
                    case 5:
                        spriteId = slotBoxes[2][this.generation][this.bodyVariant];
                        break;
                    case 6:
                        spriteId = itemTable[this.itemRows[1]][col];
                        if (spriteId == -1) {
                            spriteId = (this.generation == 0) ? 69 : 161;
                        }
                        break;
                    case 7:
                        spriteId = itemTable[this.itemRows[0]][col];
                        if (spriteId == -1) {
                            spriteId = (this.generation == 0) ? 127 : 221;
                        }
                        break;
                    default:
                        spriteId = itemTable[this.itemRows[4]][col];
                        if (spriteId == -1) {
                            spriteId = (this.generation == 0) ? 121 : 213;
                        }
                        break;
                }
                // Sprite id 0 means the layer is empty, as for row 0.
                if (spriteId != 0 && spriteId != -1) {
                    // On layer 6, when slot 0 holds anything but row 0, the four listed slot-1
                    // sprites are replaced by 71 (row 1's generation-0 sprite). The swap happens
                    // before the flip step, so a flipped avatar gets 72.
                    if (slot == 6
                            && (spriteId == 77 || spriteId == 73 || spriteId == 69 || spriteId == 75)
                            && this.itemRows[0] != 0) {
                        spriteId = 71;
                    }
                    if (flipped) {
                        // Each flipped sprite sits at the next index, which is why requireSprites
                        // adds both id and id + 1.
                        spriteId++;
                    }
                    Sprite sprite;
                    // A sprite that was not loaded leaves its layer blank.
                    if ((sprite = this.sprites[spriteId]) != null) {
                        // Only layer 5 jitters and animates. The shift added to drawX and drawY is
                        // not undone, so layers 6 and 7 and the marker move with it.
                        if (slot == 5) {
                            // The jitter applies during even periods of tick / jitterPeriod.
                            // xJitter and yJitter are 0 or 1, and x moves left instead of right
                            // when flipped.
                            if ((this.tick / this.jitterPeriod & 1L) == 0L) {
                                drawY += this.yJitter;
                                if (!flipped) {
                                    drawX += this.xJitter;
                                } else {
                                    drawX -= this.xJitter;
                                }
                            }
                            
                            // When the quotient is divisible by 3, the stored frame shows.
                            // Otherwise a new waitPeriod and frameIndex (0 to 3) are drawn and
                            // frame 0 shows. Changing waitPeriod also changes the quotient on
                            // later calls, so the timing keeps varying.
                            if(this.tick / this.waitPeriod % 3L == 0L){
                                sprite.setFrame(this.frameIndex);
                            }
                            else {
                                this.waitPeriod = (Utils.random() % 3000) + 1000;
                                this.frameIndex = Utils.random() & 3;
                                sprite.setFrame(0);
                            }
                        }
                        // Skips the paint unless the sprite's box, placed by its anchor, overlaps
                        // the screen from 0,0 to width, height.
                        if (drawX - sprite.anchorX() < clipRight && drawY - sprite.anchorY() < clipBottom
                                && drawX - sprite.anchorX() > -sprite.width()
                                && drawY - sprite.anchorY() > -sprite.height()) {
                            sprite.paint(graphics, drawX, drawY);
                        }
                    }
                }
            }

            if (!hideMarker) {
                Sprite markerSprite = null;
                if (lit) {
                    markerSprite = this.sprites[253];
                } else if (this.isRegistered()) {
                    markerSprite = this.sprites[254];
                }
                if (markerSprite != null) {
                    // The marker sits 2 pixels above the top of sprite 55 and half its width in
                    // from the anchor, mirrored when flipped. Sprite 55 is used whatever the
                    // generation or bodyVariant.
                    int markerY = drawY - this.sprites[55].anchorY() - 2;
                    int markerX;
                    if (flipped) {
                        markerX = drawX + this.sprites[55].anchorX() - (this.sprites[55].width() >> 1);
                    } else {
                        markerX = drawX - this.sprites[55].anchorX() + (this.sprites[55].width() >> 1);
                    }
                    if (markerX - markerSprite.anchorX() < clipRight && markerY - markerSprite.anchorY() < clipBottom
                            && markerX - markerSprite.anchorX() > -markerSprite.width()
                            && markerY - markerSprite.anchorY() > -markerSprite.height()) {
                        markerSprite.paint(graphics, markerX, markerY);
                    }
                }
            }
        }
    }

    /**
     * Only moves the clock; nothing is repainted here.
     */
    public final void addTicks(int ticks) {
        this.tick += ticks;
    }

    private void advanceToNextValid() {
        // Moves to the next row with a non-zero cost and a name. remainingCost becomes the summed
        // cost of every row passed, skipped ones included. For example, from row 7, if row 8 (400)
        // has no name and row 9 (400) does, remainingCost is 800. Running past the end sets -1,
        // meaning nothing is left.
        this.remainingCost = 0;
        // -1 means every row has been passed, and it never moves on from there.
        if (this.currentIndex == -1) {
            return;
        }
        int cost = 0;
        do {
            this.currentIndex++;
            if (this.currentIndex < itemTable.length) {
                cost += itemTable[this.currentIndex][1];
            }
        } while (this.currentIndex < itemTable.length
                && (itemTable[this.currentIndex][1] == 0 || !this.isSelectable(this.currentIndex)));
        if (this.currentIndex >= itemTable.length) {
            this.currentIndex = -1;
            this.remainingCost = 0;
        } else {
            this.remainingCost = cost;
        }
    }

    /**
     * Also drops pendingCount, so the snapshot and the pending list start from the same moment.
     */
    public final void saveRows() {
        this.clearPending();
        if (this.savedRows == null) {
            this.savedRows = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            this.savedRows[i] = this.itemRows[i];
        }
    }

    /**
     * True when any slot's row differs from the last saveRows snapshot.
     */
    public final boolean hasNewItems() {
        for (int i = 0; i < 5; i++) {
            if (this.savedRows[i] != this.itemRows[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any non-zero value counts as set; an index out of range reads as unset.
     */
    public final boolean isFlagSet(int index) {
        boolean set = false;
        if (index >= 0 && index < this.flags.length && this.flags[index] != 0) {
            set = true;
        }
        return set;
    }

    /**
     * Indices 0 to 4 are ignored, since initFlags owns them.
     */
    public final void setFlag(int index, int value) {
        if (index >= 5 && index < this.flags.length) {
            this.flags[index] = value;
        }
    }

    /**
     * An index out of range gives 0, the same value as an unset flag.
     */
    public final int eventValue(int index) {
        if (index >= 0 && index < this.flags.length) {
            return this.flags[index];
        }
        return 0;
    }

    public final String getNickname() {
        if (this.nickname == null) {
            return "";
        }
        return this.nickname;
    }

    /**
     * The slot index is range-checked but the row is not checked against the table or the slot
     * column.
     */
    public final void setRow(int index, int row) {
        if (index >= 0 && index < 5) {
            this.itemRows[index] = row;
        }
    }

    public final int height() {
        // The cache is static, so the first caller's generation and bodyVariant decide it for all
        // instances. An anchor of 0 is looked up again on every call.
        if (cachedHeight == 0) {
            int id = slotBoxes[2][this.generation][this.bodyVariant];
            cachedHeight = this.sprites[id].anchorY();
        }
        return cachedHeight;
    }

    /**
     * No range check; an index outside 0 to 4 throws.
     */
    public final int getRow(int index) {
        return this.itemRows[index];
    }

    /**
     * index is a slot, and the result is the value column of the row worn there.
     */
    public final int getItemValue(int index) {
        int col = (this.generation == 0) ? 5 : 9;
        return itemTable[this.itemRows[index]][col];
    }

    /**
     * Unlike getItemValue, index here is a table row, not a slot.
     */
    public final String getItemName(int index) {
        int col = (this.generation == 0) ? 2 : 6;
        return Device.text(itemTable[index][col]);
    }

    public static String slotName(int slot) {
        return Device.text(slotNameIds[slot]);
    }

    /**
     * Walks back from currentIndex (or from past the last row when it is -1) and collects the
     * names of pendingCount rows that have names, skipping rows without one. Names come newest
     * first; with currentIndex 9 and pendingCount 2, they are rows 8 and 7 when both have names.
     */
    public final String[] getRecentNames() {
        String[] names = new String[this.pendingCount];
        int remaining = this.pendingCount;
        int index = 0;
        int position = (this.currentIndex != -1) ? this.currentIndex : itemTable.length;
        while (remaining > 0) {
            if (!this.isSelectable(position - 1) && position > 0) {
                position--;
            } else {
                names[index] = this.getItemName(position - 1);
                index++;
                remaining--;
                position--;
            }
        }
        return names;
    }

    public final boolean hasPending() {
        if (this.pendingCount > 0) {
            return true;
        }
        return false;
    }

    public final void clearPending() {
        this.pendingCount = 0;
    }

    /**
     * Score plus both coin fields; getWinnings leaves out score.
     */
    public final int getTotal() {
        return this.winnings + this.bonus + this.score;
    }

    public final void addWinnings(int amount) {
        // Every unit of amount always ends up in winnings. The branches only decide how far the
        // current row's cost (remainingCost) is paid down. Progress needs session to be set, a
        // target row and a row level no higher than session.level.
        while (amount > 0) {
            if (this.currentIndex != -1 && this.remainingCost > 0
                    && itemTable[this.currentIndex][0] <= this.session.level) {
                if (itemTable[this.currentIndex][0] == this.session.level) {
                    if (amount >= this.remainingCost) {
                        this.winnings += this.remainingCost;
                        amount -= this.remainingCost;
                        this.pendingCount++;
                        this.advanceToNextValid();
                    } else {
                        this.remainingCost -= amount;
                        this.winnings += amount;
                        amount = 0;
                    }
                } else if (itemTable[this.currentIndex][0] < this.session.level) {
                    // below the current level progress costs double
                    if ((amount << 1) >= this.remainingCost) {
                        this.winnings += (this.remainingCost >> 1);
                        amount -= (this.remainingCost >> 1);
                        this.pendingCount++;
                        this.advanceToNextValid();
                    } else {
                        this.remainingCost -= (amount << 1);
                        this.winnings += amount;
                        amount = 0;
                    }
                } else {
                    this.winnings += amount;
                    amount = 0;
                }
                continue;
            }
            // Reached when nothing is left to unlock, the current cost is already paid, or the
            // row's level is above session.level.
            this.winnings += amount;
            amount = 0;
        }
    }

    public final boolean isRegistered() {
        if (!this.locked) {
            return true;
        }
        return false;
    }

    public final void setRegistered(boolean value) {
        // Passing true unlocks, and isRegistered then returns true.
        this.locked = !value;
    }

    public final int targetCost() {
        // A positive cachedTargetCost is returned as is. Otherwise the result is the current
        // row's cost, if it has a name, plus the costs of the unnamed rows directly before it.
        if (this.currentIndex != -1) {
            if (this.cachedTargetCost > 0) {
                return this.cachedTargetCost;
            }
            int cost = 0;
            int back = 1;
            // Example with cachedTargetCost 0: at row 6 (cost 315), if rows 6 and 5 both have
            // names, the loop does not run and the result is 315.
            if (this.isSelectable(this.currentIndex)) {
                cost += itemTable[this.currentIndex][1];
            }
            while (!this.isSelectable(this.currentIndex - back)) {
                cost += itemTable[this.currentIndex - back][1];
                back++;
            }
            return cost;
        }
        return 0;
    }

    /**
     * Keys used here are read back by loadFrom. loadFrom also needs an "scr" key, which this
     * method does not put. "ta" carries flags 5 and up as a digit string.
     */
    public final void toTable(Hashtable table, boolean includeGroup) {
        table.put("gen", new Integer(this.generation));
        table.put("cig", new Integer(this.currentIndex));
        table.put("sfg", new Integer(this.remainingCost));
        table.put("sc", new Integer(this.bodyVariant));
        if (includeGroup) {
            table.put("gr", this.nickname);
        }
        table.put("ta", this.buildFlagString());
        table.put("ss", new Integer(this.itemRows[4]));
        table.put("ps", new Integer(this.itemRows[3]));
        table.put("st", new Integer(this.itemRows[2]));
        table.put("hr", new Integer(this.itemRows[1]));
        table.put("ht", new Integer(this.itemRows[0]));
    }

    /**
     * Only tags with a positive count are added, each as its own table with "tag", "count" and a
     * fixed "used" of 1.
     */
    public final void collectCounts(Vector list) {
        Enumeration enumeration = this.counts.keys();
        while (enumeration.hasMoreElements()) {
            Integer tag = (Integer) enumeration.nextElement();
            Integer count = (Integer) this.counts.get(tag);
            if (count.intValue() > 0) {
                Hashtable entry = new Hashtable();
                entry.put("tag", tag);
                entry.put("used", new Integer(1));
                entry.put("count", count);
                list.addElement(entry);
            }
        }
    }

    /**
     * Each value is written as decimal with no separator. parseFlagString reads one digit per
     * flag, so the round trip holds only for values 0 to 9.
     */
    private String buildFlagString() {
        String result = "";
        for (int i = 5; i < this.flags.length; i++) {
            result = result + this.flags[i];
        }
        return result;
    }

    /**
     * Example: "120" gives an array of length 8 with flags[5] = 1, flags[6] = 2 and flags[7] = 0.
     * An empty string gives 25 zeros. Entries 0 to 4 are always 0 afterwards.
     */
    private void parseFlagString(String str) {
        if (str.length() > 0) {
            this.flags = new int[5 + str.length()];
            int i = 5;
            int j = 0;
            while (i < this.flags.length) {
                // Each character is parsed on its own as a one-digit number.
                this.flags[i] = Integer.parseInt(new StringBuffer().append("").append(str.charAt(j)).toString());
                i++;
                j++;
            }
        } else {
            this.flags = new int[25];
            for (int i = 0; i < this.flags.length; i++) {
                this.flags[i] = 0;
            }
        }
    }

    /**
     * A missing or out-of-range "gen" marks the avatar invalid but loading continues. "cig",
     * "sfg", "sc" and "scr" must be present, because they are unboxed without a check.
     */
    public final void loadFrom(Hashtable table, Vector savedCounts, boolean restoreRows) {
        this.generation = (table.get("gen") != null) ? ((Integer) table.get("gen")).intValue() : -1;
        if (this.generation != 0 && this.generation != 1) {
            this.valid = false;
        }
        this.currentIndex = ((Integer) table.get("cig")).intValue();
        this.remainingCost = ((Integer) table.get("sfg")).intValue();
        this.bodyVariant = ((Integer) table.get("sc")).intValue();
        int newScore = ((Integer) table.get("scr")).intValue();
        // Example: with score 100 and bonus 30, a newScore of 140 gives diff 40 >= 30, so the
        // bonus is dropped. A newScore of 110 gives diff 10, so the 30 moves into winnings. Either
        // way bonus ends at 0.
        if (DCTreat.syncBonus) {
            int diff = newScore - this.score;
            if (diff >= this.bonus) {
                this.bonus = 0;
            } else {
                this.winnings += this.bonus;
                this.bonus = 0;
            }
        }
        this.score = newScore;
        // Each stored row must sit in the matching slot column for this generation and have a
        // sprite id from 1 to 271. Otherwise the slot keeps its old row and the avatar is marked
        // invalid. A missing key leaves the slot as it is.
        if (restoreRows) {
            int col = (this.generation == 1) ? 8 : 4;
            int spriteCol = (this.generation == 1) ? 7 : 3;
            int row;
            row = (table.get("ss") != null) ? ((Integer) table.get("ss")).intValue() : -1;
            if (row > -1) {
                if (itemTable[row][col] != 4 || itemTable[row][spriteCol] <= 0 || itemTable[row][spriteCol] >= 272) {
                    this.valid = false;
                } else {
                    this.setRow(4, row);
                }
            }
            row = (table.get("ps") != null) ? ((Integer) table.get("ps")).intValue() : -1;
            if (row > -1) {
                if (itemTable[row][col] != 3 || itemTable[row][spriteCol] <= 0 || itemTable[row][spriteCol] >= 272) {
                    this.valid = false;
                } else {
                    this.setRow(3, row);
                }
            }
            row = (table.get("st") != null) ? ((Integer) table.get("st")).intValue() : -1;
            if (row > -1) {
                if (itemTable[row][col] != 2 || itemTable[row][spriteCol] <= 0 || itemTable[row][spriteCol] >= 272) {
                    this.valid = false;
                } else {
                    this.setRow(2, row);
                }
            }
            row = (table.get("hr") != null) ? ((Integer) table.get("hr")).intValue() : -1;
            if (row > -1) {
                if (itemTable[row][col] != 1 || itemTable[row][spriteCol] <= 0 || itemTable[row][spriteCol] >= 272) {
                    this.valid = false;
                } else {
                    this.setRow(1, row);
                }
            }
            row = (table.get("ht") != null) ? ((Integer) table.get("ht")).intValue() : -1;
            if (row > -1) {
                if (itemTable[row][col] != 0 || itemTable[row][spriteCol] <= 0 || itemTable[row][spriteCol] >= 272) {
                    this.valid = false;
                } else {
                    this.setRow(0, row);
                }
            }
        }
        this.nickname = (String) table.get("gr");
        this.parseFlagString((String) table.get("ta"));
        // Saved counts overwrite matching tags and add new ones. Tags already held but absent from
        // the vector are kept, and null or empty entries are skipped.
        if (savedCounts != null) {
            for (int i = 0; i < savedCounts.size(); i++) {
                Hashtable entry;
                if ((entry = (Hashtable) savedCounts.elementAt(i)) == null || entry.isEmpty()) {
                    continue;
                }
                Integer tag = (Integer) entry.get("tag");
                Integer count = (Integer) entry.get("count");
                this.counts.put(tag, count);
            }
        }
        // A loaded row without a name is stepped past before the target cost is recomputed.
        if (this.currentIndex != -1) {
            if (!this.isSelectable(this.currentIndex)) {
                this.advanceToNextValid();
            }
            this.cachedTargetCost = this.computeTargetCost();
        }
    }

    public final String getSessionName() {
        if (this.session != null) {
            return this.session.name;
        }
        return null;
    }

    /** The level of the world the avatar lives in, 1 to 5; items unlock up to it. */
    public final int getLevel() {
        return this.session.level;
    }

    /**
     * Also gives -1 while the current row's level is above session.level, so rows the world has
     * not reached yet are hidden.
     */
    public final int getCurrentIndex() {
        if (this.currentIndex == -1) {
            return -1;
        }
        if (itemTable[this.currentIndex][0] > this.session.level) {
            return -1;
        }
        return this.currentIndex;
    }

    public final int itemSlot(int index) {
        // Returns the slot column, not the value column that getItemValue reads.
        int col = (this.generation == 0) ? 4 : 8;
        return itemTable[index][col];
    }

    public final void assignRow(int slot, int occurrence) {
        // occurrence counts the table rows of the slot from 0. In generation 0, slot 1 occurrence 0
        // is table row 1, and occurrence 1 is row 8. If there is no match, nothing changes.
        int matchCount = 0;
        int col = (this.generation == 0) ? 4 : 8;
        for (int i = 0; i < itemTable.length; i++) {
            int value;
            if ((value = itemTable[i][col]) == slot && matchCount == occurrence) {
                this.itemRows[slot] = i;
                return;
            }
            if (value == slot) {
                matchCount++;
            }
        }
    }

    /**
     * Counts rows before currentIndex, leaving out row 0. Example: currentIndex 6 gives 5. Once
     * every row is passed, the result is the table length minus 1, which is 40.
     */
    public final int unlockedCount() {
        if (this.currentIndex == -1) {
            return itemTable.length - 1;
        }
        return this.currentIndex - 1;
    }

    /**
     * An index out of range is never selectable. The cache is static and keyed by the generation's
     * name column, so each generation's answer is worked out once per row and then shared.
     */
    private boolean isSelectable(int index) {
        if (index >= 0 && index < itemTable.length) {
            if (selectableCache == null) {
                selectableCache = new byte[itemTable.length][];
            }
            if (selectableCache[index] == null) {
                selectableCache[index] = new byte[itemTable[index].length];
            }
            int col = (this.generation == 0) ? 2 : 6;
            // 0 = not checked yet, 1 = no name, 2 = has a name
            if (selectableCache[index][col] == 0) {
                selectableCache[index][col] = 1;
                if (this.getItemName(index).length() > 0) {
                    selectableCache[index][col] = 2;
                }
            }
            if (selectableCache[index][col] == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A tag not seen before starts at 1.
     */
    public final void incrementCount(int tag) {
        Integer current = (Integer) this.counts.get(new Integer(tag));
        int count = 0;
        if (current != null) {
            count = current.intValue();
        }
        count++;
        this.counts.put(new Integer(tag), new Integer(count));
    }

    /**
     * Resets which flags have been picked and fills flags 0 to 4 by comparing this avatar with
     * other.
     */
    public final void initFromOther(Avatar other) {
        this.used = new boolean[25];
        this.initFlags(other);
    }

    /**
     * Returns a random index of a set flag that has not been picked yet and marks it as picked, or
     * -1 when none is left.
     */
    public final int pickRandomFlag() {
        if (this.isAllUsed()) {
            return -1;
        }
        while (true) {
            int index = Utils.random() % 25;
            if (this.isFlagSet(index) && !this.used[index]) {
                this.used[index] = true;
                return index;
            }
            
        }
    }

    /**
     * Each step is worth 25 coins; 3 steps add 75 through addWinnings, so they also pay toward the
     * next item.
     */
    public final void advanceBy(int steps) {
        this.addWinnings(steps * 25);
        this.movedTotal += steps;
        this.moved = true;
    }

    /**
     * True when every set flag has already been picked, and also when no flag is set.
     */
    public final boolean isAllUsed() {
        for (int i = 0; i < this.used.length; i++) {
            if (!this.used[i] && this.isFlagSet(i)) {
                return false;
            }
        }
        return true;
    }

    public final int pickIndex(boolean first) {
        boolean found = false;
        // Returns -1 unless some flag from the starting index on is 0. first picks from 0 to 24,
        // otherwise from 5 to 24.
        for (int i = first ? 0 : 5; i < this.flags.length; i++) {
            if (this.flags[i] == 0) {
                found = true;
            }
        }
        if (!found) {
            return -1;
        }
        int index;
        // Keeps drawing random indices until it lands on an unset flag.
        while (true) {
            if (first) {
                index = Utils.random() % 25;
            } else {
                index = (Utils.random() % 20) + 5;
            }
            if (!this.isFlagSet(index)) {
                return index;
            }
        }
    }

    /**
     * Every one of flags 0 to 4 ends up 1 or 2, never 0, so isFlagSet is true for all five
     * afterwards. flags[0] is 1 only on a coin flip when some items are counted and some tags are
     * not; it is forced to 1 when every tag is counted.
     */
    private void initFlags(Avatar other) {
        this.flags[0] = (this.getTotalCount() > 0 && this.counts.size() < DCTreat.tagNames.size()
                && (Utils.random() & 1) == 1) ? 1 : 2;
        if (DCTreat.tagNames.size() == this.counts.size()) {
            this.flags[0] = 1;
        }
        // Flags 1 and 3 are pure coin flips. Flags 2 and 4 are 1 only when this avatar is strictly
        // ahead of other.
        this.flags[1] = (Utils.random() & 1) == 1 ? 1 : 2;
        this.flags[2] = this.getTotal() > other.getTotal() ? 1 : 2;
        this.flags[3] = (Utils.random() & 1) == 1 ? 1 : 2;
        this.flags[4] = this.getTotalCount() > other.getTotalCount() ? 1 : 2;
    }

    /**
     * Sums every count, including zeros. A null table gives 0.
     */
    public final int getTotalCount() {
        if (this.counts == null) {
            return 0;
        }
        Enumeration enumeration = this.counts.keys();
        int total = 0;
        while (enumeration.hasMoreElements()) {
            Integer tag = (Integer) enumeration.nextElement();
            int value = ((Integer) this.counts.get(tag)).intValue();
            total += value;
        }
        return total;
    }

    public final int getCount(int tag) {
        if (this.counts == null) {
            return 0;
        }
        Integer value;
        if ((value = (Integer) this.counts.get(new Integer(tag))) == null) {
            return 0;
        }
        return value.intValue();
    }

    /**
     * Picks a random occurrence (0 to 4) among the slot's rows. When that row is the one worn or
     * has no name, the target moves to the next occurrence. If none fits, it falls back to the
     * first named row other than the worn one, and to row 0 when no such row exists.
     */
    public final String dislikedItem(int slot) {
        int target = Utils.random() % 5;
        int col = (this.generation == 0) ? 4 : 8;
        int fallback = 0;
        int occurrence = 0;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][col] == slot) {
                if (fallback == 0 && i != this.getRow(slot) && this.isSelectable(i)) {
                    fallback = i;
                }
                if (occurrence == target) {
                    if (i != this.getRow(slot) && this.isSelectable(i)) {
                        return this.getItemName(i);
                    }
                    target++;
                }
                occurrence++;
            }
        }
        return this.getItemName(fallback);
    }

    /**
     * Name of the row worn in that slot.
     */
    public final String likedItem(int index) {
        return this.getItemName(this.getRow(index));
    }

    /**
     * With useCounts true, picks a random tag that has a count, so counts must not be empty or the
     * modulo divides by zero. Otherwise it picks a random tag from DCTreat.tagNames that this
     * avatar has not counted, or returns "" when every tag is counted. Either way the result is
     * the first name in that tag's vector.
     */
    public final String pickName(boolean useCounts) {
        if (useCounts) {
            int target = Utils.random() % this.counts.size();
            Enumeration enumeration = this.counts.keys();
            int count = 0;
            while (enumeration.hasMoreElements() && count <= target) {
                Integer tag = (Integer) enumeration.nextElement();
                if (count == target) {
                    return (String) ((Vector) DCTreat.tagNames.get(tag)).elementAt(0);
                }
                count++;
            }
        } else {
            if (DCTreat.tagNames.size() == this.counts.size()) {
                return "";
            }
            int target = Utils.random() % (DCTreat.tagNames.size() - this.counts.size());
            Enumeration enumeration = DCTreat.tagNames.keys();
            int count = 0;
            while (enumeration.hasMoreElements() && count <= target) {
                Integer tag = (Integer) enumeration.nextElement();
                // Counted tags raise target along with count, so they are stepped over without
                // using up the random pick.
                if (this.getCount(tag.intValue()) > 0) {
                    target++;
                    count++;
                    continue;
                }
                if (count == target) {
                    return (String) ((Vector) DCTreat.tagNames.get(tag)).elementAt(0);
                }
                count++;
            }
        }
        return "";
    }

    /**
     * Only flags that are 0 here take other's value, so answers already given are kept. A null
     * other changes nothing.
     */
    public final void mergeFrom(Avatar other) {
        if (other != null) {
            for (int i = 0; i < this.flags.length; i++) {
                if (this.flags[i] == 0) {
                    this.flags[i] = other.eventValue(i);
                }
            }
            if (DCTreat.copyGroupName) {
                this.nickname = other.nickname;
            }
            this.mergeState(other);
        }
    }

    /**
     * The bonus is settled as in loadFrom, using other.score, but the new score is other's full
     * total, including its winnings and bonus. Example: score 100, bonus 30 and other.score 150
     * give diff 50 >= 30, so the bonus is dropped.
     */
    public final void mergeScore(Avatar other) {
        int newScore = other.getTotal();
        int diff = other.score - this.score;
        if (diff >= this.bonus) {
            this.bonus = 0;
        }
        else {
            this.winnings += this.bonus;
            this.bonus = 0;
        }
        
        this.score = newScore;
    }

    /**
     * Progress only moves forward. The further currentIndex is taken, and other having finished
     * (-1) finishes this one too. When this avatar is already at -1 it stays there.
     */
    public final void mergeState(Avatar other) {
        if (this.currentIndex != -1 && other.currentIndex != -1 && this.currentIndex < other.currentIndex) {
            this.currentIndex = other.currentIndex;
            this.remainingCost = other.remainingCost;
            this.cachedTargetCost = this.computeTargetCost();
        } else if (this.currentIndex != -1 && other.currentIndex == -1) {
            this.currentIndex = -1;
            this.remainingCost = 0;
            this.cachedTargetCost = 0;
        }
        // Each tag in DCTreat.tagNames ends at the larger of the two counts. Tags held here that
        // are missing from DCTreat.tagNames are left as they are.
        Enumeration enumeration = DCTreat.tagNames.keys();
        while (enumeration.hasMoreElements()) {
            Integer tag = (Integer) enumeration.nextElement();
            Integer otherCount = new Integer(other.getCount(tag.intValue()));
            if (this.counts.containsKey(tag)) {
                if (this.getCount(tag.intValue()) < other.getCount(tag.intValue())) {
                    this.counts.remove(tag);
                    this.counts.put(tag, otherCount);
                }
            } else if (other.getCount(tag.intValue()) > 0 && otherCount.intValue() > 0) {
                this.counts.put(tag, otherCount);
            }
        }
    }

    public static int itemCount() {
        return itemTable.length;
    }

    /**
     * Example: index 37 is bit 5 of word 1. With two words, indices above 63 throw.
     */
    public static boolean isBitSet(int index) {
        boolean set = false;
        if ((bitWords[index >> 5] & (1 << (index & 31))) != 0) {
            set = true;
        }
        return set;
    }

    public static void setBit(int index, boolean value) {
        if (value) {
            bitWords[index >> 5] |= (1 << (index & 31));
        } else {
            bitWords[index >> 5] &= ~(1 << (index & 31));
        }
    }

    public static void clearBits() {
        for (int i = 0; i < bitWords.length; i++) {
            bitWords[i] = 0;
        }
    }

    /**
     * Sets the bits of the pendingCount rows just before currentIndex (or before the table end),
     * skipping rows without a name. Unlike getRecentNames, it does not reach further back past
     * unnamed rows. Example: currentIndex 9 and pendingCount 2 mark rows 7 and 8. pendingCount is
     * left as it is.
     */
    public final void commitPending() {
        int remaining = this.pendingCount;
        int position = (this.currentIndex != -1) ? this.currentIndex : itemTable.length;
        while (remaining > 0) {
            if (this.isSelectable(position - remaining)) {
                setBit(position - remaining, true);
            }
            remaining--;
        }
    }

    /**
     * Coins without score, unlike getTotal.
     */
    public final int getWinnings() {
        return this.winnings + this.bonus;
    }

    private int computeTargetCost() {
        // Sums costs from the current row backwards until the total reaches remainingCost, never
        // including row 0. For example, at row 9 with remainingCost 800, rows 9 and 8 give 800. If
        // remainingCost does not exceed the current row's cost, the result is 0.
        int count = 0;
        if (this.currentIndex != -1) {
            int index = this.currentIndex;
            if (this.remainingCost > itemTable[this.currentIndex][1]) {
                while (this.remainingCost > count && index > 0) {
                    count += itemTable[index][1];
                    index--;
                }
            }
        }
        return count;
    }
}
