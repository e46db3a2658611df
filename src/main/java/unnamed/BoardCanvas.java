/*
 * Draws and runs the game screen of a chess game on a fixed 128 by 128 canvas, takes key input for
 * one or two human players and saves or restores a game in a record store. Moves go through
 * tryMove for a human, or arrive in onMoveReceived from the engine object, which cpu.beginTurn is
 * handed. Both paths apply the move to the shared Board, push it into the short moveHistory, copy
 * the position into boardState with loadPosition, rebuild the legal move list and then repaint.
 * paint draws everything into an offscreen image first and then copies it to the screen. Per-side
 * java.util.Timer objects run ClockTask each second and are cancelled and swapped as the side to
 * move changes. saveGame and loadGame write and read the same fields in the same order, behind a
 * fixed leading marker value.
 */
package unnamed;

import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends Canvas
{
    /**
     * Read only by drawClockText, to print free heap while showMemory is set.
     */
    public Runtime runtime;
    /**
     * Every frame is drawn into this 128 by 128 image and then copied to the screen in one
     * drawImage call, so the screen never shows a half-drawn board.
     */
    private Image offscreenImage;
    public Graphics offscreenGraphics;
    
    /**
     * Both clips are created in loadSounds; playMoveSound stops both before starting one, so a
     * move sound never overlaps a capture sound.
     */
    public AudioClip moveSound;
    public AudioClip captureSound;
    
    // Last ten moves (from, to, capture, flags), used for the repetition check
    private byte[][] moveHistory = {
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}
    };
    /**
     * Built in initResources; if any image fails to load, the fonts after it stay null.
     */
    public BitmapFont boardFont;
    public BitmapFont notationFont;
    public BitmapFont timeFont;
    public BitmapFont counterFont;
    /**
     * When set, paint only rewrites the two clock strings and copies the buffer, unless a full
     * redraw or the end-of-game overlay is also due.
     */
    public boolean clockDirty;
    
    /**
     * Copied from Board.turn by loadPosition; with 0 only pieces 0 to 5 can be picked up,
     * otherwise only 6 to 11.
     */
    private int sideToMove;
    /**
     * lastMove is drawn in nameBoxOne and pendingMove in nameBoxTwo, unless the move history is
     * being browsed.
     */
    public String lastMove;
    public String pendingMove;
    /**
     * overlayText is drawn across the board once gameFinished or gameLost is set; resultText keeps
     * the result that some paths copy into it.
     */
    public String overlayText;
    public String resultText;
    
    /**
     * Cursor and picked square of the first player, in screen squares 0 to 7; a pick of -28 means
     * nothing is picked and draws at -28*14+8 = -384 pixels, off the canvas.
     */
    private byte cursorX;
    private byte cursorY;
    private byte pickX;
    private byte pickY;
    
    /**
     * Cursor and pick of the second human player, used in two-player mode on odd plies; the cursor
     * starts at 4,1 against 4,6 for the first player.
     */
    private byte altCursorX;
    private byte altCursorY;
    private byte altPickX;
    private byte altPickY;
    
    /**
     * From and to squares of the last engine move, kept unflipped; drawMarkers mirrors them when
     * the board is flipped.
     */
    private byte markX;
    private byte markY;
    private byte highlightX;
    private byte highlightY;
    
    /**
     * Clock digits per side, each zero-padded to two characters by paint.
     */
    public byte firstHours;
    public byte firstMinutes;
    public byte firstSeconds;
    public byte secondHours;
    public byte secondMinutes;
    public byte secondSeconds;
    
    /**
     * Move number shown while browsingHistory is set; paint sets it to 100 when the record has no
     * entry for it, so the next forward step reaches 101 and ends browsing.
     */
    public short historyIndex;
    public boolean browsingHistory;
    // Piece index per square (0-5 white, 6-11 black, -1 empty)
    private byte[][] boardState;
    
    /**
     * Three piece sprite sheets; app.settings.theme picks one in drawPieces.
     */
    public Image classicPieces;
    public Image normalPieces;
    public Image modernPieces;
    public Image cpuIcon;
    public Image humanIcon;
    public Image fontsImage;
    
    private Font smallFont;
    private Font boldFont;
    
    /**
     * When true, screen squares are mirrored on both axes as 7 - x and 7 - y before indexing
     * boardState or building notation.
     */
    public boolean boardFlipped;
    /**
     * Shared by both players' cursors: it means the next select press tries to move the picked
     * piece rather than pick one up.
     */
    private boolean pieceSelected;
    /**
     * Set when the human plays black against the CPU; resumeTimers then starts the engine and
     * clears the flag.
     */
    public boolean cpuMovesFirst;
    
    /** Difficulty level (0=easy, 1=medium, 2=hard). */
    public int level;
    public byte gameMode;          // 0 = vs CPU, 1 = vs Human
    public byte timeControl;       // 0 = classic, 1 = blitz
    public byte playerColor;       // 0 = white, 1 = black, 2 = random
    /**
     * Both flags end the game: input is then limited to exit and history keys and no new clock
     * timers are started.
     */
    public boolean gameLost;
    public boolean gameFinished;
    public boolean gameStarted;
    /**
     * Forces paint to take the full redraw path even when only the clock is marked dirty.
     */
    private boolean needsRedraw;
    /**
     * firstTimer runs the first side's clock and secondTimer the second side's; each is cancelled
     * and nulled before being replaced.
     */
    public Timer firstTimer;
    public Timer secondTimer;
    
    public MainCanvas app;
    /**
     * Engine driver: its searchThread blocks input while non-null, and beginTurn starts a search
     * that reports back through onMoveReceived.
     */
    public GameClock cpu;
    public Board position;
    public MoveGenerator moveSearch;
    /**
     * Legal moves of the current position, rebuilt after every applied move; an empty list means
     * the side to move has no legal move.
     */
    public PacketScheduler moveList;
    /**
     * Per-move notation record used for history browsing and written to the saved game.
     */
    public OpeningBook moveRecord;
    
    public static final Random random = new Random();
    
    /**
     * Full-move counter shown in counterBox; it rises only in clearPendingSelection and
     * onMoveReceived, each capped at plyCount / 2 + 1.
     */
    private short moveCount;
    
    /**
     * Only this class reads it; when true, drawClockText overlays free heap in the bottom-left
     * corner.
     */
    private boolean showMemory;
    
    public static String helpText;
    
    public static final String[] menuItems;
    public static String[] unusedLabels;
    public static String[] toggleLabels;
    public static String[] difficultyLabels;
    public static String[] styleLabels;
    public static String[] colorLabels;
    public static String[] opponentLabels;
    public static String[] timeControlLabels;
    
    public static String backLabel;
    public static String soundPrefix;
    public static String levelPrefix;
    public static String stylePrefix;
    public static String colorPrefix;
    public static String opponentPrefix;
    public static String typePrefix;
    public static String loadingText;
    
    // Screen rectangles: x, y, width, height
    public static final short[] boardFrame;
    public static final short[] innerFrame;
    public static final short[] clearArea;
    public static final short[] clockBoxOne;
    public static final short[] clockBoxTwo;
    public static final short[] nameBoxOne;
    public static final short[] counterBox;
    public static final short[] nameBoxTwo;

    /**
     * Fixed size that all drawing offsets assume: an 8-pixel border, eight 14-pixel squares and
     * another 8-pixel border add up to 128.
     */
    public final int getHeight()
    {
        return 128;
    }

    public final int getWidth()
    {
        return 128;
    }

    /**
     * initResources must run before anything else uses position, moveList, cpu or the fonts.
     * boardState is then filled from the fixed start layout without reading position; loadPosition
     * later overwrites it from the Board.
     */
    public BoardCanvas(MainCanvas app)
    {
        runtime = Runtime.getRuntime();
        offscreenImage = Image.createImage(getWidth(), getHeight());
        offscreenGraphics = offscreenImage.getGraphics();
        boardFont = null;
        notationFont = null;
        timeFont = null;
        counterFont = null;
        clockDirty = false;
        lastMove = "";
        pendingMove = "";
        overlayText = "";
        resultText = "";
        cursorX = 4;
        cursorY = 6;
        altCursorX = 4;
        altCursorY = 1;
        historyIndex = 0;
        browsingHistory = false;
        gameLost = false;
        gameFinished = false;
        gameStarted = false;
        needsRedraw = false;
        firstTimer = null;
        secondTimer = null;
        showMemory = false;
        boardFlipped = false;
        this.app = app;
        initResources();
        loadSounds();
        cursorX = 4;
        cursorY = 6;
        // -28 places the last-move markers off the board, so nothing is marked until the engine
        // has moved.
        markX = highlightY = -28;
        markY = highlightX = -28;
        pickX = pickY = -28;
        lastMove = "";
        pendingMove = "";
        resultText = "";
        pieceSelected = false;
        cpuMovesFirst = false;
        gameStarted = false;
        gameLost = false;
        gameFinished = false;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        pieceSelected = false;
        sideToMove = 0;
        boardState = new byte[8][8];
        setupInitialBoard();
    }

    /**
     * Writes the standard start position into boardState: row 0 gets black pieces
     * 9,7,8,10,11,8,7,9, row 7 the matching white pieces 3,1,2,4,5,2,1,3, rows 1 and 6 pawns 6 and
     * 0, and rows 2 to 5 are cleared to -1.
     */
    private final void setupInitialBoard()
    {
        boardState[0][0] = 9;
        boardState[0][1] = 7;
        boardState[0][2] = 8;
        boardState[0][3] = 10;
        boardState[0][4] = 11;
        boardState[0][5] = 8;
        boardState[0][6] = 7;
        boardState[0][7] = 9;
        boardState[7][0] = 3;
        boardState[7][1] = 1;
        boardState[7][2] = 2;
        boardState[7][4] = 5;
        boardState[7][3] = 4;
        boardState[7][5] = 2;
        boardState[7][6] = 1;
        boardState[7][7] = 3;
        // do-while loops run the body before testing, so each covers indices 0 to 7 exactly once.
        int i = 0;
        do
            boardState[1][i] = 6;
        while(++i < 8);
        i = 0;
        do
            boardState[6][i] = 0;
        while(++i < 8);
        i = 0;
        do
        {
            int j = 2;
            do
                boardState[j][i] = -1;
            while(++j < 6);
        } while(++i < 8);
    }

    /**
     * Synchronized, so a clock repaint cannot run while another thread is mid-frame on the shared
     * offscreen graphics.
     */
    public final synchronized void paint(Graphics g)
    {
        // Clock-only path: the two clock strings are redrawn in place and the buffer is shown
        // without rebuilding the board.
        if(clockDirty || needsRedraw)
        {
            drawClockText(offscreenGraphics, (new StringBuffer()).append(firstHours >= 10 ? "" : "0").append(String.valueOf(firstHours)).append(":").append(firstMinutes >= 10 ? "" : "0").append(String.valueOf(firstMinutes)).append(":").append(firstSeconds >= 10 ? "" : "0").append(String.valueOf(firstSeconds)).toString(), (short)1, (short)1);
            drawClockText(offscreenGraphics, (new StringBuffer()).append(secondHours >= 10 ? "" : "0").append(String.valueOf(secondHours)).append(":").append(secondMinutes >= 10 ? "" : "0").append(String.valueOf(secondMinutes)).append(":").append(secondSeconds >= 10 ? "" : "0").append(String.valueOf(secondSeconds)).toString(), (short)96, (short)1);
            clockDirty = false;
            // A pending full redraw or end-of-game overlay falls through to the full frame below.
            if((!needsRedraw && !gameFinished && !gameLost))
            {
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            needsRedraw = false;
        }
        // Full frame: background, the 8-pixel border on all four sides, two frame rectangles,
        // squares and pieces, cursors, the info strip, clocks and the overlay.
        offscreenGraphics.setColor(16777215);
        offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());
        setBoardColor(offscreenGraphics, 3560043, 4919552, 11407360);
        offscreenGraphics.fillRect(0, 0, getWidth(), 8);
        offscreenGraphics.fillRect(0, 0, 8, 128);
        offscreenGraphics.fillRect(0, 120, getWidth(), 8);
        offscreenGraphics.fillRect(120, 0, 8, 128);
        setBoardColor(offscreenGraphics, 3560043, 10507018, 13969152);
        offscreenGraphics.drawRect(innerFrame[0], innerFrame[1], innerFrame[2], innerFrame[3]);
        setBoardColor(offscreenGraphics, 3560043, 2165248, 4194309);
        offscreenGraphics.drawRect(boardFrame[0], boardFrame[1], boardFrame[2], boardFrame[3]);
        drawPieces(offscreenGraphics, boardFlipped, app.settings.theme);
        // Against the CPU only the first cursor exists, plus the blue-drawn markers of the
        // engine's last move.
        if(gameMode == 0)
        {
            drawMarkers(offscreenGraphics);
            offscreenGraphics.setColor(16711680);
            drawSelectionMarker(offscreenGraphics, cursorX, cursorY);
            drawSquareCorners(offscreenGraphics, pickX, pickY);
        } else
        if((position.plyCount & 1) == 0)
        {
            offscreenGraphics.setColor(255);
            drawSelectionMarker(offscreenGraphics, altCursorX, altCursorY);
            drawSquareCorners(offscreenGraphics, altPickX, altPickY);
            offscreenGraphics.setColor(16711680);
            drawSelectionMarker(offscreenGraphics, cursorX, cursorY);
            drawSquareCorners(offscreenGraphics, pickX, pickY);
        } else
        {
            offscreenGraphics.setColor(16711680);
            drawSelectionMarker(offscreenGraphics, cursorX, cursorY);
            drawSquareCorners(offscreenGraphics, pickX, pickY);
            offscreenGraphics.setColor(255);
            drawSelectionMarker(offscreenGraphics, altCursorX, altCursorY);
            drawSquareCorners(offscreenGraphics, altPickX, altPickY);
        }
        drawPanelBackground(offscreenGraphics);
        switch(app.settings.theme)
        {
        case 0:
            drawPlayerIcons(offscreenGraphics, 14019577, 6923222);
            break;

        case 1:
            drawPlayerIcons(offscreenGraphics, 16637358, 10773836);
            break;

        case 2:
            drawPlayerIcons(offscreenGraphics, 16184566, 7895699);
            break;
        }
        if(!browsingHistory)
        {
            drawLabelBox(offscreenGraphics, lastMove, nameBoxOne, notationFont);
            drawLabelBox(offscreenGraphics, pendingMove, nameBoxTwo, notationFont);
            // While the engine is searching and has not filled pendingMove yet, three dots appear
            // in its box.
            if(pendingMove.equals("") && cpu.isThinking())
                drawEllipsis(offscreenGraphics, nameBoxTwo);
            // Before two plies have been played the counter shows 1 whatever moveCount holds.
            drawLabelBox(offscreenGraphics, (new StringBuffer()).append(String.valueOf(position.plyCount < 2 ? 1 : moveCount)).append("^").toString(), counterBox, counterFont);
        } else
        {
            // loadEntry fills whiteMove and blackMove for the requested move; on failure
            // historyIndex goes to 100 so the next forward step ends browsing.
            if(!moveRecord.loadEntry(historyIndex))
                historyIndex = 100;
            // When the human plays black against the CPU the two boxes are swapped, so the human's
            // move stays in the same box during play and browsing.
            drawLabelBox(offscreenGraphics, moveRecord.whiteMove, gameMode == 0 && playerColor != 0 ? nameBoxTwo : nameBoxOne, notationFont);
            drawLabelBox(offscreenGraphics, moveRecord.blackMove, gameMode == 0 && playerColor != 0 ? nameBoxOne : nameBoxTwo, notationFont);
            drawLabelBox(offscreenGraphics, (new StringBuffer()).append(String.valueOf(historyIndex)).append("^").toString(), counterBox, counterFont);
        }
        drawClockText(offscreenGraphics, (new StringBuffer()).append(firstHours >= 10 ? "" : "0").append(String.valueOf(firstHours)).append(":").append(firstMinutes >= 10 ? "" : "0").append(String.valueOf(firstMinutes)).append(":").append(firstSeconds >= 10 ? "" : "0").append(String.valueOf(firstSeconds)).toString(), (short)1, (short)1);
        drawClockText(offscreenGraphics, (new StringBuffer()).append(secondHours >= 10 ? "" : "0").append(String.valueOf(secondHours)).append(":").append(secondMinutes >= 10 ? "" : "0").append(String.valueOf(secondMinutes)).append(":").append(secondSeconds >= 10 ? "" : "0").append(String.valueOf(secondSeconds)).toString(), (short)96, (short)1);
        // The result text is drawn four times in white, offset one pixel diagonally each way, then
        // once in red on top, giving a white outline.
        if(gameFinished || gameLost)
        {
            offscreenGraphics.setClip(0, 0, getWidth(), getHeight());
            offscreenGraphics.setColor(255, 255, 255);
            offscreenGraphics.setFont(boldFont);
            offscreenGraphics.drawString(overlayText, 65, 65, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.drawString(overlayText, 63, 65, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.drawString(overlayText, 65, 63, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.drawString(overlayText, 63, 63, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.setColor(255, 0, 0);
            offscreenGraphics.drawString(overlayText, 64, 64, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres three dots inside a box given as x, y, width, height: half the box width minus half
     * the text width, and half the leftover height.
     */
    private final void drawEllipsis(Graphics g, short arr[])
    {
        g.setFont(smallFont);
        g.setColor(16711680);
        g.drawString("...", arr[0] + Math.abs(arr[2]) / 2 - smallFont.stringWidth("...") / 2, arr[1] + (arr[3] - smallFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Two nested rectangles, 15 and 13 pixels, give a two-pixel frame around the 14-pixel square
     * starting at x*14+8.
     */
    public final void drawSelectionMarker(Graphics g, byte x, byte y)
    {
        g.drawRect(x * 14 - 1 + 8, y * 14 - 1 + 8, 15, 15);
        g.drawRect(x * 14 + 8, y * 14 + 8, 13, 13);
    }

    /**
     * Marks the engine's last move: dashed corners on the from square and a solid double frame on
     * the to square, both mirrored when the board is flipped.
     */
    public final void drawMarkers(Graphics g)
    {
        g.setColor(255);
        drawSquareCorners(g, boardFlipped ? 7 - markX : markX, boardFlipped ? 7 - markY : markY);
        g.drawRect((boardFlipped ? 7 - highlightX : highlightX) * 14 - 1 + 8, (boardFlipped ? 7 - highlightY : highlightY) * 14 - 1 + 8, 15, 15);
        g.drawRect((boardFlipped ? 7 - highlightX : highlightX) * 14 + 8, (boardFlipped ? 7 - highlightY : highlightY) * 14 + 8, 13, 13);
    }

    /**
     * Draws a dashed outline of the square: three dashes on each of the four sides, repeated with
     * d = 0 and 1 to make it two pixels thick, with the lines stepping inward on the right and
     * bottom.
     */
    public final void drawSquareCorners(Graphics g, int x, int y)
    {
        int x0 = x * 14 + 8;
        int y0 = y * 14 + 8;
        byte d = 0;
        do
        {
            g.drawLine(x0, y0 + d - 1, x0 + 2 + 1, y0 + d - 1);
            g.drawLine(x0 + 2 + 1 + 2, y0 + d - 1, x0 + 5 + 1 + 1, y0 + d - 1);
            g.drawLine(x0 + 5 + 2 + 2, y0 + d - 1, x0 + 8 + 2 + 2, y0 + d - 1);
            g.drawLine(x0 + d - 1, y0, x0 + d - 1, y0 + 2 + 1);
            g.drawLine(x0 + d - 1, y0 + 2 + 1 + 2, x0 + d - 1, y0 + 5 + 1 + 1);
            g.drawLine(x0 + d - 1, y0 + 5 + 2 + 2, x0 + d - 1, y0 + 8 + 2 + 2);
            g.drawLine(x0 - d + 14, y0, x0 + 14 - d, y0 + 2 + 1);
            g.drawLine(x0 - d + 14, y0 + 2 + 1 + 2, x0 + 14 - d, y0 + 5 + 1 + 1);
            g.drawLine(x0 - d + 14, y0 + 5 + 2 + 2, x0 + 14 - d, y0 + 8 + 2 + 3);
            g.drawLine(x0, y0 + 14 - d, x0 + 2 + 1, y0 + 14 - d);
            g.drawLine(x0 + 2 + 1 + 2, y0 + 14 - d, x0 + 5 + 1 + 2, y0 + 14 - d);
            g.drawLine(x0 + 5 + 2 + 3, y0 + 14 - d, x0 + 8 + 2 + 3, y0 + 14 - d);
        } while(++d < 2);
    }

    /**
     * Rank digits go down the left border at x 5 and file letters along the bottom at y 123; both
     * strings are read from the mirrored end when the board is flipped.
     */
    private final void drawCoordinates(Graphics g)
    {
        byte rank = 0;
        do
        {
            String s = String.valueOf("87654321".charAt(boardFlipped ? 7 - rank : rank));
            boardFont.drawTextCentered(g, 5, 15 + rank * 14, s);
        } while(++rank < 8);
        byte file = 0;
        do
        {
            String s = String.valueOf("abcdefgh".charAt(boardFlipped ? 7 - file : file));
            boardFont.drawTextCentered(g, 15 + file * 14 + 1, 123, s);
        } while(++file < 8);
        // Resets the clip, since the font drawing may leave one set.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Squares with an even col + row sum use the first colour triple and the rest use the second;
     * the theme then picks one colour from the triple.
     */
    private final void drawSquareBackground(Graphics g, int col, int row)
    {
        if(((col + row) % 2) == 0)
        {
            setBoardColor(g, 14019577, 16637358, 16184566);
            g.fillRect(col * 14 + 8, row * 14 + 8, 14, 14);
        } else
        {
            setBoardColor(g, 6923222, 10773836, 7895699);
            g.fillRect(col * 14 + 8, row * 14 + 8, 14, 14);
        }
    }

    /**
     * Loops over screen squares and reads boardState through the flip mapping, so the rest of the
     * drawing needs no flip logic.
     */
    private final void drawPieces(Graphics g, boolean flipped, int styleIdx)
    {
        int col = 0;
        do
        {
            int row = 0;
            do
            {
                drawSquareBackground(g, col, row);
                if(boardState[flipped ? 7 - row : row][flipped ? 7 - col : col] != -1)
                {
                    // The sprite sheet holds six pieces per row at 14 pixels, white in row 0 and
                    // black in row 1. The clip shows one cell and the image is shifted so that
                    // cell lands on the square. Piece 7 gives column 7 % 6 = 1 and row 7 / 6 = 1,
                    // so the sheet is drawn 14 pixels left and 14 pixels up.
                    g.setClip(col * 14 + 8, row * 14 + 8, 14, 14);
                    g.drawImage(styleIdx == 0 ? classicPieces : styleIdx == 1 ? normalPieces : modernPieces, col * 14 - boardState[flipped ? 7 - row : row][flipped ? 7 - col : col] % 6 * 14 + 8, row * 14 - boardState[flipped ? 7 - row : row][flipped ? 7 - col : col] / 6 * 14 + 8, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, getWidth(), getHeight());
                }
            } while(++row < 8);
        } while(++col < 8);
        drawCoordinates(g);
    }

    /**
     * Theme 0, 1 and 2 pick the first, second and third colour; any other theme leaves the current
     * colour unchanged.
     */
    private final void setBoardColor(Graphics g, int dark, int warm, int light)
    {
        switch(app.settings.theme)
        {
        case 0:
            g.setColor(dark);
            return;

        case 1:
            g.setColor(warm);
            return;

        case 2:
            g.setColor(light);
            break;
        }
    }

    /**
     * Fills clearArea and outlines the five info-strip boxes: two clocks, two move-text boxes and
     * the move counter.
     */
    private final void drawPanelBackground(Graphics g)
    {
        setBoardColor(g, 3560043, 4919552, 11407360);
        g.fillRect(clearArea[0], clearArea[1], clearArea[2], clearArea[3]);
        g.setColor(7751722);
        g.drawRect(clockBoxOne[0], clockBoxOne[1], clockBoxOne[2], clockBoxOne[3]);
        g.drawRect(clockBoxTwo[0], clockBoxTwo[1], clockBoxTwo[2], clockBoxTwo[3]);
        g.drawRect(nameBoxOne[0], nameBoxOne[1], nameBoxOne[2], nameBoxOne[3]);
        g.drawRect(counterBox[0], counterBox[1], counterBox[2], counterBox[3]);
        g.drawRect(nameBoxTwo[0], nameBoxTwo[1], nameBoxTwo[2], nameBoxTwo[3]);
    }

    /**
     * The colour arguments do not change what is drawn: the human icon goes at the bottom right,
     * and the top-right icon is the CPU icon against the engine or a second human icon otherwise.
     */
    private final void drawPlayerIcons(Graphics g, int lightColor, int darkColor)
    {
        if(gameMode == 0)
        {
            g.drawImage(humanIcon, 122, 111, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cpuIcon, 121, 9, Graphics.TOP | Graphics.LEFT);
        } else
        {
            g.drawImage(humanIcon, 122, 111, Graphics.TOP | Graphics.LEFT);
            g.drawImage(humanIcon, 122, 9, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills only the area the text covers before drawing, so the clock can change without a full
     * redraw.
     */
    private final void drawClockText(Graphics g, String text, short x, short y)
    {
        setBoardColor(g, 3560043, 4919552, 11407360);
        g.fillRect(x, y, timeFont.textWidth(text), timeFont.lineHeight(text));
        timeFont.drawText(g, x, y, text);
        g.setClip(0, 0, getWidth(), getHeight());
        if(showMemory)
        {
            g.setColor(16777215);
            g.fillRect(0, 120, 60, 8);
            g.setFont(smallFont);
            g.setColor(0);
            g.drawString(String.valueOf(runtime.freeMemory()), 2, 120, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clips to the box and fills its inside one pixel in from each edge, keeping the outline from
     * drawPanelBackground. Text is centred plus one pixel: in nameBoxOne (33, 0, 22, 7) a
     * 10-pixel-wide text starts at 33 + 11 - 5 + 1 = 40.
     */
    public final void drawLabelBox(Graphics g, String text, short box[], BitmapFont font)
    {
        g.setClip(box[0], box[1], box[2], box[3]);
        setBoardColor(g, 3560043, 4919552, 11407360);
        g.fillRect(box[0] + 1, box[1] + 1, box[2] - 2, box[3] - 2);
        font.drawText(g, (box[0] + Math.abs(box[2]) / 2 - font.textWidth(text) / 2) + 1, box[1] + (box[3] - font.lineHeight(text)) / 2, text);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * All input is dropped while an engine search thread exists, so the board cannot change under
     * the search.
     */
    public final void keyPressed(int keyCode)
    {
        if(cpu.searchThread != null)
            return;
        // Once the game is over only exit and history keys are handled
        if((gameLost || gameFinished) && keyCode != KEY_STAR && keyCode != KEY_NUM1 && keyCode != KEY_NUM3)
            return;
        // -5 to -1 are raw key codes handled the same way as the digit keys listed with them.
        switch(keyCode)
        {
        case -5: 
        case KEY_NUM5:
            browsingHistory = false;
            // In two-player mode on odd plies the second player's cursor and pick are used;
            // otherwise the first player's.
            if(gameMode != 0 && (position.plyCount & 1) != 0)
            {
                if(!pieceSelected)
                {
                    // A piece can be picked up only when the square is not empty and its index
                    // matches sideToMove: 0 to 5 for side 0, 6 to 11 otherwise.
                    if(boardState[boardFlipped ? 7 - altCursorY : altCursorY][boardFlipped ? 7 - altCursorX : altCursorX] != -1 && (sideToMove == 0 && boardState[boardFlipped ? 7 - altCursorY : altCursorY][boardFlipped ? 7 - altCursorX : altCursorX] <= 5 || sideToMove != 0 && boardState[boardFlipped ? 7 - altCursorY : altCursorY][boardFlipped ? 7 - altCursorX : altCursorX] > 5))
                    {
                        clearPendingSelection();
                        browsingHistory = false;
                        pieceSelected = true;
                        altPickX = altCursorX;
                        altPickY = altCursorY;
                        updateNotation();
                        refreshScreen();
                    }
                } else
                {
                    pieceSelected = false;
                    // Pressing select again on the picked square cancels the pick and clears that
                    // player's notation text.
                    if(altPickX == altCursorX && altPickY == altCursorY)
                    {
                        pendingMove = "";
                        altCursorX = altPickX;
                        altCursorY = altPickY;
                        altPickX = altPickY = -28;
                        refreshScreen();
                    } else
                    if(!tryMove(16 * (7 - (boardFlipped ? 7 - altPickY : altPickY)) + (boardFlipped ? 7 - altPickX : altPickX), 16 * (7 - (boardFlipped ? 7 - altCursorY : altCursorY)) + (boardFlipped ? 7 - altCursorX : altCursorX)))
                        refreshScreen();
                }
            } else
            if(!pieceSelected)
            {
                if(boardState[boardFlipped ? 7 - cursorY : cursorY][boardFlipped ? 7 - cursorX : cursorX] != -1 && (sideToMove == 0 && boardState[boardFlipped ? 7 - cursorY : cursorY][boardFlipped ? 7 - cursorX : cursorX] <= 5 || sideToMove != 0 && boardState[boardFlipped ? 7 - cursorY : cursorY][boardFlipped ? 7 - cursorX : cursorX] > 5))
                {
                    clearPendingSelection();
                    browsingHistory = false;
                    pieceSelected = true;
                    pickX = cursorX;
                    pickY = cursorY;
                    updateNotation();
                    refreshScreen();
                }
            } else
            {
                pieceSelected = false;
                if(pickX == cursorX && pickY == cursorY)
                {
                    lastMove = "";
                    cursorX = pickX;
                    cursorY = pickY;
                    pickX = pickY = -28;
                    refreshScreen();
                } else
                if(!tryMove(16 * (7 - (boardFlipped ? 7 - pickY : pickY)) + (boardFlipped ? 7 - pickX : pickX), 16 * (7 - (boardFlipped ? 7 - cursorY : cursorY)) + (boardFlipped ? 7 - cursorX : cursorX)))
                {
                    refreshScreen();
                    return;
                }
            }
            break;

        case -4: 
        case KEY_NUM6:
            if(gameMode != 0 && (position.plyCount & 1) != 0)
            {
                // Cursor steps wrap around the board edges: right from column 7 goes to 0, left
                // from 0 goes to 7, and the same for rows.
                if(altCursorX < 7)
                    altCursorX++;
                else
                    altCursorX = 0;
            } else
            if(cursorX < 7)
                cursorX++;
            else
                cursorX = 0;
            updateNotation();
            refreshScreen();
            return;

        case -3: 
        case KEY_NUM4:
            if(gameMode != 0 && (position.plyCount & 1) != 0)
            {
                if(altCursorX > 0)
                    altCursorX--;
                else
                    altCursorX = 7;
            } else
            if(cursorX > 0)
                cursorX--;
            else
                cursorX = 7;
            updateNotation();
            refreshScreen();
            return;

        case -2: 
        case KEY_NUM8:
            if(gameMode != 0 && (position.plyCount & 1) != 0)
            {
                if(altCursorY < 7)
                    altCursorY++;
                else
                    altCursorY = 0;
            } else
            if(cursorY < 7)
                cursorY++;
            else
                cursorY = 0;
            updateNotation();
            refreshScreen();
            return;

        case -1: 
        case KEY_NUM2:
            if(gameMode != 0 && (position.plyCount & 1) != 0)
            {
                if(altCursorY > 0)
                    altCursorY--;
                else
                    altCursorY = 7;
            } else
            if(cursorY > 0)
                cursorY--;
            else
                cursorY = 7;
            updateNotation();
            refreshScreen();
            return;

        // Key 1 starts browsing at the latest recorded move once at least two plies exist; further
        // presses step back and stop at move 1.
        case KEY_NUM1:
            if(!browsingHistory)
            {
                if(position.plyCount / 2 + 1 > 1)
                {
                    browsingHistory = true;
                    // On an odd ply the current move has no black half yet, so browsing starts at
                    // plyCount / 2. On an even ply it starts one earlier while moveCount still
                    // trails the move number, so it does not land on an empty move.
                    if((position.plyCount & 1) != 0)
                        historyIndex = (short)(position.plyCount / 2);
                    else
                    if(moveCount < position.plyCount / 2 + 1 && position.plyCount / 2 - 1 > 0)
                        historyIndex = (short)(position.plyCount / 2 - 1);
                    else
                        historyIndex = (short)(position.plyCount / 2);
                    refreshScreen();
                }
            } else
            {
                historyIndex--;
                if(historyIndex == 0)
                    historyIndex = 1;
                refreshScreen();
            }
            return;

        // Key 3 steps forward. After the game ends it stops at moveCount; during play, reaching
        // the current move number plyCount / 2 + 1, or 101 after a failed lookup, leaves browsing.
        case KEY_NUM3:
            if(!browsingHistory)
                return;
            historyIndex++;
            if((gameFinished || gameLost) && historyIndex > moveCount)
                historyIndex = moveCount;
            if((historyIndex == position.plyCount / 2 + 1 && !gameFinished && !gameLost) || historyIndex == 100 + 1)
            {
                browsingHistory = false;
                clockDirty = false;
            }
            refreshScreen();
            return;

        // Both clocks stop before leaving, so no ClockTask keeps running behind the menu.
        case KEY_STAR:
            if(firstTimer != null)
            {
                firstTimer.cancel();
                firstTimer = null;
            }
            if(secondTimer != null)
            {
                secondTimer.cancel();
                secondTimer = null;
            }
            exitToMenu();
            break;

        default:
            return;
        }
    }

    /**
     * Called when a piece is picked up. On an even ply both texts are cleared and moveCount moves
     * to the new move number, capped at plyCount / 2 + 1: with plyCount 4 it reaches at most 3. On
     * an odd ply only the mover's text is cleared.
     */
    public final void clearPendingSelection()
    {
        if((position.plyCount & 1) == 0)
        {
            lastMove = pendingMove = "";
            if(moveCount < position.plyCount / 2 + 1)
                moveCount++;
        } else
        if(gameMode == 0)
            lastMove = "";
        else
            pendingMove = "";
    }

    /**
     * Board squares use bit 16 for pieces 0 to 5 and bit 8 for pieces 6 to 11, with the low three
     * bits giving the kind minus one; any other value is -1. Row r reads board index 16 * (7 - r)
     * + file, so row 0 is the top rank. It always returns true.
     */
    public final boolean loadPosition(Board pos)
    {
        sideToMove = pos.turn;
        int rank = 0;
        do
        {
            int file = 0;
            do
            {
                byte piece;
                int code;
                if(((piece = pos.board[16 * (7 - rank) + file]) & 16) != 0)
                    code = (piece & 7) - 1;
                else
                if((piece & 8) != 0)
                    code = (piece & 7) - 1 + 6;
                else
                    code = -1;
                if(boardState[rank][file] != code)
                    boardState[rank][file] = (byte)code;
            } while(++file < 8);
        } while(++rank < 8);
        return true;
    }

    /**
     * serviceRepaints blocks until paint has run, so the frame is on screen before the caller goes
     * on, for example before the 700 ms pauses in tryMove.
     */
    public final void refreshScreen()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Sounds are stopped before the menu canvas is shown and painted at once.
     */
    public final void exitToMenu()
    {
        captureSound.stop();
        moveSound.stop();
        app.show();
        app.repaint();
        app.serviceRepaints();
    }

    /**
     * Turns screen column and row into algebraic text through the flip mapping: unflipped 4,6
     * gives e2, flipped gives d7.
     */
    public final String squareName(byte col, byte row)
    {
        return (new StringBuffer())
            .append(String.valueOf("abcdefgh".charAt(boardFlipped ? 7 - col : col)))
            .append(String.valueOf("87654321".charAt(boardFlipped ? 7 - row : row)))
            .toString();
    }

    /**
     * Updates the notation text of the picking player as "from-to" while a piece is held, so the
     * destination follows the cursor.
     */
    public final void updateNotation()
    {
        if(pieceSelected)
            if(gameMode == 0 || (position.plyCount & 1) == 0)
                lastMove = squareName(pickX, pickY) + "-" + squareName(cursorX, cursorY);
            else
                pendingMove = squareName(altPickX, altPickY) + "-" + squareName(altCursorX, altCursorY);
    }

    public final void loadSounds()
    {
        moveSound = new AudioClip(1, "/res/move.mmf");
        captureSound = new AudioClip(1, "/res/kill.mmf");
    }

    /**
     * type is the move's capture byte m[2]: 0 plays the move sound and any other value the capture
     * sound, only while sound is switched on.
     */
    public final void playMoveSound(byte type)
    {
        moveSound.stop();
        captureSound.stop();
        if(app.settings.sound != 0)
        {
            if(type == 0)
            {
                moveSound.play(1, 5);
                return;
            }
            captureSound.play(1, 5);
        }
    }

    /**
     * Shifting left then unsigned right by one clears the sign bit, so the modulo is never
     * negative; randomBelow(2) gives 0 or 1 and a bound of 0 returns 0.
     */
    private final int randomBelow(int bound)
    {
        if(bound == 0)
            return 0;
        int result = random.nextInt() << 1;
        result = result >>> 1;
        return result % bound;
    }

    /**
     * Engine callback: acts only when fromEngine is set and the game is not over. With
     * checkmateFound set it ends the game, showing "You win" when the king tested by
     * isKingAttacked is in check and "Stalemate!" otherwise. A real move is applied, recorded and
     * checked for an end.
     */
    public final void onMoveReceived(byte moves[][], int count, boolean fromEngine, boolean checkmateFound, boolean restartTimer)
    {
        if(!gameFinished && !gameLost)
        {
            if(fromEngine)
            {
                if(checkmateFound)
                {
                    markX = highlightX;
                    markY = highlightY;
                    resultText = position.isKingAttacked(boardFlipped ? 0 : 1) ? "You win" : "Stalemate!";
                    overlayText = resultText;
                    gameFinished = true;
                } else
                if(!GameClock.isNullMove(moves[0]))
                {
                    position.applyMove(moves[0]);
                    pushHistory(moves[0]);
                    playMoveSound(moves[0][2]);
                    loadPosition(position);
                    // Square index to text: file is the low three bits plus 97 for 'a', rank is
                    // bits 4 to 6 plus 49 for '1'. Square 20 gives file 4 and rank 1, so "e" and
                    // "2".
                    String sfr = String.valueOf((char)(97 + (moves[0][0] & 7)));
                    String srr = String.valueOf((char)(49 + (moves[0][0] >> 4 & 7)));
                    String dfr = String.valueOf((char)(97 + (moves[0][1] & 7)));
                    String drr = String.valueOf((char)(49 + (moves[0][1] >> 4 & 7)));
                    pendingMove = moveToNotation(moves[0]);
                    // The reply list is rebuilt for the new position; an empty list means the
                    // player cannot move, so the game ends as a loss or stalemate.
                    moveList = moveSearch.generateLegal(position);
                    moveRecord.addEntry(moves[0], position.isKingAttacked(1) || position.isKingAttacked(0), moveList.size() == 0);
                    if(moveList.size() == 0)
                    {
                        if(position.isKingAttacked(boardFlipped ? 1 : 0))
                            overlayText = "You lose";
                        else
                            overlayText = "Stalemate!";
                        gameLost = true;
                    }
                    if(isThreefoldRepetition())
                    {
                        overlayText = "Draw";
                        gameLost = true;
                    }
                    // Looking the characters up in "abcdefgh" and "87654321" gives unflipped
                    // screen squares: "e","2" becomes 4,6. drawMarkers mirrors them later if the
                    // board is flipped.
                    markX = (byte)"abcdefgh".indexOf(sfr);
                    markY = (byte)"87654321".indexOf(srr);
                    highlightX = (byte)"abcdefgh".indexOf(dfr);
                    highlightY = (byte)"87654321".indexOf(drr);
                    pickX = pickY = -28;
                }
                // Both clocks are cancelled and the first one restarted, unless the move just
                // ended the game.
                if(restartTimer)
                {
                    if(secondTimer != null)
                    {
                        secondTimer.cancel();
                        secondTimer = null;
                    }
                    if(firstTimer != null)
                    {
                        firstTimer.cancel();
                        firstTimer = null;
                    }
                    if(!gameFinished && !gameLost)
                    {
                        firstTimer = new Timer();
                        firstTimer.scheduleAtFixedRate(new ClockTask(this, true, timeControl != 0), 0L, 1000L);
                    }
                }
                // After an odd ply the first player's move box is cleared and moveCount moves to
                // the new move number, capped at plyCount / 2 + 1.
                if((position.plyCount & 1) != 0 && !gameFinished)
                {
                    if(!gameLost)
                        lastMove = "";
                    if(moveCount < position.plyCount / 2 + 1)
                        moveCount++;
                }
                needsRedraw = true;
                refreshScreen();
            }
        }
    }

    /**
     * Resets everything for a fresh game from app.settings. A random colour becomes 0 or 1 first,
     * and playing black against the CPU flips the board and sets cpuMovesFirst so resumeTimers
     * starts the engine.
     */
    public final void startNewGame()
    {
        gameStarted = true;
        browsingHistory = false;
        playerColor = app.settings.side;
        level = app.settings.difficulty;
        gameMode = app.settings.opponent;
        timeControl = app.settings.timeControl;
        historyIndex = 0;
        moveCount = 0;
        if(playerColor == 2)
            playerColor = (byte)randomBelow(2);
        for(byte row = 0; row < moveHistory.length; row++)
        {
            for(byte col = 0; col < 4; col++)
                moveHistory[row][col] = 0;
        }
        if(playerColor != 0 && gameMode == 0)
        {
            boardFlipped = true;
            cpuMovesFirst = true;
        } else
        {
            boardFlipped = false;
            cpuMovesFirst = false;
        }
        // Blitz starts both clocks at 5 minutes; classic starts both at zero.
        if(timeControl != 0)
        {
            firstHours = 0;
            firstMinutes = 5;
            firstSeconds = 0;
            secondHours = 0;
            secondMinutes = 5;
            secondSeconds = 0;
        } else
        {
            firstHours = 0;
            firstMinutes = 0;
            firstSeconds = 0;
            secondHours = 0;
            secondMinutes = 0;
            secondSeconds = 0;
        }
        cursorX = 4;
        cursorY = 6;
        altCursorX = 4;
        altCursorY = 1;
        markX = highlightY = -28;
        markY = highlightX = -28;
        altPickX = pickX = pickY = altPickY = -28;
        lastMove = pendingMove = resultText = "";
        pieceSelected = false;
        gameLost = gameFinished = false;
        moveRecord = new OpeningBook();
        cpu.reset();
        position.setStartPosition();
        // The old move list is released before the start-position list replaces it.
        moveList.releaseAll();
        moveList = moveSearch.generateLegal(position);
        cpu.clearKillers();
        // Engine strength follows level: easy gives 1, 10000, 2; medium 1, 20000, 4; hard 1,
        // 40000, 6, since hard gets an extra 10000 on top of 3 * 10000.
        configureCpu(1, (level + 1) * 10000 + (level == 2 ? 10000 : 0), (level + 1) * 2);
        loadPosition(position);
        System.gc();
        refreshScreen();
    }

    public final boolean configureCpu(int minDepth, int timeBudget, int maxDepth)
    {
        return cpu.configure(minDepth, timeBudget, maxDepth);
    }

    /**
     * Plays a human move given as 16-wide square indices. moveToFront returns below 1 when no
     * legal move matches; on success the matching move is at index 0 and is read from there.
     * Returns false on a rejected move or a draw by repetition, true after the next turn has
     * started.
     */
    public final boolean tryMove(int from, int to)
    {
        // Against the CPU no move is accepted while the engine is thinking; on rejection the
        // mover's cursor goes back to the picked square and the pick is cleared.
        if(cpu.isThinking() && gameMode == 0 || moveList.moveToFront(from, to) < 1)
        {
            if(gameMode != 0 && (position.plyCount & 1) != 0)
            {
                altCursorX = altPickX;
                altCursorY = altPickY;
                altPickY = altPickX = -28;
                pendingMove = "";
                return false;
            }
            cursorX = pickX;
            cursorY = pickY;
            pickX = pickY = -28;
            lastMove = "";
            return false;
        }
        if(gameMode == 0)
        {
            pendingMove = "";
            lastMove = moveToNotation(moveList.getBytesAt(0));
            if(firstTimer != null)
            {
                firstTimer.cancel();
                firstTimer = null;
            }
        } else
        {
            // Even plies belong to the first player, whose text is lastMove; the other player's
            // pick is cleared so only the mover's marker is left.
            if((position.plyCount & 1) == 0)
                lastMove = moveToNotation(moveList.getBytesAt(0));
            else
                pendingMove = moveToNotation(moveList.getBytesAt(0));
            if((position.plyCount & 1) == 0)
                altPickY = altPickX = -28;
            else
                pickY = pickX = -28;
        }
        // The move is read before releaseAll, because the list is then discarded and rebuilt for
        // the new position.
        byte m[] = moveList.getBytesAt(0);
        position.applyMove(m);
        pushHistory(m);
        playMoveSound(m[2]);
        moveList.releaseAll();
        loadPosition(position);
        moveList = moveSearch.generateLegal(position);
        moveRecord.addEntry(m, position.isKingAttacked(1) || position.isKingAttacked(0), moveList.size() == 0);
        // Only two-player games are checked for a game end here; against the CPU the engine is
        // started below.
        if(gameMode != 0)
            checkGameEnd();
        refreshScreen();
        // A repetition ends the game as a draw, stops both clocks and returns after a 700 ms pause
        // without starting the next turn.
        if(isThreefoldRepetition())
        {
            resultText = "Draw";
            gameFinished = true;
            if(secondTimer != null)
            {
                secondTimer.cancel();
                secondTimer = null;
            }
            if(firstTimer != null)
            {
                firstTimer.cancel();
                firstTimer = null;
            }
            if(gameMode == 0 || (position.plyCount & 1) == 1)
                overlayText = resultText;
            else
                overlayText = resultText;
            refreshScreen();
            try
            {
                Thread.sleep(700L);
            }
            catch(InterruptedException e) { /* intentionally empty */ }
            return false;
        }
        // The pause keeps the human's move on screen before the engine or the other clock starts.
        try
        {
            Thread.sleep(700L);
        }
        catch(InterruptedException e) { /* intentionally empty */ }
        // Against the CPU the engine's clock starts and cpu.beginTurn launches the reply, which
        // comes back through onMoveReceived. In two-player mode the clocks swap by ply parity.
        if(gameMode == 0)
        {
            if(!gameFinished && !gameLost)
            {
                secondTimer = new Timer();
                secondTimer.scheduleAtFixedRate(new ClockTask(this, false, timeControl != 0), 0L, 1000L);
            }
            cpu.beginTurn(position, this);
        } else
        if((position.plyCount & 1) == 0)
        {
            if(secondTimer != null)
            {
                secondTimer.cancel();
                secondTimer = null;
            }
            if(!gameFinished && !gameLost)
            {
                firstTimer = new Timer();
                firstTimer.scheduleAtFixedRate(new ClockTask(this, true, timeControl != 0), 0L, 1000L);
            }
        } else
        {
            if(firstTimer != null)
            {
                firstTimer.cancel();
                firstTimer = null;
            }
            if(!gameFinished && !gameLost)
            {
                secondTimer = new Timer();
                secondTimer.scheduleAtFixedRate(new ClockTask(this, false, timeControl != 0), 0L, 1000L);
            }
        }
        refreshScreen();
        return true;
    }

    /**
     * Builds coordinate notation such as e2-e4, or e4xd5 when the capture byte is non-zero. Moves
     * flagged with bit 128 of m[3] print 0-0, or 0-0-0 when the target file is 2.
     */
    public static final String moveToNotation(byte m[])
    {
        String result = "";
        if((m[3] & 128) != 0)
        {
            result = "0-0";
            if((m[1] & 7) == 2)
                result += "-0";
            return result;
        }
        result += (char)(97 + (m[0] & 7));
        result += (char)(49 + (m[0] >> 4 & 7));
        if(m[2] != 0)
            result += "x";
        else
            result += "-";
        result += (char)(97 + (m[1] & 7));
        result += (char)(49 + (m[1] >> 4 & 7));
        return result;
    }

    /**
     * Ends a two-player game when the side to move has no legal move. With neither king attacked
     * it is "Stalemate!"; if isKingAttacked(0) holds it reads "Black win!", otherwise "White
     * win!". Both clocks are then stopped.
     */
    public final void checkGameEnd()
    {
        resultText = "";
        if(moveList.size() == 0)
        {
            resultText = !position.isKingAttacked(0) && !position.isKingAttacked(1) ? "Stalemate!" : (position.isKingAttacked(0) ? "Black" : "White") + " win!";
            gameFinished = true;
            if((position.plyCount & 1) == 0)
                overlayText = resultText;
            else
                overlayText = resultText;
        }
        if(gameFinished)
        {
            if(firstTimer != null)
            {
                firstTimer.cancel();
                firstTimer = null;
            }
            if(secondTimer != null)
            {
                secondTimer.cancel();
                secondTimer = null;
            }
        }
    }

    /**
     * Any exception while loading images or fonts is swallowed and later resources are skipped,
     * but the position, move list, move generator and engine objects below are always created.
     */
    public final void initResources()
    {
        classicPieces = normalPieces = modernPieces = null;
        try
        {
            classicPieces = Image.createImage("/res/figures/classic.png");
            normalPieces = Image.createImage("/res/figures/normal.png");
            modernPieces = Image.createImage("/res/figures/modern.png");
            cpuIcon = Image.createImage("/res/info_panel/comp.png");
            humanIcon = Image.createImage("/res/info_panel/hum.png");
            fontsImage = Image.createImage("/res/info_panel/fonts.png");
            boardFont = new BitmapFont("/res/info_panel/font_board.png", 0, 0, 4, 5, "12345678abcdefgh", 8);
            notationFont = new BitmapFont(fontsImage, 0, 0, 3, 5, "abcdefgh012345678x-", -1);
            timeFont = new BitmapFont(fontsImage, 0, 5, 3, 5, "0123456789:", -1);
            counterFont = new BitmapFont(fontsImage, 33, 5, 3, 5, "0123456789^", -1);
        }
        catch(Exception e) { /* intentionally empty */ }
        moveRecord = new OpeningBook();
        position = new Board(this);
        position.setStartPosition();
        moveSearch = new MoveGenerator();
        moveList = moveSearch.generateLegal(position);
        cpu = new GameClock();
        cpu.reset();
    }

    /**
     * Reads record 1 field by field in exactly the order saveGame writes them. An empty store or a
     * wrong leading marker starts a new game. Any exception, including a missing store, starts a
     * new game and deletes the record store.
     */
    public final void loadGame(String recordName)
    {
        RecordStore store = null;
        DataInputStream in = null;
        try
        {
            store = RecordStore.openRecordStore(recordName, false);
            if(store.getNumRecords() == 0)
            {
                store.closeRecordStore();
                startNewGame();
                return;
            }
            byte data[] = store.getRecord(1);
            if((in = new DataInputStream(new ByteArrayInputStream(data))).readLong() != 666L)
            {
                in.close();
                store.closeRecordStore();
                startNewGame();
                return;
            }
            cpu.killersStored = in.readBoolean();
            gameLost = in.readBoolean();
            gameFinished = in.readBoolean();
            cpuMovesFirst = in.readBoolean();
            boardFlipped = in.readBoolean();
            pieceSelected = in.readBoolean();
            lastMove = in.readUTF();
            pendingMove = in.readUTF();
            overlayText = in.readUTF();
            resultText = in.readUTF();
            level = in.readInt();
            gameMode = in.readByte();
            timeControl = in.readByte();
            playerColor = in.readByte();
            cursorX = in.readByte();
            cursorY = in.readByte();
            pickX = in.readByte();
            pickY = in.readByte();
            altCursorX = in.readByte();
            altCursorY = in.readByte();
            altPickX = in.readByte();
            altPickY = in.readByte();
            markX = in.readByte();
            markY = in.readByte();
            highlightX = in.readByte();
            highlightY = in.readByte();
            firstHours = in.readByte();
            firstMinutes = in.readByte();
            firstSeconds = in.readByte();
            secondHours = in.readByte();
            secondMinutes = in.readByte();
            secondSeconds = in.readByte();
            moveCount = in.readShort();
            historyIndex = in.readShort();
            browsingHistory = in.readBoolean();
            // Fixed-size blocks follow: 600 record bytes, 40 history bytes as 10 moves of 4 bytes,
            // and 80 engine killer bytes, then the Board's own data.
            for(short i = 0; i < 100 * 6; i++)
                moveRecord.entries[i] = in.readByte();
            moveRecord.entryCount = in.readShort();
            for(byte row = 0; row < moveHistory.length; row++)
            {
                for(byte col = 0; col < 4; col++)
                    moveHistory[row][col] = in.readByte();
            }
            for(byte i = 0; i < 10 * 8; i++)
                cpu.killerMoves[i] = in.readByte();
            position.load(in);
            in.close();
            in = null;
            store.closeRecordStore();
            store = null;
        }
        catch(Exception e2)
        {
            startNewGame();
            try
            {
                if(in != null)
                    in.close();
                if(store != null)
                    store.closeRecordStore();
                RecordStore.deleteRecordStore(recordName);
            }
            catch(Exception e) { /* intentionally empty */ }
            return;
        }
        // After a load the move list is rebuilt from the restored position, the engine is reset
        // and reconfigured for the saved level, and boardState is refreshed.
        position.halfMoveClock = 0;
        gameStarted = true;
        moveList.releaseAll();
        moveList = moveSearch.generateLegal(position);
        cpu.reset();
        configureCpu(1, (level + 1) * 10000 + (level == 2 ? 10000 : 0), (level + 1) * 2);
        loadPosition(position);
    }

    /**
     * Does nothing before a game has started. The whole state is built in a growable byte buffer
     * and written as record 1, added if the store is empty; write errors are swallowed after
     * closing what was opened.
     */
    public final void saveGame(String recordName)
    {
        if(!gameStarted)
            return;
        RecordStore store = null;
        DataOutputStream out = null;
        try
        {
            ByteArrayOutputStream bos;
            store = RecordStore.openRecordStore(recordName, true);
            bos = new ByteArrayOutputStream(512);
            out = new DataOutputStream(bos);
            // The marker must stay first and the field order must match loadGame, or later saves
            // will fail to load.
            out.writeLong(666L);
            out.writeBoolean(cpu.killersStored);
            out.writeBoolean(gameLost);
            out.writeBoolean(gameFinished);
            out.writeBoolean(cpuMovesFirst);
            out.writeBoolean(boardFlipped);
            out.writeBoolean(pieceSelected);
            out.writeUTF(lastMove);
            out.writeUTF(pendingMove);
            out.writeUTF(overlayText);
            out.writeUTF(resultText);
            out.writeInt(level);
            out.writeByte(gameMode);
            out.writeByte(timeControl);
            out.writeByte(playerColor);
            out.writeByte(cursorX);
            out.writeByte(cursorY);
            out.writeByte(pickX);
            out.writeByte(pickY);
            out.writeByte(altCursorX);
            out.writeByte(altCursorY);
            out.writeByte(altPickX);
            out.writeByte(altPickY);
            out.writeByte(markX);
            out.writeByte(markY);
            out.writeByte(highlightX);
            out.writeByte(highlightY);
            out.writeByte(firstHours);
            out.writeByte(firstMinutes);
            out.writeByte(firstSeconds);
            out.writeByte(secondHours);
            out.writeByte(secondMinutes);
            out.writeByte(secondSeconds);
            out.writeShort(moveCount);
            out.writeShort(historyIndex);
            out.writeBoolean(browsingHistory);
            for(short i = 0; i < 100 * 6; i++)
                out.writeByte(moveRecord.entries[i]);
            out.writeShort(moveRecord.entryCount);
            for(byte row = 0; row < moveHistory.length; row++)
            {
                for(byte col = 0; col < 4; col++)
                    out.writeByte(moveHistory[row][col]);
            }
            for(byte i = 0; i < 10 * 8; i++)
                out.writeByte(cpu.killerMoves[i]);
            position.save(out);
            System.out.println("saved");
            if(store.getNumRecords() == 0)
            {
                store.addRecord(bos.toByteArray(), 0, bos.size());
            } else
            {
                store.setRecord(1, bos.toByteArray(), 0, bos.size());
            }
            out.close();
            out = null;
            store.closeRecordStore();
            store = null;
        }
        catch(Exception e)
        {
            try
            {
                if(out != null)
                    out.close();
                if(store != null)
                    store.closeRecordStore();
            }
            catch(Exception e2) { /* intentionally empty */ }
            return;
        }
    }

    /**
     * Shifts rows 1 to 9 down by one and puts the new move in row 9, so row 9 is always the latest
     * move and row 0 is dropped.
     */
    public final void pushHistory(byte m[])
    {
        int limit = moveHistory.length - 1;
        for(byte i = 0; i < limit; i++)
        {
            moveHistory[i][0] = moveHistory[i + 1][0];
            moveHistory[i][1] = moveHistory[i + 1][1];
            moveHistory[i][2] = moveHistory[i + 1][2];
            moveHistory[i][3] = moveHistory[i + 1][3];
        }
        moveHistory[limit][0] = m[0];
        moveHistory[limit][1] = m[1];
        moveHistory[limit][2] = m[2];
        moveHistory[limit][3] = m[3];
    }

    /**
     * Checks rows 2 to 5 against rows 6 to 9, meaning the last four moves are the same as the four
     * before them. With moves A B C D A B C D in rows 2 to 9 it returns true; one differing byte
     * returns false.
     */
    public final boolean isThreefoldRepetition()
    {
        byte half = (byte)(moveHistory.length / 2);
        for(byte i = 2; i <= half; i++)
        {
            if(moveHistory[i][0] != moveHistory[i + 4][0] || moveHistory[i][1] != moveHistory[i + 4][1] || moveHistory[i][2] != moveHistory[i + 4][2] || moveHistory[i][3] != moveHistory[i + 4][3])
                return false;
        }
        return true;
    }

    /**
     * Starts the clock of whoever is to move when play begins or resumes. Against the CPU with
     * cpuMovesFirst, the engine clock starts and the engine searches once; otherwise the first
     * player's clock runs. In two-player mode ply parity picks the clock.
     */
    public final void resumeTimers()
    {
        needsRedraw = true;
        if(gameMode == 0)
        {
            if(cpuMovesFirst)
            {
                pendingMove = "";
                refreshScreen();
                if(!gameFinished && !gameLost)
                {
                    secondTimer = new Timer();
                    secondTimer.scheduleAtFixedRate(new ClockTask(this, false, timeControl != 0), 0L, 1000L);
                }
                cpu.beginTurn(position, this);
                cpuMovesFirst = false;
            } else
            if(!gameFinished && !gameLost)
            {
                firstTimer = new Timer();
                firstTimer.scheduleAtFixedRate(new ClockTask(this, true, timeControl != 0), 0L, 1000L);
            }
        } else
        if((position.plyCount & 1) == 0)
        {
            if(!gameFinished && !gameLost)
            {
                firstTimer = new Timer();
                firstTimer.scheduleAtFixedRate(new ClockTask(this, true, timeControl != 0), 0L, 1000L);
            }
        } else
        if(!gameFinished && !gameLost)
        {
            secondTimer = new Timer();
            secondTimer.scheduleAtFixedRate(new ClockTask(this, false, timeControl != 0), 0L, 1000L);
        }
    }

    /**
     * Menu text, option labels and the fixed info-strip rectangles; the rectangles match the
     * 128-pixel layout that getWidth and getHeight return.
     */
    static
    {
        helpText = "Help\n\nChess is a well loved strategy game. Play it any place, any time and everywhere. \nYou can  choose board style, load and save games, choose from three different difficulty levels, play with buddy or cpu and choose chess type - with classic time control or blitz . \nUse <arrows> or <2>,<4>,<6>,<8> keys for navigation and <5> key for selecting and moving figures.\nUse <1>, <3> keys to scroll moves history.\nUse <*> to exit to main menu. \n\nGood Luck!";
        menuItems = new String[] {
            "New Game", "Resume", "Save game", "Load game", "Options", "Help", "About",
            "Exit"
        };
        unusedLabels = new String[] {
            "1none", "2none", "3none", "4none", "5none"
        };
        toggleLabels = new String[] {
            "off", "on"
        };
        difficultyLabels = new String[] {
            "easy", "medium", "hard"
        };
        styleLabels = new String[] {
            "classic", "normal", "modern"
        };
        colorLabels = new String[] {
            "white", "black", "random"
        };
        opponentLabels = new String[] {
            "cpu", "human"
        };
        timeControlLabels = new String[] {
            "classic", "blitz"
        };
        backLabel = "back";
        soundPrefix = "Sound ";
        levelPrefix = "Level ";
        stylePrefix = "Style ";
        colorPrefix = "Color ";
        opponentPrefix = "Opponent ";
        typePrefix = "Type ";
        loadingText = "Loading...";
        // The frames outline the board area; the box rectangles sit in the top 7-pixel strip:
        // clocks at the two ends, move texts on either side of the counter.
        boardFrame = new short[] {
            0, 7, 127, 120
        };
        innerFrame = new short[] {
            7, 7, 113, 113
        };
        clearArea = new short[] {
            -1, 129, 0, 7
        };
        clockBoxOne = new short[] {
            -1, 0, 34, 7
        };
        clockBoxTwo = new short[] {
            94, 0, 34, 7
        };
        nameBoxOne = new short[] {
            33, 0, 22, 7
        };
        counterBox = new short[] {
            55, 0, 17, 7
        };
        nameBoxTwo = new short[] {
            72, 0, 22, 7
        };
    }

}
