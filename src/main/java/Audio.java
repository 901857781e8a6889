/**
 * SoundManager under another name.
 */
class Audio extends SoundManager {
}
