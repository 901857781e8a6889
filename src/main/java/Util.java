/**
 * GameLoader under another name.
 */
class Util extends GameLoader {
}
