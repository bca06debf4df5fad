/*
 * Runs a 6x6 sliding-block puzzle as one custom Android View that draws a main menu, a paged
 * position picker, a help page and the game board, and turns touches into block drags. Positions
 * come from Config as compact strings that setBlocks decodes into the car array and the obstacle
 * blocks; checkMap then answers which block or obstacle covers a cell, and both dragging and win
 * detection rely on it. onDraw picks the screen from gameMode, recomputes layout whenever the
 * measured size changes, reloads the layout when gameNumber moves away from prevGameNumber, and
 * starts a worker thread that slides the red block out once row 2 ahead of it is clear. Moves go
 * into a 1000-slot ring of packed ints; undo replays that ring backwards, and hint playback uses
 * its length to index a GameSolver solution, both on worker threads. Those threads share the block
 * fields and the running and stop flags with the UI thread, and stopThreads raises a flag and
 * waits for them to break out.
 */
package com.quadevel.blocked;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.ads.AdView;

import java.io.InputStream;

/**
 * Holds all game, menu and layout state in fields; the three constructors differ only in which
 * View super constructor they call, and each loads settings before init.
 */
public class UnblockScreen extends View {

    /**
     * One of these is kept in gameMode; onDraw and onTouchEvent test for menu, positions and help,
     * and any other value, GAME_MODE included, is handled as the board screen.
     */
    public static final int   MENU_MODE      = 1;
    public static final int   GAME_MODE      = 2;
    public static final int   POSITIONS_MODE = 3;
    public static final int   HELP_MODE      = 4;

    /**
     * Kept in gameStatus: buildMenuButtons uses it to choose the active menu buttons, and showMenu
     * uses it to choose between the title and the success panel.
     */
    public static final int   INITIAL_STATUS  = 3;
    public static final int   INPROGRESS_STATUS  = 2;
    public static final int   SUCCESS_STATUS = 1;

    /**
     * Assigned from outside this view and may stay null; onDraw makes it visible only on the menu
     * screen and invisible on every other screen.
     */
    public AdView             adview;

    /**
     * Upper bound used by setGameNumber and by the previous/next arrow visibility in setBlocks;
     * equal to the last entry of maxGameSets.
     */
    public static int         maxGames       = 4300;
    Config                    game           = new Config();

    /**
     * Cumulative upper bounds of the level sets: set i covers game numbers maxGameSets[i-1]+1
     * through maxGameSets[i], and maxGameSetsText[i] is its label. For example game 450 falls in
     * set 2 (400 < 450 <= 1000) and shows as level 50 of Intermediate; entry 0 only serves as the
     * lower bound of set 1.
     */
    public static int[]       maxGameSets    = new int[] { 0, 400, 1000, 2560, 3300, 3400, 4000, 4300 };
    public static String[]    maxGameSetsText= new String[] { "", "Beginner", "Intermediate", "Advanced", "Expert", "Master", "Fire Bumps", "Long Red" };
    public static final String PositionTitle = "Positions";
    public static final String LevelTitle    = "Level";
    public static final String MovesTitle    = "Moves";
    public static final String HelpTitle    = "Instruction";

    public UnblockSettings     settings;

    /**
     * Layout in pixels, set by initComponents: boardX and boardY place the board image, offsetX
     * and offsetY are the top-left corner of grid cell (0,0), and boxsize is the side of one cell.
     * Only boxsize starts at -1; the rest start at 0. amount is the number of live entries in car.
     */
    int                 boardX, boardY, offsetX, offsetY, amount, boxsize                = -1;
    /**
     * Base font sizes in design pixels. initComponents overwrites fontSize, fontSizeNum and
     * fontSizeDesc with scaled values; the others stay unscaled and are multiplied by koff where
     * they are drawn.
     */
    float               fontSize                = 30.0f;
    float fontSizeNum = 60.0f;
    float fontSizeDesc = 20.0f;
    float fontSizeSuccess = 40.0f;
    float fontSizeText = 20.0f;
    float fontSizeHelp = 22.0f;
    /**
     * Scale from design pixels to screen pixels: the view width divided by the width of the wood
     * board bitmap, so a 480 px board on a 720 px wide view gives 1.5.
     */
    float koff                    = 1.0f;
    /**
     * onDraw draws the game screen only while this is set; invalidate, postInvalidate and the box
     * variants all set it before asking for a repaint.
     */
    boolean             reDrawBoard             = false;
    /**
     * Game number whose blocks onDraw last loaded. Whenever gameNumber differs, onDraw calls
     * setGame, so setting a new gameNumber and invalidating is enough to switch position;
     * menuReset sets 0 to force a reload of the current one.
     */
    int                 prevGameNumber          = 0;

