/*
 * Callback interface that is handed a PartitionList through partitionChanged.
 */
package torbevan;

public interface PartitionChangeListener {
    void partitionChanged(PartitionList p);
}
