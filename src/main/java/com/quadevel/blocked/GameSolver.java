package com.quadevel.blocked;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Finds the shortest solution of a position by breadth-first search. A move slides one block any
 * distance, and a position is solved as soon as row 2 is free right of the red block.
 */
public class GameSolver {
    // Block codes as playSolution reads them: car index 0-9, then A-K for 10-20.
    static final String CODES = "0123456789ABCDEFGHIJK";
    // Start cells of the two blocks that the line codes 'A'-'F' place, as in setBlocks.
    static final String FIRST = "000112";
    /**
     * With FIRST, 'A' places blocks at cells 0 and 2 and 'F' at 2 and 4, so the two 2-long blocks
     * of a line never overlap.
     */
    static final String SECOND = "234344";

    private static GameSolver instance;
    private final Config game = new Config();

    private int amount;
    private int redCar;
    // cells[k][p]: the board cells (bit y*6+x) that block k covers when it starts at p.
    private long[][] cells;

    public static synchronized GameSolver getInstance() {
        if (instance == null) {
            instance = new GameSolver();
        }
        return instance;
    }

    public String getSolution(int gameNumber) {
        return solve(game.getPosition(gameNumber));
    }

    /**
     * Solves a position string as setBlocks reads it, taking every digit pair between the 12 line
     * codes and the closing two-digit minimum as a bump. Returns the moves, each the block's code
     * and its new cell along its axis, or "" when there is no solution.
     */
    public synchronized String solve(String position) {
        amount = 0;
        redCar = -1;
        // At most 21 blocks fit, and 21 blocks of 3 bits each use 63 bits of the long state; a
        // 22nd block would index past this array.
        cells = new long[CODES.length()][];
        long start = 0;
        for (int cnt = 0; cnt < 12; cnt++) {
            char c = position.charAt(cnt);
            if (c >= '1' && c <= '5') {
                start = addBlock(start, cnt, c - '1', 2);
            } else if (c >= '6' && c <= '9') {
                start = addBlock(start, cnt, c - '6', 3);
            } else if (c >= 'A' && c <= 'F') {
                start = addBlock(start, cnt, FIRST.charAt(c - 'A') - '0', 2);
                start = addBlock(start, cnt, SECOND.charAt(c - 'A') - '0', 2);
            }
        }
        long bumps = 0;
        // Stopping while i + 2 < length leaves the closing minimum unread: in a 16-character
        // position only the pair at 12 is read, since 14 + 2 is not below 16.
        for (int i = 12; i + 2 < position.length(); i += 2) {
            bumps |= 1L << ((position.charAt(i + 1) - '0') * 6 + position.charAt(i) - '0');
        }
        if (redCar == -1) {
            return "";
        }

        HashMap<Long, Long> parent = new HashMap<Long, Long>();
        ArrayDeque<Long> queue = new ArrayDeque<Long>();
        // Mapping the start to itself marks the root, and path stops there.
        parent.put(start, start);
        queue.add(start);
        while (!queue.isEmpty()) {
            long state = queue.poll();
            long occupied = bumps;
            for (int k = 0; k < amount; k++) {
                occupied |= cells[k][cell(state, k)];
            }
            // The goal is tested when a state is polled, not when it is queued, so the first
            // solved state found is at the fewest moves.
            if (freePath(state, occupied)) {
                return path(parent, state);
            }
            for (int k = 0; k < amount; k++) {
                int p = cell(state, k);
                // Block k is removed from the obstacles so its own cells never stop its slide.
                long others = occupied & ~cells[k][p];
                long rest = state & ~(7L << (3 * k));
                // Every free cell reached counts as one move, and the slide stops at the first
                // cell that is taken.
                for (int q = p - 1; q >= 0 && (cells[k][q] & others) == 0; q--) {
                    visit(parent, queue, state, rest | ((long) q << (3 * k)));
                }
                for (int q = p + 1; q < cells[k].length && (cells[k][q] & others) == 0; q++) {
                    visit(parent, queue, state, rest | ((long) q << (3 * k)));
                }
            }
        }
        return "";
    }

    private long addBlock(long state, int line, int start, int len) {
        if (line == 2 && redCar == -1) {
            redCar = amount;
        }
        cells[amount] = new long[7 - len];
        for (int p = 0; p < cells[amount].length; p++) {
            for (int i = 0; i < len; i++) {
                cells[amount][p] |= line < 6 ? 1L << (line * 6 + p + i) : 1L << ((p + i) * 6 + line - 6);
            }
        }
        return state | ((long) start << (3 * amount++));
    }

    private static int cell(long state, int k) {
        return (int) (state >>> (3 * k)) & 7;
    }

    private static void visit(HashMap<Long, Long> parent, ArrayDeque<Long> queue, long from, long to) {
        // The first parent recorded is kept, and since states are reached in breadth-first order
        // it lies on a shortest path.
        if (!parent.containsKey(to)) {
            parent.put(to, from);
            queue.add(to);
        }
    }

    private boolean freePath(long state, long occupied) {
        long red = cells[redCar][cell(state, redCar)];
        // The cells of row 2 from the red block's right end to the edge.
        long way = (0x3fL << 12) & ~((Long.highestOneBit(red) << 1) - 1);
        return (way & occupied) == 0;
    }

    private String path(HashMap<Long, Long> parent, long state) {
        StringBuilder moves = new StringBuilder();
        for (long prev = parent.get(state); prev != state; state = prev, prev = parent.get(state)) {
            for (int k = 0; k < amount; k++) {
                if (cell(state, k) != cell(prev, k)) {
                    // Inserting at the front turns the walk from the goal back into forward order;
                    // each step changes exactly one block.
                    moves.insert(0, "" + CODES.charAt(k) + cell(state, k));
                }
            }
        }
        return moves.toString();
    }
}