    /**
     * ZCarNr and redCarNr are indices into car found by findRedCar, -1 when absent; carNr is the
     * block held by the finger, -1 when none. levelPos and movesPos are the x centres of the Level
     * and Moves header columns.
     */
    int                 ZCarNr = -1, redCarNr = -1, carNr = -1, levelPos, movesPos;
    /**
     * Reused for every position; only indices below amount are meaningful, and setBlocks
     * overwrites them from index 0 each time.
     */
    Block[]             car                     = new Block[30];
    /**
     * Labels that setBlocks hands out in turn to ordinary blocks: two serves codes 1 to 5 and A to
     * F, three serves codes 6 to 9, and each counter wraps to the start after the last label.
     */
    public static final char[]  two  = new char[]{ 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H','I','J','K','L','T'};
    public static final char[]  three  = new char[]{ 'O','P', 'Q', 'R', 'S'};
    /**
     * Fixed obstacles read from the position string. num -1 marks an absent one; checkMap reports
     * a present one as 100, and createBumps draws the construction sign in its cell.
     */
    Block bumpOne = new Block(), bumpTwo = new Block();
    static final int        NONE_STATE        = 0;
    static final int        SELECTED_STATE      = 1;
    static final int        PRESSED_STATE       = 2;

    /**
     * Loaded once in init from the app assets; getBitmapFromAsset leaves an entry null when its
     * file cannot be read.
     */
    private Bitmap    greyTreeHor2Block, greyTreeHor3Block, greyTreeVert2Block, greyTreeVert3Block,
            redTreeBlock, greyWoodHor2Block, greyWoodHor3Block, greyWoodVert2Block, greyWoodVert3Block,
            redWoodBlock, carVert2Block, carVert3Block, carHor2Block, carHor3Block, redCarBlock,
            greyPaperVertBlock, greyPaperHorBlock, redPaperBlock,
            topbar, btnPlay, btnReset, btnNext, btnPositions, btnThemes, btnSound, btnNoSound, btnHelp,
            btnPlaySel, btnResetSel, btnNextSel, btnPositionsSel, btnThemesSel, btnSoundSel, btnNoSoundSel, btnHelpSel,
            navResetBtn, navResetBtnSel, navBackBtn, navBackBtnSel, navPauseBtn, navPauseBtnSel, navPrevPosBtn, navPrevPosBtnSel, navNextPosBtn, navNextPosBtnSel, navUndoBtn,
            navUndoBtnSel, navUndoBtnDis, navHintBtn, navHintBtnSel, navHintBtnDis,
            constrManSign, constrFireBWSign, constrFireSign,
            board, constructionSign,
            helpInstruction, paperBoard, woodBoard,
            theme1Img, theme2Img, theme3Img, titleImg, successImg, star1Img, star2Img, star3Img, skyBackgroundBmp, woodBackgroundBmp;
    /**
     * Block images of the active theme, picked by createNewImages and drawn by createCar; btnRed2
     * and btnRed3 are the images for the target blocks.
     */
    private Bitmap          btnRed2, btnRed3, btnHor2, btnHor3, btnVer2, btnVer3;
    /**
     * The view starts on the menu screen in initial status, for which buildMenuButtons activates
     * play, positions, themes, sound and help.
     */
    int                     gameMode                = MENU_MODE, gameStatus                = INITIAL_STATUS;
    int gameNumber;

    /**
     * themeInUse starts at -1, so on the first board draw it differs from settings.Theme and
     * createNewImages runs; toggleThemes cycles settings.Theme through 1 to maxThemes.
     * menuButtonSize is a sixth of the view width, set in initComponents.
     */
    int themeInUse = -1, maxThemes = 3, menuButtonSize;

    BoardPoint          cursor                  = new BoardPoint(0, 0,
                                                        BoardPoint.ARROW_CURSOR),
            cursorPrev  = new BoardPoint(0, 0,
                    BoardPoint.ARROW_CURSOR);
    Paint mPaint = new Paint();
    /**
     * These start at 1, so the first onDraw sees a different measured size and runs initComponents
     * before anything depends on the layout.
     */
    int                 mCanvasHeight    = 1,
            mCanvasWidth     = 1;
    /**
     * _lastX and _lastY hold the finger position of the previous touch event, so a move applies
     * only the change since then; ACTION_UP resets them to -1.
     */
    float               tx = 0.0f,
            ty = 0.0f,
            _lastX = 0.0f,
            _lastY = 0.0f;

    float btnSize = 0, btnY = 0;
    int cursorButtonState  = 0;
    float cursorButtonPos  = 1;
    float btnStep;
    boolean commandMode = false;

    /**
     * Optional extra obstacle cell for the solver; playHint sets it and mysolution writes it into
     * the position string.
     */
    BoardPoint          bump                    = null;

    /**
     * Indexed by the MenuButton type constants; init fills all seven slots, and buildMenuButtons
     * decides which are active and where they sit.
     */
    MenuButton[] menuButtons = new MenuButton[7];

    public UnblockScreen(Context context)
    {
        super(context);

        this.setFocusable(true);
        // Settings must load before init, which reads Sounds to pick the sound button images and
        // GameNumber for the starting position.
        settings = new UnblockSettings(context);
        settings.Load();
        init();
    }

    public UnblockScreen(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.setFocusable(true);
        settings = new UnblockSettings(context);
        settings.Load();
        init();
    }

    public UnblockScreen(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        this.setFocusable(true);
        settings = new UnblockSettings(context);
        settings.Load();
        init();
    }

    /**
     * Stopping the animation threads first keeps them from writing block offsets into the next
     * position. setGameNumber clamps and saves; the new blocks load on the next draw because
     * gameNumber then differs from prevGameNumber. At the last game the number stays put, so
     * nothing reloads.
     */
    public void menuNext() {
        stopThreads();
        reDrawBoard = true;
        setGameNumber(gameNumber + 1);
        invalidate();
    }

    /**
     * Same as menuNext in the other direction; at game 1 the clamp keeps the number, so the layout
     * is not reloaded.
     */
    public void menuPrevious() {
        stopThreads();
        reDrawBoard = true;
        setGameNumber(gameNumber - 1);
        invalidate();
    }

    /**
     * Zeroing prevGameNumber makes the next board draw call setGame for the current game, which
     * restores the start layout and clears the move history.
     */
    public void menuReset() {
        stopThreads();
        reDrawBoard = true;
        prevGameNumber = 0;
        invalidate();
    }


    /**
     * setGameNumber clamps and saves the current number, which matters when gameNumber was set
     * directly, as init does from settings.
     */
    public void setPosition() {
        stopThreads();
        reDrawBoard = true;
        setGameNumber(gameNumber);
        invalidate();
    }


    /**
     * Batch run of the solver over games 1 to 10 that prints its results to standard output. For
     * each game it tries every empty cell outside row 2 as an extra obstacle and prints the solver
     * result, then clears bump and prints the plain result. Each setGameNumber call also saves the
     * number, so afterwards gameNumber is 10 and that value is stored in settings.
     */
    public void playHint() {
        String minstr="";
        String[] sols=new String[5000];
        for(int i=1; i<=10;i++)
        {
            for (int c = 0; c < 6; c++) {
                for (int r = 0; r < 6; r++) {
                    minstr="";
                    // The layout is reloaded for every cell, so checkMap sees the start layout of
                    // game i; minstr is reset first, so each printed line holds one result.
                    setGameNumber(i);
                    setGame(gameNumber);
                    // Row 2 is the row freePath checks for the red block's exit, so no obstacle is
                    // tried there.
                    if (r == 2)
                        continue;
                    // -1 means the cell holds neither a block nor an obstacle from the position
                    // string.
                    if (checkMap(c, r) == -1) {
                        bump = new BoardPoint(c, r, BoardPoint.NONE);
                        // now solve game
                        minstr=minstr+mysolution();
                        sols[i]=minstr;
                        System.out.println(""+i+" bump = "+bump.x+" "+bump.y+"   "+sols[i]);
                    }
                }
            }
            bump=null;
            minstr="";
            setGameNumber(i);
            setGame(gameNumber);
            minstr=minstr+mysolution();
            sols[i]=minstr;
            System.out.println(""+i+"   "+sols[i]);
        }


    }

    /**
     * Builds the solver input from the stored position: a bump's column and row digits go just
     * before the last two characters, which are the minimum-move digits. For example bump (3,4)
     * turns a 14-character position into 16 characters with 3 and 4 at indices 12 and 13, the
     * layout setBlocks reads as bumpOne.
     */
    public String mysolution() {
        String position = game.getPosition(gameNumber);
        if (bump != null) {
            position = position.substring(0, position.length() - 2) + bump.x + bump.y
                    + position.substring(position.length() - 2);
        }
        return GameSolver.getInstance().solve(position);
    }


    /**
     * Cycles the saved theme 1, 2, 3, 1; a stored value outside 1 to maxThemes also lands on 1, so
     * 3 becomes 4 and then 1. onDraw swaps the images once themeInUse no longer matches.
     */
    public  void toggleThemes() {
        reDrawBoard = true;
        settings.Theme++;
        settings.Theme = settings.Theme <= maxThemes && settings.Theme >= 1 ? settings.Theme : 1;
        settings.Save();
        invalidate();
    }

    public UnblockScreen getInstance() {
        return this;
    }

    /**
     * Clamps to 1..maxGames and saves the result, so 0 becomes 1 and 4301 becomes 4300. It only
     * changes the number; blocks load later through setGame, usually called from onDraw.
     */
    public void setGameNumber(int g) {
        if (g < 1) {
            g = 1;
        } else if (g > maxGames) {
            g = maxGames;
        }
        gameNumber = g;
        settings.GameNumber = gameNumber;
        settings.Save();
    }

    /**
     * Serialises each live block as its label, column, row and then 1 for vertical or 2 for
     * horizontal, followed by = and the two minimum-move digits of the last decoded string. A
     * vertical block A at column 3, row 0 gives A301.
     */
    public String savePosition() {
        String pos = "";
        for (int i = 0; i < amount; i++) {
            pos += String.valueOf(car[i].type) + car[i].x + car[i].y + (car[i].vertical ? "1" : "2");
        }
        return pos+"="+minstr;
    }


    /**
     * A non-null string goes straight to setBlocks; null, or any exception while decoding, falls
     * back to game 1 and sets gameNumber directly without saving it. findRedCar runs in every
     * case, so the red and Z indices match the new blocks.
     */
    public void restorePosition(String pos) {

        try {
            if (pos != null) {
                setBlocks(pos);
            } else {
                gameNumber = 1;
                reDrawBoard = true;
                setBlocks(game.getPosition(gameNumber));
            }
        } catch (Exception e) {

            gameNumber = 1;
            reDrawBoard = true;
            setBlocks(game.getPosition(gameNumber));
        }
        findRedCar();
    }

    /**
     * Marks the board for redrawing and requests a repaint; no layout or image is reloaded here.
     */
    public void resume() {
        reDrawBoard = true;
        invalidate();
    }

    /**
     * Records the size only; initComponents runs from onDraw, which compares these values with the
     * measured size.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int id, int w,
                               int h) {
        mCanvasHeight = h;
        mCanvasWidth = w;
    }

    /**
     * Loads every bitmap from assets, registers the sounds, and builds the menu and action buttons
     * from the loaded images, so the button constructors must come after the loads. Layout is not
     * computed here; that waits for the first onDraw.
     */
    public void init() {
        btnPlay = getBitmapFromAsset("play_button.png");
        btnReset = getBitmapFromAsset("reset_button.png");
        btnPositions = getBitmapFromAsset("positions_button.png");
        btnNext = getBitmapFromAsset("next_button.png");
        btnSound = getBitmapFromAsset("sounds_button.png");
        btnNoSound = getBitmapFromAsset("nosounds_button.png");
        btnThemes = getBitmapFromAsset("themes_button.png");
        btnHelp = getBitmapFromAsset("help_button.png");
        btnPlaySel = getBitmapFromAsset("play_button_sel.png");
        btnResetSel = getBitmapFromAsset("reset_button_sel.png");
        btnPositionsSel = getBitmapFromAsset("positions_button_sel.png");
        btnNextSel = getBitmapFromAsset("next_button_sel.png");
        btnSoundSel = getBitmapFromAsset("sounds_button_sel.png");
        btnNoSoundSel = getBitmapFromAsset("nosounds_button_sel.png");
        btnThemesSel = getBitmapFromAsset("themes_button_sel.png");
        btnHelpSel = getBitmapFromAsset("help_button_sel.png");

        // Images for the positions screen; these fields are declared further down the class.
        prevBtn = getBitmapFromAsset("prev_nav_button.png");
        nextBtn = getBitmapFromAsset("next_nav_button.png");
        posBtn = getBitmapFromAsset("pos_button.png");
        setBtn = getBitmapFromAsset("set_button.png");

        greyTreeHor2Block = getBitmapFromAsset("tree_block_hor2.png");
        greyTreeHor3Block = getBitmapFromAsset("tree_block_hor3.png");
        greyTreeVert2Block = getBitmapFromAsset("tree_block_vert2.png");
        greyTreeVert3Block = getBitmapFromAsset("tree_block_vert3.png");
        redTreeBlock = getBitmapFromAsset("tree_block_red.png");

        greyWoodHor2Block = getBitmapFromAsset("wood_block_hor2.png");
        greyWoodHor3Block = getBitmapFromAsset("wood_block_hor3.png");
        greyWoodVert2Block = getBitmapFromAsset("wood_block_vert2.png");
        greyWoodVert3Block = getBitmapFromAsset("wood_block_vert3.png");
        redWoodBlock = getBitmapFromAsset("wood_block_red.png");

        carHor2Block = getBitmapFromAsset("car_block_hor2.png");
        carHor3Block = getBitmapFromAsset("car_block_hor3.png");
        carVert2Block = getBitmapFromAsset("car_block_vert2.png");
        carVert3Block = getBitmapFromAsset("car_block_vert3.png");
        redCarBlock = getBitmapFromAsset("car_block_red.png");

        greyPaperHorBlock = getBitmapFromAsset("paper_hor_block.png");
        greyPaperVertBlock = getBitmapFromAsset("paper_vert_block.png");
        redPaperBlock = getBitmapFromAsset("paper_red_block.png");

        constrManSign = getBitmapFromAsset("construction.png");
        constrFireBWSign = getBitmapFromAsset("construction_fire_bw.png");
        constrFireSign = getBitmapFromAsset("construction_fire.png");

        paperBoard = getBitmapFromAsset("paper_board.png");
        woodBoard = getBitmapFromAsset("gamebg.png");
        helpInstruction = getBitmapFromAsset("help_instructions.png");
        topbar = getBitmapFromAsset("topbar.png");
        navBackBtn = getBitmapFromAsset("btn_navback.png");
        navBackBtnSel = getBitmapFromAsset("btn_navback_selected.png");
        navResetBtn = getBitmapFromAsset("btn_reset.png");
        navResetBtnSel = getBitmapFromAsset("btn_reset_selected.png");
        navPauseBtn = getBitmapFromAsset("btn_pause.png");
        navPauseBtnSel = getBitmapFromAsset("btn_pause_selected.png");
        navUndoBtn = getBitmapFromAsset("btn_undo.png");
        navUndoBtnSel = getBitmapFromAsset("btn_undo_selected.png");
        navUndoBtnDis = getBitmapFromAsset("btn_undo_disabled.png");
        navHintBtn = getBitmapFromAsset("btn_hint.png");
        navHintBtnSel = getBitmapFromAsset("btn_hint_selected.png");
        navHintBtnDis = getBitmapFromAsset("btn_hint_disabled.png");

        navPrevPosBtn = getBitmapFromAsset("btn_navleft.png");
        navPrevPosBtnSel = getBitmapFromAsset("btn_navleft_selected.png");
        navNextPosBtn = getBitmapFromAsset("btn_navright.png");
        navNextPosBtnSel = getBitmapFromAsset("btn_navright_selected.png");

        theme1Img = getBitmapFromAsset("blocks_them1.png");
        theme2Img = getBitmapFromAsset("blocks_them2.png");
        theme3Img = getBitmapFromAsset("blocks_them3.png");

        titleImg = getBitmapFromAsset("title.png");
        successImg = getBitmapFromAsset("success.png");
        star1Img = getBitmapFromAsset("1star.png");
        star2Img = getBitmapFromAsset("2star.png");
        star3Img = getBitmapFromAsset("3star.png");

        woodBackgroundBmp = getBitmapFromAsset("wood_background.png");
        skyBackgroundBmp = getBitmapFromAsset("sky_background.jpg");

        // Static images on PositionItem, shared by every position button to show its stars and
        // selection.
        PositionItem.ImageSolved1star = getBitmapFromAsset("pos_solved_star1.png");
        PositionItem.ImageSolved2star = getBitmapFromAsset("pos_solved_star2.png");
        PositionItem.ImageSolved3star = getBitmapFromAsset("pos_solved_star3.png");
        PositionItem.ImageSelected = getBitmapFromAsset("pos_button_sel.png");

        // Sound 1 plays when the red block leaves, 2 when a dragged block is dropped, and 3 on
        // button taps.
        SoundManager.getInstance();
        SoundManager.initSounds(getContext());
        SoundManager.addSound(1, R.drawable.successsnd);
        SoundManager.addSound(2, R.drawable.clicksnd);
        SoundManager.addSound(3, R.drawable.touchsnd);

        this.reDrawBoard = true;
        // Move ring of 1000 packed entries; addMove describes the layout.
        moves = new int[1000];
        movesCount = 0;

        menuButtons[MenuButton.PLAY_BUTTON] = new MenuButton(MenuButton.PLAY_BUTTON, this.btnPlay,  this.btnPlaySel);
        menuButtons[MenuButton.POSITIONS_BUTTON] = new MenuButton(MenuButton.POSITIONS_BUTTON, this.btnPositions, this.btnPositionsSel);
        menuButtons[MenuButton.RESET_BUTTON] = new MenuButton(MenuButton.RESET_BUTTON, this.btnReset, this.btnResetSel);
        menuButtons[MenuButton.NEXT_BUTTON] = new MenuButton(MenuButton.NEXT_BUTTON, this.btnNext, this.btnNextSel);
        menuButtons[MenuButton.THEME_BUTTON] = new MenuButton(MenuButton.THEME_BUTTON, this.btnThemes,  this.btnThemesSel);
        // The sound button starts with the image that matches the saved setting; menuAction swaps
        // both images when the setting is toggled.
        menuButtons[MenuButton.SOUND_BUTTON] = new MenuButton(MenuButton.SOUND_BUTTON, settings.Sounds? this.btnSound:btnNoSound,  settings.Sounds? this.btnSoundSel:btnNoSoundSel);
        menuButtons[MenuButton.HELP_BUTTON] = new MenuButton(MenuButton.HELP_BUTTON, this.btnHelp,  this.btnHelpSel);


        // All action buttons are given the shared mPaint.
        navBackItem = new ActionButton(navBackBtn, navBackBtnSel, mPaint);
        navNextItem = new ActionButton(navNextPosBtn, navNextPosBtnSel, mPaint);
        navPrevItem = new ActionButton(navPrevPosBtn, navPrevPosBtnSel, mPaint);
        navUndoItem = new ActionButton(navUndoBtn, navUndoBtnSel, mPaint);
        navUndoItem.ImageDis = navUndoBtnDis;
        navResetItem = new ActionButton(navResetBtn, navResetBtnSel, mPaint);
        navPauseItem = new ActionButton(navPauseBtn, navPauseBtnSel, mPaint);
        navHintItem = new ActionButton(navHintBtn, navHintBtnSel, mPaint);
        navHintItem.ImageDis = navHintBtnDis;

        // Taken from settings as stored, without going through setGameNumber's clamp.
        gameNumber = settings.GameNumber;

    }

    /**
     * Returns the decoded bitmap, or null when opening or decoding the asset fails; the exception
     * is swallowed.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            AssetManager assetManager = getContext().getResources().getAssets();
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (Exception e) {
            return bitmap;
        }

        return bitmap;
    }

    /**
     * Recomputes layout from the view size, scaling design pixels by the board bitmap width. With
     * a 480 px view and a 480 px board image, k is 1, boardX is 15, offsetX is 23, and boxsize is
     * (480 - 46) / 6 = 72. The three button builders run last because they read koff and
     * menuButtonSize set above.
     */
    public void initComponents(Canvas g) {

        float k = (float)mCanvasWidth / woodBoard.getWidth();
        this.koff = k;
        boardX = Math.round(15 * k);
        offsetX = (boardX+8);
        boxsize = (mCanvasWidth - offsetX * 2) / 6;
        // Centres the scaled board vertically in the height left after 60 px.
        boardY = Math.round((mCanvasHeight - 60 - woodBoard.getHeight() * k) / 2.0f);
        // Grid origin: the grid is taken as the square at the bottom of the board image, 15 design
        // px in from each side, plus 8 px. (width - 30) * k is the grid span, so subtracting it
        // from the board's bottom edge gives the grid's top.
        offsetY =  Math.round(boardY + woodBoard.getHeight() * k - (woodBoard.getWidth() - 30) * k)+8;

        // Base paint set-up. The drawing methods change colour, style and size on this shared
        // paint, so each text block sets again what it needs.
        this.mPaint.setColor(0xffffffff);
        this.mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setTextSize(this.fontSize*k);
        this.mPaint.setTextAlign(Paint.Align.CENTER);
        this.mPaint.setAntiAlias(true);

        // Header text columns sit at 210 and 500 design px, which is 210 and 500 screen px when k
        // is 1.
        levelPos = Math.round(210*koff);
        movesPos = Math.round(500*koff);
        // The font sizes scale from their base sizes, so a later size change does not compound.
        this.fontSize = 30.0f*k;
        this.fontSizeNum = 60.0f*k;
        this.fontSizeDesc = 20.0f*k;
        menuButtonSize = (mCanvasWidth/6);
        buildMenuButtons();
        buildPositionButtons();
        buildActionButtons();
    }


    /**
     * Loads the layout of the given game; an out-of-range number, or any exception while decoding,
     * loads game 1 instead. Only the parameter changes on fallback, so gameNumber keeps its old
     * value.
     */
    public void setGame(int gamenumber) {

        try {
            if (gamenumber > 0 && gamenumber <= game.positions.length)
                setBlocks(game.getPosition(gamenumber));
            else
                setBlocks(game.getPosition(1));
        } catch (Exception e) {
            gamenumber = 1;
            reDrawBoard = true;
            setBlocks(game.getPosition(gamenumber));
        }

        findRedCar();
    }

    /**
     * redCarNr ends as the last block labelled X, Y or W, and ZCarNr as the last labelled Z, Y or
     * W, searched only when a red block exists, so a single Y block fills both indices. setBlocks
     * gives these labels only to blocks in row 2: X or Y for a single block, X and Z for a pair.
     */
    public void findRedCar() {
        ZCarNr = -1;
        redCarNr = -1;
        for (int cnt = 0; cnt < amount; cnt++) {
            if (car[cnt].type == 'X' || car[cnt].type == 'Y' || car[cnt].type == 'W') {
                redCarNr = cnt;
            }
        }
        if (redCarNr > -1) {
            for (int cnt = 0; cnt < amount; cnt++) {
                if (car[cnt].type == 'Z' || car[cnt].type == 'Y' || car[cnt].type == 'W') {
                    ZCarNr = cnt;
                }
            }

        }
    }

    /**
     * Decodes a position string: characters 0 to 5 describe rows 0 to 5 as horizontal blocks,
     * characters 6 to 11 describe columns 0 to 5 as vertical blocks, optional obstacle digit pairs
     * follow, and the last two characters are the minimum move count. Row 2 is the exit row, so
     * its blocks get the target labels. Move history and the position arrows are reset afterwards.
     * An empty string leaves amount at 0 and keeps the old obstacles and minimum.
     */
    public void setBlocks(String s) {
        int twocounter=0;
        int threecounter=0;
        amount = 0;
        if(s.length()>0) {
            for (int cnt = 0; cnt < 12; cnt++) {
                char c = s.charAt(cnt);
                // Per line: 1 to 5 add a block labelled from two starting at cell 0 to 4; 6 to 9
                // add a block labelled from three starting at cell 0 to 3; A to F add two blocks
                // labelled from two at cells 0 and 2, 0 and 3, 0 and 4, 1 and 3, 1 and 4, or 2 and
                // 4. Any other character adds nothing. For example, B at index 2 puts X at column
                // 0 and Z at column 3 of row 2.
                switch (c) {
                    case '1':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 0 : cnt - 6,
                                cnt < 6 ? cnt : 0, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case '2':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 1 : cnt - 6,
                                cnt < 6 ? cnt : 1, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case '3':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 2 : cnt - 6,
                                cnt < 6 ? cnt : 2, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case '4':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 3 : cnt - 6,
                                cnt < 6 ? cnt : 3, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case '5':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 4 : cnt - 6,
                                cnt < 6 ? cnt : 4, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case '6':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Y' : three[threecounter++], cnt < 6 ? 0 : cnt - 6,
                                cnt < 6 ? cnt : 0, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case '7':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Y' : three[threecounter++], cnt < 6 ? 1 : cnt - 6,
                                cnt < 6 ? cnt : 1, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case '8':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Y' : three[threecounter++], cnt < 6 ? 2 : cnt - 6,
                                cnt < 6 ? cnt : 2, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case '9':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Y' : three[threecounter++], cnt < 6 ? 3 : cnt - 6,
                                cnt < 6 ? cnt : 3, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case 'A':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 0 : cnt - 6,
                                cnt < 6 ? cnt : 0, cnt >= 6);
                        car[amount].setBlock();
                        amount++;

                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Z' : two[twocounter++], cnt < 6 ? 2 : cnt - 6,
                                cnt < 6 ? cnt : 2, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case 'B':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 0 : cnt - 6,
                                cnt < 6 ? cnt : 0, cnt >= 6);
                        car[amount].setBlock();
                        amount++;

                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Z' : two[twocounter++], cnt < 6 ? 3 : cnt - 6,
                                cnt < 6 ? cnt : 3, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case 'C':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 0 : cnt - 6,
                                cnt < 6 ? cnt : 0, cnt >= 6);
                        car[amount].setBlock();
                        amount++;

                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Z' : two[twocounter++], cnt < 6 ? 4 : cnt - 6,
                                cnt < 6 ? cnt : 4, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case 'D':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 1 : cnt - 6,
                                cnt < 6 ? cnt : 1, cnt >= 6);
                        car[amount].setBlock();
                        amount++;

                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Z' : two[twocounter++], cnt < 6 ? 3 : cnt - 6,
                                cnt < 6 ? cnt : 3, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case 'E':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 1 : cnt - 6,
                                cnt < 6 ? cnt : 1, cnt >= 6);
                        car[amount].setBlock();
                        amount++;

                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Z' : two[twocounter++], cnt < 6 ? 4 : cnt - 6,
                                cnt < 6 ? cnt : 4, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                    case 'F':
                        car[amount] = new Block(amount,
                                cnt == 2 ? 'X' : two[twocounter++], cnt < 6 ? 2 : cnt - 6,
                                cnt < 6 ? cnt : 2, cnt >= 6);
                        car[amount].setBlock();
                        amount++;

