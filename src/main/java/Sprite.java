/**
 * The game sprite and bitmap-font class (being written).
 */
class Sprite {
}
