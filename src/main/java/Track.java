/**
 * StageManager under another name.
 */
class Track extends StageManager {
}