                        car[amount] = new Block(amount,
                                cnt == 2 ? 'Z' : two[twocounter++], cnt < 6 ? 4 : cnt - 6,
                                cnt < 6 ? cnt : 4, cnt >= 6);
                        car[amount].setBlock();
                        amount++;
                        break;
                }
                // The label counters wrap after the last entry, so labels repeat once more than 13
                // blocks from two or 5 blocks from three are placed.
                if (twocounter == two.length) {
                    twocounter = 0;
                }
                if (threecounter== three.length) {
                    threecounter = 0;
                }
            }
            // A string longer than 14 characters holds one obstacle, as column and row digits at
            // indices 12 and 13; a string longer than 16 holds a second one at indices 14 and 15.
            // So 14 characters mean no obstacle, 16 mean one and 18 mean two. Absent obstacles get
            // num -1, which checkMap and createBumps skip.
            if(s.length()>14) {
                int val = Integer.parseInt(String.valueOf(s.charAt(12)));
                int val2 = Integer.parseInt(String.valueOf(s.charAt(13)));
                bumpOne = new Block(1, '0', val, val2, false);
            } else  bumpOne = new Block(-1, '0', -1, -1, false);
            if(s.length()>16) {
                int val = Integer.parseInt(String.valueOf(s.charAt(14)));
                int val2 = Integer.parseInt(String.valueOf(s.charAt(15)));
                bumpTwo = new Block(2, '0', val, val2, false);
            } else  bumpTwo = new Block(-1, '0', -1, -1, false);

            // The last two characters are the minimum move count, for example 15 read as 15;
            // showMenu and setPosNumbers rate results against it.
            minstr=s.substring(s.length() - 2, s.length());
            minMoves = Integer.parseInt(minstr);
        }
        // A new layout starts a fresh move history: undo is disabled and hint enabled, because
        // hint playback steps through a solution that starts from this layout.
        movesCount = 0;
        navUndoItem.disabled = true;
        navHintItem.disabled = false;

        // The previous and next position arrows follow gameNumber, so they hide at 1 and at
        // maxGames.
        if(gameNumber==1)
        {
            navPrevItem.visible = false;
            navNextItem.visible = true;
        }else if( gameNumber==maxGames )
        {
            navPrevItem.visible = true;
            navNextItem.visible = false;
        }else
        {
            navPrevItem.visible = true;
            navNextItem.visible = true;
        }
    }

    /**
     * Returns a new bitmap stretched to the given size with filtering; scaling a 100 by 100 image
     * to 66 by 66 uses a factor of 0.66 on each axis.
     */
    public Bitmap getScaledBitmap(Bitmap bitmapOrg, float newWidth, float newHeight) {

        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /**
     * Picks the block images and the obstacle sign for themeInUse; values other than 1, 2 and 3
     * leave the previous images. The sign is scaled to boxsize - 6, so this must run after
     * initComponents, which onDraw ensures by laying out before it checks the theme. Themes 1 and
     * 2 share the fire sign, theme 3 uses the other sign, and all three use the wood board.
     */
    public void createNewImages() {
        if (themeInUse == 1) {
            btnRed2 = redTreeBlock;
            btnRed3 = redTreeBlock;
            btnHor2 = greyTreeHor2Block;
            btnHor3 = greyTreeHor3Block;
            btnVer2 = greyTreeVert2Block;
            btnVer3 = greyTreeVert3Block;
            constructionSign = getScaledBitmap(constrFireSign, boxsize - 6, boxsize - 6);
            board=woodBoard;
        } else if (themeInUse == 2) {
            btnRed2 = redWoodBlock;
            btnRed3 = redWoodBlock;
            btnHor2 = greyWoodHor2Block;
            btnHor3 = greyWoodHor3Block;
            btnVer2 = greyWoodVert2Block;
            btnVer3 = greyWoodVert3Block;
            constructionSign = getScaledBitmap(constrFireSign, boxsize - 6, boxsize - 6);
            board=woodBoard;
        } else if (themeInUse == 3) {
            btnRed2 = redCarBlock;
            btnRed3 = redCarBlock;
            btnHor2 = carHor2Block;
            btnHor3 = carHor3Block;
            btnVer2 = carVert2Block;
            btnVer3 = carVert3Block;
            constructionSign = getScaledBitmap(constrManSign, boxsize - 6, boxsize - 6);
            board=woodBoard;
        }
    }

    /**
     * Returns the index of the first block covering cell (x, y), else 100 for an obstacle, else
     * -1; blocks are checked before obstacles. A vertical block covers its column from y to y +
     * len - 1 and a horizontal one its row from x to x + len - 1, so a horizontal block at (1, 2)
     * of length 2 answers for (1, 2) and (2, 2). Cells off the grid return -1 unless a block lies
     * there, as the red block does at column 6 after leaving.
     */
    public int checkMap(int x, int y) {
        for (int k = 0; k < amount; k++) {
            if (car[k].vertical == true) {
                if (x == car[k].x && y >= car[k].y && y < car[k].y + car[k].len) {
                    return k;
                }
            } else {
                if (y == car[k].y && x >= car[k].x && x < car[k].x + car[k].len) {
                    return k;
                }
            }
        }
        if(bumpOne.num!=-1 && bumpOne.x == x && bumpOne.y == y)
            return 100;
        if(bumpTwo.num!=-1 && bumpTwo.x == x && bumpTwo.y == y)
            return 100;
        return -1;
    }

    /**
     * Marks the board for redraw and requests a repaint of the box shrunk by one pixel on each
     * side; it must be called on the UI thread.
     */
    public void invalidateBox(int x, int y, int w, int h) {
        reDrawBoard = true;
        super.invalidate(x+1, y+1, x+w-1, y+h-1);
    }

    /**
     * Same as invalidateBox but through postInvalidate, so worker threads such as the exit and
     * hint animations can call it.
     */
    public void postinvalidateBox(int x, int y, int w, int h) {
        reDrawBoard = true;
        super.postInvalidate(x+1, y+1, x+w-1, y+h-1);
    }

    /**
     * Fills a rectangle, leaving the shared paint in fill style with the given colour.
     */
    public void createBox(Canvas g, int x, int y, int w, int h, int color) {
        this.mPaint.setColor(color);
        this.mPaint.setStyle(Paint.Style.FILL);
        g.drawRect(x, y, x + w, y + h, mPaint);
    }

    /**
     * Outlines a rectangle with 5 px rounded corners, leaving the shared paint in stroke style
     * with the given colour.
     */
    public void createRectangle(Canvas g, int x, int y, int w, int h, int color) {
        this.mPaint.setColor(color);
        this.mPaint.setStyle(Paint.Style.STROKE);
        g.drawRoundRect(new RectF(x, y, x + w, y + h), 5, 5, mPaint);
    }

    /**
     * Draws the sign 4 px into each present obstacle's cell; createNewImages must already have set
     * constructionSign.
     */
    public void createBumps(Canvas g) {
        if(bumpOne.num!=-1)
            g.drawBitmap(constructionSign, offsetX + 4+bumpOne.x*boxsize, offsetY + 4+ bumpOne.y * boxsize, mPaint);
        if(bumpTwo.num!=-1)
            g.drawBitmap(constructionSign, offsetX + 4+bumpTwo.x*boxsize, offsetY + 4+ bumpTwo.y * boxsize, mPaint);
    }

    /**
     * Stretches the board image to the full view width, with its height scaled by koff, starting
     * at boardY.
     */
    public void createBoard(Canvas g) {
        g.drawBitmap(board, null, createRectF(0, boardY, mCanvasWidth, Math.round(board.getHeight() * koff)), this.mPaint);
    }


    /**
     * x and y are the pixel position of the block's first cell; l is its length in pixels,
     * compared with 3 * boxsize to tell three-cell blocks from two-cell ones. The image is inset 4
     * px from the left and 5 px from the top and shrunk, so neighbouring blocks keep a gap. Only
     * horizontal blocks can be drawn red: Y when three cells long, and X, W or Z when two.
     */
    public void createCar(Canvas g, int x, int y, boolean vertical, int l, int color, char type) {
        if (vertical) {
            if (l == boxsize * 3) {
                g.drawBitmap(btnVer3, null, createRectF(x + 4, y + 5, boxsize-6, 3 * boxsize-8), mPaint);
            }
            else {
                g.drawBitmap(btnVer2, null, createRectF(x + 4, y + 5, boxsize-6, 2 * boxsize-8), mPaint);
            }
        } else {
            if (l == boxsize * 3) {
                if(type=='Y') {
                    g.drawBitmap(btnRed3, null, createRectF(x + 4, y + 5, 3 * boxsize-8, boxsize-6), mPaint);
                } else {
                    g.drawBitmap(btnHor3, null, createRectF(x + 4, y + 5, 3 * boxsize-8, boxsize-6), mPaint);
                }
            }
            else {
                if(type=='X' || type=='W' || type=='Z') {
                    g.drawBitmap(btnRed2, null, createRectF(x + 4, y + 5, 2 * boxsize-8, boxsize-6), mPaint);
                } else {
                    g.drawBitmap(btnHor2, null, createRectF(x + 4, y + 5, 2 * boxsize-8, boxsize-6), mPaint);
                }
            }
        }
    }


    /**
     * Paints one cell grey and, for cells inside the 6x6 grid, draws a darker rounded outline
     * inset 3 px.
     */
    public void freeSpace(Canvas g, int x, int y) {
        int bx = offsetX + 3 + boxsize * x;
        int by = offsetY + 3 + boxsize * y;
        createBox(g, bx - 3, by - 3, boxsize, boxsize, 0xffcccccc);
        if (x < 6 && y < 6) {
            createRectangle(g, bx, by, boxsize - 4, boxsize - 4, 0xff888888);
        }
    }

    /**
     * Clears each cell the block covers, walking down its column or along its row.
     */
    public void freeSpace(Canvas g, Block car) {
        for (int k = 0; k < car.len; k++) {
            freeSpace(g, car.vertical ? car.x : car.x + k, car.vertical ? car.y + k : car.y);
        }
    }

    /**
     * True when every cell in row 2 from just after the red block to column 5 holds neither a
     * block nor an obstacle. With the red block at column 3 and length 2, only column 5 is
     * checked; at column 4 the loop is empty and the result is true. Needs redCarNr set, because
     * car[-1] would throw.
     */
    public boolean freePath() {
        boolean f = true;
        for (int cnt = car[redCarNr].x + car[redCarNr].len; cnt < 6; cnt++) {
            if (checkMap(cnt, 2) != -1) {
                f = false;
            }
        }
        return f;
    }

    /**
     * Same test for the Z block, which must also sit in row 2; the result is false when there is
     * no Z block.
     */
    public boolean freePathZ() {
        boolean f = true;
        if(ZCarNr != -1) {
            if (car[ZCarNr].y != 2) {
                f = false;
            }
            for (int cnt = car[ZCarNr].x + car[ZCarNr].len; cnt < 6; cnt++) {
                if (checkMap(cnt, 2) != -1) {
                    f = false;
                }
            }
        } else return false;
        return f;
    }

    /**
     * Draws the screen for gameMode. Layout is redone first whenever the measured size has
     * changed, so every branch can use the current sizes.
     */
    @Override
    protected void onDraw(Canvas g) {
        int h = this.getMeasuredHeight();
        int w = this.getMeasuredWidth();
        if(h!=mCanvasHeight || w!=mCanvasWidth) {
            mCanvasHeight = h;
            mCanvasWidth = w;
            initComponents(g);
        }

        // The ad view is shown only on the menu screen; checking the current visibility first
        // avoids repeated visibility changes.
        if(gameMode==MENU_MODE) {
            if(adview!=null && adview.getVisibility()!=AdView.VISIBLE) {
                adview.setVisibility(AdView.VISIBLE);
            }
        } else {
            if(adview!=null && adview.getVisibility()!=AdView.INVISIBLE) {
                adview.setVisibility(AdView.INVISIBLE);
            }
        }

        if(gameMode==MENU_MODE) {
            g.drawBitmap(skyBackgroundBmp, null, createRectF(0, 0, mCanvasWidth, mCanvasHeight), this.mPaint);

            showMenu(g);
        } else if(gameMode==POSITIONS_MODE) {
            g.drawBitmap(skyBackgroundBmp, null, createRectF(0, 0, mCanvasWidth, mCanvasHeight), this.mPaint);
            showPosition(g);
        } else if(gameMode==HELP_MODE) {
            g.drawBitmap(woodBackgroundBmp, null, createRectF(0, 0, mCanvasWidth, mCanvasHeight), this.mPaint);

            showHelp(g);
        } else {
            // Theme images are picked here, when the board is drawn, so a theme change takes
            // effect on the next board draw.
            if (themeInUse != settings.Theme) {
                themeInUse = settings.Theme;
                createNewImages();
            }

            // A changed gameNumber loads its layout and drops any held block, so switching
            // positions needs only a new number and a repaint.
            if (gameNumber != prevGameNumber) {
                reDrawBoard = true;
                prevGameNumber = gameNumber;
                carNr = -1;
                setGame(gameNumber);
            }
            if (reDrawBoard) {

                g.drawBitmap(woodBackgroundBmp, null, createRectF(0, 0, mCanvasWidth, mCanvasHeight), this.mPaint);
                createBoard(g);
                navPrevItem.Draw(g );
                navNextItem.Draw(g );
                navPauseItem.Draw(g );
                navResetItem.Draw(g );
                navUndoItem.Draw(g );
                navHintItem.Draw(g);

                createBumps(g);

                // While a block is dragged or animated, cnt holds its pixel position along its
                // axis and replaces the coordinate worked out from its cell; cnt 0 means the block
                // rests on its cell.
                for (int k = 0; k < amount; k++) {
                    if (car[k].cnt != 0) {
                        createCar(g, car[k].vertical ? car[k].x * boxsize + offsetX : car[k].cnt,
                                car[k].vertical ? car[k].cnt : car[k].y * boxsize + offsetY, car[k].vertical,
                                car[k].len * boxsize, car[k].color, car[k].type);
                    } else {
                        createCar(g, car[k].x * boxsize + offsetX, car[k].y * boxsize + offsetY, car[k].vertical,
                                car[k].len * boxsize, car[k].color, car[k].type);
                    }
                }

                this.mPaint.setColor(0xffffffff);
                this.mPaint.setStyle(Paint.Style.STROKE);
                this.mPaint.setTypeface(Typeface.DEFAULT_BOLD);
                this.mPaint.setTextSize(this.fontSize);
                this.mPaint.setTextAlign(Paint.Align.CENTER);
                this.mPaint.setAntiAlias(true);
                // Finds the set that holds gameNumber for the header: game 450 gives indx 2, num
                // 50 and the label Intermediate.
                int indx=0;
                for(int i=1; i<maxGameSets.length; i++) {
                    if(gameNumber>maxGameSets[i-1] && gameNumber<=maxGameSets[i]) {
                        indx = i; }
                }
                int num = gameNumber - maxGameSets[indx-1];
                String text = maxGameSetsText[indx];

                // Header layout: the titles on the first line, the level number and move count in
                // large type below them, then the set label and the saved record.
                g.drawText(LevelTitle,levelPos, boardY + fontSize + 8*koff, mPaint);
                g.drawText(MovesTitle,movesPos, boardY + fontSize + 8*koff, mPaint);

                this.mPaint.setTextSize(this.fontSizeNum);
                g.drawText(String.valueOf(num),levelPos, boardY + fontSize + fontSizeNum + 16*koff, mPaint);
                g.drawText(String.valueOf(movesCount),movesPos, boardY + fontSize + fontSizeNum + 16*koff, mPaint);

                this.mPaint.setTextSize(this.fontSizeDesc);
                g.drawText(text,levelPos, boardY + fontSize + fontSizeNum + fontSizeDesc + 24*koff, mPaint);
                // records above 255 moves are stored as (byte)255
                g.drawText("Record: "+(settings.GameWon[gameNumber]==0? "---" : settings.GameWon[gameNumber]==(byte)255 ? ">255" : (settings.GameWon[gameNumber] & 0xff)), movesPos, boardY + fontSize + fontSizeNum + fontSizeDesc + 24*koff, mPaint);

                // Win check: row 2 ahead of the red block is clear and its column is below 5,
                // which stops being true once the exit thread sets it to 6. freePathRunning lets
                // only one exit thread start, since onDraw runs again on every repaint.
                if (freePath() && car[redCarNr].x < 5) {
                    if (!freePathRunning) {
                        freePathRunning = true;
                        if( settings.Sounds ) SoundManager.playSound(1);
                        new Thread() {
                            public void run() {
                                if (car[redCarNr].x < 5) {
                                    // Slides the block right 20 px every 40 ms until it passes the
                                    // last column. With boxsize 72, offsetX 23 and the block at
                                    // column 3, cnt runs 239, 259 and on up to 439, which is
                                    // eleven frames. stopThreads ends the slide early.
                                    for (int cnt = car[redCarNr].x * boxsize + offsetX; cnt < 6 * boxsize + offsetX;
                                         cnt += 20) {
                                        car[redCarNr].cnt = cnt;
                                        postinvalidateBox(car[redCarNr].x * boxsize + offsetX,
                                                car[redCarNr].y * boxsize + offsetY,
                                                (6 - car[redCarNr].x) * boxsize + 2 * boxsize + 6, boxsize);
                                        try {
                                            Thread.sleep(40);
                                        } catch (InterruptedException ie) {
                                        }
                                        if (stopThreads) {
                                            break;
                                        }
                                    }
                                }
                                // Column 6 is off the grid, so the win check fails on later draws.
                                car[redCarNr].x = 6;
                                freePathRunning = false;
                                stopThreads = false;
                                // max keeps the move count in one byte; the value -1 is the same
                                // byte as 255.
                                byte max;
                                if(movesCount > 255) {
                                    max=-1;
                                } else
                                    max=(byte) movesCount;

                                // 0 means unsolved, so the first result is always stored. Later
                                // results replace it only when max is smaller, both read unsigned.
                                if(settings.GameWon[gameNumber]!=0) {
                                    if ((max & 0xff) < (settings.GameWon[gameNumber] & 0xff)) {
                                        settings.GameWon[gameNumber] = max;
                                    }
                                } else {
                                    settings.GameWon[gameNumber] = max;
                                }
                                settings.SaveResults();
                                reDrawBoard = true;
                                // After a win the view returns to the menu in success state, which
                                // changes which menu buttons are active; this runs on the UI thread.
                                post(new Runnable() {
                                    public void run() {
                                        gameMode = MENU_MODE;
                                        gameStatus = SUCCESS_STATUS;
                                        buildMenuButtons();
                                        invalidate();
                                    }
                                });
                            }
                        }.start();

                    }
                }
                // Second exit: a Z block with a clear row also slides out, but not during hint
                // playback. It shares freePathRunning with the red exit, so only one exit
                // animation runs at a time.
                if (ZCarNr != -1 && freePathZ() && car[ZCarNr].x < 5 && !solutionRunning) {
                    if (!freePathRunning) {
                        freePathRunning = true;
                        new Thread() {
                            public void run() {
                                if (car[ZCarNr].x < 5) {
                                    for (int cnt = car[ZCarNr].x * boxsize + offsetX; cnt < 6 * boxsize + offsetX;
                                         cnt += 20) {
                                        car[ZCarNr].cnt = cnt;
                                        postinvalidateBox(car[ZCarNr].x * boxsize + offsetX,
                                                car[ZCarNr].y * boxsize + offsetY,
                                                (6 - car[ZCarNr].x) * boxsize + 2 * boxsize + 6, boxsize);
                                        try {
                                            Thread.sleep(40);
                                        } catch (InterruptedException ie) {
                                        }
                                        if (stopThreads) {
                                            break;
                                        }
                                    }
                                }
                                // Recorded through addMove with position 10, which stores the
                                // column the block left from, so undo can slide it back there.
                                addMove(ZCarNr, 10, true);
                                car[ZCarNr].x = 6;
                                freePathRunning = false;
                                stopThreads = false;
                            }
                        }.start();
                    }
                }
            }
        }


    }

    /**
     * Every full repaint request also marks the board for redrawing.
     */
    @Override
    public void invalidate() {
        reDrawBoard = true;
        super.invalidate();
    }

    @Override
    public void postInvalidate() {
        reDrawBoard = true;
        super.postInvalidate();
    }

    /**
     * Routes each touch by gameMode and always consumes it; every path ends in a full repaint.
     */
    @Override
    public boolean onTouchEvent(MotionEvent mm) {
        float x = mm.getX();
        float y = mm.getY();
        int eventCode = mm.getAction();

        if(gameMode==MENU_MODE)
        {
            // Down and move highlight the active button under the finger and clear the others, so
            // sliding off a button before lifting cancels it; up then fires whichever button is
            // still selected.
            if (eventCode == MotionEvent.ACTION_DOWN || eventCode == MotionEvent.ACTION_MOVE) {
                for(int i=0; i<menuButtons.length; i++) {
                    if (menuButtons[i].active && (x >= menuButtons[i].x && x <= menuButtons[i].x + menuButtonSize) &&
                            (y >= menuButtons[i].y && y <= menuButtons[i].y + menuButtonSize)) {
                        menuButtons[i].selected = true;
                    } else {
                        menuButtons[i].selected = false;
                    }
                }
            } else if (eventCode == MotionEvent.ACTION_UP) {
                for(int i=0; i<menuButtons.length; i++) {
                    if (menuButtons[i].active && menuButtons[i].selected)
                    {
                        menuAction(menuButtons[i]);
                        menuButtons[i].selected = false;
                    }
                }
            }
        } else  if(gameMode==POSITIONS_MODE) {

            // Position screen: each item handles the raw event itself, and a true result triggers
            // the matching handler.
            setItem.ProcessTouch(mm);
            if(prevSetItem.ProcessTouch(mm)) {
                OnPrevSetClick();
            }

            if(nextSetItem.ProcessTouch(mm)) {
                OnNextSetClick();
            }

            if(prevItem.ProcessTouch(mm)) {
                OnPrevClick();
            }
            if(nextItem.ProcessTouch(mm)) {
                OnNextClick();
            }

            for(int i=0; i<posItems.length; i++ ) {
                if(posItems[i].ProcessTouch(mm)) {
                    OnPosClick(posItems[i]);
                }
            }

            if(navBackItem.ProcessTouch(mm) ) {
                gameMode = MENU_MODE;
                 }
        } else  if(gameMode==HELP_MODE) {

            if(navBackItem.ProcessTouch(mm) ) {
                gameMode = MENU_MODE;
                }
        } else{
            // Touches are ignored while an exit slide or a hint or undo animation is moving the
            // blocks.
            if (freePathRunning || solutionRunning) {
                return true;
            }
            // The bottom and arrow buttons respond only while no block is held.
            if (carNr == -1) {
                if(navNextItem.ProcessTouch(mm) ) {
                    OnNextPosClick();
                }

                if(navPrevItem.ProcessTouch(mm) ) {
                    OnPrevPosClick();
                }

                if(navPauseItem.ProcessTouch(mm) ) {
                    OnPauseClick();
                }

                if(navResetItem.ProcessTouch(mm) ) {
                    OnResetClick();
                }

                if(navUndoItem.ProcessTouch(mm) ) {
                    OnUndoClick();
                }

                if(navHintItem.ProcessTouch(mm) ) {
                    OnHintClick();
                }
            }

            // A press picks the block under the finger; obstacles (100) cannot be dragged. The
            // float difference is truncated toward zero, so a touch less than one cell left of or
            // above the grid still maps to column or row 0. cnt starts at the block's resting
            // pixel position.
            if (eventCode == MotionEvent.ACTION_DOWN) {
                _lastX = x;
                _lastY = y;
                int k = checkMap((int) (_lastX - offsetX) / boxsize, (int) (_lastY - offsetY) /
                        boxsize);
                if (k == 100) { k = -1; }
                if (k != -1) {
                    carNr = k;
                    car[carNr].cnt = car[carNr].vertical ? car[carNr].y * boxsize + offsetY :
                            car[carNr].x * boxsize + offsetX;
                }
            }

            // leftup and rightdown count the free cells before and after the held block along its
            // axis, stopping at the first occupied cell or the grid edge. A horizontal block at
            // column 2 with length 2, a block at column 0 and columns 4 and 5 free gets leftup 1
            // and rightdown 2.
            int leftup = 0, rightdown = 0, d, xy = 0, offset = 0;
            Block tcar = null;
            if (carNr != -1) {
                tcar = car[carNr];
                xy = tcar.vertical ? tcar.y : tcar.x;
                offset = tcar.vertical ? offsetY : offsetX;
                for (int i = xy - 1; i >= 0 && checkMap(tcar.vertical ? tcar.x : i, tcar.vertical ? i : tcar.y) == -1;
                     i--) {
                    leftup++;
                }
                for (int i = xy + tcar.len;
                     i < 6 && checkMap(tcar.vertical ? tcar.x : i, tcar.vertical ? i : tcar.y) == -1; i++) {
                    rightdown++;
                }
            }

            if (eventCode == MotionEvent.ACTION_MOVE) {
                if (carNr != -1) {
                    // d is the new offset from the resting position: the finger's change since the
                    // last event plus the offset already applied.
                    d = (int) (tcar.vertical ? y - _lastY : x - _lastX) + tcar.cnt - (boxsize * xy + offset);
                    // Inside the free range the block follows the finger; otherwise it is held at
                    // the limit. For example, d -100 with boxsize 72 and leftup 1 gives -72. A d
                    // of 0 leaves the block at rest.
                    if ((d < 0 && Math.abs(d) <= boxsize * leftup) || (d > 0 && Math.abs(d) <= boxsize * rightdown)) {
                        tcar.cnt = boxsize * xy + offset + d;
                    } else {
                        tcar.cnt = boxsize * xy + offset;
                        if (d < 0) {
                            tcar.cnt -= boxsize * leftup;
                        } else if (d > 0) {
                            tcar.cnt += boxsize * rightdown;
                        }
                    }
                }

                _lastX = x;
                _lastY = y;
            } else if (eventCode == MotionEvent.ACTION_UP) {
                _lastX = -1.0f;
                _lastY = -1.0f;
                if (carNr != -1 && tcar != null) {
                    // Snaps to the nearest cell, keeping the block in place at exactly half a
                    // cell. With boxsize 72, offset 36 gives -1 and so 0 cells, 37 gives 0 and so
                    // 1 cell, 108 still gives 1 cell, and 109 gives 2. The sign comes from the
                    // direction of the offset.
                    d = Math.abs(tcar.cnt - boxsize * xy - offset) - 1 - boxsize / 2;
                    if (d < 0) {
                        d = 0;
                    } else {
                        d = d / boxsize + 1;
                    }
                    if (tcar.cnt < boxsize * xy + offset) {
                        d = -d;
                    }
                    // Recorded before the position changes, because addMove stores the position
                    // the block left.
                    addMove(carNr, xy + d, false);
                    if (tcar.vertical) {
                        tcar.y += d;
                    } else {
                        tcar.x += d;
                    }
                    tcar.cnt = 0;
                    if( settings.Sounds ) SoundManager.playSound(2);
                    // Any manual release disables hint, because playback indexes the solver's
                    // solution by movesCount and so counts on every earlier move being a solver
                    // move.
                    navHintItem.disabled = true;
                }
            }
            if (carNr != -1 && tcar != null) {
                // cnt is back to 0 only after a release, which also lets go of the block; the
                // repaint covers the block's whole reachable strip.
                if (tcar.cnt == 0) {
                    carNr = -1;
                }
                if (tcar.vertical) {
                    invalidateBox(tcar.x * boxsize + offsetX, (xy - leftup) * boxsize + offset, boxsize, boxsize
                            * (leftup + rightdown + tcar.len));
                } else {
                    invalidateBox((xy - leftup) * boxsize + offset, tcar.y * boxsize + offsetY, boxsize
                            * (leftup + rightdown + tcar.len), boxsize);
                }
            }
        }
        invalidate();
        return true;
    }


    /**
     * Shared with worker threads: freePathRunning is set while an exit slide runs, solutionRunning
     * while hint or undo playback runs, and stopThreads asks running loops to break. Each thread
     * clears the flags it uses when it ends.
     */
    boolean freePathRunning            = false, solutionRunning = false, stopSolutionRunning = false, stopThreads = false;

    /**
     * Replays the GameSolver solution for gameNumber, a string of pairs: a block index character
     * (0 to 9, then A to K for 10 to 20) and the target position digit. Only the step whose index
     * equals movesCount is played, so with allFlag the following steps continue as each addMove
     * advances movesCount, and without it exactly one step runs. Runs on a worker thread; any
     * exception ends playback, and the flags are still cleared.
     */
    public void playSolution(boolean allFlag) {
        try {
            solutionRunning = true;
            stopSolutionRunning = false;
            GameSolver gs    = GameSolver.getInstance();
            String solution = gs.getSolution(gameNumber);
            if (solution.length() > 0) {
                int i = 0, curCar = -1, newPos = -1, movesNum = 0;
                char c;
                for (i = 0; i < solution.length(); i += 2) {
                    c = solution.charAt(i);
                    // Characters outside 0 to 9 and A to K give -1, which fails at car[-1] and
                    // ends playback through the catch.
                    curCar = c == '0' ? 0 : c == '1' ? 1 : c == '2' ? 2 : c == '3' ? 3 : c == '4' ? 4 : c == '5' ? 5
                            : c == '6' ? 6 : c == '7' ? 7 : c == '8' ? 8 : c == '9' ? 9 : c == 'A' ? 10
                            : c == 'B' ? 11 : c == 'C' ? 12 : c == 'D' ? 13 : c == 'E' ? 14 : c == 'F' ? 15
                            : c == 'G' ? 16 : c == 'H' ? 17 : c == 'I' ? 18 : c == 'J' ? 19
                            : c == 'K' ? 20 : -1;
                    newPos = Integer.parseInt(solution.substring(i + 1, i + 2));

                    // For example, movesCount 0 and solution 0312 move block 0 to 3 and then, with
                    // allFlag, block 1 to 2.
                    if (allFlag && movesNum == movesCount) {
                        addMove(curCar, newPos, true);
                        animateCar(curCar, newPos);
                    }else if(!allFlag && movesNum == movesCount) {
                        addMove(curCar, newPos, true);
                        animateCar(curCar, newPos);
                        break;
                    }
                    movesNum++;
                    if (stopSolutionRunning) {
                        break;
                    }
                    if (stopThreads) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        solutionRunning = false;
        stopSolutionRunning = false;
        stopThreads = false;
    }

    /**
     * Slides block carNum to cell newxy in 10 px steps every 30 ms, posting repaints of a strip
     * that covers the old and new pixel positions, then sets the cell and clears cnt. Moving two
     * cells with boxsize 72 takes 14 steps and reaches 140 px before the snap. Called from worker
     * threads, hence the post variants and the sleeps; stopThreads cuts the slide short, but the
     * block still lands on newxy.
     */
    public void animateCar(int carNum, int newxy) {
        Block tcar = car[carNum];
        int xy = tcar.vertical ? tcar.y : tcar.x;
        int offset = tcar.vertical ? offsetY : offsetX;
        tcar.cnt = boxsize * xy + offset;
        for (int cnt = 10; cnt <= Math.abs(xy - newxy) * boxsize; cnt += 10) {
            int oldcnt = tcar.cnt;
            tcar.cnt = xy > newxy ? tcar.cnt - 10 : tcar.cnt + 10;
            postinvalidateBox(tcar.vertical ? tcar.x * boxsize + offsetX : Math.min(oldcnt, tcar.cnt), tcar.vertical
                    ? Math.min(oldcnt, tcar.cnt) : tcar.y * boxsize + offsetY, tcar.vertical ? boxsize : boxsize
                    * tcar.len + 10, tcar.vertical ? boxsize * tcar.len + 10 : boxsize);
            try {
                Thread.sleep(30);
            } catch (java.lang.InterruptedException ie) {
            }
            if (stopThreads) {
                break;
            }
        }
        try {
            Thread.sleep(100);
        } catch (java.lang.InterruptedException ie) {
        }
        if (tcar.vertical) {
            tcar.y = newxy;
        } else {
            tcar.x = newxy;
        }
        tcar.cnt = 0;
        postInvalidate();
        try {
            Thread.sleep(100);
        } catch (java.lang.InterruptedException ie) {
        }
    }

    /**
     * Ring of packed moves: entries 1 to movesCount are live, with the newest at movesCount; index
     * 0 is written only after wrapping past 999.
     */
    private int[]   moves;
    private int                 movesCount;

    /**
     * Plays one solver step on a worker thread.
     */
    public void moveForward() {
        Thread rth = new Thread() {
            public void run() {
                playSolution(false);
            }
        };
        rth.start();
    }

    /**
     * Pops the newest move on the UI thread, then animates it back on a worker thread: after three
     * moves, movesCount becomes 2 and moves[3] is replayed, sending its block to the position it
     * left. Does nothing when there is no history or while something is animating.
     */
    public void moveBack() {
        if (movesCount == 0 || solutionRunning || freePathRunning) {
            return;
        }
        movesCount--;
        if (movesCount == 0) {
            navUndoItem.disabled = true;
            navHintItem.disabled = false;
        }
        invalidate();

        Thread rth = new Thread() {
            public void run() {
                try {
                    solutionRunning = true;
                    int move = moves[movesCount + 1];
                    // a move is stored as car index in the high bits and previous position in the low byte
                    int curCar = (move >> 8);
                    int newPos = move & 0xff;
                    animateCar(curCar, newPos);
                } catch (Exception e) {
                }

                solutionRunning = false;
                stopSolutionRunning = false;
                stopThreads = false;
            }
        };
        rth.start();
    }

    /**
     * Records block k moving to newPos. If the newest entry is already block k, no entry is added:
     * moving back to the position stored there removes that entry, and any other move keeps the
     * older position, so consecutive moves of one block count once. Moving to the current position
     * records nothing. For example, block 4 moving from 1 to 3 pushes (4,1); then 3 to 1 pops it,
     * while 3 to 5 keeps it, and undo returns the block to 1.
     */
    public void addMove(int k, int newPos, boolean runningThread) {
        int xy = car[k].vertical ? car[k].y : car[k].x;
        if ((movesCount != 0 && (moves[movesCount] >> 8) == k) || xy == newPos) {
            if ((movesCount != 0 && (moves[movesCount] >> 8) == k) && (moves[movesCount] & 0xff) == newPos) {
                movesCount--;
                if (runningThread) {
                    postInvalidate();
                } else {
                    invalidate();
                }
            }
        } else {
            // Incremented before writing, so live entries start at index 1; after 999 it wraps to
            // 0, which then reads as an empty history.
            movesCount = (movesCount + 1) % 1000;
            // Only the low byte holds the position, 0-5.
            moves[movesCount] = (k << 8) | xy;
            // runningThread selects the post variant for callers that are not on the UI thread.
            if (runningThread) {
                postInvalidate();
            } else {
                invalidate();
            }
        }
        // Undo is enabled whenever history exists; hint is re-enabled only when the history is
        // empty.
        if(movesCount==0) {
            navUndoItem.disabled = true;
            navHintItem.disabled = false;
        } else {
            navUndoItem.disabled = false;
        }
        // Sleeps 100 ms on the calling thread, which is the UI thread when a drag is released.
        try {
            Thread.sleep(100);
        } catch (java.lang.InterruptedException ie) {
        }
    }

    /**
     * Acts only while an animation runs: it raises stopThreads and blocks the caller for 500 ms so
     * the loops, which check the flag every 30 to 40 ms, can break; the threads clear the flag
     * themselves.
     */
    public void stopThreads() {
        if (freePathRunning || solutionRunning) {
            stopThreads = true;
            try {
                Thread.sleep(500);
            } catch (java.lang.InterruptedException ie) {
            }
        }
    }

    /**
     * Handles a fired menu button with the tap sound, then repaints.
     */
    protected void menuAction(MenuButton menu)
    {
        if( settings.Sounds ) SoundManager.playSound(3);

        switch (menu.type)
        {
            case MenuButton.PLAY_BUTTON:
                gameMode = GAME_MODE;
                gameStatus = INPROGRESS_STATUS;
                break;
            case MenuButton.NEXT_BUTTON:
                OnNextPosClick();
                break;
            case MenuButton.RESET_BUTTON:
                // Reset reloads the layout directly, which also clears the move history.
                setGame(gameNumber);
                gameMode = GAME_MODE;
                gameStatus = INPROGRESS_STATUS;
                break;
            // Opens the positions screen on the page that holds gameNumber: game 450 gives set 2
            // and page start (450 - 400 - 1) / 20 * 20 + 1 = 41, showing set numbers 41 to 60.
            case MenuButton.POSITIONS_BUTTON:
                gameMode = POSITIONS_MODE;
                for(int i=1; i<maxGameSets.length; i++)
                {
                    if(gameNumber>maxGameSets[i-1] && gameNumber<=maxGameSets[i])
                        posSet = i;
                }
                posNumber = (gameNumber - maxGameSets[posSet-1]-1)/POS_DELTA * POS_DELTA + 1;
                setItem.text = maxGameSetsText[posSet];
                setItem.setNum(posSet);
                setPosNumbers(posNumber);
                break;
            case MenuButton.THEME_BUTTON:
                toggleThemes();
                break;
            case MenuButton.SOUND_BUTTON:

                if(settings.Sounds ) {
                    settings.Sounds = false;
                    menu.image = btnNoSound;
                    menu.imagesel = btnNoSoundSel;
                } else  {
                    settings.Sounds = true;
                    menu.image = btnSound;
                    menu.imagesel = btnSoundSel;
                }

                settings.Save();
                break;
            case MenuButton.HELP_BUTTON:
                gameMode = HELP_MODE;
                break;

        }
        invalidate();
    }

    /**
     * Deactivates every button, activates the set for gameStatus, then lays the active ones out in
     * one row, centred with 2 px gaps and vertically centred. A width of 480 gives size 80; five
     * buttons start at (480 - 400 - 8) / 2 = 36 and sit at 36, 118, 200, 282 and 364. The local
     * offsetX hides the board field of the same name.
     */
    public void buildMenuButtons() {
        for(int i=0; i<menuButtons.length; i++)
        {
            menuButtons[i].active = false;
            menuButtons[i].selected = false;
        }

        if(gameStatus==INPROGRESS_STATUS) {
            menuButtons[MenuButton.PLAY_BUTTON].active = true;
            menuButtons[MenuButton.RESET_BUTTON].active = true;
            menuButtons[MenuButton.POSITIONS_BUTTON].active = true;
            menuButtons[MenuButton.THEME_BUTTON].active = true;
            menuButtons[MenuButton.SOUND_BUTTON].active = true;
        }
        else if(gameStatus==SUCCESS_STATUS) {
            menuButtons[MenuButton.RESET_BUTTON].active = true;
            menuButtons[MenuButton.NEXT_BUTTON].active = true;
            menuButtons[MenuButton.POSITIONS_BUTTON].active = true;
            menuButtons[MenuButton.THEME_BUTTON].active = true;
            menuButtons[MenuButton.SOUND_BUTTON].active = true;
        }
        else if(gameStatus==INITIAL_STATUS) {
            menuButtons[MenuButton.PLAY_BUTTON].active = true;
            menuButtons[MenuButton.POSITIONS_BUTTON].active = true;
            menuButtons[MenuButton.THEME_BUTTON].active = true;
            menuButtons[MenuButton.SOUND_BUTTON].active = true;
            menuButtons[MenuButton.HELP_BUTTON].active = true;
        }

        int num = 0;
        for(int i=0; i<menuButtons.length; i++) {
            if(menuButtons[i].active )
                num++;
        }

        int offsetX = (mCanvasWidth-menuButtonSize*num - (num-1)*2)/2;

        int ind=0;
        for(int i=0; i<menuButtons.length; i++) {
            if(menuButtons[i].active ) {
                menuButtons[i].x = (menuButtonSize+2) * ind + offsetX;
                menuButtons[i].y = mCanvasHeight/2-menuButtonSize/2;
                ind++;
            }
        }
    }

    /**
     * Help screen: the instruction image stretched to full width and centred vertically, a 50 px
     * top bar with the back button and title, then three lines of text spaced fontSizeHelp * koff
     * + 15 * koff apart and indented from the board's offsetX.
     */
    public void showHelp(Canvas spriteBatch) {
        int height = (int)(helpInstruction.getHeight()*koff);
        spriteBatch.drawBitmap(helpInstruction, null, createRectF(0, (mCanvasHeight - height) / 2, mCanvasWidth, height), mPaint);
        spriteBatch.drawBitmap(topbar, null, createRectF(0, 0, mCanvasWidth, 50), mPaint);
        navBackItem.Draw(spriteBatch );
        this.mPaint.setColor(0xffffffff);
        this.mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setTextSize(30.0f);
        this.mPaint.setTextAlign(Paint.Align.CENTER);
        this.mPaint.setAntiAlias(true);

        spriteBatch.drawText(HelpTitle,mCanvasWidth/2, 35, mPaint);
        this.mPaint.setTextSize(this.fontSizeHelp*koff);
        this.mPaint.setTextAlign(Paint.Align.LEFT);
        int xpos = offsetX+10;
        int ypos = ((mCanvasHeight - height) / 2);
        spriteBatch.drawText("The goal of this game is to take the red block out!", xpos, ypos+this.fontSizeHelp*koff+15*koff, mPaint);
        spriteBatch.drawText("Horizontal blocks can move left and right.", xpos, ypos+2*(this.fontSizeHelp*koff+15*koff), mPaint);
        spriteBatch.drawText("Vertical blocks can move up and down.", xpos, ypos+3*(this.fontSizeHelp*koff+15*koff), mPaint);
    }

    /**
     * Draws the active menu buttons, the current theme's preview centred in the lower half, and
     * either the title or, after a win, the success image, stars and result text. The preview is
     * sized from theme1Img whichever theme is shown.
     */
    public void showMenu(Canvas spriteBatch) {
        for(int i=0; i<menuButtons.length; i++) {
            if(menuButtons[i].active ) {
                if(menuButtons[i].selected)
                    spriteBatch.drawBitmap(menuButtons[i].imagesel, null, createRectF(menuButtons[i].x, menuButtons[i].y, menuButtonSize, menuButtonSize), this.mPaint );
                else
                    spriteBatch.drawBitmap(menuButtons[i].image, null, createRectF(menuButtons[i].x, menuButtons[i].y, menuButtonSize, menuButtonSize), this.mPaint );
            }

        }

        spriteBatch.drawBitmap(settings.Theme == 1 ? theme1Img : settings.Theme == 2 ? theme2Img : theme3Img, null, createRectF(Math.round(mCanvasWidth/2-theme1Img.getWidth()*koff/2), Math.round(mCanvasHeight/2+(mCanvasHeight/2-menuButtonSize/2)/2-theme1Img.getHeight()*koff/2),  Math.round(theme1Img.getWidth()*koff),  Math.round(theme1Img.getHeight()*koff)), this.mPaint);


        if(gameStatus==INITIAL_STATUS) {
            spriteBatch.drawBitmap(titleImg, null, createRectF(Math.round(mCanvasWidth/2-titleImg.getWidth()*koff/2), Math.round((mCanvasHeight/2-menuButtonSize/2)/2-titleImg.getHeight()*koff/2),  Math.round(titleImg.getWidth()*koff),  Math.round(titleImg.getHeight()*koff)), this.mPaint);
        }
        else if(gameStatus==SUCCESS_STATUS) {
            int ypos = Math.round((mCanvasHeight/2-menuButtonSize/2)/2-successImg.getHeight()*koff/2);
            spriteBatch.drawBitmap(successImg, null, createRectF(Math.round(mCanvasWidth/2-successImg.getWidth()*koff/2), ypos,  Math.round(successImg.getWidth()*koff),  Math.round(successImg.getHeight()*koff)), this.mPaint);
            this.mPaint.setColor(0xffffffff);
            this.mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            this.mPaint.setStyle(Paint.Style.STROKE);
            this.mPaint.setTextSize(this.fontSizeSuccess*koff);
            this.mPaint.setTextAlign(Paint.Align.CENTER);
            this.mPaint.setAntiAlias(true);
            int xpos = mCanvasWidth/2;
            // Stars: three when movesCount equals the minimum, two when it is below one and a half
            // times the minimum, else one. With a minimum of 10, 10 moves give three stars, 14
            // give two and 15 give one.
            spriteBatch.drawBitmap(this.minMoves == this.movesCount ? star3Img : (this.minMoves+this.minMoves/2)>this.movesCount ? star2Img: star1Img, null, createRectF(xpos-star1Img.getWidth()/2, ypos + 10, star1Img.getWidth(), (int)this.fontSizeSuccess), this.mPaint);

            this.mPaint.setTextSize(this.fontSizeText*koff);
            spriteBatch.drawText("You found solution in "+movesCount+" moves!", xpos, ypos + this.fontSizeSuccess+ 15*koff + this.fontSizeText + 15*koff, mPaint);
            this.mPaint.setTextSize(this.fontSizeText*koff);
            spriteBatch.drawText("The best solution for this position requires "+minMoves+" moves!", xpos, ypos + this.fontSizeSuccess + 15*koff + this.fontSizeText + 15*koff + this.fontSizeText + 15*koff, mPaint);
        }
    }

    /**
     * The bottom buttons are centred at 1/8, 3/8, 5/8 and 7/8 of the width, which is 60, 180, 300
     * and 420 on a 480 px view, and sized from their images times koff. The back button stays in
     * fixed pixels; the position arrows sit 80 design px below boardY, at x 40 and with the right
     * one ending at 380.
     */
    public void buildActionButtons() {
        navBackItem.Destination = createRect(15, 5, navBackBtn.getWidth(), 40);
        navPauseItem.Destination = createRect(Math.round(mCanvasWidth/8-navPauseBtn.getWidth()*koff/2), Math.round(mCanvasHeight - navUndoBtn.getHeight()*koff - 10), Math.round(navPauseBtn.getWidth()*koff), Math.round(navPauseBtn.getHeight()*koff));
        navResetItem.Destination = createRect(Math.round(mCanvasWidth*3/8-navPauseBtn.getWidth()*koff/2), Math.round(mCanvasHeight - navUndoBtn.getHeight()*koff - 10), Math.round(navPauseBtn.getWidth()*koff), Math.round(navPauseBtn.getHeight()*koff));
        navUndoItem.Destination = createRect(Math.round(mCanvasWidth*5/8-navPauseBtn.getWidth()*koff/2), Math.round(mCanvasHeight - navUndoBtn.getHeight()*koff - 10), Math.round(navUndoBtn.getWidth()*koff), Math.round(navUndoBtn.getHeight()*koff));
        navHintItem.Destination = createRect(Math.round(mCanvasWidth*7/8-navPauseBtn.getWidth()*koff/2), Math.round(mCanvasHeight - navUndoBtn.getHeight()*koff)-10, Math.round(navHintBtn.getWidth()*koff), Math.round(navHintBtn.getHeight()*koff));

        navNextItem.Destination = createRect(Math.round((380-navNextPosBtn.getWidth())*koff), Math.round(boardY+(80-navNextPosBtn.getHeight()/2)*koff), Math.round(navNextPosBtn.getWidth()*koff), Math.round(navNextPosBtn.getHeight()*koff));
        navPrevItem.Destination = createRect(Math.round(40*koff), Math.round(boardY+(80-navPrevPosBtn.getHeight()/2)*koff), Math.round(navPrevPosBtn.getWidth()*koff), Math.round(navPrevPosBtn.getHeight()*koff));
    }

    /**
     * Draws the position screen; the top bar is drawn after the items, so it covers anything under
     * its 50 px.
     */
    public void showPosition(Canvas spriteBatch) {

        setItem.Draw(spriteBatch);
        prevSetItem.Draw(spriteBatch);
        nextSetItem.Draw(spriteBatch);
        prevItem.Draw(spriteBatch);
        nextItem.Draw(spriteBatch);
        for(int i=0; i<posItems.length; i++ ) {
            posItems[i].Draw(spriteBatch);
        }
        spriteBatch.drawBitmap(topbar, null, createRectF(0, 0, mCanvasWidth, 50), mPaint);
        navBackItem.Draw(spriteBatch );
        this.mPaint.setColor(0xffffffff);
        this.mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setTextSize(30.0f);
        this.mPaint.setTextAlign(Paint.Align.CENTER);
        this.mPaint.setAntiAlias(true);

        spriteBatch.drawText(PositionTitle,mCanvasWidth/2, 35, mPaint);
    }

    /**
     * Rebuilds the position screen for the current size: box is the smaller of a fifth of (short
     * side minus 120 px) and a sixth of the short side. On 480 by 800, minh is 360, so box is 72
     * and the margin is 24. A set row at y 70 holds the set arrows and a label four boxes wide;
     * below it, a 5 by 4 grid of position buttons fills columns 1 to 4, with page arrows in
     * columns 0 and 5 beside the third grid row.
     */
    private void buildPositionButtons() {
        int minw, topheader, minh;
        if(mCanvasHeight<mCanvasWidth) minw = mCanvasHeight;
        else minw = mCanvasWidth;
        topheader = 50;
        minh = minw-topheader-70;

        int box;
        if(minh/5 < minw/6)
            box=minh/5;
        else box=minw/6;

        int boxmargin=(mCanvasWidth-box*6)/2;

        prevSetItem = new PositionItem(PositionItem.NAV_BUTTON, prevBtn, createRect(boxmargin, 70, box, box), mPaint);
        nextSetItem = new PositionItem(PositionItem.NAV_BUTTON, nextBtn, createRect(box * 5 + boxmargin, 70, box, box), mPaint);
        setItem = new PositionItem(PositionItem.SET_BUTTON, setBtn, createRect(boxmargin + box, 70, box * 4, box), mPaint);

        prevItem = new PositionItem(PositionItem.NAV_BUTTON, prevBtn, createRect(boxmargin , box +70+20+ box * 2, box, box), mPaint);
        nextItem = new PositionItem(PositionItem.NAV_BUTTON, nextBtn, createRect(box * 5 + boxmargin , box +70+20+ box * 2, box, box), mPaint);

        for(int i=1; i<=5; i++) {
            for(int j=1; j<=4; j++) {
                posItems[(i - 1)*4+(j-1)] = new PositionItem(PositionItem.POS_BUTTON, posBtn, createRect(j*box+boxmargin, box+70+20+(i-1)*box, box, box), mPaint);
            }
        }

        // Labels are refilled only once the positions screen has chosen a set.
        if(posSet != -1 && posNumber != -1) {
            setItem.text = maxGameSetsText[posSet];
            setItem.setNum(posSet);
            setPosNumbers(posNumber);
        }
    }

    /**
     * Numbers the 20 buttons num to num + 19 within posSet and rates each from its saved record: 0
     * for unsolved, otherwise the same star rule as showMenu, against the minimum in the
     * position's last two characters. Then it updates arrow visibility.
     */
    void setPosNumbers(int num) {
        for(int i=0; i<posItems.length; i++ ) {
            posItems[i].setNum(num + i);
            int gn = maxGameSets[posSet-1]+num + i;
            int moves = settings.GameWon[gn] & 0xff;
            String position = game.getPosition(gn);
            int minmoves = Integer.parseInt(position.substring(position.length() - 2, position.length()));
            if(moves==0)
                posItems[i].Solved = 0;
            else if(minmoves == moves)
                posItems[i].Solved = 3;
            else if(minmoves/2+minmoves > moves)
                posItems[i].Solved = 2;
            else posItems[i].Solved = 1;
        }
        navButtonCheck();
    }

    /**
     * Moves one set back, staying at set 1, and always returns to page 1.
     */
    void OnPrevSetClick()
    {
        if(posSet>1)
        {
            posSet--;
        }
        posNumber = 1;
        setItem.text = maxGameSetsText[posSet];
        setItem.setNum(posSet);
        setPosNumbers(posNumber);
        if( settings.Sounds )  SoundManager.playSound(3);
    }

    /**
     * Moves one set forward, staying at the last set, and always returns to page 1.
     */
    void OnNextSetClick()
    {
        if(posSet<maxGameSets.length-1)
        {
            posSet++;
        }
        posNumber = 1;
        setItem.text = maxGameSetsText[posSet];
        setItem.setNum(posSet);
        setPosNumbers(posNumber);
        if( settings.Sounds ) SoundManager.playSound(3);
    }

    /**
     * Pages back 20 numbers; page starts are 1, 21, 41 and so on, so the first page stays put.
     */
    void OnPrevClick()
    {
        if(posNumber!=1)
        {
            posNumber = posNumber>POS_DELTA? posNumber-POS_DELTA : posNumber;
            setPosNumbers(posNumber);
        }
        if( settings.Sounds ) SoundManager.playSound(3);
    }

    /**
     * Pages forward 20 numbers but never past the last page, which starts at the set size minus
     * 19: 381 for the 400-game first set and 81 for the 100-game Master set.
     */
    void OnNextClick()
    {
        if(posNumber!=maxGameSets[posSet]-maxGameSets[posSet-1]-POS_DELTA+1)
        {
            posNumber = posNumber+POS_DELTA>=(maxGameSets[posSet]-maxGameSets[posSet-1])? posNumber : posNumber+POS_DELTA;
            setPosNumbers(posNumber);
        }
        if( settings.Sounds ) SoundManager.playSound(3);
    }

    /**
     * Button numbers count within the set, so Num 41 in set 2 opens game 441; the layout loads at
     * once and play starts.
     */
    void OnPosClick(PositionItem sender) {
        setGameNumber(sender.Num+maxGameSets[posSet-1]);
        setGame(gameNumber);
        gameMode = GAME_MODE;
        gameStatus = INPROGRESS_STATUS;
        if( settings.Sounds ) SoundManager.playSound(3);
    }

    /**
     * The arrows hide at the ends: the set arrows at set 1 and at the last set, the page arrows at
     * page 1 and at the last page start.
     */
    void navButtonCheck()
    {
        if(posSet==1) // first set
        {
            prevSetItem.visible = false;
            nextSetItem.visible = true;
        }
        else if(posSet==maxGameSets.length-1)
        {
            prevSetItem.visible = true;
            nextSetItem.visible = false;
        }
        else
        {
            prevSetItem.visible = true;
            nextSetItem.visible = true;
        }

        if(posNumber==1) // first page
        {
            prevItem.visible = false;
            nextItem.visible = true;
        }
        else if( posNumber==maxGameSets[posSet]-maxGameSets[posSet-1]-POS_DELTA+1)
        {
            prevItem.visible = true;
            nextItem.visible = false;
        }
        else
        {
            prevItem.visible = true;
            nextItem.visible = true;
        }
    }

    /**
     * Advances and clamps; at maxGames the number stays the same, so nothing reloads. Otherwise
     * onDraw loads the new layout, because the number now differs from prevGameNumber.
     */
    void OnNextPosClick() {
        setGameNumber(++gameNumber);
        gameMode = GAME_MODE;
        gameStatus = INPROGRESS_STATUS;
        if( settings.Sounds ) SoundManager.playSound(3);
    }

    /**
     * Mirror of OnNextPosClick; at game 1 the number stays put.
     */
    void OnPrevPosClick() {
        setGameNumber(--gameNumber);
        gameMode = GAME_MODE;
        gameStatus = INPROGRESS_STATUS;
        if( settings.Sounds ) SoundManager.playSound(3);
    }

    /**
     * Returns to the menu with the status unchanged, so an in-progress game keeps the play and
     * reset buttons.
     */
    void OnPauseClick() {
        stopThreads();
        gameMode = MENU_MODE;
        buildMenuButtons();
        if( settings.Sounds ) SoundManager.playSound(3);
    }

    /**
     * Stops any animation first, then reloads the layout at once.
     */
    void OnResetClick() {
        stopThreads();
        setGame(gameNumber);
        gameMode = GAME_MODE;
        gameStatus = INPROGRESS_STATUS;

        if( settings.Sounds ) SoundManager.playSound(3);
    }

    void OnUndoClick() {
        if( settings.Sounds ) SoundManager.playSound(3);
        moveBack();
    }

    void OnHintClick() {
        if( settings.Sounds ) SoundManager.playSound(3);
        moveForward();
    }

    /**
     * Fills and returns the one shared coord Rect, so the result is good only until the next call;
     * every caller passes it straight to drawBitmap.
     */
    private Rect createRectF(int x, int y, int w, int h) {
        coord.left = x; coord.top = y; coord.right = x + w; coord.bottom = y + h;
        return coord;
    }

    /**
     * Returns a new Rect on each call, so buttons can keep it as their Destination.
     */
    private Rect createRect(int x, int y, int w, int h) {
        Rect coord = new Rect();
        coord.left = x; coord.top = y; coord.right = x + w; coord.bottom = y + h;
        return coord;
    }

    /**
     * Minimum move count from the last decoded position.
     */
    int minMoves;
    Rect coord = new Rect();
    ActionButton navBackItem;
    ActionButton navResetItem;
    ActionButton navPauseItem;
    ActionButton navPrevItem;
    ActionButton navNextItem;
    ActionButton navUndoItem;
    ActionButton navHintItem;
    PositionItem setItem;
    PositionItem prevSetItem;
    PositionItem nextSetItem;
    PositionItem prevItem;
    PositionItem nextItem;
    /**
     * One button per slot of the 5 by 4 grid, sized from POS_DELTA when the view is built.
     */
    PositionItem[] posItems = new PositionItem[POS_DELTA];
    Bitmap posBtn;
    Bitmap setBtn;
    Bitmap prevBtn;
    Bitmap nextBtn;
    /**
     * Last two characters of the last decoded position.
     */
    String minstr;
    /**
     * posSet is an index into maxGameSets, and posNumber is the first number on the page within
     * that set; both stay -1 until the positions screen is first opened.
     */
    int posSet = -1;
    int posNumber = -1;
    /**
     * Page size of the position screen: 20 positions per page.
     */
    static int POS_DELTA = 20;

    /**
     * On the menu, ends the process with System.exit; on positions or help, returns to the menu;
     * during a game, returns to the menu in progress status with its buttons rebuilt.
     */
    public void handleBackButton() {
        if(gameMode==MENU_MODE)
            System.exit(0);
        else if(gameMode==POSITIONS_MODE || gameMode==HELP_MODE) {
            gameMode = MENU_MODE;
            invalidate();
        }
        else {
            gameMode = MENU_MODE;
            gameStatus = INPROGRESS_STATUS;
            buildMenuButtons();
            invalidate();
        }
    }

}
