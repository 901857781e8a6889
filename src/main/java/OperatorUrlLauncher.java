/**
 * Reads the URL-OPERATOR property when built, and when run asks the platform to open it and then
 * calls notifyDestroyed. Game.running is cleared first, so the loop makes one pass unless another
 * thread sets it again.
 */
final class OperatorUrlLauncher implements Runnable {

	private String urlOperator;

	OperatorUrlLauncher(final Game game) {
		this.urlOperator = GloftASGM.instance.getAppProperty("URL-OPERATOR");
	}

	public final void run() {
		Game.running = true;
		while (Game.running) {
			Game.running = false;
			if (this.urlOperator != null) {
				try {
					GloftASGM.instance.platformRequest(this.urlOperator);
					GloftASGM.instance.notifyDestroyed();
				} catch (Exception ex) {
				}
			}
			try {
				Thread.sleep(1000L);
			} catch (Exception ex2) {
			}
		}
	}
}
