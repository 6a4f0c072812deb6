/*
 * Joins several videos into one file. initViews reads the chosen list and the total length from
 * the arguments and shows them; the toolbar's save item opens a SaveDialog with a name of "VM_"
 * plus the current time. The dialog calls back into onSaveRequested, which builds an ffmpeg
 * argument array and hands it to ConvertService with type 3. The list needs at least one video,
 * because the first one sets the output size and is sent as the source path.
 */
package app.convert.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.convert.adapter.SelectedVideoAdapter;
import app.convert.dialog.SaveDialog;
import app.convert.listener.SaveListener;
import app.convert.util.MediaUtils;
import app.convert.util.toast.ToastUtil;
import audiomixer.cutvideo.videotomp3.add_music.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.oblenex.ridat.model.VideoModel;
import mobi.oblenex.ridat.service.ConvertService;

/**
 * Shows the chosen videos ("list_video", in order) and their total length
 * ("duration_video_merger", ms); save joins them into one video with ffmpeg's concat filter.
 */
public class MergeVideoFragment extends BaseFragment implements SaveListener {
    /**
     * Formats the current time for the default file name with Locale.US, so the digits stay ASCII
     * whatever the device language.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private List<VideoModel> videos = new ArrayList<>();
    private long duration;
    private SaveDialog saveDialog;

    public static MergeVideoFragment newInstance(Bundle args) {
        MergeVideoFragment fragment = new MergeVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_merge_video;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setTitleWithBack(R.string.merge_video);
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
            // Each tap creates a new dialog and keeps it in saveDialog, so onCloseDialog can
            // dismiss the one on screen.
            saveDialog = new SaveDialog(getContext(), this, "VM_" + dateFormat.format(System.currentTimeMillis()),
                    getString(R.string.save));
            saveDialog.show();
            return true;
        });
    }

    @Override
    public void initViews() {
        List<VideoModel> list = requireArguments().getParcelableArrayList("list_video");
        if (list != null) videos = list;
        duration = requireArguments().getLong("duration_video_merger");
        TextView durationText = findView(R.id.tv_total_duration);
        durationText.setText(MediaUtils.formatTime(duration));
        // The row listener does nothing, so the rows here are for display only.
        SelectedVideoAdapter adapter = new SelectedVideoAdapter(getContext(), position -> { });
        adapter.setItems(videos);
        RecyclerView recyclerView = findView(R.id.rv_video);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSaveRequested(String fileName, String directory) {
        // The folder from AppPaths ends with a separator, so plain concatenation gives folder +
        // "clip" + ".mp4"; an existing file is refused with a toast, not overwritten.
        new File(directory).mkdirs();
        String outputPath = directory + fileName + ".mp4";
        if (new File(outputPath).exists()) {
            ToastUtil.create(getContext(), getString(R.string.name_file_exist), ToastUtil.DURATION, ToastUtil.ERROR).show();
            return;
        }
        // The service gets the full command plus the output path, the chosen name and the total
        // duration; the first video's path is sent as the source.
        requireContext().startService(new Intent(getContext(), ConvertService.class)
                .setAction("action_convert")
                .putExtra("extra_command_execute", buildCommand(outputPath))
                .putExtra("extra_video_path", videos.get(0).getPath())
                .putExtra("extra_video_title", fileName)
                .putExtra("extra_new_video_path", outputPath)
                .putExtra("extra_duration", duration)
                .putExtra("extra_type_convert", 3));
    }

    /**
     * Every video is scaled and padded to the first one's size and every audio track brought to
     * 44.1 kHz stereo, so the concat filter can join them; a video without sound gets silence.
     */
    private String[] buildCommand(String outputPath) {
        // The resolution string has the form "WIDTHxHEIGHT", so "1280x720" splits into
        // {"1280","720"}; each clip is shrunk to fit, centred on padding to exactly that size, and
        // set to square pixels and 30 fps, because concat needs matching streams.
        String[] size = MediaUtils.getResolution(videos.get(0).getPath()).split("x");
        String scale = "scale=" + size[0] + ":" + size[1] + ":force_original_aspect_ratio=decrease,pad=" + size[0] + ":"
                + size[1] + ":(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30";
        List<String> command = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        StringBuilder concat = new StringBuilder();
        // The real videos are inputs 0 to n-1, so the generated silent inputs are numbered from n
        // on.
        int silentInput = videos.size();
        for (VideoModel video : videos) {
            command.add("-i");
            command.add(video.getPath());
        }
        for (int i = 0; i < videos.size(); i++) {
            String audio = i + ":a";
            // A clip without sound gets a silent 44.1 kHz stereo lavfi source as long as the clip,
            // added as the next input; with 3 videos and the second silent, a duration of "4500"
            // gives "-t 4.5" and its audio becomes "3:a" instead of "1:a".
            if (!MediaUtils.hasAudio(videos.get(i).getPath())) {
                command.add("-f");
                command.add("lavfi");
                command.add("-t");
                command.add(String.valueOf(Long.parseLong(videos.get(i).getDuration()) / 1000.0));
                command.add("-i");
                command.add("anullsrc=r=44100:cl=stereo");
                audio = (silentInput++) + ":a";
            }
            filter.append("[").append(i).append(":v]").append(scale).append("[v").append(i).append("];");
            filter.append("[").append(audio).append("]aresample=44100,aformat=channel_layouts=stereo[a").append(i).append("];");
            concat.append("[v").append(i).append("][a").append(i).append("]");
        }
        // For two clips the graph ends "[v0][a0][v1][a1]concat=n=2:v=1:a=1[v][a]", and the -map
        // options select those two labels as the output streams.
        filter.append(concat).append("concat=n=").append(videos.size()).append(":v=1:a=1[v][a]");
        String[] tail = {"-filter_complex", filter.toString(), "-map", "[v]", "-map", "[a]", "-preset", "ultrafast", outputPath};
        for (String part : tail) command.add(part);
        return command.toArray(new String[0]);
    }

    @Override
    public void onCloseDialog() {
        if (saveDialog != null) saveDialog.dismiss();
    }

    @Override
    public void onNameInvalid() {
        ToastUtil.create(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtil.DURATION, ToastUtil.ERROR).show();
    }

    @Override
    public void onNameEmpty() {
        ToastUtil.create(getContext(), getString(R.string.name_file_can_not_empty), ToastUtil.DURATION, ToastUtil.ERROR).show();
    }
}
