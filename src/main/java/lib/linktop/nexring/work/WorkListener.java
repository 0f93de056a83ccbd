/*
 * Declares callbacks for history record counts, each indexed history entry, and sync completion,
 * timeout or error.
 */
package lib.linktop.nexring.work;

public interface WorkListener {
    void onHistoryCount(int total, int totalPacks, int totalCommands);
    void onHistoryEntry(int index, HistoricalData data);
    void onSyncCompleted(String btMac);
    void onSyncTimeout(String btMac);
    void onSyncError(int errorCode);
}
