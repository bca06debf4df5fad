/*
 * Drives the whole activity by touch on a small fixed board and on the first games. It covers the
 * menu buttons and ad view, dragging and move counting, winning, saving the record and going on,
 * undo, reset, the game arrows, help and the back key, themes, sound, two special red-block
 * layouts and saving a position. assertActive compares the seven menu buttons' active flags with
 * an expected set.
 */
package com.quadevel.blocked;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

public class UnblockActivityTest extends UnblockScreenDriver {
    // X at (0,2); block 1 across row 4 at x 2-3; block 2 down column 2, rows 0-2; a bump at (5,4).
    static final String BOARD = "0010300060005402";

    /**
     * Every button not listed must be inactive.
     */
    void assertActive(int... types) {
        boolean[] expected = new boolean[7];
        for (int t : types) expected[t] = true;
        for (int i = 0; i < 7; i++) assertEquals("button " + i, expected[i], screen.menuButtons[i].active);
    }

    @Test
    public void startShowsMenuAndPlayShowsBoard() {
        start();
        assertEquals(UnblockScreen.MENU_MODE, screen.gameMode);
        assertActive(0, 3, 4, 5, 6);
        assertEquals(View.VISIBLE, screen.adview.getVisibility());
        tapMenu(MenuButton.PLAY_BUTTON);
        assertEquals(UnblockScreen.GAME_MODE, screen.gameMode);
        assertEquals(View.INVISIBLE, screen.adview.getVisibility());
        assertEquals(1, screen.gameNumber);
        assertEquals(new Config().getPosition(1).substring(12), screen.minstr);
        assertTrue(screen.amount > 1);
    }

    @Test
    public void dragMovesByWholeCellsUntilStopped() {
        start();
        play(BOARD);
        // A drag of 0.4 cell leaves block 2 in place and counts no move.
        drag(2, 0, 0, 0.4f);
        assertEquals(0, screen.car[2].y);
        assertEquals(0, moves());
        // Block 2 (rows 0-2) can only drop one row before block 1 in row 4 stops it, so it ends at
        // y 1.
        drag(2, 0, 0, 3);
        assertEquals("stopped by block 1", 1, screen.car[2].y);
        assertEquals(1, moves());
        // Block 1 at x 2-3 moves right until it meets the bump at (5, 4), so it ends at x 3-4.
        drag(3, 4, 3, 0);
        assertEquals("stopped by the bump", 3, screen.car[1].x);
        assertEquals(2, moves());
        drag(3, 4, -5, 0);
        assertEquals("stopped by the edge", 0, screen.car[1].x);
        assertEquals("the same block again is the same move", 2, moves());
        assertEquals(UnblockScreen.GAME_MODE, screen.gameMode);
    }

    @Test
    public void clearWayDrivesOutSavesRecordAndNextPlaysOn() throws Exception {
        start();
        play(BOARD);
        // Block 1 to x 3-4 frees column 2 in row 4, then block 2 drops to rows 3-5 and row 2 right
        // of X is clear: two moves.
        drag(3, 4, 1, 0);
        drag(2, 0, 0, 5);
        assertEquals(3, screen.car[2].y);
        waitForWin();
        // X drives past the last column to x 6.
        assertEquals(6, screen.car[0].x);
        assertEquals(UnblockScreen.SUCCESS_STATUS, screen.gameStatus);
        assertActive(1, 2, 3, 4, 5);
        assertEquals(View.VISIBLE, screen.adview.getVisibility());
        // play first opens game 1, so the two-move win on this board is stored as game 1's record.
        assertEquals(2, screen.settings.GameWon[1]);
        // Loading fresh settings shows the record reached storage, not only memory.
        UnblockSettings saved = new UnblockSettings(activity);
        saved.Load();
        assertEquals(2, saved.GameWon[1]);
        tapMenu(MenuButton.NEXT_BUTTON);
        assertEquals(UnblockScreen.GAME_MODE, screen.gameMode);
        assertEquals(2, screen.gameNumber);
    }

    @Test
    public void undoMovesTheBlockBack() throws Exception {
        start();
        play(BOARD);
        drag(3, 4, 1, 0);
        assertFalse(screen.navUndoItem.disabled);
        tap(screen.navUndoItem.Destination);
        // Undo animates, so the test redraws until the block is back at x 2.
        waitFor(() -> screen.car[1].x == 2 && !screen.solutionRunning);
        assertEquals(0, moves());
        assertTrue(screen.navUndoItem.disabled);
    }

    @Test
    public void resetInGameAndInMenuAfterPause() {
        start();
        tapMenu(MenuButton.PLAY_BUTTON);
        // Reset returns to game 1's own start, not to BOARD, so that start is kept for comparison.
        String first = screen.savePosition();
        screen.restorePosition(BOARD);
        drag(3, 4, 1, 0);
        tap(screen.navResetItem.Destination);
        assertEquals(first, screen.savePosition());
        assertEquals(0, moves());
        screen.restorePosition(BOARD);
        drag(3, 4, 1, 0);
        screen.menuReset();
        draw();
        assertEquals(first, screen.savePosition());

        screen.restorePosition(BOARD);
        drag(3, 4, 1, 0);
        tap(screen.navPauseItem.Destination);
        assertEquals(UnblockScreen.MENU_MODE, screen.gameMode);
        assertEquals(UnblockScreen.INPROGRESS_STATUS, screen.gameStatus);
        // A pause leaves the game in progress and gives the same active buttons as the back key
        // below.
        assertActive(0, 1, 3, 4, 5);
        assertEquals(View.VISIBLE, screen.adview.getVisibility());
        tapMenu(MenuButton.RESET_BUTTON);
        assertEquals(UnblockScreen.GAME_MODE, screen.gameMode);
        assertEquals(first, screen.savePosition());
    }

