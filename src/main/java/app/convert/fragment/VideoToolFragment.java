/*
 * Loads the device's videos once through MediaUtils.getVideoList and, on a tap, packs what the
 * next screen needs into a Bundle and opens that screen over this one. setupToolbar reads the
 * action before initViews runs, so openVideo can branch on it; any action other than ACTION_MP3,
 * ACTION_SPEED included, leads to TrimVideoFragment.
 */
package app.convert.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.convert.adapter.VideoAdapter;
import app.convert.util.MediaUtils;
import audiomixer.cutvideo.videotomp3.add_music.R;

import java.util.List;
import java.util.Locale;

import mobi.oblenex.ridat.model.VideoModel;

/**
 * Lists the device's videos; a tap opens the tool the home screen asked for ("actrion"): the
 * video-to-audio screen for HomeFragment.ACTION_MP3, the editor otherwise.
 */
public class VideoToolFragment extends BaseFragment {
    private int action;
    private VideoAdapter adapter;

    public static VideoToolFragment newInstance(Bundle args) {
        VideoToolFragment fragment = new VideoToolFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_tool;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        action = requireArguments().getInt("actrion");
        // The title is the only place where ACTION_SPEED differs here; a speed action shows the
        // speed title, yet a tap still opens the editor.
        int title = action == HomeFragment.ACTION_MP3 ? R.string.video_to_mp3
                : action == HomeFragment.ACTION_SPEED ? R.string.speed : R.string.video_editor;
        setTitleWithBack(title);
    }

    @Override
    public void initViews() {
        List<VideoModel> videos = MediaUtils.getVideoList(getContext(), 0, null, true);
        adapter = new VideoAdapter(getContext(), position -> openVideo(adapter.getItem(position)));
        adapter.setItems(videos);
        RecyclerView list = findView(R.id.rv_video);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        findView(R.id.tv_no_video).setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openVideo(VideoModel video) {
        String path = video.getPath();
        // Lowercased with Locale.ROOT, so "CLIP.MP4" matches ".mp4" whatever the device language.
        String extension = MediaUtils.getExtension(path).toLowerCase(Locale.ROOT);
        Bundle bundle = new Bundle();
        bundle.putParcelable("video_model", video);
        if (action == HomeFragment.ACTION_MP3) {
            bundle.putBoolean("extra_is_mp4_video", extension.equals(".mp4"));
            showFragment(VideoToMp3Fragment.newInstance(bundle), containerId);
        } else {
            // The editor receives the action again, plus the resolution, the silent flag, the
            // length and the 3GP flag, all worked out here from the path; the duration string must
            // be a whole number for parseLong.
            bundle.putInt("actrion", action);
            bundle.putString("video_resolution", MediaUtils.getResolution(path));
            bundle.putBoolean("extra_is_silent_video", !MediaUtils.hasAudio(path));
            bundle.putLong("extra_duration", Long.parseLong(video.getDuration()));
            bundle.putBoolean("extra_is_3gp_video", extension.equals(".3gp"));
            showFragment(TrimVideoFragment.newInstance(bundle), containerId);
        }
    }
}
