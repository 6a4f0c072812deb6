package app.convert.listener;

/**
 * What SaveDialog reports to the screen that opened it.
 */
public interface SaveListener {
    /**
     * A valid name was confirmed; directory is the folder the saves write to.
     */
    void onSaveRequested(String fileName, String directory);

    void onCloseDialog();

    void onNameInvalid();

    void onNameEmpty();

    default void onSaveStarted() {
    }

    default void onSaveFinished() {
    }

    default void onSaveDismissed() {
    }
}
