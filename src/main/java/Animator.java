/**
 * Two gates for the game's threads. The pause gate (setRunning, waitTick) holds a thread while the
 * screen is hidden or the MIDlet is paused; it starts open. The frame gate (setReady, waitReady)
 * lets the computer's thread wait until the display has served a repaint; it starts ready.
 */
public final class Animator {
    /**
     * Both gates share this one monitor, so each setter uses notifyAll: a single notify could wake
     * a thread waiting on the other gate and leave this one's waiter asleep.
     */
    private boolean running = true;
    private boolean ready = true;

    public synchronized void setRunning(boolean running) {
        this.running = running;
        notifyAll();
    }

    /**
     * Returns at once while running, otherwise blocks until setRunning(true).
     */
    public synchronized void waitTick() {
        while (!running) {
            try {
                // Interrupts are swallowed and the flag is checked again, so only setRunning(true)
                // lets the thread through.
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
        notifyAll();
    }

    public synchronized void waitReady() {
        while (!ready) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }
}
