/**
 * StageManager under another name.
 */
class DrawStats extends StageManager {
}
