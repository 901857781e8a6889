/**
 * GameLoader under another name.
 */
class Events extends GameLoader {
}
