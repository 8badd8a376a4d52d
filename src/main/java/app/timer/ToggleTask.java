/*
 * Abstract timer that keeps a running flag: start sets it, stop clears it and isRunning reads it.
 * Subclasses supply tick.
 */
package app.timer;

import app.base.Runnable;
import app.base.Timer;

public abstract class ToggleTask<E> extends Timer implements Runnable {

    public boolean running = false;

    @Override
    public final boolean isRunning() {
        return running;
    }

    public abstract int tick();

    @Override
    public final void start() {
        this.running = true;
    }

    @Override
    public final void stop() {
        this.running = false;
    }
}
