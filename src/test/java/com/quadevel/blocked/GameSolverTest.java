/*
 * Plays game 401 through the hint button and through playSolution, and checks each reaches the win
 * in exactly the minimum. It also compares the screen's own solver with GameSolver, with and
 * without an added bump, and reads the lines playHint prints to standard output.
 */
package com.quadevel.blocked;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GameSolverTest extends UnblockScreenDriver {
    static final int GAME = 401;

    void playGame() {
        start();
        screen.setGameNumber(GAME);
        tapMenu(MenuButton.PLAY_BUTTON);
    }

    @Test
    public void hintButtonReachesTheWinInTheMinimum() throws Exception {
        playGame();
        // Each press plays one move; a win before the last press would leave a press unplayed.
        for (int presses = 1; presses <= screen.minMoves; presses++) {
            tap(screen.navHintItem.Destination);
            // The lambda may only capture an effectively final variable, so the loop count is
            // copied first.
            int pressed = presses;
            waitFor(() -> moves() == pressed && !screen.solutionRunning);
        }
        waitForWin();
        assertEquals(UnblockScreen.SUCCESS_STATUS, screen.gameStatus);
        assertEquals(screen.minMoves, moves());
    }

    @Test
    public void playSolutionPlaysItAll() throws Exception {
        playGame();
        screen.playSolution(true);
        waitForWin();
        assertEquals(UnblockScreen.SUCCESS_STATUS, screen.gameStatus);
        assertEquals(screen.minMoves, moves());
        assertEquals(screen.minMoves, screen.settings.GameWon[GAME]);
    }

    @Test
    public void bumpThatWallsTheRedBlockInLeavesNoSolution() {
        playGame();
        assertEquals(GameSolver.getInstance().getSolution(GAME), screen.mysolution());
        // A bump at (5, 2) lies in row 2 at the right edge, so the red block's way can never
        // clear.
        screen.bump = new BoardPoint(5, 2, BoardPoint.NONE);
        assertEquals("", screen.mysolution());
    }

    @Test
    public void playHintPrintsTrialSolutions() {
        start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured in memory; the finally restores System.out even if playHint throws.
        System.setOut(new PrintStream(printed));
        try {
            screen.playHint();
        } finally {
            System.setOut(out);
        }
        String plain = GameSolver.getInstance().getSolution(1);
        int same = 0, other = 0;
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("1 bump = ")) {
                // Counts trial lines whose answer, after three spaces, equals the plain solution
                // and those that differ; the test needs both.
                if (line.endsWith("   " + plain)) same++; else other++;
            }
        }
        assertTrue(printed.toString().contains("\n1   " + plain + "\n"));
        assertFalse(printed.toString().contains("null"));
        assertTrue(same > 0);
        assertTrue(other > 0);
    }
}
