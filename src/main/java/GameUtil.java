/**
 * GameLoader under another name.
 */
class GameUtil extends GameLoader {
}