    @Test
    public void positionArrowsStepWithinRange() {
        start();
        tapMenu(MenuButton.PLAY_BUTTON);
        assertFalse(screen.navPrevItem.visible);
        tap(screen.navNextItem.Destination);
        assertEquals(2, screen.gameNumber);
        assertEquals(2, screen.settings.GameNumber);
        assertEquals(new Config().getPosition(2).substring(12), screen.minstr);
        tap(screen.navPrevItem.Destination);
        tap(screen.navPrevItem.Destination);
        assertEquals(1, screen.gameNumber);
        screen.setGameNumber(UnblockScreen.maxGames);
        draw();
        assertFalse(screen.navNextItem.visible);
        screen.menuNext();
        assertEquals(UnblockScreen.maxGames, screen.gameNumber);
        // At the last game menuNext does nothing, while menuPrevious still steps back.
        screen.menuPrevious();
        assertEquals(UnblockScreen.maxGames - 1, screen.gameNumber);
    }

    @Test
    public void helpAndBackKeyReturnToMenu() {
        start();
        tapMenu(MenuButton.HELP_BUTTON);
        assertEquals(UnblockScreen.HELP_MODE, screen.gameMode);
        tap(screen.navBackItem.Destination);
        assertEquals(UnblockScreen.MENU_MODE, screen.gameMode);
        tapMenu(MenuButton.HELP_BUTTON);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(UnblockScreen.MENU_MODE, screen.gameMode);
        tapMenu(MenuButton.POSITIONS_BUTTON);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(UnblockScreen.MENU_MODE, screen.gameMode);
        tapMenu(MenuButton.PLAY_BUTTON);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(UnblockScreen.MENU_MODE, screen.gameMode);
        assertActive(0, 1, 3, 4, 5);
    }

    @Test
    public void themesCycleAreKeptAndChangeTheBlocks() {
        start();
        tapMenu(MenuButton.THEME_BUTTON);
        // Themes cycle through three values: one tap from 1 gives 2, two more wrap back to 1.
        assertEquals(2, screen.settings.Theme);
        tapMenu(MenuButton.THEME_BUTTON);
        tapMenu(MenuButton.THEME_BUTTON);
        assertEquals(1, screen.settings.Theme);
        tapMenu(MenuButton.THEME_BUTTON);
        // Restarting the activity shows the theme was stored.
        start();
        assertEquals(2, screen.settings.Theme);
        play(BOARD);
        // Cell (2, 4) is covered by block 1 in BOARD, so its color shows how the theme draws
        // blocks.
        int wood = pixel(cellX(2), cellY(4));
        tap(screen.navPauseItem.Destination);
        tapMenu(MenuButton.THEME_BUTTON);
        tapMenu(MenuButton.PLAY_BUTTON);
        assertEquals(3, screen.themeInUse);
        assertNotEquals(wood, pixel(cellX(2), cellY(4)));
    }

    @Test
    public void soundIsKeptAndPlaysOnlyWhenOn() {
        start();
        assertFalse(screen.settings.Sounds);
        tapMenu(MenuButton.SOUND_BUTTON);
        start();
        assertTrue(screen.settings.Sounds);
        // Robolectric's shadow of the pool records which resources were played.
        ShadowSoundPool sounds = shadowOf(SoundManager.soundPool);
        tapMenu(MenuButton.HELP_BUTTON);
        assertTrue(sounds.wasResourcePlayed(R.drawable.touchsnd));
        tap(screen.navBackItem.Destination);
        tapMenu(MenuButton.SOUND_BUTTON);
        assertFalse(screen.settings.Sounds);
        // Clears the record so the next check sees only sounds played after sound is turned off.
        sounds.clearPlayed();
        tapMenu(MenuButton.HELP_BUTTON);
        assertFalse(sounds.wasResourcePlayed(R.drawable.touchsnd));
    }

    @Test
    public void zBlockInRowTwoDrivesOutFirst() throws Exception {
        start();
        // X at x 0-1 and Z at x 2-3 in row 2; block 2 down column 5, rows 1-2.
        play("00A00000000202");
        assertEquals('Z', screen.car[screen.ZCarNr].type);
        // Moving block 2 up to rows 0-1 clears row 2, and the Z block (car 1) must drive out
        // before the win.
        drag(5, 1, 0, -1);
        waitFor(() -> screen.car[1].x == 6 && !screen.freePathRunning);
        waitForWin();
        assertEquals(UnblockScreen.SUCCESS_STATUS, screen.gameStatus);
    }

    @Test
    public void longRedBlockDrivesOut() throws Exception {
        start();
        // A 3-long red block at x 0-2; block 1 down column 3, rows 2-3.
        play("00600000030001");
        assertEquals('Y', screen.car[screen.redCarNr].type);
        // Moving block 1 down to rows 3-4 clears row 2 right of the red block in one move, stored
        // as game 1's record.
        drag(3, 3, 0, 1);
        waitForWin();
        assertEquals(UnblockScreen.SUCCESS_STATUS, screen.gameStatus);
        assertEquals(1, screen.settings.GameWon[1]);
    }

    @Test
    public void savePositionGivesLetterCellsAndDirection() {
        start();
        screen.restorePosition(BOARD);
        assertEquals("X022A242O201=02", screen.savePosition());
    }
}
