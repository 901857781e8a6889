/**
 * StageManager under another name.
 */
class DataTable extends StageManager {
}
