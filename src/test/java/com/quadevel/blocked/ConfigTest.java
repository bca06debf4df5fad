/*
 * Checks every stored position against the game's rules and the solver. The first test covers
 * format, bump ranges, order of minimums, overlapping cells and a blocked start, then replays the
 * solver's answer move by move on the screen's own board. The second test opens the positions
 * screen on a set with three known wins and checks stars, the page and set arrows, and that
 * tapping an entry opens that game.
 */
package com.quadevel.blocked;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ConfigTest extends UnblockScreenDriver {

    @Test
    public void everyPositionIsWellFormedAndSolvedInItsMinimum() {
        start();
        Config config = new Config();
        assertEquals(UnblockScreen.maxGames, Config.positions.length);
        Set<String> seen = new HashSet<>();
        int previous = 0;
        for (int g = 1; g <= UnblockScreen.maxGames; g++) {
            String p = config.getPosition(g);
            String where = "game " + g + " " + p;
            assertTrue(where, seen.add(p));
            // Twelve line codes, up to two bump pairs of digits 0-5, then a two-digit minimum; one
            // bump gives length 16, so bumps = (16 - 14) / 2 = 1.
            assertTrue(where, p.matches("[0-9A-F]{12}([0-5]{2}){0,2}[0-9]{2}"));
            int bumps = (p.length() - 14) / 2;
            // Only games 3401 to 4000 carry bumps, and each of those carries at least one.
            assertTrue(where, g <= 3400 || g > 4000 ? bumps == 0 : bumps > 0);
            // Character 2 is the code for row 2, the red block's row: a 2-long block (codes 1-5)
            // up to game 4000, a 3-long block (codes 6-9) after it.
            assertTrue(where, p.substring(2, 3).matches(g <= 4000 ? "[1-5]" : "[6-9]"));
            int min = Integer.parseInt(p.substring(p.length() - 2));
            boolean setStart = g == 3401 || g == 4001;
            // Minimums never fall from one game to the next, except at 3401 and 4001, where a new
            // run starts.
            assertTrue(where, min >= 1 && (setStart || min >= previous));
            previous = min;

            screen.restorePosition(p);
            assertTrue(where, screen.amount <= 21);
            // Counts how many blocks and bumps cover each cell; any count above 1 is an overlap.
            int[] used = new int[64];
            for (int k = 0; k < screen.amount; k++) {
                Block b = screen.car[k];
                for (int i = 0; i < b.len; i++) {
                    used[b.vertical ? (b.y + i) * 6 + b.x : b.y * 6 + b.x + i]++;
                }
            }
            for (Block bump : new Block[] { screen.bumpOne, screen.bumpTwo }) {
                // A num of -1 marks an unused bump.
                if (bump.num != -1) used[bump.y * 6 + bump.x]++;
            }
            for (int c = 0; c < 36; c++) assertTrue(where, used[c] <= 1);
            // No position may start already solved.
            assertFalse(where, screen.freePath());

            // The solution replayed by the game's own rules: each slide crosses free cells only.
            String solution = GameSolver.getInstance().getSolution(g);
            // Each move is two characters, block code and new cell, so the length must be exactly
            // twice the stored minimum.
            assertEquals(where, 2 * min, solution.length());
            for (int i = 0; i < solution.length(); i += 2) {
                // A code's place in CODES is the block's index as the solver read the lines, used
                // here to pick the same block in screen.car.
                int k = GameSolver.CODES.indexOf(solution.charAt(i));
                Block b = screen.car[k];
                int from = b.vertical ? b.y : b.x, to = solution.charAt(i + 1) - '0';
                // Covers every cell the block crosses, both ends included: a 2-long block moving
                // from 1 to 3 checks cells 1 through 4.
                for (int c = Math.min(from, to); c < Math.max(from, to) + b.len; c++) {
                    int at = b.vertical ? screen.checkMap(b.x, c) : screen.checkMap(c, b.y);
                    // A cell passes when it is free (-1) or covered by the moving block itself.
                    assertTrue(where, at == -1 || at == k);
                }
                // Moving the block here lets the next move's check and the final freePath see the
                // new board.
                if (b.vertical) b.y = to; else b.x = to;
            }
            assertTrue(where, screen.freePath());
        }
    }

    @Test
    public void positionsScreenStepsShowsStarsAndPlays() {
        start();
        screen.setGameNumber(3301);
        Config config = new Config();
        int min = Integer.parseInt(config.getPosition(3301).substring(12));
        // Wins at the minimum, one over it and twice it, which the next asserts read as 3, 2 and 1
        // stars; game 3304 has no win and shows 0.
        screen.settings.GameWon[3301] = (byte) min;
        screen.settings.GameWon[3302] = (byte) (Integer.parseInt(config.getPosition(3302).substring(12)) + 1);
        screen.settings.GameWon[3303] = (byte) (2 * Integer.parseInt(config.getPosition(3303).substring(12)));
        tapMenu(MenuButton.POSITIONS_BUTTON);
        assertEquals(UnblockScreen.POSITIONS_MODE, screen.gameMode);
        assertEquals(5, screen.posSet);
        assertEquals("Master", screen.setItem.text);
        assertEquals(1, screen.posNumber);
        assertEquals(3, screen.posItems[0].Solved);
        assertEquals(2, screen.posItems[1].Solved);
        assertEquals(1, screen.posItems[2].Solved);
        assertEquals(0, screen.posItems[3].Solved);

        assertFalse(screen.prevItem.visible);
        tap(screen.nextItem.Destination);
        // Each page step moves 20 positions; four steps reach 81, the last page, where the next
        // arrow hides and one more tap changes nothing.
        assertEquals(21, screen.posNumber);
        tap(screen.prevItem.Destination);
        assertEquals(1, screen.posNumber);
        for (int i = 0; i < 4; i++) tap(screen.nextItem.Destination);
        assertEquals(81, screen.posNumber);
        assertFalse(screen.nextItem.visible);
        tap(screen.nextItem.Destination);
        assertEquals(81, screen.posNumber);

        tap(screen.nextSetItem.Destination);
        tap(screen.nextSetItem.Destination);
        tap(screen.nextSetItem.Destination);
        assertEquals(7, screen.posSet);
        assertEquals(1, screen.posNumber);
        assertFalse(screen.nextSetItem.visible);
        // Seven taps from set 7 overshoot set 1, so this also checks the arrow stops at the first
        // set.
        for (int i = 0; i < 7; i++) tap(screen.prevSetItem.Destination);
        assertEquals(1, screen.posSet);
        assertFalse(screen.prevSetItem.visible);

        // Entry 5 on the first page of set 1 is game 6.
        tap(screen.posItems[5].Destination);
        assertEquals(UnblockScreen.GAME_MODE, screen.gameMode);
        assertEquals(6, screen.gameNumber);
        assertEquals(config.getPosition(6).substring(12), screen.minstr);
    }
}
