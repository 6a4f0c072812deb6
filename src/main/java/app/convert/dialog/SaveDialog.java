package app.convert.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.convert.config.AppPaths;
import app.convert.listener.SaveListener;
import app.convert.util.MediaUtils;
import audiomixer.cutvideo.videotomp3.add_music.R;

/**
 * Asks for the name of the file to save. An empty name or one with a character a file name can't
 * hold keeps the dialog open and is reported to the listener.
 */
public class SaveDialog {
    private final AlertDialog dialog;
    private final EditText nameEdit;
    private final SaveListener listener;

    public SaveDialog(Context context, SaveListener listener, String name, String title) {
        this.listener = listener;
        nameEdit = new EditText(context);
        nameEdit.setId(R.id.edt_file_name);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.setSingleLine(true);
        nameEdit.setText(name);
        nameEdit.selectAll();
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(nameEdit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCloseDialog())
                .create();
        dialog.setOnDismissListener(d -> listener.onSaveDismissed());
    }

    public void show() {
        dialog.show();
        // Set after show, so the button no longer closes the dialog by itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> confirm());
    }

    private void confirm() {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            listener.onNameEmpty();
        } else if (MediaUtils.hasInvalidCharacter(name)) {
            listener.onNameInvalid();
        } else {
            listener.onSaveStarted();
            dialog.dismiss();
            listener.onSaveRequested(name, AppPaths.getSaveFolder());
            listener.onSaveFinished();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void showDialog() {
        show();
    }

    public void closeDialog() {
        dismiss();
    }
}
