/*
 * Gives the tests one way to start the activity under Robolectric with native graphics and act on
 * its UnblockScreen. Taps and drags go straight to onTouchEvent at pixel points derived from
 * cells, and each action ends with draw, which idles the main looper and paints one frame into a
 * bitmap that pixel reads. waitFor repeats sleeping and drawing until a condition holds, as
 * animations and drive-outs need.
 */
package com.quadevel.blocked;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts UnblockActivity on a 720x1280 screen and drives its UnblockScreen by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class UnblockScreenDriver {
    UnblockActivity activity;
    UnblockScreen screen;
    Bitmap frame;

    void start() {
        activity = Robolectric.buildActivity(UnblockActivity.class).setup().get();
        screen = activity.unblockScreen;
        // The bitmap has the view's size, so pixel reads view coordinates directly.
        frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        draw();
    }

    void draw() {
        // Idling first runs work posted to the main thread, so the frame and later checks see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        screen.draw(new Canvas(frame));
    }

    void touch(int action, float x, float y) {
        screen.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        draw();
    }

    void tap(Rect r) {
        tap(r.exactCenterX(), r.exactCenterY());
    }

    void tapMenu(int type) {
        MenuButton b = screen.menuButtons[type];
        assertTrue("menu button " + type + " active", b.active);
        // Taps the button's center: its top-left corner plus half its size.
        tap(b.x + screen.menuButtonSize / 2f, b.y + screen.menuButtonSize / 2f);
    }

    /** Opens the game and loads the given position. */
    void play(String position) {
        tapMenu(MenuButton.PLAY_BUTTON);
        screen.restorePosition(position);
        draw();
    }

    float cellX(float x) {
        // Maps a cell to its center: x 2 lies 2.5 cells right of offsetX.
        return screen.offsetX + (x + 0.5f) * screen.boxsize;
    }

    float cellY(float y) {
        return screen.offsetY + (y + 0.5f) * screen.boxsize;
    }

    /** Drags from the middle of cell (x, y) by dx, dy cells. */
    void drag(int x, int y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, cellX(x), cellY(y));
        // A single move event carries the block straight to the target point.
        touch(MotionEvent.ACTION_MOVE, cellX(x + dx), cellY(y + dy));
        touch(MotionEvent.ACTION_UP, cellX(x + dx), cellY(y + dy));
        draw();
    }

    int moves() {
        try {
            // movesCount is private, so it is read by reflection; a missing field fails the test
            // as an AssertionError.
            Field f = UnblockScreen.class.getDeclaredField("movesCount");
            f.setAccessible(true);
            return f.getInt(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Redraws until the condition holds, as the running view would. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds 20 ms apart, about 20 seconds, before the final assert fails with
        // "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            draw();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    void waitForWin() throws InterruptedException {
        // A win is over when the screen is back in menu mode and freePathRunning has cleared.
        waitFor(() -> screen.gameMode == UnblockScreen.MENU_MODE && !screen.freePathRunning);
        draw();
    }

    int pixel(float x, float y) {
        return frame.getPixel((int) x, (int) y);
    }
}
