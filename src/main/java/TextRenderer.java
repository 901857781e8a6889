/**
 * StageManager under another name.
 */
class TextRenderer extends StageManager {
}
