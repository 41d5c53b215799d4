package app.render;

/**
 * Ends the intro once every logo tile is shown: holds the finished logo a moment, then stops the
 * animation so that its run() returns.
 */
final class IntroCloser implements Runnable {
    private final IntroAnimation intro;

    IntroCloser(final IntroAnimation intro) {
        this.intro = intro;
    }

    public final void run() {
        // An interrupted sleep only shortens the hold; the intro is stopped either way.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        intro.stop();
    }
}
