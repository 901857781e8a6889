/**
 * StageManager under another name.
 */
class Layout extends StageManager {
}
