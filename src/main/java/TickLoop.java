/**
 * Calls MathUtil.tick roughly each second until MathUtil.running reads false.
 */
class TickLoop implements Runnable {

    public void run() {
        while (MathUtil.running) {
            MathUtil.tick();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
    }
}
