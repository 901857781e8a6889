/**
 * Sound indices that SoundManager preloads as reusable Players; currently empty.
 */
interface SoundSlots {
    int[] slotIds = {};
}
