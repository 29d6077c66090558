/** Music worker thread. */
class Frame implements Runnable {
    /**
     * Runs GameCanvas.musicLoop on the thread that runs this object.
     */
    public void run() {
        GameCanvas.musicLoop();
    }
}
