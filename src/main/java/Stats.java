/**
 * RaceLogic under another name.
 */
class Stats extends RaceLogic {
}
