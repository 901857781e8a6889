/**
 * SoundManager under another name.
 */
class SoundPlayer extends SoundManager {
}
