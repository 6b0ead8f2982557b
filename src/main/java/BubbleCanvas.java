/*
 * Runs a bubble-shooter game on a full-screen MIDP canvas. One Runnable thread ticks the game
 * logic, requests repaints at 25 frames per second, and paint draws whichever screen screenState
 * selects: intro, menus, difficulty choice, staged loading, play, game over, name entry, high
 * scores or text pages. Play keeps a 24 by 16 staggered grid that gains a row from a prepared
 * block buffer at a shrinking interval. Shots pop same-coloured groups, recolour neighbours or
 * bring objects down, and a connectivity search drops cells cut off from the top row and stones.
 * Key events become bit masks in static fields that each screen polls once per frame, and scores
 * and a suspended game persist in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Instance state is shared between the game thread and the UI thread's paint callback. The tick in
 * run and paint both hold this object's lock, so play fields change inside one of them at a time.
 * The key handlers write the static key masks without the lock.
 */
public final class BubbleCanvas extends Canvas implements Runnable {
    /**
     * Set on the Graphics before the text screen's lines are drawn, although drawText renders
     * every line from the bitmap strips rather than with Graphics text calls.
     */
    private static final Font rulesFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Identity of the one loop allowed to run. It is volatile so run's loop sees stop2 clearing
     * it, or start2 replacing it, without taking the lock.
     */
    private volatile Thread gameThread;
    // left/right inset of the hero sprite for each hero frame
    private static final byte[][] spriteBounds = {{5, -5}, {5, -2}, {2, -2}, {5, -5}, {6, -3}, {0, -3}, {7, -4}, {12, -3}, {5, -1}, {1, 1}, {2, -2}, {3, -3}, {4, -6}, {4, -10}, {1, -5}, {6, -4}, {3, -6}, {3, 0}, {5, -5}, {2, -5}, {2, -1}};

    // top of the hero sprite in five horizontal segments, per hero frame
    private static final byte[][] rowYOffsets = {{8, 8, 9, 6, 8}, {5, 4, 8, 12, 19}, {3, 3, 9, 10, 14}, {6, 6, 9, 4, 16}, {4, 2, 7, 11, 22}, {17, 3, 5, 11, 16}, {6, 4, 4, 5, 19}, {-1, -1, -1, 10, 15}, {14, 7, 3, 12, 18}, {11, 7, 8, 7, 11}, {14, 2, 6, 4, 15}, {8, 5, 9, 5, 9}, {19, 6, 4, 4, 7}, {15, 10, -1, -1, -1}, {18, 12, 3, 7, 14}, {16, 6, 9, 5, 8}, {22, 11, 7, 2, 4}, {16, 11, 5, 1, 17}, {8, 7, 9, 7, 8}, {19, 12, 8, 4, 5}, {14, 10, 9, 3, 3}};
    // per aim direction: missile step x, missile step y, gun offset x, gun offset y
    private final int[][] heroOffsets = {{-6, 0, -13, 10}, {-4, -2, -9, -3}, {-2, -4, 3, -12}, {0, -6, 18, -18}, {2, -4, 33, -12}, {4, -2, 45, -3}, {6, 0, 49, 10}};

    /**
     * Added to heroPos to pick the hero frame during the recoil after a shot; updateShot steps
     * walkIndex through the 11 entries. Values stay within 0..2, so heroPos (at most 18) plus an
     * entry never passes 20, the last of the 21 rows in spriteBounds and rowYOffsets.
     */
    private final byte[] walkFrames = {0, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1};
    /**
     * Offsets inside a five-frame group of heroExtraSprite for the 12-frame hero animations: the
     * group starts at 0 for the appearance, at 5 for being hit and at 10 for dying.
     */
    private final byte[] animFrames = {0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 4, 4};
    /**
     * Maps a countdown of 0..18 to an animation step 0..4, so a five-frame burst lasts 19 game
     * frames; shotTimer, rowDropTimers and chainTimer index it. The draw methods subtract the step
     * from the group's last frame, so as a countdown falls the frames play forward.
     */
    private final byte[] missileFrames = {0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4};
    /**
     * 10 entries, indexed by colorChangeTimer 9..0 during a colour change.
     */
    private final byte[] bubbleFrames = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    /**
     * Position in walkFrames; updateShot advances it only while heroMoving and puts it back to 0
     * when the recoil ends.
     */
    private byte walkIndex;
    /**
     * Position in animFrames for whichever hero animation runs while playing is false; each branch
     * resets it to 0 when its animation finishes.
     */
    private byte animIndex;
    /**
     * Cell contents, row 0 at the top to row 23, columns 0 to 15. -1 is empty, 0 to 5 are targets
     * a shot can recolour, 6 is a stone and 7 a heart. A shot of colour c matches only the value c
     * + 1, so only 1 to 5 can pop. A row's horizontal offset follows the parity of row + rowShift.
     */
    private byte[][] grid;

    /**
     * Five templates of six rows by 16 columns, in grid values; fillBlockRows copies from here
     * when randomBlock is below layoutThreshold.
     */
    private final byte[][][] levelLayouts = {
            {{3, 3, 3, 3, 3, 5, 1, 1, 1, 0, 1, 1, 4, 7, 4, 2}, {3, 3, 3, 3, 5, 5, 1, 1, 0, 0, 2, 2, 1, 0, 1, 1}, {3, 3, 3, 3, 5, 5, 5, -1, -1, 2, 2, 2, 4, 7, 4, 2}, {3, 3, 3, 5, 5, 5, 5, 4, 4, 4, 1, 1, 1, 0, 1, 1}, {1, 1, -1, 0, 0, 3, 3, 4, 7, 4, 2, 4, 5, 5, 5, 5}, {1, 1, -1, 1, 3, 3, 3, 4, 4, 2, 2, 4, 1, 0, 1, 1}},
            {{4, 4, 4, 4, 4, 5, 5, 5, 2, 2, 2, 6, 5, 5, 5, 5}, {4, 4, 4, 4, 0, 7, 7, 0, 1, 1, 1, 1, 1, 0, 1, 1}, {4, 4, 4, 4, 5, 2, 2, 2, 3, 1, 1, 1, 1, 0, 1, 1}, {5, 5, 5, 5, -1, -1, -1, -1, 3, 3, 3, 3, 5, 5, 5, 5}, {5, 5, 5, 5, -1, -1, -1, -1, -1, 3, 3, 3, 1, 0, 1, 1}, {5, 5, 5, 0, 0, 0, 0, 0, 3, 3, 3, 3, 5, 5, 5, 5}},
            {{5, 5, 5, 2, 2, 2, 2, 3, 3, 3, 3, 3, 1, 0, 1, 1}, {5, 5, 5, 2, 3, 3, 0, 3, 3, 4, 3, 3, 5, 5, 3, 1}, {3, 3, 3, 5, 3, 7, 3, 0, 3, 4, 4, 3, 1, 0, 1, 1}, {3, 3, 5, 5, 3, 3, 0, 0, 3, 4, 4, 3, 1, 5, 5, 3}, {3, 3, 5, 5, 1, 1, 1, 1, 3, 3, 3, 3, 5, 5, 3, 1}, {3, 5, 5, 1, 1, 1, 1, 1, 3, 3, 3, 3, 5, 5, 3, 3}},
            {{5, 5, 5, 5, 1, 5, 5, 5, 2, 2, 3, 3, 4, 2, 2, 1}, {5, 5, 5, 5, 1, 5, 5, 2, 2, 2, 3, 3, 1, 4, 2, 2}, {5, 5, 5, 5, -1, 1, 1, 2, 2, 2, 2, 3, 1, 4, 2, 2}, {4, 4, 4, 4, 2, 2, 1, 1, 4, 4, 4, 4, 4, 2, 2, 1}, {4, 4, 7, 4, 4, 2, 2, 4, 4, 4, 4, 4, 1, 4, 2, 2}, {4, 4, 4, 4, 4, 2, 2, 3, 3, 3, 3, 3, 4, 2, 2, 3}},
            {{6, 6, 1, 1, 5, 5, 5, 7, 2, 2, 2, 1, 5, 3, 5, 2}, {1, 2, 2, 2, 3, 5, 5, 5, 4, 2, 2, 1, 5, 3, 5, 2}, {2, 2, 1, 1, 1, 3, 5, 3, 5, 2, 2, 2, 5, 3, 5, 2}, {7, -1, -1, 6, 5, 5, 5, 2, 2, 3, 3, 2, 5, 2, 2, 3}, {1, 1, 0, 0, 0, 3, 3, 1, 1, 1, 2, 3, 1, 1, 2, 3}, {2, 2, 0, 2, 3, 3, 1, 1, 1, 2, 3, 3, 1, 1, 1, 2}}};

