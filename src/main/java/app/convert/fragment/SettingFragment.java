package app.convert.fragment;

import android.widget.EditText;

import app.convert.config.AppPaths;
import app.convert.util.Prefs;
import app.convert.util.toast.ToastUtil;
import audiomixer.cutvideo.videotomp3.add_music.R;

import java.io.File;

/**
 * Edits the output folder (Prefs "local_save_file"), which the saves read.
 */
public class SettingFragment extends BaseFragment {
    private EditText folderEdit;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setTitleWithBack(R.string.setting);
    }

    @Override
    public void initViews() {
        folderEdit = findView(R.id.edt_folder);
        folderEdit.setText(AppPaths.getSaveFolder());
        findView(R.id.tv_save_setting).setOnClickListener(v -> saveFolder());
    }

    /**
     * Stores the folder with a trailing separator, since the saves append the file name to it. An
     * empty folder brings back the default.
     */
    private void saveFolder() {
        String folder = folderEdit.getText().toString().trim();
        if (!folder.isEmpty() && !folder.endsWith(File.separator)) {
            folder += File.separator;
        }
        Prefs.getInstance().put("local_save_file", folder);
        ToastUtil.create(getContext(), getString(R.string.folder_saved), ToastUtil.DURATION, 1).show();
        getParentFragmentManager().popBackStack();
    }
}
