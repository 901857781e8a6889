/**
 * Reads the URL-SUPPORT property when built, and when run asks the platform to open it, then calls
 * destroyApp(true) and notifyDestroyed, swallowing any exception. Clearing Game.running makes the
 * loop run once, with a one-second sleep.
 */
final class UrlSupportLauncher implements Runnable {

	private String urlSupport;

	UrlSupportLauncher(final Game game) {
		this.urlSupport = GloftASGM.instance.getAppProperty("URL-SUPPORT");
	}

	public final void run() {
		Game.running = true;
		while (Game.running) {
			Game.running = false;
			if (this.urlSupport != null) {
				try {
					GloftASGM.instance.platformRequest(this.urlSupport);
					GloftASGM.instance.destroyApp(true);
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