    /**
     * Second family of five six-row templates, used when randomBlock is at or above
     * layoutThreshold.
     */
    private final byte[][][] blockSets = {
            {{6, 6, 3, 3, 3, 3, 0, 4, 3, 4, 4, 4, 6, 6, 3, 3}, {1, 1, 3, 3, 3, 0, 4, 4, 3, 4, 4, 4, 1, 3, 3, 3}, {1, 1, 1, 3, 0, 0, 3, 3, 3, 3, 6, 6, 3, 0, 0, 3}, {1, 1, 1, 1, 0, 0, 0, 0, 0, 5, 5, 5, 1, 1, 1, 0}, {2, 2, 2, 2, 0, 2, 5, 0, 0, 5, 5, 5, 0, 2, 5, 0}, {2, 2, 2, 2, 2, 5, 5, 0, 0, 5, 5, 5, 2, 2, 5, 5}},
            {{1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 2, 0, 0, 0}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 2, 3, 3, 1, 2, 0, 0}, {4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 0, 0, 0, 5}, {4, 2, 0, 0, 7, 7, 7, 0, 0, 2, 5, 5, 2, 0, 0, 7}, {4, 4, 2, 0, 0, 0, 0, 0, 0, 2, 5, 5, 0, 0, 0, 2}, {6, 3, 3, 3, 3, 4, 4, 3, 3, 3, 6, 5, 4, 3, 3, 3}},
            {{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 3, 5, 2}, {0, 0, 3, 5, 2, 2, 2, 2, 2, 3, 3, 3, 0, 3, 5, 2}, {0, 7, 0, 3, 5, 2, 2, 2, 2, 3, 3, 3, 3, 5, 2, 2}, {3, 3, 3, 5, 5, 2, 2, 2, 3, 6, 6, 6, 2, 2, 3, 6}, {1, 1, 1, 1, 1, 5, 2, 2, 3, 3, 2, 2, 5, 2, 2, 3}, {-1, -1, 1, 1, 1, 5, 2, 2, 1, 1, 1, 1, 1, 1, 5, 2}},
            {{2, 2, 2, 5, 5, 5, 3, 3, 5, 5, 5, 5, 2, 5, 5, 5}, {5, 5, 5, 5, 5, -1, 5, 5, 5, 5, 5, 5, 5, 5, 5, -1}, {0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 5, 5, 0}, {1, 1, 1, 1, 5, 5, 5, 3, 3, 3, 2, 2, 5, 5, 3, 3}, {1, 1, 7, 1, 1, 0, 0, 0, 3, 3, 2, 2, 0, 0, 0, 3}, {1, 1, 1, 0, 0, 0, 0, 0, -1, 2, 2, 6, 0, 0, -1, 2}},
            {{2, 2, 2, 4, 4, 5, 1, 1, 0, 0, 6, 6, 4, 5, 1, 1}, {0, 0, 2, 0, 4, 1, 0, 0, 2, 2, 1, 1, 0, 2, 2, 1}, {0, 2, 2, 0, 4, 4, 1, 2, 2, 6, 2, 1, 4, 4, 1, 2}, {2, 0, 2, 5, 2, 4, 1, 2, 0, 0, 0, 6, 4, 1, 2, 0}, {7, 0, 4, 2, 2, 3, 4, 2, 6, 6, 1, 1, 3, 4, 2, 6}, {1, 1, 3, 2, 2, 1, 4, 2, 2, 3, 1, 2, 2, 2, 3, 1}}};
    /**
     * Cut-off compared with randomBlock (0..9) when rows are prepared: 7 on easy, 5 on normal, 3
     * on hard. Both drawDifficultyMenu and loadGame set it from the difficulty before play.
     */
    private byte layoutThreshold;
    /**
     * Per-cell state beside grid. 0 is idle, -2 queued for a flood, -4 popping on its row's timer,
     * -5 the popped cell that was hit, -6 hit by an off-colour shot and -7 changing colour.
     * updateShot replaces it with a fresh all-zero array on every hit, and pushRow shifts it down
     * together with grid.
     */
    private byte[][] cellState;
    /**
     * Working copy of cellState for the loose-cell search. Its marks (-2 queued, -8 reached, 1
     * unsupported heart, 7 top-row heart) stay out of the animation states that drawBoard reads
     * from cellState.
     */
    private byte[][] scratchState;
    /**
     * Static so the static licence helpers can read application properties; the constructor sets
     * it before checkLicense runs.
     */
    public static SmileVilleBubble midlet = null;
    /**
     * One background per difficulty. Screens load only the ones they draw and null them on
     * leaving, to keep the heap small.
     */
    private Image[] backgrounds;

    private Image heroImage;
    /**
     * 54 by 40 frames, positioned with its top 60 px above the bottom edge; the frame is heroPos
     * plus the current walkFrames entry.
     */
    private Sprite heroSprite;
    private Image heroExtraImage;
    /**
     * Same frame size as heroSprite. It holds the appearance group (0), the hit group (5), the
     * death group (10) and frame 14, which slides down after death.
     */
    private Sprite heroExtraSprite;
    private Image markImage;
    /**
     * Marker of the current shot colour, drawn at the gun position for the aim while the hero is
     * not recoiling.
     */
    private Sprite markSprite;
    private Image missileImage;
    /**
     * 10 px missile whose frame is flyingColor.
     */
    private Sprite missileSprite;
    private Image targetsImage;
    /**
     * 18 by 18 target frames, five per grid value below 6; drawTarget, drawColorChange and the
     * loading progress row all draw through it.
     */
    private Sprite targetSprite;
    private Image objectsImage;
    /**
     * 52 by 52 frames for the three falling objects, frame 0 to 2.
     */
    private Sprite objectSprite;
    private Image bullseyeImage;
    private Sprite bullseyeBoomSprite;
    private Image offtargetBoomImage;
    private Sprite offtargetBoomSprite;
    private Image targetExplosionImage;
    private Sprite targetExplosionSprite;
    private Image currentBubbleImage;
    /**
     * Large swatch of the current shot colour in the bottom-left corner of the HUD.
     */
    private Sprite currentBubbleSprite;
    private Image nextBubbleImage;
    /**
     * Small swatch of the next shot colour, drawn beside the current one.
     */
    private Sprite nextBubbleSprite;
    private Image lifeImage;
    private Image energyImage;
    private Image mapImage;
    private Image okImage;
    private Image parchmentImage;
    private Image arrowImage;
    /**
     * Countdown for the bullseye burst on the hit cell of a matching shot. It is set to 18, and
     * updateAndDraw lowers it by one each frame to -1, the idle value.
     */
    private byte chainTimer;
    /**
     * Countdown for the off-colour burst. It is set to 19, but updateAndDraw lowers it before
     * drawBoard runs, so the first frame drawn reads index 18.
     */
    private byte shotTimer;
    /**
     * Threshold compared with rowDropTimers: a popping row shows its explosion only once its own
     * timer has fallen to this value. It is set to 18 and never counted down.
     */
    private byte dropTimer;
    /**
     * Countdown 9..0 for the recolour animation. At 0, drawBoard commits the new colour to every
     * cell in state -7 and returns it to idle.
     */
    private byte colorChangeTimer;
    /**
     * One countdown per row for popping cells. Rows farther from the hit row start 2 frames higher
     * for each row of distance, so the explosion spreads outward from the hit.
     */
    private byte[] rowDropTimers;
    /**
     * Shared by randomColor and dropObject. resetLevel sets it to null and initGame creates it
     * again, so both helpers depend on initGame having run after resetLevel.
     */
    private static Random random;
    private long score;
    /**
     * Score padded with leading zeros to at least seven digits and drawn with the digit strip.
     */
    private String scoreText;
    /**
     * True while a missile is in flight; firing is refused until the missile hits, stops or leaves
     * the screen.
     */
    private boolean shooting;
    /**
     * True while the hero accepts input. It is false before the first key and during the
     * appearance, hit and death animations.
     */
    public static boolean playing = false;
    /**
     * False from initGame until the first key, which is spent only on starting the timers.
     */
    public static boolean started = false;
    /**
     * While set, run skips updateShot. Game over and leaving for the main menu from the pause menu
     * set it; building or loading a level clears it.
     */
    public static boolean paused = false;
    /**
     * Selects the hit animation while playing is false. It is cleared when energy reaches 0, so
     * the death branch runs instead.
     */
    private boolean heroHit;
    /**
     * True during the recoil after a shot; the colour marker is hidden until the walkFrames
     * sequence ends.
     */
    private boolean heroMoving;
    /**
     * Aim as a multiple of 3 from 0 to 18. heroPos / 3 picks the heroOffsets row: 0 fires left, 3
     * straight up and 6 right. The start value 9 is straight up.
     */
    private int heroPos;
    /**
     * Aim row at fire time; it chooses the probe offsets while the missile looks for a cell.
     */
    private int shotDirection;
    /**
     * Left edge of the hero's 54 px frame. The frame's visible span, not the frame itself, is
     * clamped to the screen.
     */
    private int heroX;
    /**
     * Pixels the hero has slid down after death, 0 to 60, also used as a frame counter for that
     * slide.
     */
    private byte deathCounter;
    private int missileX;
    private int missileY;
    /**
     * missileDxIndex and missileDyIndex are both set to the aim row at fire time; each tick adds
     * heroOffsets[index][0] to x and heroOffsets[index][1] to y.
     */
    private int missileDxIndex;
    private int missileDyIndex;
    private int missileStartX;
    private int missileStartY;
    /**
     * Colour 0..4 of the missile in flight; it stays set after the missile stops because the
     * recolour and the bursts read it.
     */
    private byte flyingColor;
    /**
     * currentColor and nextColor form a two-step queue: fire moves next into current and draws a
     * new next.
     */
    private byte currentColor;
    private byte nextColor;
    /**
     * targetCol and targetRow hold the cell under the missile's last probe; markCell's off-colour
     * rule reads the hit cell through them.
     */
    private int targetCol;
    private int targetRow;
    /**
     * Screen shown by paint: 0 initGame, 1 play, 2 menu, 3 intro, 4 text pages, 5 difficulty
     * choice, 6 name entry, 7 high scores, 8 loading, 9 game over.
     */
    public int screenState;
    /**
     * Cells cut loose by the connectivity search, falling with acceleration until they touch the
     * hero or leave the screen. Row pushes wait while the list is not empty.
     */
    private Vector flyingBubbles;
    /**
     * Objects falling towards the hero after a stone hit, a miss or an idle spell.
     */
    private Vector droppingItems;
    /**
     * Number of queued (-2) cells a flood loop still has to process; each flood loop repeats until
     * it is back to 0.
     */
    private byte pendingCount;
    /**
     * Cells popped by the current shot. The same updateShot call scores them and resets the count.
     */
    private byte poppedCount;
    /**
     * Cells still playing a pop animation. drawBoard lowers it as each cell empties, and
     * noPoppingBubbles reads it to decide whether the board is idle.
     */
    private byte bubbleCount;
    /**
     * Rule selector for markCell: -5 matching flood, -6 recolour, -9 loose-cell search. updateShot
     * resets it to 0 at the start of each tick.
     */
    private byte actionMode;
    /**
     * Time of the last shot or object drop, used for the idle object drop on normal and hard. Name
     * entry reuses it as the time of the last multi-tap key.
     */
    private long lastShotTime;
    /**
     * Time of the last row push during play and of the last step during loading. Pausing and
     * respawning move it forward.
     */
    private long lastTickTime;
    /**
     * Loading step in state 8. During play it counts row pushes, so every fifth one speeds up the
     * interval.
     */
    private int stepCounter;
    /**
     * Milliseconds between timed row pushes.
     */
    private int dropInterval;
    /**
     * Parity offset of the staggered rows. Each push raises it by one, so a row keeps its
     * horizontal offset as it moves down. initGame sets it to the number of occupied rows.
     */
    private int rowShift;
    /**
     * 0 easy, 1 normal, 2 hard. The value 3 is only written to the save to mark a finished game.
     */
    private byte difficulty;
    private byte lives;
    /**
     * 0 to 9; the HUD draws 6 px of bar per point.
     */
    private byte energy;
    /**
     * Twelve prepared rows in grid values, fed into the board from blockRow downward.
     */
    private byte[][] blockBuffer;
    /**
     * Index of the next blockBuffer row to push; below 0 the buffer is refilled.
     */
    private byte blockRow;
    /**
     * randomBlock picks the template family and randomLayout the template within it, for the
     * six-row block being prepared.
     */
    private int randomBlock;
    private int randomLayout;
    /**
     * Set by hits and row pushes. While it is set, row pushes wait; once the board is idle,
     * updateShot runs the loose-cell search and clears it.
     */
    private boolean boardDirty;
    /**
     * Difficulty shown on the difficulty and high-score screens, wrapping within 0..2.
     */
    private byte difficultyIndex;
    /**
     * Horizontal centre of the sliding map image.
     */
    private int mapX;
    /**
     * Step 0..13 of the pointer's bobbing over the map.
     */
    private byte arrowFrame;
    /**
     * Top of the sliding title text; it starts one font height above the screen.
     */
    private int titleY;
    /**
     * Distance of the lower labels from the bottom edge, raised 4 px per frame while they slide
     * in.
     */
    private int bottomY;
    /**
     * True while the difficulty screen slides in or waits for a choice; false once the slide-out
     * has begun.
     */
    private boolean slidingIn;
    /**
     * X of the font strip drawn as a letter picker, kept between tableMinX and tableMaxX.
     */
    private int tableX;
    private int tableMinX;
    private int tableMaxX;
    /**
     * Left edge of the cursor box over the picker strip.
     */
    private int cursorX;
    /**
     * Cursor position at which LEFT and RIGHT scroll the strip instead of moving the cursor.
     */
    private int cursorMidX;
    /**
     * Width of one picker letter, 8 px.
     */
    private byte letterWidth;
    /**
     * Name being typed, at most 7 characters.
     */
    private String playerName;
    /**
     * Table row taken by the new score, or -1 while it is not yet placed or placing failed.
     */
    private int newScoreRow;
    /**
     * Five {name, score} string pairs, best first.
     */
    private String[][] highScores;
    /**
     * Horizontal centre of the sliding parchment on the high-score screen.
     */
    private int scrollX;
    public RecordStore recordStore;
    private Image gameOverImage;
    /**
     * Bit mask of keys currently down: 1 << getGameAction for most keys, plus 512 and 1024 for key
     * codes -6 and -7.
     */
    private static int heldKeys;
    /**
     * Copy of heldKeys at the last press, kept until the next takeKeys, so a tap released before
     * the next frame is still seen once.
     */
    private static int pressedKeys;
    /**
     * Last digit key used for multi-tap; it starts at -100.
     */
    private int lastKeyCode;
    /**
     * Position inside the current digit key's letter group.
     */
    private int keyPressIndex;
    /**
     * Picker position chosen by multi-tap, 0..31, or -1 when the last key was not a multi-tap
     * digit.
     */
    private int letterIndex;
    private static Image splashImage = null;
    private static Image menuBarImage = null;
    /**
     * Items of the menu on show; menuIndex indexes it.
     */
    private static String[] menuItems = null;
    /**
     * 0 for the main menu, 1 for the pause menu.
     */
    private static int menuType = 0;
    private static int menuIndex = 0;
    /**
     * 0 for a new game, 1 for a continued one. A continued game gets its first row after half an
     * interval.
     */
    private static int gameMode = 0;
    /**
     * Position decides the action in drawMainMenu's switch: 0 new game, 1 continue, 2 scores, 3
     * sound toggle, 4 rules, 5 about, 6 the contact screen.
     */
    private static final String[] mainMenuItems = {"New Game", "ContInue Game", "Best Scorers", "Ses", "Rules", "About", "ExIt"};
    /**
     * Position decides the action: 0 resume, 1 sound toggle, 2 save and return to the main menu, 3
     * save and exit.
     */
    private static final String[] pauseMenuItems = {"ContInue Game", "Ses", "MaIn Menu", "ExIt"};
    /**
     * Digit strip for fontMode 1; a character's glyph sits (character - '0') cells into the strip.
     */
    private static final Image digitsImage = loadImage("/sayilar.png");
    /**
     * Main font strip: glyph index is the character code minus 33, with the Turkish capitals and
     * small letters placed after the ASCII ones.
     */
    private static final Image fontImage = loadImage("/font.png");
    /**
     * 0 draws with the main font at 8 by 11 px, 1 with the digit strip at 7 by 9 px.
     */
    private int fontMode;
    /**
     * charWidth and charHeight are rewritten by every drawText call; drawNameEntry's corner glyphs
     * read the size the last call left.
     */
    private static int charWidth = 0;
    private static int charHeight = 0;
    // splash duration at start-up; later holds the time the pause menu was opened
    private static long introDuration = 2000L;
    /**
     * Time the intro was first drawn, or 0 when not started.
     */
    private static long introStart = 0L;
    private static Image textBackground = null;
    /**
     * Text screen kind: 20 rules, 30 about, 40 contact list.
     */
    private static int textMode;
    /**
     * Page shown on the text screen, from 0 to the last page index.
     */
    private static int textScroll;
    /**
     * Lines that fit on one text page.
     */
    private static int linesPerPage;
    private static int lineHeight;
    private static int textStartY;
    private static String[] textLines = null;
    public static final String[] rulesLines = {"Your aIm Is", "shoot the targets", "and getIng the", "maxImum poInt.", "Targets are smIleys", "unbreakable stones", "and gIft hearts.", "SmIleys are", "made as dIfferent", "colours.Your bullet", "also, Is made", "as these colours.", "If you shoot the", "smIleys by dIfferent", "coloured bullet,", "affected smIleys'", "colour Is changed.", "If you shoot them", "by same coloured", "bullet, affected", "smIleys wIll", "exploded.Each", "exploded smIleys", "gIve you poInts.", "HInt: the number of", "exploded smIleys", "In one shoot,", "can change", "the total poInt", "for that explotIon.", "Unbreakable stones,", "can not be", "exploded and", "they prevent the", "unconnected smIleys", "from down fallIng.", "They dIssappeared", "when they are out", "of screen", "whIle movIng down. ", "If you shoot thIs", "stones,a bIg object", "wIll down fall on", "your head", "surprIsIngly.", "These objects also,", "are down fall", "when you shoot the", "empty area wIthout", "hIt any smIleys. ", "AttentIon:", "BIg objects WIll", "hurt you If they", "down fall on your", "head. Unconnected", "smIleys group Is", "dawn fall wIth", "an acceleratIon.", "These also can", "hurt you. If", "your energy Is", "fIsIhed you wIll", "created agaIn.", "You have 3 lIfe.", "But If you", "contact any smIley", "or unbreakable", "stone, you wIll", "dIe and game", "wIll be over.", "Keys:", "to move left", "press 4,", "to move rIght", "press 6,", "to change the", "bullet dIrectIon", "press up and down,", "to fIre", "press 5.", "Good Luck..."};
    public static final String[] aboutLines = {"", "", "SmIleVIlleBubble", "", "IS A NOVAPLAY GAME", "", "FOR MORE GAMES :", "", "novaplay.example"};
    /**
     * Filled by buildContactMenu from the application properties.
     */
    public static String[] contactLines;
    /**
     * Scratch list of the OYUN-n entries while the contact lines are built.
     */
    private static Vector appPropertyList = new Vector();
    /**
     * -1 until checkLicense runs, then 0 for no valid licence, or 1 or 2 from APPTYPE. Status 1
     * hides the main menu's fifth item, and only 2 opens the contact list instead of exiting.
     */
    private static int licenseStatus = -1;
    /**
     * 1 plays sounds, 0 mutes them.
     */
    public static int soundEnabled = 1;
    /**
     * Ten players; the slot number is the clip index playMusic receives.
     */
    private Player[] musicPlayers;

    /**
     * Starts on the intro (state 3). It checks the licence once, since the status is static and
     * cached, and creates and prefetches every sound clip, so construction waits on resource
     * loading.
     */
    public BubbleCanvas(SmileVilleBubble app) {
        layoutThreshold = 5;
        heroHit = false;
        heroMoving = false;
        randomBlock = 0;
        randomLayout = 0;
        boardDirty = true;
        gameOverImage = null;
        lastKeyCode = -100;
        musicPlayers = new Player[10];

        midlet = app;
        setFullScreenMode(true);
        this.screenState = 3;
        this.backgrounds = new Image[3];
        BubbleCanvas.checkLicense();
        loadMusic();
    }

    /**
     * One frame per 40 ms, 25 frames per second. The wait is on this object, so a notify ends it
     * early. Game logic only ticks in state 1 while not paused; every state repaints. The tick
     * holds the same lock as paint, so paint never sees a board half-way through a tick. The loop
     * ends once stop2, or a later start2, takes gameThread from it.
     */
    public final void run() {
        while (this.gameThread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (screenState == 1 && !paused) {
                synchronized (this) {
                    updateShot();
                }
            }
            repaint();
            long elapsed;
            // A frame that has already used 40 ms or more skips the wait and only yields, so a
            // slow frame is not delayed further.
            if ((elapsed = System.currentTimeMillis() - start) < 40L) {
                try {
                    synchronized (this) {
                        // wait releases this object's lock while sleeping, so paint and the other
                        // synchronized methods can run between ticks.
                        wait(40L - elapsed);
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            Thread.yield();
        }
    }

    /**
     * Starts the game loop only when the CCHECKER application property equals the expected
     * literal; a missing property counts as an empty string. Otherwise it destroys the MIDlet,
     * constructs VSERV_BCI_CLASS_000 with it, calls showAtEnd and starts no thread.
     */
    public final synchronized void start2() {
        String key = "";
        try {
            key = midlet.getAppProperty("CCHECKER");
        } catch (Exception ex) {
        }
        if (key == null) {
            key = "";
        }
        try {
            if (!key.equals("AKZERG")) {
                midlet.destroyApp(true);
                new VSERV_BCI_CLASS_000(midlet).showAtEnd();
                return;
            }
        } catch (Exception ex) {
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clearing the field is the only stop signal. The current frame finishes and the loop ends at
     * its next check, at most one 40 ms wait later.
     */
    public final synchronized void stop2() {
        gameThread = null;
    }

    /**
     * Holds the same lock as the game tick. Each screen method both draws and advances its own
     * state, key polling included, so screen changes happen inside paint. State 0 draws nothing
     * and only runs initGame, so play first appears on the next repaint.
     */
    public final synchronized void paint(Graphics graphics) {
        switch (screenState) {
            case 0:
                initGame();
                return;
            case 1:
                updateAndDraw(graphics);
                return;
            case 2:
                drawMainMenu(graphics);
                return;
            case 3:
                drawIntro(graphics);
                return;
            case 4:
                drawTextScreen(graphics);
                return;
            case 5:
                drawDifficultyMenu(graphics);
                return;
            case 6:
                drawNameEntry(graphics);
                return;
            case 7:
                drawHighScores(graphics);
                return;
            case 8:
                drawLoading(graphics);
                return;
            case 9:
                drawGameOver(graphics);
                break;
            default:
                break;
        }
    }

    private static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Spreads image loading over eight steps 250 ms apart so the screen keeps repainting. Each
     * step loads a group and draws one target icon in a row of seven 18 px slots centred on 126
     * px; step 8 hands over to initGame through state 0. Step 1 must load targets.png first,
     * because drawTarget draws every icon with that sprite.
     */
    private void drawLoading(Graphics graphics) {
        try {
            // The background music stops while loading; an exception here, such as a player that
            // failed to load, is ignored.
            this.musicPlayers[0].stop();
        } catch (Exception ex) {
        }
        int x = (getWidth() - 126) / 2;
        drawText(graphics, "LoadIng...", getWidth() / 2, 80, Graphics.TOP | Graphics.HCENTER);
        // Steps are paced by time rather than by frames, because repaint requests can arrive at
        // any rate.
        if (System.currentTimeMillis() - this.lastTickTime > 250L) {
            ++this.stepCounter;
            this.lastTickTime = System.currentTimeMillis();
            if (this.stepCounter == 1) {
                this.targetsImage = loadImage("/targets.png");
                this.targetSprite = new Sprite(this.targetsImage, 18, 18);
                drawTarget(graphics, x + (this.stepCounter - 1) * 18, 100, this.stepCounter - 1);
            } else if (this.stepCounter == 2) {
                this.heroExtraImage = loadImage("/hero_extra.png");
                this.heroExtraSprite = new Sprite(this.heroExtraImage, 54, 40);
                drawTarget(graphics, x + (this.stepCounter - 1) * 18, 100, this.stepCounter - 1);
            }
            if (this.stepCounter == 3) {
                this.markImage = loadImage("/mark.png");
                this.markSprite = new Sprite(this.markImage, 18, 18);
                this.missileImage = loadImage("/missiles.png");
                this.missileSprite = new Sprite(this.missileImage, 10, 10);
                drawTarget(graphics, x + (this.stepCounter - 1) * 18, 100, this.stepCounter - 1);
                return;
            }
            if (this.stepCounter == 4) {
                this.heroImage = loadImage("/hero.png");
                this.heroSprite = new Sprite(this.heroImage, 54, 40);
                drawTarget(graphics, x + (this.stepCounter - 1) * 18, 100, this.stepCounter - 1);
                return;
            }
            if (this.stepCounter == 5) {
                this.objectsImage = loadImage("/objeler.png");
                this.objectSprite = new Sprite(this.objectsImage, 52, 52);
                this.bullseyeImage = loadImage("/boom_bullseye.png");
                this.bullseyeBoomSprite = new Sprite(this.bullseyeImage, 58, 58);
                drawTarget(graphics, x + (this.stepCounter - 1) * 18, 100, this.stepCounter - 1);
                return;
            }
            if (this.stepCounter == 6) {
                this.offtargetBoomImage = loadImage("/boom_offtarget.png");
                this.offtargetBoomSprite = new Sprite(this.offtargetBoomImage, 78, 78);
                this.targetExplosionImage = loadImage("/targets_explotion.png");
                this.targetExplosionSprite = new Sprite(this.targetExplosionImage, 30, 30);
                this.energyImage = loadImage("/gui_energy.png");
                this.lifeImage = loadImage("/gui_kalp.png");
                this.arrowImage = loadImage("/arrow.png");
                drawTarget(graphics, x + (this.stepCounter - 1) * 18, 100, this.stepCounter - 1);
                return;
            }
            if (this.stepCounter == 7) {
                this.currentBubbleImage = loadImage("/gui_simdiki.png");
                this.currentBubbleSprite = new Sprite(this.currentBubbleImage, 30, 30);
                this.nextBubbleImage = loadImage("/gui_siradaki.png");
                this.nextBubbleSprite = new Sprite(this.nextBubbleImage, 18, 18);
                drawTarget(graphics, x + (this.stepCounter - 1) * 18, 100, this.stepCounter - 1);
                return;
            }
            if (this.stepCounter == 8) {
                this.screenState = 0;
            }
        }
    }

    /**
     * Drops every play-only image and sprite so the collector can reclaim them before menus or
     * name entry load their own; the next game reloads them through drawLoading.
     */
    private void releaseImages() {
        this.targetsImage = null;
        this.targetSprite = null;
        this.heroExtraImage = null;
        this.heroExtraSprite = null;
        this.markImage = null;
        this.markSprite = null;
        this.missileImage = null;
        this.missileSprite = null;
        this.heroImage = null;
        this.heroSprite = null;
        this.objectsImage = null;
        this.objectSprite = null;
        this.bullseyeImage = null;
        this.bullseyeBoomSprite = null;
        this.offtargetBoomImage = null;
        this.offtargetBoomSprite = null;
        this.targetExplosionImage = null;
        this.targetExplosionSprite = null;
        this.energyImage = null;
        this.lifeImage = null;
        this.arrowImage = null;
        this.currentBubbleImage = null;
        this.currentBubbleSprite = null;
        this.nextBubbleImage = null;
        this.nextBubbleSprite = null;
        System.gc();
    }

    /**
     * Resets per-life and per-shot state for a level whose grid, score, lives and difficulty
     * resetLevel or loadGame has already set, and leaves play waiting for the first key. The four
     * shot timers and every row timer start at -1, the idle value.
     */
    private void initGame() {
        this.screenState = 1;
        playing = false;
        started = false;
        shooting = false;
        heroHit = false;
        heroMoving = false;
        // Centres the 54 px hero frame horizontally.
        heroX = (getWidth() - 54) / 2;
        heroPos = 9;
        deathCounter = 0;
        // Puts the missile at the gun for aim row 3 (straight up), the row heroPos 9 selects.
        missileX = heroX + heroOffsets[3][2];
        missileY = getHeight() - 60 + heroOffsets[3][3];
        // A fresh Random is needed here because resetLevel set the field to null.
        random = new Random();
        currentColor = randomColor();
        flyingColor = currentColor;
        nextColor = randomColor();
        lastShotTime = System.currentTimeMillis();
        stepCounter = 0;
        walkIndex = 0;
        animIndex = 0;
        chainTimer = -1;
        dropTimer = -1;
        shotTimer = -1;
        colorChangeTimer = -1;
        cellState = new byte[24][16];
        scratchState = new byte[24][16];
        flyingBubbles = new Vector();
        droppingItems = new Vector();
        rowDropTimers = new byte[24];
        for (int row = 0; row < 24; ++row) {
            rowDropTimers[row] = -1;
        }
        // Taken from the rows now on the board, so the first push continues the stagger from this
        // count.
        rowShift = countRows();
        bubbleCount = 0;
    }

    /**
     * Returns a value in 0..limit-1 that differs from both the current randomBlock and
     * randomLayout, drawing from a newly seeded Random on each try. A negative remainder is folded
     * up: -3 with limit 5 becomes 2. Because both fields are excluded, a new layout index also
     * avoids the block value, and the reverse.
     */
    private int randomIndex(int limit) {
        int candidate;
        do {
            random = new Random();
            if ((candidate = random.nextInt() % limit) < 0) {
                candidate += limit;
            }
        } while (candidate == randomBlock || candidate == randomLayout);
        return candidate;
    }

    /**
     * Fills 12 rows as two 6-row blocks, each with a new random pick. randomBlock (0..9) below
     * layoutThreshold takes the row from levelLayouts, otherwise from blockSets. So easy (7) uses
     * levelLayouts for 7 of the 10 possible values, hard (3) for 3.
     */
    private void fillBlockRows() {
        // Refilling starts consumption again at row 11, the last row prepared.
        blockRow = 11;
        randomBlock = randomIndex(10);
        randomLayout = randomIndex(5);
        BubbleCanvas.logMessage("haritan\u0131n 1.blo\u011fu");
        BubbleCanvas.logMessage("randBlock =" + randomBlock);
        BubbleCanvas.logMessage("randBlockNo =" + randomLayout);
        int row = 0;
        while (row < 12) {
            int col = 0;
            while (col < 16) {
                // Rows 6..11 get their own pick. They are the first rows pushRow or loadNextRows
                // takes, since consumption runs from row 11 down.
                if (row == 6 && col == 0) {
                    randomBlock = randomIndex(10);
                    randomLayout = randomIndex(5);
                    BubbleCanvas.logMessage("haritan\u0131n 2.blo\u011fu");
                    BubbleCanvas.logMessage("randBlock =" + randomBlock);
                    BubbleCanvas.logMessage("randBlockNo =" + randomLayout);
                }
                if (randomBlock < layoutThreshold) {
                    // row % 6 maps both halves onto the six template rows, so each half holds one
                    // complete template.
                    this.blockBuffer[row][col] = this.levelLayouts[randomLayout][row % 6][col];
                } else {
                    this.blockBuffer[row][col] = this.blockSets[randomLayout][row % 6][col];
                }
                ++col;
            }
            ++row;
        }
    }

    /**
     * Prepares 12 rows and copies buffer rows 11 down to 6 into grid rows 5 up to 0. Template row
     * 0 thus lands on top and row 5 at the bottom of the starting board, and blockRow is left at
     * 5. Later pushes insert buffer rows 5, 4, ... at the top, so each template appears in its
     * table order.
     */
    private void loadNextRows() {
        this.blockBuffer = new byte[12][16];
        fillBlockRows();
        int row = 5;
        while (row >= 0) {
            for (int col = 0; col < 16; ++col) {
                this.grid[row][col] = this.blockBuffer[this.blockRow][col];
            }
            --this.blockRow;
            --row;
        }
    }

    /**
     * Starts a new game at the chosen difficulty. It clears the board to -1, seeds six rows,
     * resets score, lives (3) and energy (9), and sets the row interval to 17000, 13000 or 9000 ms
     * for difficulty 0, 1 or 2.
     */
    private void resetLevel() {
        int row, col;
        this.grid = null;
        this.grid = new byte[24][16];
        row = 0;
        while (row < 24) {
            col = 0;
            while (col < 16) {
                this.grid[row][col] = -1;
                ++col;
            }
            ++row;
        }
        loadNextRows();
        this.score = 0L;
        this.lives = 3;
        this.energy = 9;
        this.scoreText = "0000000";
        this.lastTickTime = System.currentTimeMillis();
        this.dropInterval = 17000 - 4000 * this.difficulty;
        random = null;
        System.gc();
    }

    /**
     * Runs the per-frame half of play inside paint. It reads keys, counts down the animation
     * timers, draws the board, moves falling cells and objects and tests them against the hero,
     * pushes rows, and draws the hero and HUD. It then plays any hero animation and checks the
     * lowest rows against the hero. Missile movement and popping run in updateShot on the game
     * thread, between these calls.
     */
    private void updateAndDraw(Graphics graphics) {
        int keys = takeKeys();
        if (keys != 0) {
            // The first key is used up to start the game and its keys are cleared; the row and
            // object timers start from now.
            if (!started) {
                BubbleCanvas.clearKeys();
                started = true;
                if (gameMode == 1) {
                    // A continued game backdates the row timer by half an interval, so its first
                    // new row comes after half the usual wait.
                    this.lastTickTime = System.currentTimeMillis() - this.dropInterval / 2;
                } else {
                    this.lastTickTime = System.currentTimeMillis();
                }
                this.lastShotTime = System.currentTimeMillis();
                return;
            }
            if (playing) {
                // LEFT and RIGHT (bits 4 and 32) stay set while held and move the hero 5 px every
                // frame. UP and DOWN (2 and 64) turn the aim by one step of 3 and clear the keys,
                // so each press turns only once.
                if ((keys & 4) != 0) {
                    heroX -= 5;
                } else if ((keys & 32) != 0) {
                    heroX += 5;
                } else if ((keys & 2) != 0) {
                    this.heroPos -= 3;
                    BubbleCanvas.clearKeys();
                } else if ((keys & 64) != 0) {
                    this.heroPos += 3;
                    BubbleCanvas.clearKeys();
                } else if ((keys & 256) != 0) {
                    // Firing also needs all three countdowns idle and no cell still popping.
                    BubbleCanvas.clearKeys();
                    if (!shooting && noShotInFlight() && noPoppingBubbles()) {
                        fire();
                    }
                }
                // The 512 key is swallowed during play. The 1024 key opens the pause menu and
                // stores the pause start in introDuration, so resuming can shift the timers.
                if ((keys & 512) != 0) {
                    BubbleCanvas.clearKeys();
                } else if ((keys & 1024) != 0) {
                    introDuration = System.currentTimeMillis();
                    BubbleCanvas.clearKeys();
                    initMenu(1);
                    screenState = 2;
                }
            }
        }
        // Keeps the aim between the leftmost (0) and rightmost (18) directions.
        if (playing) {
            if (this.heroPos < 0) {
                this.heroPos = 0;
            } else if (this.heroPos > 18) {
                this.heroPos = 18;
            }
        }
        // Each countdown drops by one per painted frame and then rests at -1, the idle value the
        // checks compare against.
        for (int row = 0; row < 24; ++row) {
            this.rowDropTimers[row]--;
            if (this.rowDropTimers[row] < -1) {
                this.rowDropTimers[row] = -1;
            }
        }
        --this.shotTimer;
        if (this.shotTimer < -1) {
            this.shotTimer = -1;
        }
        --this.colorChangeTimer;
        if (this.colorChangeTimer < -1) {
            this.colorChangeTimer = -1;
        }
        --this.chainTimer;
        if (this.chainTimer < -1) {
            this.chainTimer = -1;
        }
        // Keeps the visible body on screen: spriteBounds holds the empty margins at each side of
        // the 54 px frame. Example frame 9, margins (1, 1): heroX is held between -1 and width -
        // 55.
        int frameIndex = this.heroPos + this.walkFrames[this.walkIndex];
        if (this.heroX + 54 + spriteBounds[frameIndex][1] > getWidth()) {
            this.heroX = getWidth() - 54 - spriteBounds[frameIndex][1];
        } else if (this.heroX + spriteBounds[frameIndex][0] < 0) {
            this.heroX = -spriteBounds[frameIndex][0];
        }
        // The board is drawn first so falling cells, objects, the hero and the HUD appear over it.
        drawBoard(graphics);
        for (int i = 0; i < flyingBubbles.size(); i++) {
            FlyingBubble bubble = (FlyingBubble) flyingBubbles.elementAt(i);
            // frame acts as the fall speed in px per frame and speed as the distance fallen. frame
            // rises each time delay passes 5, and delay then restarts at frame, so from frame 5
            // onward the speed grows every frame until it reaches 10.
            bubble.delay++;
            if (bubble.frame < 10 && bubble.delay > 5) {
                bubble.frame++;
                bubble.delay = bubble.frame;
            }
            bubble.speed += bubble.frame;
            // Position is the bubble's original cell plus the distance fallen; the horizontal
            // offset uses the current rowShift.
            int bubbleY = 3 + bubble.row * 11 + bubble.speed;
            int bubbleX = 3 + (bubble.row + rowShift) % 2 * 14 / 2 + bubble.column * 14;
            frameIndex = heroPos + walkFrames[walkIndex];
            // Splits the hero's visible width into four parts to pick which of the five
            // rowYOffsets tops lies under the bubble's right edge (x + 18). Example frame 0,
            // margins 5 and -5: width 44, segments of 11 px. A right edge 25 px past the left
            // margin falls in segment 2, whose top is 9 px below the sprite's top.
            int segmentWidth = (54 - spriteBounds[frameIndex][0] + spriteBounds[frameIndex][1]) / 4;
            int segment;
            if ((segment = (bubbleX + 18 - heroX - spriteBounds[frameIndex][0]) / segmentWidth) > 4) {
                segment = 4;
            } else if (segment < 0) {
                segment = 0;
            }
            // Overlap of the bubble's 18 px box with the hero's visible span, from the segment's
            // top down to the sprite's 40 px bottom.
            if (bubbleX + 18 > heroX + spriteBounds[frameIndex][0] && bubbleX < heroX + 54 + spriteBounds[frameIndex][1]
                    && bubbleY + 18 > getHeight() - 60 + rowYOffsets[frameIndex][segment]
                    && bubbleY < getHeight() - 60 + 40) {
                int row = bubbleY / 11;
                int col;
                // The hit counts only while the bubble's position still maps to a cell inside the
                // 24 by 16 board.
                if ((col = (-3 - (row + rowShift) % 2 * 14 / 2 + bubbleX) / 14) > -1 && col < 16 && row < 24 && row > -1) {
                    // A heart adds 2 energy, up to 9. Any other cell costs 2 energy and starts the
                    // hit animation, or at 0 energy the death animation (heroHit false, energy 0).
                    if (bubble.colour == 7) {
                        playMusic(musicPlayers[9], 9);
                        flyingBubbles.removeElementAt(i);
                        energy += 2;
                        if (energy > 9) {
                            energy = 9;
                        }
                    } else {
                        flyingBubbles.removeElementAt(i);
                        playing = false;
                        heroHit = true;
                        energy -= 2;
                        if (energy < 1) {
                            energy = 0;
                            playing = false;
                            heroHit = false;
                        }
                    }
                }
            } else if (bubbleY < getHeight() + 10) {
                drawTarget(graphics, bubbleX, bubbleY, bubble.colour);
            } else {
                flyingBubbles.removeElementAt(i);
            }
        }
        for (int i = 0; i < droppingItems.size(); i++) {
            // Objects speed up by 1 px per frame each time delay passes 4, up to 13, 16 or 19 px
            // per frame on easy, normal and hard; delay restarts at the new speed.
            int maxSpeed = 13 + difficulty * 3;
            FallingItem item = (FallingItem) droppingItems.elementAt(i);
            item.delay++;
            if (item.speed < maxSpeed && item.delay > 4) {
                item.speed++;
                item.delay = item.speed;
            }
            item.y += item.speed;
            objectSprite.setPosition(item.x, item.y);
            objectSprite.setFrame(item.frame);
            objectSprite.paint(graphics);
            frameIndex = heroPos + walkFrames[walkIndex];
            // Objects are tested against the top of segment 0 wherever they overlap the hero.
            if (item.x + 52 > heroX + spriteBounds[frameIndex][0] && item.x < heroX + 54 + spriteBounds[frameIndex][1]
                    && item.y + 52 > getHeight() - 60 + rowYOffsets[frameIndex][0]
                    && item.y < getHeight() - 60 + 40) {
                // hasHit makes the object deal damage once however long it overlaps the hero.
                // Damage by object frame: 4, 5 or 3 energy.
                if (!item.hasHit) {
                    switch (item.frame) {
                        case 0:
                            energy -= 4;
                            break;
                        case 1:
                            energy -= 5;
                            break;
                        case 2:
                            energy -= 3;
                            break;
                        default:
                            break;
                    }
                    playing = false;
                    heroHit = true;
                }
                item.hasHit = true;
                // Reaching 0 clears heroHit, so the death branch below runs instead of the hit
                // animation.
                if (energy < 1) {
                    energy = 0;
                    playing = false;
                    heroHit = false;
                }
            }
            // An object is removed once its top reaches the bottom edge.
            if (item.y >= getHeight()) {
                droppingItems.removeElementAt(i);
            }
        }
        // Rows move only when no missile, burst, recolour, pop or falling cell is active and the
        // loose-cell search has run (boardDirty false), so the grid never shifts under an
        // animation. Besides the timed push, an empty top row forces one at once.
        if (playing && noShotInFlight() && noPoppingBubbles() && !shooting && flyingBubbles.isEmpty() && !boardDirty) {
            if (System.currentTimeMillis() - this.lastTickTime > this.dropInterval) {
                pushRow();
                // Redraws the board so the shifted rows show in this same frame.
                drawBoard(graphics);
            }
            pushRowIfClear();
        }
        // The hero and its colour marker are drawn from here only while playing; during the hero
        // animations the branches below draw the hero.
        if (playing) {
            this.heroSprite.setPosition(this.heroX, this.getHeight() - 60);
            this.heroSprite.setFrame(this.heroPos + this.walkFrames[this.walkIndex]);
            this.heroSprite.paint(graphics);
            if (!this.heroMoving) {
                this.markSprite.setPosition(this.heroX + this.heroOffsets[this.heroPos / 3][2], this.getHeight() - 60 + this.heroOffsets[this.heroPos / 3][3]);
                this.markSprite.setFrame(this.currentColor);
                this.markSprite.paint(graphics);
            }
        }
        if (this.shooting) {
            this.missileSprite.setPosition(this.missileX, this.missileY);
            this.missileSprite.setFrame(this.flyingColor);
            this.missileSprite.paint(graphics);
        }
        // The score uses the digit strip (fontMode 1), right-aligned just left of the arrow icon.
        this.fontMode = 1;
        this.drawText(graphics, this.scoreText, this.getWidth() - this.arrowImage.getWidth() - 4, this.getHeight() - digitsImage.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.arrowImage, this.getWidth() - this.arrowImage.getWidth() - 1, this.getHeight() - this.arrowImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        this.currentBubbleSprite.setPosition(1, this.getHeight() - 30);
        this.currentBubbleSprite.setFrame(this.currentColor);
        this.currentBubbleSprite.paint(graphics);
        this.nextBubbleSprite.setPosition(12, this.getHeight() - 18);
        this.nextBubbleSprite.setFrame(this.nextColor);
        this.nextBubbleSprite.paint(graphics);
        // One heart icon per remaining life, 12 px apart.
        for (int i = 0; i < this.lives; i++) {
            graphics.drawImage(this.lifeImage, 30 + 12 * i, this.getHeight() - this.lifeImage.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
        }
        // The first draw, through a 54 px clip at x 26, shows the image's columns 54 to 107. The
        // second shows columns from 0 for 6 px per energy point, so energy 9 fills all 54 px and
        // energy 5 covers 30.
        int energyY = this.getHeight() - this.energyImage.getHeight();
        graphics.setClip(26, energyY, 54, 10);
        graphics.drawImage(this.energyImage, -28, energyY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(26, energyY, 6 * this.energy, 10);
        graphics.drawImage(this.energyImage, 26, energyY, Graphics.TOP | Graphics.LEFT);
        // The full-screen clip is restored for the text and sprites that follow.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        if (!started) {
            this.fontMode = 0;
            // The prompt shows for 500 ms of every second, so it blinks.
            if (System.currentTimeMillis() % 1000L < 500L) {
                this.drawText(graphics, "Press a key", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                this.drawText(graphics, "to start the game", this.getWidth() / 2, this.getHeight() / 2 + 10, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (!playing) {
            // Hit: 12 frames from heroExtraSprite's group at 5, with the hit sound on the second
            // frame, then play resumes where it was.
            if (heroHit) {
                if (animIndex < animFrames.length) {
                    heroExtraSprite.setPosition(heroX, getHeight() - 60);
                    heroExtraSprite.setFrame(5 + animFrames[animIndex]);
                    heroExtraSprite.paint(graphics);
                    if (animIndex == 1) {
                        playMusic(musicPlayers[4], 4);
                    }
                    ++animIndex;
                } else {
                    animIndex = 0;
                    heroSprite.setPosition(heroX, getHeight() - 60);
                    heroSprite.setFrame(heroPos + walkFrames[walkIndex]);
                    heroSprite.paint(graphics);
                    playing = true;
                    heroHit = false;
                }
            } else if (energy == 0) {
                if (animIndex < animFrames.length) {
                    heroExtraSprite.setPosition(heroX, getHeight() - 60);
                    heroExtraSprite.setFrame(10 + animFrames[animIndex]);
                    heroExtraSprite.paint(graphics);
                    ++animIndex;
                    if (animIndex == 1) {
                        playMusic(musicPlayers[5], 5);
                    } else if (animIndex == animFrames.length) {
                        --lives;
                    }
                } else if (deathCounter <= 60) {
                    heroExtraSprite.setPosition(heroX, getHeight() - 60 + deathCounter);
                    heroExtraSprite.setFrame(14);
                    heroExtraSprite.paint(graphics);
                    ++deathCounter;
                } else if (lives > 0) {
                    energy = 9;
                    heroX = (getWidth() - 54) / 2;
                    heroPos = 9;
                    deathCounter = 0;
                    animIndex = 0;
                    stepCounter = 0;
                    missileX = heroX + heroOffsets[3][2];
                    missileY = getHeight() - 60 + heroOffsets[3][3];
                    lastTickTime += 5000L;
                    flyingBubbles.removeAllElements();
                    droppingItems.removeAllElements();
                    shooting = false;
                    heroHit = false;
                } else if (deathCounter <= 60) {
                    heroExtraSprite.setPosition(heroX, getHeight() - 60 + deathCounter);
                    heroExtraSprite.setFrame(14);
                    heroExtraSprite.paint(graphics);
                    ++deathCounter;
                } else {
                    // Game over screen. The background player is closed, recreated and restarted.
                    screenState = 9;
                    if (musicPlayers[0] != null) {
                        musicPlayers[0].close();
                    }
                    musicPlayers[0] = null;
                    musicPlayers[0] = createPlayer("/background.mid", "audio/midi");
                    playMusic(musicPlayers[0], 0);
                }
            } else {
                heroExtraSprite.setPosition(heroX, getHeight() - 60);
                heroExtraSprite.setFrame(animFrames[animIndex]);
                heroExtraSprite.paint(graphics);
                ++animIndex;
                if (animIndex == 2) {
                    playMusic(musicPlayers[2], 2);
                }
                if (animIndex >= animFrames.length) {
                    animIndex = 0;
                    playing = true;
                    lastShotTime = System.currentTimeMillis();
                }
            }
        }
        // the three lowest rows may touch the hero
        for (int row = 23; row > 20; row--) {
            for (int col = 0; col < 16; ++col) {
                // Touching any cell other than a heart kills at once: energy and lives both become
                // 0, so the death sequence ends in game over rather than a respawn.
                if (grid[row][col] != -1) {
                    int cellY = 3 + row * 11;
                    int cellX = 3 + (row + rowShift) % 2 * 14 / 2 + col * 14;
                    frameIndex = heroPos + walkFrames[walkIndex];
                    int segmentWidth = (54 - spriteBounds[frameIndex][0] + spriteBounds[frameIndex][1]) / 4;
                    int segment;
                    if ((segment = (cellX + 18 - heroX - spriteBounds[frameIndex][0]) / segmentWidth) > 4) {
                        segment = 4;
                    } else if (segment < 0) {
                        segment = 0;
                    }
                    if (cellX + 18 > heroX + spriteBounds[frameIndex][0] && cellX < heroX + 54 + spriteBounds[frameIndex][1]
                            && cellY + 18 > getHeight() - 60 + rowYOffsets[frameIndex][segment]) {
                        // A heart is collected for 2 energy, up to 9, and removed from the board.
                        if (grid[row][col] == 7) {
                            energy += 2;
                            if (energy > 9) {
                                energy = 9;
                            }
                            grid[row][col] = -1;
                        } else {
                            energy = 0;
                            playing = false;
                            lives = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the background and every occupied cell, and moves cell animations on. Depending on
     * cellState it draws a burst, explosion or recolour frame, and commits the result once the
     * matching timer has run out. Drawing from the bottom row up puts higher rows over lower ones
     * where the 18 px sprites overlap the 11 px row pitch.
     */
    private void drawBoard(Graphics graphics) {
        graphics.drawImage(this.backgrounds[this.difficulty], 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int row = 23; row >= 0; row--) {
            for (int col = 15; col >= 0; col--) {
                if (this.grid[row][col] != -1) {
                    // Odd-parity rows shift 7 px right, since (row + rowShift) % 2 * 14 / 2 is 0
                    // or 7. Example row 2, rowShift 7, column 3: x = 3 + 7 + 42 = 52, y = 3 + 22 =
                    // 25.
                    int x = 3 + (row + rowShift) % 2 * 14 / 2 + col * 14;
                    int y = 3 + row * 11;
                    switch (this.cellState[row][col]) {
                        // While colorChangeTimer is still -1, before the hit cell's burst ends, a
                        // -7 cell falls through and is drawn normally. At timer 0 it takes 1 +
                        // flyingColor and returns to idle.
                        case -7:
                            if (this.colorChangeTimer > -1) {
                                this.drawColorChange(graphics, x, y);
                                if (this.colorChangeTimer == 0) {
                                    this.grid[row][col] = (byte) (1 + this.flyingColor);
                                    this.cellState[row][col] = 0;
                                }
                                continue;
                            }
                            break;
                        case -6:
                            // While the burst runs the cell is drawn with the burst sprite over
                            // it.
                            if (this.shotTimer > -1) {
                                this.drawTarget(graphics, x, y, this.grid[row][col]);
                                this.drawOffTargetBoom(graphics, x, y);
                                continue;
                            }
                            // After the burst, a non-stone cell takes the missile's colour and
                            // starts the five-step change animation (colorChangeTimer 9).
                            if (this.grid[row][col] != 6) {
                                this.grid[row][col] = (byte) (1 + this.flyingColor);
                                this.cellState[row][col] = -7;
                                this.drawTarget(graphics, x, y, this.grid[row][col]);
                                this.colorChangeTimer = (byte) (this.bubbleFrames.length - 1);
                            }
                            // A stone keeps state -6 and is drawn unchanged.
                            break;
                        case -5:
                            // -5 is the hit cell of a matching shot. It shows its row's explosion
                            // throughout, with the bullseye burst added while chainTimer is below
                            // 10 (19 / 2 + 1).
                            if (this.chainTimer > -1) {
                                if (this.chainTimer < this.missileFrames.length / 2 + 1) {
                                    this.drawBullseyeBoom(graphics, x, y, this.grid[row][col]);
                                    this.drawExplosion(graphics, x, y, this.grid[row][col], row);
                                    continue;
                                }
                                this.drawExplosion(graphics, x, y, this.grid[row][col], row);
                                continue;
                            }
                            // Once the timer has run out the cell is emptied and leaves
                            // bubbleCount. That lets noPoppingBubbles report idle again.
                            this.grid[row][col] = -1;
                            --this.bubbleCount;
                            continue;
                        case -4:
                            // -4 cells explode on their row's timer and are emptied when that
                            // timer goes idle.
                            if (this.rowDropTimers[row] > -1) {
                                this.drawExplosion(graphics, x, y, this.grid[row][col], row);
                                continue;
                            }
                            this.grid[row][col] = -1;
                            --this.bubbleCount;
                            continue;
                        case 0:
                            break;
                        default:
                            continue;
                    }
                    this.drawTarget(graphics, x, y, this.grid[row][col]);
                }
            }
        }
    }

    /**
     * Shifts grid and cellState down one row, overwriting row 23, and inserts the next prepared
     * row at the top. It then flags the board for the connectivity search. The interval shrinks by
     * 9% on the first push and every fifth after it: 17000 ms becomes 15470, then 14078 five
     * pushes later.
     */
    private void pushRow() {
        playMusic(musicPlayers[8], 8);
        this.lastTickTime = System.currentTimeMillis();
        if (this.stepCounter % 5 == 0) {
            this.stepCounter = 0;
            this.dropInterval -= this.dropInterval * 9 / 100;
        }
        ++this.stepCounter;
        // The buffer refills once all 12 prepared rows are used.
        if (this.blockRow < 0) {
            fillBlockRows();
        }
        // Copying from the bottom up moves each row before it is overwritten.
        int row = 22;
        while (row >= 0) {
            for (int col = 0; col < 16; ++col) {
                this.grid[row + 1][col] = this.grid[row][col];
                this.cellState[row + 1][col] = this.cellState[row][col];
            }
            --row;
        }
        int col = 0;
        while (col < 16) {
            this.grid[0][col] = this.blockBuffer[this.blockRow][col];
            this.cellState[0][col] = 0;
            ++col;
        }
        BubbleCanvas.logMessage("kullan\u0131lan sat\u0131r =" + this.blockRow);
        --this.blockRow;
        // Raising rowShift with the push keeps each row's parity, and so its offset, as it moves
        // down.
        ++this.rowShift;
        this.boardDirty = true;
    }

    /**
     * Pushes a row at once when the top row is empty, so the board keeps cells along its top edge;
     * updateAndDraw calls it only when the board is idle.
     */
    private void pushRowIfClear() {
        boolean empty = true;
        int col = 0;
        while (col < 16) {
            if (this.grid[0][col] != -1) {
                empty = false;
                break;
            }
            ++col;
        }
        if (empty) {
            pushRow();
        }
    }

    /**
     * Reads only the three countdowns, not shooting; callers test shooting on their own.
     */
    private boolean noShotInFlight() {
        if (this.shotTimer == -1 && this.colorChangeTimer == -1 && this.chainTimer == -1) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether pop animations have ended. When all 24 row timers are idle, bubbleCount is
     * forced to 0, so the count alone cannot keep this false after the ripple is over.
     */
    private boolean noPoppingBubbles() {
        byte idleRows = 0;
        int row = 0;
        while (row < 24) {
            if (this.rowDropTimers[row] == -1) {
                ++idleRows;
            }
            ++row;
        }
        if (idleRows >= 24) {
            this.bubbleCount = 0;
        }
        if (this.bubbleCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts rows that hold at least one cell, not cells; the break moves to the next row after
     * the first occupied cell.
     */
    private int countRows() {
        int n = 0;
        int row = 0;
        while (row < 24) {
            int col = 0;
            while (col < 16) {
                if (this.grid[row][col] != -1) {
                    ++n;
                    break;
                }
                ++col;
            }
            ++row;
        }
        return n;
    }

    /**
     * Returns a shot colour 0..4 from the shared Random, folding a negative remainder up, so -2
     * becomes 3; it needs random to have been set by initGame.
     */
    private static byte randomColor() {
        int candidate;
        if ((candidate = random.nextInt() % 5) < 0) {
            candidate += 5;
        }
        return (byte) candidate;
    }

    /**
     * Picks an object type 0..2, folding a negative remainder up, and queues a FallingItem made
     * from the hero's current x, that type and -52. updateAndDraw then moves it and uses its frame
     * as the object type.
     */
    private void dropObject() {
        int objectType;
        if ((objectType = random.nextInt() % 3) < 0) {
            objectType += 3;
        }
        FallingItem item = new FallingItem(heroX, objectType, -52, 0, 0, false);
        droppingItems.addElement(item);
    }

    /**
     * Launches a missile from the gun position of the current aim, placed 4 px in so the 10 px
     * missile is centred on the 18 px marker. The colour queue advances, and the recoil starts,
     * which hides the marker.
     */
    private void fire() {
        this.shotDirection = this.heroPos / 3;
        this.missileStartX = this.heroX + this.heroOffsets[this.heroPos / 3][2];
        this.missileStartY = this.getHeight() - 60 + this.heroOffsets[this.heroPos / 3][3];
        this.missileX = this.missileStartX + 4;
        this.missileY = this.missileStartY + 4;
        this.missileDxIndex = this.heroPos / 3;
        this.missileDyIndex = this.heroPos / 3;
        System.out.println();
        System.out.println("moveX = " + this.missileDxIndex);
        System.out.println("moveX = " + this.missileDyIndex);
        System.out.println();
        this.shooting = true;
        this.heroMoving = true;
        this.flyingColor = this.currentColor;
        this.currentColor = this.nextColor;
        this.nextColor = BubbleCanvas.randomColor();
        this.lastShotTime = System.currentTimeMillis();
        playMusic(musicPlayers[1], 1);
    }

    /**
     * Maps a grid value to a targetSprite frame. Values below 6 take the first frame of their
     * five-frame group (value × 5, so 3 gives 15); 6 and 7 take frames 1 and 2.
     */
    private void drawTarget(Graphics graphics, int x, int y, int colour) {
        if (colour < 6) {
            colour *= 5;
        } else {
            colour -= 5;
        }
        this.targetSprite.setPosition(x, y);
        this.targetSprite.setFrame(colour);
        this.targetSprite.paint(graphics);
    }

    /**
     * The 58 px burst has three frames per colour and is placed 15 px up and left of the cell.
     * Example colour 2, chainTimer 9: missileFrames[9] is 2, so the frame is 3 + 2 - 2 = 3.
     */
    private void drawBullseyeBoom(Graphics graphics, int x, int y, int colour) {
        this.bullseyeBoomSprite.setPosition(x - 15, y - 15);
        this.bullseyeBoomSprite.setFrame((colour - 1) * 3 + 2 - this.missileFrames[this.chainTimer]);
        this.bullseyeBoomSprite.paint(graphics);
    }

    /**
     * Shows the intact target until its row's timer falls to dropTimer, then the 30 px explosion.
     * Example colour 3 with the row timer at 18: missileFrames[18] is 4, so the frame is 10 + 4 -
     * 4 = 10.
     */
    private void drawExplosion(Graphics graphics, int x, int y, int colour, int row) {
        if (this.rowDropTimers[row] > this.dropTimer) {
            this.drawTarget(graphics, x, y, colour);
            return;
        }
        this.targetExplosionSprite.setPosition(x - 5, y - 5);
        this.targetExplosionSprite.setFrame((colour - 1) * 5 + 4 - this.missileFrames[this.rowDropTimers[row]]);
        this.targetExplosionSprite.paint(graphics);
    }

    /**
     * Five burst frames per shot colour: shotTimer 18 gives flyingColor × 5 and shotTimer 0 gives
     * flyingColor × 5 + 4.
     */
    private void drawOffTargetBoom(Graphics graphics, int x, int y) {
        this.offtargetBoomSprite.setPosition(x - 15, y - 15);
        this.offtargetBoomSprite.setFrame(this.flyingColor * 5 + 4 - this.missileFrames[this.shotTimer]);
        this.offtargetBoomSprite.paint(graphics);
    }

    private void drawColorChange(Graphics graphics, int x, int y) {
        this.targetSprite.setPosition(x, y);
        // colorChangeTimer runs 9 to 0 over bubbleFrames, so the change plays the five-frame
        // group of grid value flyingColor + 1, the same group drawTarget uses. Example
        // flyingColor 1: frames 10 through 14.
        this.targetSprite.setFrame((this.flyingColor + 1) * 5 + 4 - this.bubbleFrames[this.colorChangeTimer]);
        this.targetSprite.paint(graphics);
    }

    /**
     * Game-thread tick. It moves the missile, resolves a hit against the grid, scores what popped,
     * runs the connectivity search once the board settles, steps the recoil, and drops an object
     * after an idle spell.
     */
    private void updateShot() {
        this.pendingCount = 0;
        this.actionMode = 0;
        // The missile moves every tick whether or not it is in flight; only the shooting branch
        // reads the position.
        this.missileX += this.heroOffsets[this.missileDxIndex][0];
        this.missileY += this.heroOffsets[this.missileDyIndex][1];
        if (this.shooting) {
            boolean validTarget = true;
            // The 10 px missile may hang partly off an edge before it counts as gone.
            if (this.missileX <= this.getWidth() && this.missileX + 10 >= 0 && this.missileY <= this.getHeight() && this.missileY + 10 >= 0) {
                int offsetY = 0;
                int offsetX = 1;
                // Directions 1 and 5 (shallow diagonals) probe 1 px higher and directions 2 and 4
                // (steep diagonals) 2 px further right. Each direction probes at its offset and
                // again 3 px to the right.
                if (this.shotDirection == 1 || this.shotDirection == 5) {
                    offsetY = -1;
                } else if (this.shotDirection == 2 || this.shotDirection == 4) {
                    offsetX = 2;
                }
                for (int probe = 0; probe < 6; probe += 3) {
                    // The cell comes from row = y / 11 and column = (x - 3 - row offset) / 14. A
                    // negative x maps straight to -1, because integer division would otherwise
                    // turn -5 into column 0.
                    this.targetRow = (this.missileY + offsetY) / 11;
                    this.targetCol = -3 - (this.targetRow + this.rowShift) % 2 * 14 / 2 + this.missileX + offsetX + probe;
                    this.targetCol = this.targetCol < 0 ? -1 : this.targetCol / 14;
                    // Any occupied cell marks the board for the search and starts cellState over
                    // at all zero, discarding the previous shot's marks.
                    if (this.targetCol > -1 && this.targetCol < 16 && this.targetRow < 24 && this.targetRow > -1 && this.grid[this.targetRow][this.targetCol] != -1) {
                        this.boardDirty = true;
                        if (this.shooting) {
                            this.cellState = null;
                            this.cellState = new byte[24][16];
                        }
                        // Matching colour: queue the cell for the flood below and stop the
                        // missile.
                        if (this.grid[this.targetRow][this.targetCol] == this.flyingColor + 1 && this.cellState[this.targetRow][this.targetCol] == 0 && this.shooting) {
                            this.cellState[this.targetRow][this.targetCol] = -2;
                            this.pendingCount = 1;
                            this.poppedCount = 0;
                            this.shooting = false;
                        } else if (this.cellState[this.targetRow][this.targetCol] == 0 && this.shooting && this.grid[this.targetRow][this.targetCol] < 7) {
                            this.actionMode = -6;
                            this.cellState[this.targetRow][this.targetCol] = -6;
                            this.shotTimer = (byte) this.missileFrames.length;
                            this.playMusic(this.musicPlayers[7], 7);
                            if (this.grid[this.targetRow][this.targetCol] != 6) {
                                this.markNeighbors(this.targetRow, this.targetCol);
                            } else {
                                this.playMusic(this.musicPlayers[3], 3);
                                this.dropObject();
                                this.lastShotTime = System.currentTimeMillis();
                            }
                            this.shooting = false;
                        } else if (this.grid[this.targetRow][this.targetCol] == 7) {
                            validTarget = false;
                        }
                    }
                    // Flood for a matching hit, repeating full scans until no queued cell is left.
                    // The hit cell is processed first and sets actionMode -5, so markNeighbors
                    // queues its idle neighbours. Each queued neighbour of the same colour pops
                    // and queues its own neighbours; any other returns to idle.
                    while (this.pendingCount != 0) {
                        for (int row = 0; row < 24; row++) {
                            for (int col = 0; col < 16; col++) {
                                if (this.cellState[row][col] == -2) {
                                    if (this.grid[row][col] == this.flyingColor + 1) {
                                        this.cellState[row][col] = -4;
                                        if (row == this.targetRow && col == this.targetCol) {
                                            this.playMusic(this.musicPlayers[6], 6);
                                            this.actionMode = -5;
                                            this.cellState[row][col] = -5;
                                            // Starts the bullseye on the hit cell and arms every
                                            // row's timer at 18 plus 2 per row of distance, so a
                                            // row 3 away starts exploding 6 frames after the hit
                                            // row.
                                            this.chainTimer = (byte) (this.missileFrames.length - 1);
                                            this.dropTimer = (byte) (this.missileFrames.length - 1);
                                            this.rowDropTimers[row] = this.dropTimer;
                                            for (int k = row - 1; k >= 0; --k) {
                                                this.rowDropTimers[k] = (byte) (this.dropTimer + 2 * (row - k));
                                            }
                                            for (int k = row + 1; k < 24; ++k) {
                                                this.rowDropTimers[k] = (byte) (this.dropTimer + 2 * (k - row));
                                            }
                                        }
                                        // poppedCount feeds the score below; bubbleCount keeps the
                                        // board busy until drawBoard empties the cell.
                                        ++this.poppedCount;
                                        ++this.bubbleCount;
                                        this.markNeighbors(row, col);
                                    } else {
                                        this.cellState[row][col] = 0;
                                    }
                                    --this.pendingCount;
                                }
                            }
                        }
                    }
                }
                if (!validTarget) {
                    this.shooting = false;
                }
            } else {
                this.dropObject();
                this.playMusic(this.musicPlayers[3], 3);
                this.shooting = false;
                return;
            }
        }
        // Points depend on how many cells one shot pops: 10 for each of the first five, 25 for
        // each of the next five, 50 for each of the five after that and 100 for every further cell.
        if (this.poppedCount > 0) {
            if (this.poppedCount > 1) {
                this.dropTimer = (byte) (this.missileFrames.length - 1);
            }
            if (this.poppedCount < 6) {
                // Examples: 7 cells score 50 + 2 × 25 = 100, 12 cells 175 + 2 × 50 = 275, and 17
                // cells 425 + 2 × 100 = 625.
                this.score += this.poppedCount * 10;
            } else if (this.poppedCount < 11) {
                this.score += (this.poppedCount - 5) * 25 + 50;
            } else if (this.poppedCount < 16) {
                this.score += 175 + (this.poppedCount - 10) * 50;
            } else {
                this.score += (this.poppedCount - 15) * 100 + 50 + 125 + 250;
            }
            this.poppedCount = 0;
            this.scoreText = String.valueOf(this.score);
            int length = this.scoreText.length();
            int i = 0;
            // Zero padding to seven digits: 275 becomes 0000275. Longer scores keep all their
            // digits.
            while (i < 7 - length) {
                this.scoreText = "0" + this.scoreText;
                ++i;
            }
        }
        // Runs once per board change, only after the missile has stopped and every burst, recolour
        // and pop is over, so the search sees the final cell values.
        if (!this.shooting && this.cellState != null && this.boardDirty && noShotInFlight() && noPoppingBubbles()) {
            // find every cell still connected to the top row; the rest falls
            this.actionMode = -9;
            for (int row = 0; row < 24; row++) {
                for (int col = 0; col < 16; col++) {
                    this.scratchState[row][col] = this.cellState[row][col];
                }
            }
            // Seeds the search with occupied top-row cells that are idle, hit or recolouring.
            for (int col = 0; col < 16; col++) {
                if (this.grid[0][col] != -1 && (this.scratchState[0][col] == 0 || this.scratchState[0][col] == -6 || this.scratchState[0][col] == -7)) {
                    this.scratchState[0][col] = -2;
                    ++this.pendingCount;
                }
            }
            for (int row = 0; row < 24; row++) {
                for (int col = 0; col < 16; col++) {
                    // Every stone is a seed wherever it sits, so cells connected to a stone stay
                    // up.
                    if (this.grid[row][col] == 6 && this.scratchState[row][col] != -2) {
                        this.scratchState[row][col] = -2;
                        ++this.pendingCount;
                    } else if (this.grid[row][col] == 7) {
                        if (this.scratchState[row][col] == -2) {
                            this.scratchState[row][col] = 7;
                            --this.pendingCount;
                        }
                        boolean unsupported;
                        if (row < 23) {
                            if ((row + this.rowShift) % 2 == 0 && col > 0) {
                                unsupported = this.grid[row + 1][col - 1] == -1 && this.grid[row + 1][col] == -1;
                            } else {
                                unsupported = col < 15 && this.grid[row + 1][col + 1] == -1 && this.grid[row + 1][col] == -1;
                            }
                        } else {
                            unsupported = row == 23;
                        }
                        if (unsupported) {
                            this.scratchState[row][col] = 1;
                        }
                    }
                }
            }
            // Spreads column by column until no queued cell remains; -8 marks cells reached from a
            // seed.
            while (this.pendingCount != 0) {
                for (int col = 0; col < 16; col++) {
                    for (int row = 0; row < 24; row++) {
                        if (this.scratchState[row][col] == -2) {
                            this.scratchState[row][col] = -8;
                            --this.pendingCount;
                            this.markNeighbors(row, col);
                        }
                    }
                }
            }
            // Cells the search never reached (0) and unsupported hearts (1) leave the grid as
            // falling bubbles; the drop sound plays when the first joins an empty list.
            if (noShotInFlight()) {
                for (int row = 0; row < 24; row++) {
                    for (int col = 0; col < 16; col++) {
                        if (this.grid[row][col] != -1 && (this.scratchState[row][col] == 0 || this.scratchState[row][col] == 1)) {
                            FlyingBubble bubble = new FlyingBubble(row, col, this.grid[row][col], 0, 0, 0);
                            if (flyingBubbles.isEmpty()) {
                                this.playMusic(this.musicPlayers[3], 3);
                            }
                            this.flyingBubbles.addElement(bubble);
                            this.grid[row][col] = -1;
                        }
                    }
                }
            }
            this.boardDirty = false;
        }
        // The recoil moves one walkFrames entry per tick, 11 ticks in all.
        if (this.heroMoving) {
            ++this.walkIndex;
            if (this.walkIndex > this.walkFrames.length - 1) {
                this.walkIndex = 0;
                this.heroMoving = false;
            }
        }
        // On normal and hard, once 10 s or 5 s pass since lastShotTime, an object drops on the
        // hero and the timer restarts.
        if (this.difficulty != 0 && System.currentTimeMillis() - this.lastShotTime > 15000 - this.difficulty * 5000 && playing) {
            this.lastShotTime = System.currentTimeMillis();
            this.playMusic(this.musicPlayers[3], 3);
            this.dropObject();
        }
    }

    /**
     * Visits the six neighbours of a cell: left and right, the cell straight above and below, and
     * one diagonal in each of those rows. The diagonal lies to the left on even parity and to the
     * right on odd parity, matching the 7 px shift of odd rows. Cells at the edges have fewer
     * neighbours.
     */
    private void markNeighbors(int row, int col) {
        if (col > 0) {
            this.markCell(row, col - 1);
        }
        if (col < 15) {
            this.markCell(row, col + 1);
        }
        if (row > 0) {
            this.markCell(row - 1, col);
            if ((row + this.rowShift) % 2 == 0) {
                if (col > 0) {
                    this.markCell(row - 1, col - 1);
                }
            } else if (col < 15) {
                this.markCell(row - 1, col + 1);
            }
        }
        if (row < 23) {
            this.markCell(row + 1, col);
            if ((row + this.rowShift) % 2 == 0) {
                if (col > 0) {
                    this.markCell(row + 1, col - 1);
                }
            } else if (col < 15) {
                this.markCell(row + 1, col + 1);
            }
        }
    }

    /**
     * actionMode selects the marking rule. -9 (loose-cell search) marks occupied cells that are
     * idle or recolouring in scratchState. -6 (off-colour hit) sets idle smileys of another colour
     * to -7, changing colour. -5 (matching hit) marks occupied idle cells for the flood.
     */
    private void markCell(int row, int col) {
        byte[][] states;
        switch (this.actionMode) {
            case -9:
                if (this.scratchState[row][col] != 0 && this.scratchState[row][col] != -6 && this.scratchState[row][col] != -7 || this.grid[row][col] == -1) {
                    return;
                }
                states = this.scratchState;
                break;
            case -6:
                // Recoloured cells are not counted in pendingCount; drawBoard animates them once
                // the hit cell's burst has ended.
                if (this.cellState[this.targetRow][this.targetCol] == -6 && this.cellState[row][col] == 0 && this.grid[row][col] != -1 && this.grid[row][col] != this.flyingColor + 1 && this.grid[row][col] < 6) {
                    this.cellState[row][col] = -7;
                    return;
                }
                return;
            case -5:
                if (this.cellState[row][col] == 0 && this.grid[row][col] != -1) {
                    states = this.cellState;
                    break;
                }
                return;
            default:
                return;
        }
        // The -9 and -5 rules share this tail: queue the cell and count it so the flood loop
        // visits it.
        states[row][col] = -2;
        ++this.pendingCount;
    }

    /**
     * Prepares the difficulty screen. It loads the map, the pointer and all three backgrounds, and
     * places the map half its width left of the screen and the title one font height above it, so
     * both slide in.
     */
    private void loadGameImages() {
        this.mapImage = loadImage("/harita.png");
        this.okImage = loadImage("/ok.png");
        this.mapX = -this.mapImage.getWidth() / 2;
        this.difficultyIndex = 0;
        this.arrowFrame = 0;
        this.titleY = -fontImage.getHeight();
        this.bottomY = 0;
        this.slidingIn = true;
        this.fontMode = 0;
        this.backgrounds[0] = loadImage("/background1.png");
        this.backgrounds[1] = loadImage("/background2.png");
        this.backgrounds[2] = loadImage("/background3.png");
    }

    /**
     * Slide-in: the map moves 8 px per frame to the centre, the title drops to about y 14 and the
     * labels rise to bottomY 24. Confirming plays this in reverse, then frees the other
     * backgrounds, sets difficulty and layoutThreshold, builds the level and enters loading.
     */
    private void drawDifficultyMenu(Graphics graphics) {
        String difficultyText = null;
        String levelName = null;
        String chooseText = "choose difficulty";
        String ofText = "of game";
        switch (this.difficultyIndex) {
            case 0:
                difficultyText = "< Easy >";
                levelName = "VIllage";
                break;
            case 1:
                difficultyText = "< Normal >";
                levelName = "Forest";
                break;
            case 2:
                difficultyText = "< Hard >";
                levelName = "Castle";
                break;
            default:
                break;
        }
        // Pointer heights over the map for the 14-step bobbing cycle, one row per difficulty, and
        // the pointer's x for each difficulty.
        byte[][] arrowYOffsets = {{99, 99, 97, 97, 93, 93, 91, 91, 93, 93, 97, 97, 99, 99}, {71, 71, 69, 69, 65, 65, 63, 63, 65, 65, 69, 69, 71, 71}, {66, 66, 64, 64, 60, 60, 58, 58, 60, 60, 64, 64, 66, 66}};
        byte[] arrowXOffsets = {60, 64, 99};
        if (this.slidingIn) {
            graphics.drawImage(this.backgrounds[this.difficultyIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            if (this.mapX < getWidth() / 2) {
                graphics.drawImage(this.mapImage, this.mapX, 23, Graphics.TOP | Graphics.HCENTER);
                this.mapX += 8;
            } else {
                graphics.drawImage(this.mapImage, getWidth() / 2, 23, Graphics.TOP | Graphics.HCENTER);
                this.mapX = getWidth() / 2;
                graphics.drawImage(this.okImage, arrowXOffsets[this.difficultyIndex], arrowYOffsets[this.difficultyIndex][this.arrowFrame], Graphics.TOP | Graphics.LEFT);
                ++this.arrowFrame;
                if (this.arrowFrame > 13) {
                    this.arrowFrame -= 14;
                }
                if (this.titleY < 14) {
                    this.drawText(graphics, chooseText, this.getWidth() / 2, this.titleY, Graphics.TOP | Graphics.HCENTER);
                    this.drawText(graphics, ofText, this.getWidth() / 2, this.titleY + 13, Graphics.TOP | Graphics.HCENTER);
                    this.titleY += 4;
                } else {
                    this.drawText(graphics, chooseText, this.getWidth() / 2, this.titleY, Graphics.TOP | Graphics.HCENTER);
                    this.drawText(graphics, ofText, this.getWidth() / 2, this.titleY + 13, Graphics.TOP | Graphics.HCENTER);
                    if (this.bottomY < 24) {
                        this.drawText(graphics, levelName, this.getWidth() / 2, this.getHeight() - this.bottomY, Graphics.TOP | Graphics.HCENTER);
                        this.drawText(graphics, difficultyText, this.getWidth() / 2, this.getHeight() - this.bottomY - 13, Graphics.TOP | Graphics.HCENTER);
                        this.bottomY += 4;
                    } else {
                        this.drawText(graphics, levelName, this.getWidth() / 2, this.getHeight() - this.bottomY, Graphics.TOP | Graphics.HCENTER);
                        this.drawText(graphics, difficultyText, this.getWidth() / 2, this.getHeight() - this.bottomY - 13, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        } else if (this.bottomY >= -13) {
            graphics.drawImage(this.backgrounds[this.difficultyIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.mapImage, this.getWidth() / 2, 23, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(this.okImage, arrowXOffsets[this.difficultyIndex], arrowYOffsets[this.difficultyIndex][this.arrowFrame], Graphics.TOP | Graphics.LEFT);
            ++this.arrowFrame;
            if (this.arrowFrame > 13) {
                this.arrowFrame -= 14;
            }
            this.drawText(graphics, chooseText, this.getWidth() / 2, this.titleY, Graphics.TOP | Graphics.HCENTER);
            this.drawText(graphics, ofText, this.getWidth() / 2, this.titleY + 13, Graphics.TOP | Graphics.HCENTER);
            this.drawText(graphics, levelName, this.getWidth() / 2, this.getHeight() - this.bottomY, Graphics.TOP | Graphics.HCENTER);
            this.drawText(graphics, difficultyText, this.getWidth() / 2, this.getHeight() - this.bottomY - 13, Graphics.TOP | Graphics.HCENTER);
            this.bottomY -= 4;
        } else if (this.titleY > -24) {
            graphics.drawImage(this.backgrounds[this.difficultyIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.mapImage, this.getWidth() / 2, 23, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(this.okImage, arrowXOffsets[this.difficultyIndex], arrowYOffsets[this.difficultyIndex][this.arrowFrame], Graphics.TOP | Graphics.LEFT);
            ++this.arrowFrame;
            if (this.arrowFrame > 13) {
                this.arrowFrame -= 14;
            }
            this.drawText(graphics, chooseText, this.getWidth() / 2, this.titleY, Graphics.TOP | Graphics.HCENTER);
            this.drawText(graphics, ofText, this.getWidth() / 2, this.titleY + 13, Graphics.TOP | Graphics.HCENTER);
            this.titleY -= 4;
        } else if (this.mapX >= -this.mapImage.getWidth() / 2 - 8) {
            graphics.drawImage(this.backgrounds[this.difficultyIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.mapImage, this.mapX, 23, Graphics.TOP | Graphics.HCENTER);
            this.mapX -= 8;
        } else {
            // Only the chosen difficulty's background is kept for play.
            this.backgrounds[(this.difficultyIndex + 1) % 3] = null;
            this.backgrounds[(this.difficultyIndex + 2) % 3] = null;
            this.mapImage = null;
            this.okImage = null;
            System.gc();
            paused = false;
            this.difficulty = this.difficultyIndex;
            this.lastTickTime = System.currentTimeMillis();
            this.stepCounter = 0;
            switch (this.difficulty) {
                case 0:
                    this.layoutThreshold = 7;
                    break;
                case 1:
                    this.layoutThreshold = 5;
                    break;
                case 2:
                    this.layoutThreshold = 3;
                    break;
                default:
                    break;
            }
            resetLevel();
            this.screenState = 8;
        }
        int keys;
        // Keys count only after the labels have fully risen (bottomY 24). LEFT or RIGHT restarts
        // the slide for the neighbouring difficulty, wrapping within 0..2; FIRE or the 512 key
        // starts the slide-out.
        if ((keys = takeKeys()) != 0 && this.slidingIn && this.bottomY == 24) {
            BubbleCanvas.clearKeys();
            if ((keys & 4) != 0) {
                this.mapX = -this.mapImage.getWidth() / 2;
                this.titleY = -fontImage.getHeight();
                this.bottomY = 0;
                --this.difficultyIndex;
            } else if ((keys & 32) != 0) {
                this.mapX = -this.mapImage.getWidth() / 2;
                this.titleY = -fontImage.getHeight();
                this.bottomY = 0;
                ++this.difficultyIndex;
            } else if ((keys & 256) != 0 || (keys & 512) != 0) {
                this.slidingIn = false;
            }
            if (this.difficultyIndex < 0) {
                this.difficultyIndex = (byte) (this.difficultyIndex + 3);
            } else if (this.difficultyIndex > 2) {
                this.difficultyIndex = (byte) (this.difficultyIndex - 3);
            }
        }
    }

    /**
     * Loads the play background and sets up the letter picker: the font strip is drawn at tableX
     * with a cursor box at cursorX. tableX runs from -256 (32 letters × 8 px) to -336 (42 × 8),
     * and the cursor's middle position is 87. The table starts from default rows and is overlaid
     * with the saved table for this difficulty.
     */
    private void initNameEntry() {
        int difficultyNo = this.difficulty + 1;
        this.backgrounds[this.difficulty] = BubbleCanvas.loadImage("/background" + difficultyNo + ".png");
        this.parchmentImage = BubbleCanvas.loadImage("/parsomen.png");
        letterWidth = 8;
        this.cursorMidX = 87;
        this.tableX = -256;
        this.tableMinX = -42 * letterWidth;
        this.tableMaxX = -32 * letterWidth;
        this.cursorX = this.cursorMidX;
        this.newScoreRow = -1;
        this.playerName = "";
        this.highScores = new String[][]{{"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}};
        loadHighScores(difficulty);
        keyPressIndex = -1;
        letterIndex = -1;
    }

    /**
     * Places the score in the table on the first call, then draws the table and the letter picker
     * and handles keys. A score that beats no row goes straight back to the main menu.
     */
    private void drawNameEntry(Graphics graphics) {
        int rightLimit = this.getWidth() - letterWidth - 1;
        int boxY = this.getHeight() - 30;
        String difficultyText = null;
        switch (this.difficulty) {
            case 0:
                difficultyText = "< easy >";
                break;
            case 1:
                difficultyText = "< normal >";
                break;
            case 2:
                difficultyText = "< hard >";
                break;
            default:
                break;
        }
        // Finds the first row the score strictly beats and shifts the rows below it down one,
        // dropping the fifth. Example: beating row 2 moves rows 2 and 3 to rows 3 and 4.
        if (this.newScoreRow == -1) {
            for (int i = 0; i < 5; ++i) {
                if (this.score > Integer.parseInt(this.highScores[i][1])) {
                    this.newScoreRow = i;
                    for (int j = 3; j >= i; --j) {
                        this.highScores[j + 1][0] = this.highScores[j][0];
                        this.highScores[j + 1][1] = this.highScores[j][1];
                    }
                    break;
                }
            }
        }
        if (this.newScoreRow == -1) {
            this.releaseNameImages();
            this.initMenu(0);
            this.screenState = 2;
            return;
        }
        graphics.drawImage(this.backgrounds[this.difficulty], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.parchmentImage, this.getWidth() / 2, 23, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(fontImage, this.tableX, boxY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16733525);
        graphics.drawRect(this.cursorX, boxY, 9, 10);
        graphics.drawRect(this.cursorX - 1, boxY - 1, 11, 12);
        this.fontMode = 0;
        this.drawText(graphics, "Please enter", this.getWidth() / 2, 15, Graphics.TOP | Graphics.HCENTER);
        this.drawText(graphics, "your name", this.getWidth() / 2, 28, Graphics.TOP | Graphics.HCENTER);
        this.drawText(graphics, difficultyText, this.getWidth() / 2, this.getHeight() - 46, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 5; ++i) {
            if (i != this.newScoreRow) {
                this.drawText(graphics, Integer.toString(i + 1) + "." + this.highScores[i][0], 40, 86 + i * 20, Graphics.TOP | Graphics.LEFT);
                this.drawText(graphics, this.highScores[i][1], 190, 86 + i * 20, Graphics.TOP | Graphics.RIGHT);
            } else {
                this.drawText(graphics, Integer.toString(this.newScoreRow + 1) + "." + this.playerName, 40, 86 + this.newScoreRow * 20, Graphics.TOP | Graphics.LEFT);
                this.drawText(graphics, "  -------", 40, 86 + this.newScoreRow * 20 + 6, Graphics.TOP | Graphics.LEFT);
                this.drawText(graphics, String.valueOf(this.score), 190, 86 + this.newScoreRow * 20, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // A multi-tap choice places the picker directly: letterIndex 0..10 moves the cursor over
        // the strip's left part, 11..21 scrolls the strip under the middle cursor, and 22..31
        // moves the cursor over the right part. Example 14: cursor 87, tableX = -256 - 3 × 8 =
        // -280.
        if (this.letterIndex <= 10 && this.letterIndex >= 0) {
            this.tableX = this.tableMaxX;
            this.cursorX = -1 + this.letterIndex * letterWidth;
        } else if (this.letterIndex >= 11 && this.letterIndex <= 21) {
            this.cursorX = 87;
            this.tableX = this.tableMaxX - (this.letterIndex - 11) * letterWidth;
        } else if (this.letterIndex >= 22 && this.letterIndex <= 31) {
            this.tableX = this.tableMinX;
            this.cursorX = 87 + (this.letterIndex - 21) * letterWidth;
        }
        // Draws one glyph cell at each bottom corner by clipping the font strip to a single
        // character.
        graphics.setClip(2 * charWidth, this.getHeight() - charHeight, charWidth, charHeight);
        graphics.drawImage(BubbleCanvas.fontImage, -BubbleCanvas.fontImage.getWidth() + 4 * charWidth, this.getHeight() - charHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(this.getWidth() - 3 * charWidth, this.getHeight() - charHeight, charWidth, charHeight);
        graphics.drawImage(BubbleCanvas.fontImage, -BubbleCanvas.fontImage.getWidth() + 20 * charWidth, this.getHeight() - charHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        int keys = takeKeys();
        if (keys == 0) {
            return;
        }
        clearKeys();
        // Any key that reaches here cancels a pending multi-tap choice.
        this.keyPressIndex = -1;
        this.letterIndex = -1;
        // LEFT scrolls the strip right while the cursor is at or left of the middle, and otherwise
        // moves the cursor left. Once the strip reaches its end, the cursor moves on towards the
        // left edge, stopping at -1.
        if ((keys & 4) != 0) {
            if (this.cursorX <= this.cursorMidX) {
                this.tableX += letterWidth;
            } else {
                this.cursorX -= letterWidth;
            }
            if (this.tableX > this.tableMaxX) {
                this.tableX = this.tableMaxX;
                if (this.cursorX > 0) {
                    this.cursorX -= letterWidth;
                } else {
                    this.cursorX = -1;
                }
            }
        } else if ((keys & 32) != 0) {
            if (this.cursorX >= this.cursorMidX) {
                this.tableX -= letterWidth;
            } else {
                this.cursorX += letterWidth;
            }
            if (this.tableX < this.tableMinX) {
                this.tableX = this.tableMinX;
                if (this.cursorX < rightLimit) {
                    this.cursorX += letterWidth;
                } else {
                    this.cursorX = rightLimit;
                }
            }
        } else if ((keys & 256) != 0) {
            this.addLetter();
        } else if ((keys & 512) != 0) {
            if (this.playerName.equals("")) {
                this.playerName = "novaplay";
            }
            this.highScores[this.newScoreRow][0] = this.playerName;
            this.highScores[this.newScoreRow][1] = String.valueOf(this.score);
            this.saveHighScores();
            this.releaseNameImages();
            this.initMenu(0);
            this.screenState = 2;
        } else if ((keys & 1024) != 0) {
            if (this.playerName.length() > 0) {
                this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
            }
        }
    }

    /**
     * Appends the letter under the cursor, up to 7 letters. At the middle the code comes from the
     * strip offset: tableX -256 gives 32 + 11 + 33 = 76. Left of the middle it is 65 plus the
     * cursor's slot, so cursorX -1 gives 65; right of it 75 plus the slot.
     */
    private void addLetter() {
        if (this.playerName.length() < 7) {
            if (this.cursorX == this.cursorMidX) {
                char letter = (char) (-(this.tableX / letterWidth) + 11 + 33);
                this.playerName = this.playerName + letter;
            } else if (this.cursorX < this.cursorMidX) {
                char letter = (char) ((this.cursorX + 1) / letterWidth + 65);
                this.playerName = this.playerName + letter;
            } else {
                char letter = (char) ((this.cursorX + 1) / letterWidth + 65 + 10);
                this.playerName = this.playerName + letter;
            }
        }
    }

    /**
     * Frees the name screen's images and table before the menu loads its own.
     */
    private void releaseNameImages() {
        this.backgrounds[this.difficulty] = null;
        this.parchmentImage = null;
        this.highScores = null;
        System.gc();
    }

    /**
     * Loads all three backgrounds because this screen pages through every difficulty; it starts at
     * easy with the parchment off the left edge.
     */
    private void initHighScores() {
        this.parchmentImage = BubbleCanvas.loadImage("/parsomen.png");
        this.backgrounds[0] = BubbleCanvas.loadImage("/background1.png");
        this.backgrounds[1] = BubbleCanvas.loadImage("/background2.png");
        this.backgrounds[2] = BubbleCanvas.loadImage("/background3.png");
        this.arrowImage = BubbleCanvas.loadImage("/arrow.png");
        this.scrollX = -this.parchmentImage.getWidth() / 2;
        this.titleY = -fontImage.getHeight();
        this.bottomY = 0;
        this.fontMode = 0;
        this.highScores = new String[][]{{"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}};
        this.difficultyIndex = 0;
        loadHighScores(difficultyIndex);
    }

    /**
     * Slides the parchment and its rows in 8 px per frame, then drops the title and raises the
     * labels. Once settled (bottomY 28), LEFT or RIGHT restarts the slide for another difficulty
     * and 1024 returns to the menu. Row text is placed relative to scrollX so it moves with the
     * parchment.
     */
    private void drawHighScores(Graphics graphics) {
        String difficultyText = null;
        String levelName = null;
        String best = "Best players";
        switch (this.difficultyIndex) {
            case 0:
                difficultyText = "< Easy >";
                levelName = "VIllage";
                break;
            case 1:
                difficultyText = "< Normal >";
                levelName = "Forest";
                break;
            case 2:
                difficultyText = "< Hard >";
                levelName = "Castle";
                break;
            default:
                break;
        }
        graphics.drawImage(this.backgrounds[this.difficultyIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.arrowImage, this.getWidth() - this.arrowImage.getWidth() - 1, this.getHeight() - this.arrowImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        if (this.scrollX < this.getWidth() / 2) {
            graphics.drawImage(this.parchmentImage, this.scrollX, 23, Graphics.TOP | Graphics.HCENTER);
            for (int row = 0; row < 5; row++) {
                this.drawText(graphics, Integer.toString(row + 1) + "." + this.highScores[row][0], -this.getWidth() / 2 + this.scrollX + 40, 80 + row * 20, Graphics.TOP | Graphics.LEFT);
                this.drawText(graphics, this.highScores[row][1], -this.getWidth() / 2 + this.scrollX + 190, 80 + row * 20, Graphics.TOP | Graphics.RIGHT);
            }
            this.scrollX += 8;
        } else {
            graphics.drawImage(this.parchmentImage, this.getWidth() / 2, 23, Graphics.TOP | Graphics.HCENTER);
            this.scrollX = this.getWidth() / 2;
            for (int row = 0; row < 5; row++) {
                this.drawText(graphics, Integer.toString(row + 1) + "." + this.highScores[row][0], -this.getWidth() / 2 + this.scrollX + 40, 80 + row * 20, Graphics.TOP | Graphics.LEFT);
                this.drawText(graphics, this.highScores[row][1], -this.getWidth() / 2 + this.scrollX + 190, 80 + row * 20, Graphics.TOP | Graphics.RIGHT);
            }
            if (this.titleY < 18) {
                this.drawText(graphics, best, this.getWidth() / 2, this.titleY, Graphics.TOP | Graphics.HCENTER);
                this.titleY += 4;
            } else {
                this.drawText(graphics, best, this.getWidth() / 2, this.titleY, Graphics.TOP | Graphics.HCENTER);
                if (this.bottomY < 28) {
                    this.drawText(graphics, levelName, this.getWidth() / 2, this.getHeight() - this.bottomY, Graphics.TOP | Graphics.HCENTER);
                    this.drawText(graphics, difficultyText, this.getWidth() / 2, this.getHeight() - this.bottomY - 13, Graphics.TOP | Graphics.HCENTER);
                    this.bottomY += 4;
                } else {
                    this.drawText(graphics, levelName, this.getWidth() / 2, this.getHeight() - this.bottomY, Graphics.TOP | Graphics.HCENTER);
                    this.drawText(graphics, difficultyText, this.getWidth() / 2, this.getHeight() - this.bottomY - 13, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        int keys;
        if ((keys = takeKeys()) != 0 && this.bottomY == 28) {
            BubbleCanvas.clearKeys();
            if ((keys & 4) != 0) {
                this.scrollX = -this.parchmentImage.getWidth() / 2;
                this.titleY = -fontImage.getHeight();
                this.bottomY = 0;
                --this.difficultyIndex;
            } else if ((keys & 32) != 0) {
                this.scrollX = -this.parchmentImage.getWidth() / 2;
                this.titleY = -fontImage.getHeight();
                this.bottomY = 0;
                ++this.difficultyIndex;
            } else if ((keys & 1024) != 0) {
                this.releaseScoreImages();
                this.initMenu(0);
                this.screenState = 2;
            }
            if (this.difficultyIndex < 0) {
                this.difficultyIndex = (byte) (this.difficultyIndex + 3);
            } else if (this.difficultyIndex > 2) {
                this.difficultyIndex = (byte) (this.difficultyIndex - 3);
            }
            // After any accepted key the table is rebuilt from defaults and reloaded for
            // difficultyIndex.
            this.highScores = null;
            this.highScores = new String[][]{{"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}, {"novaplay", "0"}};
            this.loadHighScores(this.difficultyIndex);
        }
    }

    private void releaseScoreImages() {
        this.parchmentImage = null;
        this.highScores = null;
        this.backgrounds[0] = null;
        this.backgrounds[1] = null;
        this.backgrounds[2] = null;
        this.arrowImage = null;
        System.gc();
    }

    /**
     * Reads record 1 of the store "level" + n, five name and score UTF pairs; opening with create
     * true makes the store if it is missing. With no record, or on any read error, rows not yet
     * read keep the caller's defaults.
     */
    private void loadHighScores(int level) {
        try {
            RecordStore store = RecordStore.openRecordStore("level" + level, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            int i = 0;
            while (i < 5) {
                this.highScores[i][0] = in.readUTF();
                this.highScores[i][1] = in.readUTF();
                ++i;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the five pairs as one record, replacing record 1 when it exists; failures are
     * ignored.
     */
    private void saveHighScores() {
        try {
            this.recordStore = RecordStore.openRecordStore("level" + difficulty, true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            int i = 0;
            while (i < 5) {
                out.writeUTF(this.highScores[i][0]);
                out.writeUTF(this.highScores[i][1]);
                ++i;
            }
            byte[] b = byteOut.toByteArray();
            if (this.recordStore.getNumRecords() > 0) {
                this.recordStore.setRecord(1, b, 0, b.length);
            } else {
                this.recordStore.addRecord(b, 0, b.length);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Saves a fixed layout: difficulty byte, score long, lives and energy bytes, dropInterval int,
     * 384 grid bytes row by row, 192 prepared-row bytes and blockRow, 592 bytes in all. rowShift,
     * colours and animation state are not stored; initGame sets them again after a load.
     */
    private void saveGame() {
        try {
            this.recordStore = RecordStore.openRecordStore("SmileVilleBubble", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeByte(this.difficulty);
            out.writeLong(this.score);
            out.writeByte(this.lives);
            out.writeByte(this.energy);
            out.writeInt(this.dropInterval);
            int row = 0;
            while (row < 24) {
                int col = 0;
                while (col < 16) {
                    out.writeByte(this.grid[row][col]);
                    ++col;
                }
                ++row;
            }
            row = 0;
            while (row < 12) {
                int col = 0;
                while (col < 16) {
                    out.writeByte(this.blockBuffer[row][col]);
                    ++col;
                }
                ++row;
            }
            out.writeByte(this.blockRow);
            byte[] b = byteOut.toByteArray();
            if (this.recordStore.getNumRecords() > 0) {
                this.recordStore.setRecord(1, b, 0, b.length);
            } else {
                this.recordStore.addRecord(b, 0, b.length);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("ex = " + e.toString());
        }
    }

    /**
     * Reads the saveGame layout in the same order; with no record it sends the player to
     * difficulty choice instead. On a read error the fields already read stay set and the rest
     * keep their earlier values.
     */
    private void loadGame(Graphics graphics) {
        try {
            RecordStore store = RecordStore.openRecordStore("SmileVilleBubble", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                this.loadGameImages();
                this.screenState = 5;
                return;
            }
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            this.difficulty = in.readByte();
            this.score = in.readLong();
            this.lives = in.readByte();
            this.energy = in.readByte();
            this.dropInterval = in.readInt();
            this.grid = new byte[24][16];
            int row = 0;
            while (row < 24) {
                int col = 0;
                while (col < 16) {
                    this.grid[row][col] = in.readByte();
                    ++col;
                }
                ++row;
            }
            this.blockBuffer = new byte[12][16];
            row = 0;
            while (row < 12) {
                int col = 0;
                while (col < 16) {
                    this.blockBuffer[row][col] = in.readByte();
                    ++col;
                }
                ++row;
            }
            this.blockRow = in.readByte();
        } catch (Exception e) {
            System.out.println("ee " + e.toString());
        }
        // layoutThreshold by difficulty: 7, 5, 3, matching drawDifficultyMenu.
        switch (this.difficulty) {
            case 0:
                this.layoutThreshold = 7;
                break;
            case 1:
                this.layoutThreshold = 5;
                break;
            case 2:
                this.layoutThreshold = 3;
                break;
            default:
                break;
        }
        paused = false;
        this.stepCounter = 0;
        this.scoreText = String.valueOf(this.score);
        int length = this.scoreText.length();
        int i = 0;
        while (i < 7 - length) {
            this.scoreText = "0" + this.scoreText;
            ++i;
        }
        this.fontMode = 0;
        // Only the saved difficulty's background is loaded. The caller has already set state 8, so
        // drawLoading follows unless the missing-record branch switched to state 5.
        this.backgrounds[this.difficulty] = BubbleCanvas.loadImage("/background" + (this.difficulty + 1) + ".png");
        graphics.drawImage(this.backgrounds[this.difficulty], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns 1 when record 1 exists and its first byte is not 3; returns 0 for no record, a
     * finished game or any error. The result sets the main menu's start item and whether Continue
     * is skipped.
     */
    private static int hasSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("SmileVilleBubble", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return 0;
            }
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            byte b = in.readByte();
            // difficulty 3 marks a finished game
            if (b == 3) {
                return 0;
            }
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows the game-over image over the play background each frame and sets paused so run stops
     * ticking. On the 1024 key it saves with difficulty 3, so Continue is no longer offered,
     * restores the difficulty, frees the play images and moves to name entry.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.drawImage(this.backgrounds[this.difficulty], 0, 0, Graphics.TOP | Graphics.LEFT);
        this.gameOverImage = BubbleCanvas.loadImage("/gameover.png");
        graphics.drawImage(this.gameOverImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        this.arrowImage = BubbleCanvas.loadImage("/arrow.png");
        graphics.drawImage(this.arrowImage, this.getWidth() - this.arrowImage.getWidth() - 1, this.getHeight() - this.arrowImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        this.arrowImage = null;
        this.gameOverImage = null;
        System.gc();
        BubbleCanvas.paused = true;
        int keys = takeKeys();
        if ((keys & 1024) != 0) {
            clearKeys();
            byte savedDifficulty = this.difficulty;
            this.difficulty = 3;
            saveGame();
            this.difficulty = savedDifficulty;
            releaseImages();
            initNameEntry();
            screenState = 6;
        }
    }

    /**
     * Returns keys held now or pressed since the last call, and forgets the presses.
     */
    private static int takeKeys() {
        int n = heldKeys | pressedKeys;
        pressedKeys = 0;
        return n;
    }

    /**
     * Also forgets held keys, so an action taken this frame needs a fresh press before it repeats,
     * even if the key stays down.
     */
    private static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Maps key codes -6 and -7 to bits 512 and 1024, and other keys to 1 << their game action, for
     * example LEFT (2) to 4, RIGHT (5) to 32 and FIRE (8) to 256.
     */
    private int keyMask(int keyCode) {
        int mapped;
        if (keyCode == -6) {
            mapped = 512;
        } else if (keyCode == -7) {
            mapped = 1024;
        } else if (keyCode == 0) {
            mapped = 2048;
        } else if (keyCode == 0) {
            mapped = 4096;
        } else {
            mapped = 1 << this.getGameAction(keyCode);
        }
        return mapped;
    }

    /**
     * Multi-tap: the same digit within 1 s steps keyPressIndex through startIndex..endIndex,
     * wrapping back to startIndex; any other case starts over at startIndex. The switch turns the
     * index into a picker position. Example with key 2 (0..3): presses give 0, 1, 2, then 26, then
     * 0 again.
     */
    private void selectKeyGroup(int startIndex, int endIndex, int keyCode) {
        if (System.currentTimeMillis() - this.lastShotTime < 1000L && this.lastKeyCode == keyCode) {
            this.keyPressIndex = this.keyPressIndex < endIndex ? this.keyPressIndex + 1 : this.keyPressIndex - (endIndex - startIndex);
        } else {
            this.keyPressIndex = startIndex;
        }
        switch (this.keyPressIndex) {
            case 0:
            case 1:
            case 2: {
                this.letterIndex = this.keyPressIndex;
                break;
            }
            case 3: {
                this.letterIndex = 26;
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                this.letterIndex = this.keyPressIndex - 1;
                break;
            }
            case 8: {
                this.letterIndex = 27;
                break;
            }
            case 9:
            case 10: {
                this.letterIndex = this.keyPressIndex - 2;
                break;
            }
            case 11: {
                this.letterIndex = 28;
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
                this.letterIndex = this.keyPressIndex - 3;
                break;
            }
            case 18: {
                this.letterIndex = 29;
                break;
            }
            case 19:
            case 20:
            case 21:
            case 22: {
                this.letterIndex = this.keyPressIndex - 4;
                break;
            }
            case 23: {
                this.letterIndex = 30;
                break;
            }
            case 24:
            case 25: {
                this.letterIndex = this.keyPressIndex - 5;
                break;
            }
            case 26: {
                this.letterIndex = 31;
                break;
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                this.letterIndex = this.keyPressIndex - 6;
                break;
            }
            default:
                break;
        }
        // Records the key and time for the next press's multi-tap check.
        this.lastKeyCode = keyCode;
        this.lastShotTime = System.currentTimeMillis();
    }

    /**
     * In name entry, digit keys 2..9 only feed multi-tap and never reach the key masks, and key 1
     * is ignored. Any other key sets its bit in heldKeys and copies the whole held set into
     * pressedKeys.
     */
    public final void keyPressed(int keyCode) {
        if (this.screenState == 6) {
            switch (keyCode) {
                case KEY_NUM1: {
                    return;
                }
                case KEY_NUM2: {
                    this.selectKeyGroup(0, 3, keyCode);
                    return;
                }
                case KEY_NUM3: {
                    this.selectKeyGroup(4, 6, keyCode);
                    return;
                }
                case KEY_NUM4: {
                    this.selectKeyGroup(7, 11, keyCode);
                    return;
                }
                case KEY_NUM5: {
                    this.selectKeyGroup(12, 14, keyCode);
                    return;
                }
                case KEY_NUM6: {
                    this.selectKeyGroup(15, 18, keyCode);
                    return;
                }
                case KEY_NUM7: {
                    this.selectKeyGroup(19, 23, keyCode);
                    return;
                }
                case KEY_NUM8: {
                    this.selectKeyGroup(24, 27, keyCode);
                    return;
                }
                case KEY_NUM9: {
                    this.selectKeyGroup(28, 31, keyCode);
                    return;
                }
                default:
                    break;
            }
        }
        BubbleCanvas.heldKeys |= this.keyMask(keyCode);
        BubbleCanvas.pressedKeys = BubbleCanvas.heldKeys;
    }

    /**
     * Clears only the held bit; pressedKeys keeps the press until takeKeys reads it.
     */
    public final void keyReleased(int keyCode) {
        BubbleCanvas.heldKeys &= ~this.keyMask(keyCode);
    }

    /**
     * Type 0 is the main menu over the splash, starting on Continue when hasSavedGame returns 1.
     * Type 1 is the pause menu over the menu bar, starting on its first item.
     */
    private void initMenu(int type) {
        this.fontMode = 0;
        menuIndex = type == 0 ? BubbleCanvas.hasSavedGame() : 0;
        if (type == 0) {
            BubbleCanvas.splashImage = BubbleCanvas.loadImage("/splash.png");
            menuItems = mainMenuItems;
        } else if (type == 1) {
            BubbleCanvas.menuBarImage = BubbleCanvas.loadImage("/menu_bar.png");
            BubbleCanvas.splashImage = null;
            menuItems = pauseMenuItems;
        }
        menuType = type;
        System.gc();
    }

    /**
     * Handles LEFT and RIGHT to cycle the items and FIRE or 512 to choose, then draws the splash
     * or menu bar with the current item between angle brackets. In the pause menu, 1024 resumes
     * directly.
     */
    private void drawMainMenu(Graphics graphics) {
        int keys = BubbleCanvas.takeKeys();
        if (keys != 0) {
            BubbleCanvas.clearKeys();
            if ((keys & 4) != 0) {
                this.walkIndex = 0;
                menuIndex = (menuIndex - 1) % menuItems.length;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
                // Main menu skips: with licence status 1 the item at length - 2 is passed over,
                // and without a saved game item 1 is. Each direction jumps past the skipped item
                // the way it was moving.
                if (menuType == 0) {
                    if (licenseStatus == 1 && menuIndex == menuItems.length - 2) {
                        menuIndex = menuItems.length - 3;
                    }
                    if (BubbleCanvas.hasSavedGame() == 0 && menuIndex == 1) {
                        menuIndex = 0;
                    }
                }
            } else if ((keys & 32) != 0) {
                this.walkIndex = 0;
                menuIndex = (menuIndex + 1) % menuItems.length;
                if (menuType == 0) {
                    if (licenseStatus == 1 && menuIndex == menuItems.length - 2) {
                        menuIndex = menuItems.length - 1;
                    }
                    if (BubbleCanvas.hasSavedGame() == 0 && menuIndex == 1) {
                        menuIndex = 2;
                    }
                }
            } else if (menuType == 1 && (keys & 1024) != 0) {
                // Resuming shifts both timers by the time spent paused, measured from
                // introDuration, so the row and idle-drop countdowns stand still during the pause.
                this.lastTickTime += System.currentTimeMillis() - introDuration;
                this.lastShotTime += System.currentTimeMillis() - introDuration;
                this.screenState = 1;
                return;
            } else if ((keys & 256) != 0 || (keys & 512) != 0) {
                if (menuType == 0) {
                    switch (menuIndex) {
                        case 0: {
                            gameMode = 0;
                            this.releaseMenuImages();
                            this.loadGameImages();
                            this.screenState = 5;
                            return;
                        }
                        case 1: {
                            // State 8 is set before loadGame, so a present save goes on to
                            // loading, while loadGame switches to the difficulty screen when there
                            // is none.
                            gameMode = 1;
                            this.releaseMenuImages();
                            this.screenState = 8;
                            this.loadGame(graphics);
                            return;
                        }
                        case 2: {
                            this.releaseMenuImages();
                            this.initHighScores();
                            this.screenState = 7;
                            return;
                        }
                        case 3: {
                            try {
                                // The main menu's sound item also stops or starts the background
                                // player at once.
                                if (soundEnabled == 1) {
                                    soundEnabled = 0;
                                    musicPlayers[0].stop();
                                    break;
                                }
                                soundEnabled = 1;
                                musicPlayers[0].start();
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                        case 4: {
                            this.initTextScreen(20);
                            this.screenState = 4;
                            return;
                        }
                        case 5: {
                            this.initTextScreen(30);
                            this.screenState = 4;
                            return;
                        }
                        // The "ExIt" item (index 6) opens the text screen built by
                        // buildContactMenu, which ends the MIDlet instead without licence 2.
                        case 6: {
                            this.initTextScreen(40);
                            this.buildContactMenu();
                            this.screenState = 4;
                            return;
                        }
                        case 7: {
                            BubbleCanvas.midlet.exitGame();
                            return;
                        }
                        default:
                            break;
                    }
                } else if (menuType == 1) {
                    switch (menuIndex) {
                        case 0: {
                            this.releaseMenuImages();
                            this.screenState = 1;
                            this.lastTickTime += System.currentTimeMillis() - introDuration;
                            this.lastShotTime += System.currentTimeMillis() - introDuration;
                            return;
                        }
                        case 1: {
                            // The pause menu's sound item only flips the flag; the background
                            // player keeps its state.
                            BubbleCanvas.soundEnabled = ++BubbleCanvas.soundEnabled % 2;
                            break;
                        }
                        case 2: {
                            // Back to the main menu: save, free the play images, and restart the
                            // background music from a fresh looping player.
                            BubbleCanvas.paused = true;
                            this.saveGame();
                            this.releaseImages();
                            if (musicPlayers[0] != null) {
                                musicPlayers[0].close();
                            }
                            musicPlayers[0] = null;
                            musicPlayers[0] = createPlayer("/background.mid", "audio/midi");
                            this.playMusic(musicPlayers[0], 0);
                            this.initMenu(0);
                            this.screenState = 2;
                            return;
                        }
                        case 3: {
                            this.saveGame();
                            BubbleCanvas.midlet.exitGame();
                            return;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        if (BubbleCanvas.splashImage != null) {
            graphics.drawImage(BubbleCanvas.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (BubbleCanvas.menuBarImage != null) {
            graphics.drawImage(BubbleCanvas.menuBarImage, this.getWidth() / 2, this.getHeight() - BubbleCanvas.menuBarImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(16764006);
        String menuText = menuItems[menuIndex];
        // The sound item shows the current setting instead of its label.
        if (menuItems[menuIndex].equals("Ses")) {
            menuText = BubbleCanvas.soundEnabled == 1 ? "Sound on" : "Sound off";
        }
        menuText = "< " + menuText + " >";
        // The pause menu item sits higher, above the menu bar.
        int bottomOffset = (24 + fontImage.getHeight()) / 2;
        if (menuType == 1) {
            bottomOffset = (48 + fontImage.getHeight()) / 2;
        }
        this.fontMode = 0;
        this.drawText(graphics, menuText, this.getWidth() / 2, this.getHeight() - bottomOffset, Graphics.TOP | Graphics.HCENTER);
    }

    private void releaseMenuImages() {
        BubbleCanvas.splashImage = null;
        BubbleCanvas.menuBarImage = null;
        System.gc();
        this.fontMode = 1;
    }

    /**
     * Returns null when the resource cannot be loaded, after printing the name and stack trace.
     */
    private static final Image loadImage(String filename) {
        Image bmp = null;
        try {
            bmp = Image.createImage(filename);
        } catch (Exception ex) {
            System.err.println("fileName=" + filename + ", y\u00fcklenemedi.");
            ex.printStackTrace();
        }
        System.gc();
        return bmp;
    }

    private void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        String upperText = text.replace('i', '\u0130').replace('\u0131', 'I').replace('\u015f', '\u015e').replace('\u011f', '\u011e').toUpperCase();
        // Sets the static glyph size as a side effect that other drawing code reads later.
        if (this.fontMode == 0) {
            charWidth = 8;
            charHeight = 11;
        } else {
            charWidth = 7;
            charHeight = 9;
        }
        char[] chars = upperText.toCharArray();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= chars.length * (charWidth - 1);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= chars.length * (charWidth - 1) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= charHeight / 2;
        }
        // The caller's clip is saved here and restored after the last character.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int glyph;
            // Turkish letters sit after the ASCII glyphs in the font strip
            switch (ch) {
                case '\u00c7':
                    glyph = 58;
                    break;
                case '\u00d6':
                    glyph = 61;
                    break;
                case '\u00dc':
                    glyph = 63;
                    break;
                case '\u00e7':
                    glyph = 90;
                    break;
                case '\u00f6':
                    glyph = 93;
                    break;
                case '\u00fc':
                    glyph = 95;
                    break;
                case '\u011e':
                    glyph = 59;
                    break;
                case '\u011f':
                    glyph = 91;
                    break;
                case '\u0130':
                    glyph = 60;
                    break;
                case '\u0131':
                    glyph = 92;
                    break;
                case '\u015e':
                    glyph = 62;
                    break;
                case '\u015f':
                    glyph = 94;
                    break;
                default:
                    glyph = ch - 33;
                    break;
            }
            graphics.setClip(x, y, charWidth, charHeight);
            if (this.fontMode == 0) {
                // The strip is shifted left so glyph g, which starts g × charWidth px into the
                // strip, lands under the one-character clip; the digit strip uses the character
                // minus '0' instead.
                graphics.drawImage(BubbleCanvas.fontImage, x - charWidth * glyph, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(BubbleCanvas.digitsImage, x - charWidth * (ch - 48), y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth - 1;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void logMessage(String message) {
        System.out.println(message);
    }

    /**
     * Shows the intro image on a solid colour until introDuration ms after the first intro frame,
     * then opens the main menu and starts the looping background music. The image is reloaded on
     * every frame it shows.
     */
    private void drawIntro(Graphics graphics) {
        if (BubbleCanvas.introStart == 0L) {
            BubbleCanvas.introStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - BubbleCanvas.introStart - introDuration > 0L) {
            BubbleCanvas.introStart = 0L;
            this.initMenu(0);
            this.screenState = 2;
            this.playMusic(this.musicPlayers[0], 0);
            return;
        }
        graphics.setColor(15954977);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(BubbleCanvas.loadImage("/akiza.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        System.gc();
    }

    /**
     * Leaves the text screen: frees its images and lines and sets the glyph size back to the digit
     * font's.
     */
    private void releaseRulesImages() {
        textBackground = null;
        BubbleCanvas.textLines = null;
        this.arrowImage = null;
        System.gc();
        this.fontMode = 1;
        BubbleCanvas.charWidth = 7;
        BubbleCanvas.charHeight = 9;
    }

    /**
     * Loads the backdrop and sets the page layout. Lines start at y 33 (41 for the contact list)
     * with a pitch of the font height plus 2, and linesPerPage is what fits above a 15 px bottom
     * margin; a 208 px screen with 11 px glyphs fits 12. Type 40 leaves textLines for
     * buildContactMenu to set.
     */
    private void initTextScreen(int type) {
        this.fontMode = 0;
        BubbleCanvas.textBackground = BubbleCanvas.loadImage("/background3.png");
        this.arrowImage = BubbleCanvas.loadImage("/arrow.png");
        BubbleCanvas.textStartY = 33;
        BubbleCanvas.lineHeight = fontImage.getHeight() + 2;
        BubbleCanvas.textMode = type;
        BubbleCanvas.textScroll = 0;
        switch (BubbleCanvas.textMode) {
            case 20: {
                BubbleCanvas.textLines = BubbleCanvas.rulesLines;
                break;
            }
            case 30: {
                BubbleCanvas.textLines = BubbleCanvas.aboutLines;
                break;
            }
            case 40: {
                BubbleCanvas.textStartY = 41;
                break;
            }
            default:
                break;
        }
        BubbleCanvas.linesPerPage = (this.getHeight() - BubbleCanvas.textStartY - 15) / BubbleCanvas.lineHeight;
        System.gc();
    }

    /**
     * Pages through textLines with LEFT and RIGHT and returns to the main menu on 1024. maxScroll
     * is the last page index: 25 lines at 12 per page give 2, with 1 line on the last page, while
     * 24 lines give 1.
     */
    private void drawTextScreen(Graphics graphics) {
        int maxScroll = BubbleCanvas.textLines.length / BubbleCanvas.linesPerPage;
        if (BubbleCanvas.textLines.length % BubbleCanvas.linesPerPage == 0) {
            --maxScroll;
        }
        int keys = BubbleCanvas.takeKeys();
        BubbleCanvas.clearKeys();
        if (keys != 0) {
            if ((keys & 4) != 0) {
                textScroll -= 1;
                if (textScroll < 0) {
                    textScroll = 0;
                }
            } else if ((keys & 32) != 0) {
                textScroll += 1;
                if (textScroll > maxScroll) {
                    textScroll = maxScroll;
                }
            } else if ((keys & 1024) != 0) {
                switch (BubbleCanvas.textMode) {
                    case 20:
                    case 30:
                    case 40: {
                        this.releaseRulesImages();
                        this.initMenu(0);
                        this.screenState = 2;
                        return;
                    }
                    default:
                        break;
                }
            }
        }
        int linesToDraw;
        // The last page draws only the lines left; a single page draws at most linesPerPage.
        if (BubbleCanvas.textScroll == maxScroll) {
            linesToDraw = BubbleCanvas.textLines.length - BubbleCanvas.textScroll * BubbleCanvas.linesPerPage;
            if (BubbleCanvas.textScroll == 0) {
                linesToDraw = BubbleCanvas.textLines.length < BubbleCanvas.linesPerPage ? BubbleCanvas.textLines.length : BubbleCanvas.linesPerPage;
            }
        } else {
            linesToDraw = BubbleCanvas.linesPerPage;
        }
        if (BubbleCanvas.textBackground != null) {
            graphics.drawImage(BubbleCanvas.textBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        String title = "";
        switch (BubbleCanvas.textMode) {
            case 20: {
                title = "RULES";
                break;
            }
            case 30: {
                title = "ABOUT";
                break;
            }
            case 40: {
                title = "OYUN \u0130ND\u0130R";
                break;
            }
            default:
                break;
        }
        this.drawText(graphics, title, this.getWidth() / 2, 7, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(this.arrowImage, this.getWidth() - this.arrowImage.getWidth() - 1, this.getHeight() - this.arrowImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(BubbleCanvas.rulesFont);
        graphics.setColor(0xFFFFFF);
        int i = BubbleCanvas.textScroll * BubbleCanvas.linesPerPage;
        while (i < BubbleCanvas.textScroll * BubbleCanvas.linesPerPage + linesToDraw) {
            this.drawText(graphics, BubbleCanvas.textLines[i], this.getWidth() / 2, BubbleCanvas.textStartY + (i - BubbleCanvas.textScroll * BubbleCanvas.linesPerPage) * BubbleCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
            ++i;
        }
        // The arrows show which way more pages exist, and only appear when there is more than one
        // page.
        String arrows = "";
        arrows = BubbleCanvas.textScroll > 0 ? arrows + "<" : arrows + " ";
        arrows = arrows + " ";
        arrows = BubbleCanvas.textScroll < maxScroll ? arrows + ">" : arrows + " ";
        int bottomOffset = (16 + fontImage.getHeight()) / 2;
        if (maxScroll > 0) {
            this.drawText(graphics, arrows, this.getWidth() / 2, this.getHeight() - bottomOffset, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Runs once, while the status is -1. It joins the OYUN-1, OYUN-2, ... application properties
     * up to the first missing one, appends PUBLISHERNO, and has verifyLicense check the result
     * against PUBLISHERKEY and APPTYPE. If no status has been set afterwards, it becomes 0.
     */
    private static void checkLicense() {
        if (BubbleCanvas.licenseStatus == -1) {
            String propertyValue = "";
            String gameEntry;
            for (int i = 1; (gameEntry = BubbleCanvas.midlet.getAppProperty(new StringBuffer().append("OYUN-").append(i).toString())) != null; i++) {
                propertyValue = new StringBuffer().append(propertyValue).append(gameEntry).toString();
            }
            String publisher = BubbleCanvas.midlet.getAppProperty("PUBLISHERNO");
            String hashKey = BubbleCanvas.midlet.getAppProperty("PUBLISHERKEY");
            String licenseType;
            if ((licenseType = BubbleCanvas.midlet.getAppProperty("APPTYPE")) == null) {
                BubbleCanvas.licenseStatus = 0;
            }
            BubbleCanvas.verifyLicense(new StringBuffer().append(propertyValue).append(publisher).toString(), hashKey, licenseType);
            if (BubbleCanvas.licenseStatus == -1) {
                BubbleCanvas.licenseStatus = 0;
            }
        }
    }

    /**
     * With any status other than 2 this ends the MIDlet through exitGame. Each OYUN-n entry is
     * split at its first '/' into a name and a code and turned into 12 lines; the final blank line
     * is dropped.
     */
    private void buildContactMenu() {
        if (BubbleCanvas.licenseStatus != 2) {
            try {
                ((SmileVilleBubble) BubbleCanvas.getMidlet()).exitGame();
                return;
            } catch (Exception ex) {
            }
        }
        BubbleCanvas.appPropertyList.removeAllElements();
        String gameEntry;
        for (int i = 1; (gameEntry = BubbleCanvas.midlet.getAppProperty(new StringBuffer().append("OYUN-").append(i).toString())) != null; i++) {
            BubbleCanvas.appPropertyList.addElement(gameEntry);
        }
        String publisher = BubbleCanvas.midlet.getAppProperty("PUBLISHERNO");
        Vector contactInfo = new Vector();
        int i2 = 0;
        while (i2 < BubbleCanvas.appPropertyList.size()) {
            String entry = (String) BubbleCanvas.appPropertyList.elementAt(i2);
            int index = entry.indexOf("/");
            String gameName = entry.substring(0, index);
            String smsCode = entry.substring(index + 1);
            contactInfo.addElement("");
            contactInfo.addElement(gameName);
            contactInfo.addElement("");
            contactInfo.addElement("Kisa mesajla");
            contactInfo.addElement("");
            contactInfo.addElement(new StringBuffer().append(smsCode).append(" yaz").toString());
            contactInfo.addElement("");
            contactInfo.addElement(new StringBuffer().append(publisher).append(" no'ya gonder").toString());
            contactInfo.addElement("");
            contactInfo.addElement("program cebine gelsin");
            contactInfo.addElement("");
            contactInfo.addElement("");
            ++i2;
        }
        contactInfo.removeElementAt(contactInfo.size() - 1);
        BubbleCanvas.appPropertyList.removeAllElements();
        BubbleCanvas.contactLines = new String[contactInfo.size()];
        i2 = 0;
        while (i2 < contactInfo.size()) {
            BubbleCanvas.contactLines[i2] = contactInfo.elementAt(i2).toString();
            ++i2;
        }
        contactInfo.removeAllElements();
        System.gc();
        // textLines is set here because initTextScreen leaves it unchanged for type 40.
        BubbleCanvas.textLines = BubbleCanvas.contactLines;
    }

    /**
     * Leaves 0 unless the key has 16 characters and its characters at 0, 2, ..., 14 equal the same
     * positions of hashString(text). APPTYPE's positions 0, 2, ..., 14 are then compared with the
     * hash of text + "1" for status 1 and text + "2" for status 2. Odd positions are skipped
     * because hashString fills them with random digits.
     */
    private static void verifyLicense(String publisher, String key, String type) {
        if (publisher == null || key == null || type == null) {
            BubbleCanvas.licenseStatus = 0;
            return;
        }
        if (key.length() != 16) {
            BubbleCanvas.licenseStatus = 0;
            return;
        }
        // compare every second character of the key with the hash
        String hash = BubbleCanvas.hashString(publisher);
        String serialPart = "";
        String hashPart = "";
        int i = 0;
        while (i < 15) {
            serialPart = new StringBuffer().append(serialPart).append(key.charAt(i)).toString();
            hashPart = new StringBuffer().append(hashPart).append(hash.charAt(i)).toString();
            i += 2;
        }
        if (!hashPart.equals(serialPart)) {
            BubbleCanvas.licenseStatus = 0;
            return;
        }
        serialPart = "";
        hashPart = "";
        hash = BubbleCanvas.hashString(new StringBuffer().append(publisher).append(1).toString());
        int i2 = 0;
        while (i2 < 15) {
            serialPart = new StringBuffer().append(serialPart).append(type.charAt(i2)).toString();
            hashPart = new StringBuffer().append(hashPart).append(hash.charAt(i2)).toString();
            i2 += 2;
        }
        if (serialPart.equals(hashPart)) {
            BubbleCanvas.licenseStatus = 1;
            return;
        }
        serialPart = "";
        hashPart = "";
        hash = BubbleCanvas.hashString(new StringBuffer().append(publisher).append(2).toString());
        i2 = 0;
        while (i2 < 15) {
            serialPart = new StringBuffer().append(serialPart).append(type.charAt(i2)).toString();
            hashPart = new StringBuffer().append(hashPart).append(hash.charAt(i2)).toString();
            i2 += 2;
        }
        if (serialPart.equals(hashPart)) {
            BubbleCanvas.licenseStatus = 2;
            return;
        }
        BubbleCanvas.licenseStatus = 0;
    }

    // CRC-32 of the text as hex, each digit followed by a random filler digit
    private static String hashString(String str) {
        // The lookup table uses the reflected polynomial 0xEDB88320 and is rebuilt on every call.
        // The CRC starts at 0 with no final inversion, a negative result is negated, and a hex
        // form shorter than 8 digits is padded on the right with '1'. The result has 16
        // characters, and only the even positions repeat between calls.
        int crc = 0;
        int index = 0;
        String hashValue = "";
        int[] crcTable = new int[256];
        int i = 0;
        while (i < 256) {
            int entry = i;
            int bit = 8;
            while (--bit >= 0) {
                // Eight shift-and-xor rounds per table entry.
                entry = (entry & 1) != 0 ? 0xedb88320 ^ entry >>> 1 : entry >>> 1;
            }
            crcTable[i] = entry;
            ++i;
        }
        byte[] list = str.getBytes();
        int remaining = list.length;
        while (--remaining >= 0) {
            // Each byte of the text's platform encoding updates the CRC through the table.
            crc = crcTable[(crc ^ list[index++]) & 0xff] ^ crc >>> 8;
        }
        int hashResult = crc;
        if (hashResult < 0) {
            hashResult *= -1;
        }
        Random rand = new Random();
        String hex = Integer.toString(hashResult, 16).toUpperCase();
        while (hex.length() < 8) {
            hex = new StringBuffer().append(hex).append(1).toString();
        }
        int i3 = 0;
        while (i3 < 8) {
            int filler;
            // The filler is one hex digit 0..f from a freshly seeded Random, negated if negative.
            if ((filler = rand.nextInt() % 16) < 0) {
                filler *= -1;
            }
            String fillerDigit = Integer.toString(filler, 16);
            hashValue = new StringBuffer().append(hashValue).append(hex.charAt(i3)).append(fillerDigit).toString();
            ++i3;
        }
        return hashValue;
    }

    /**
     * Creates and prefetches one player per clip; the slot is the index playMusic receives. By the
     * call sites: 0 background, 1 firing, 2 appearance, 3 object drops and falling cells, 4 hit, 5
     * death, 6 matching pop, 7 off-colour burst, 8 new row, 9 heart pickup.
     */
    private void loadMusic() {
        musicPlayers[1] = createPlayer("/ates.mid", "audio/midi");
        musicPlayers[0] = createPlayer("/background.mid", "audio/midi");
        musicPlayers[2] = createPlayer("/dirilme.mid", "audio/midi");
        musicPlayers[3] = createPlayer("/dusuyor2.mid", "audio/midi");
        musicPlayers[4] = createPlayer("/kafaya1.mid", "audio/midi");
        musicPlayers[5] = createPlayer("/olme.mid", "audio/midi");
        musicPlayers[6] = createPlayer("/patla.mid", "audio/midi");
        musicPlayers[7] = createPlayer("/renk_degisimi.mid", "audio/midi");
        musicPlayers[8] = createPlayer("/yeni_sira.mid", "audio/midi");
        musicPlayers[9] = createPlayer("/canKazandin.mid", "audio/midi");
    }

    /**
     * Returns null when the clip cannot be created or prefetched; playMusic stays silent for a
     * null player.
     */
    private Player createPlayer(String musicFile, String mediaType) {
        Player player = null;
        InputStream is = this.getClass().getResourceAsStream(musicFile);
        try {
            player = Manager.createPlayer(is, mediaType);
            player.prefetch();
        } catch (IOException ioEx) {
        } catch (MediaException mediaEx) {
        }
        return player;
    }

    /**
     * Does nothing when sound is off, the clip could not be created (createPlayer gave null) or
     * it is already playing. The background (0) loops indefinitely with
     * -1; other clips play once.
     */
    private void playMusic(Player player, int clipIndex) {
        if (soundEnabled == 1 && player != null) {
            try {
                // Every call site passes musicPlayers[i] together with i, so the slot read here is
                // the same player as the argument.
                if (this.musicPlayers[clipIndex].getState() != Player.STARTED) {
                    this.musicPlayers[clipIndex].stop();
                    player.stop();
                    player.setLoopCount(clipIndex == 0 ? -1 : 1);
                    player.start();
                }
            } catch (MediaException ex) {
            }
        }
    }
}
