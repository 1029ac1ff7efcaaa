/*
 * MIDlet entry point that hands startup to a GameCanvas and forwards lifecycle events to the
 * static gameCanvas. The first startApp builds a GameCanvas with this MIDlet and starts its
 * thread, and later calls resume instead. initGame, reached through initialize, sets the static
 * instance, creates gameCanvas and makes it current. pauseApp, resumeGame and quit rely on those
 * fields, so initGame must have run before any of them.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance = null;
    public static GameCanvas gameCanvas;
    private static Display display;

    public static int startCount = 0;

    public GameMidlet() {
    }

    public void startApp() {
        // startCount is never reset here, so the canvas thread is created only on the first start,
        // and every later start resumes.
        if (startCount == 0) {
            new GameCanvas(this).startThread();
            startCount++;

        } else
            resumeGame();
    }

    public void pauseApp() {
        gameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        // The music player is released and cleared before notifyDestroyed so no audio stays held
        // after exit; instance must be set by initGame first.
        if (GameCanvas.musicPlayer != null) {
            GameCanvas.musicPlayer.release();
            GameCanvas.musicPlayer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void initGame() {
        instance = this;
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public void resumeGame() {
        gameCanvas.resumeGame();
    }

    public void initialize() {
        initGame();
    }

    public void restartGame() {
        resumeGame();
    }
}
