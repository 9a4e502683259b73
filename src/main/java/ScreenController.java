/**
 * Switches FactsCanvas between its title and facts screens, with their touch regions and icons.
 */
public class ScreenController {
	private final FactsCanvas canvas;

	public ScreenController(FactsCanvas canvas) {
		this.canvas = canvas;
	}

	public void enterMenu() {
		canvas.SCREEN = canvas.screenTitle;
		// resetView reads SCREEN, so SCREEN must be set before the call.
		canvas.gameView.resetView();
	}

	public void enterPlay() {
		canvas.SCREEN = canvas.screenPlay;
		canvas.gameView.resetView();
	}
}
