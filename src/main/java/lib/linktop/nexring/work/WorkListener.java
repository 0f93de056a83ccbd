package lib.linktop.nexring.work;

public interface WorkListener {
    void setSize(int i, int i2, int i3);
    void setEntry(int i, HistoricalData data);
    void showMessage(String message);
    void setTitle(String title);
    void setIndex(int i);
}
