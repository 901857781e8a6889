/**
 * A receiver of the canvas's touch input (ControlOverlay). GameScreen.pointerPressed, pointerReleased
 * and pointerDragged hand each event to it; the interface itself declares nothing.
 */
interface PointerListener {
}
