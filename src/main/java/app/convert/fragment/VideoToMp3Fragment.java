/*
 * Lets the user trim a range of a video on a timeline, preview that range in an embedded player,
 * pick an audio format and bitrate, and then hand an FFmpeg argument list to a background service
 * that extracts the audio. initViews binds arguments, click rows, player and timeline in that
 * order. The timeline's left and right fractions, multiplied by the video length, drive the
 * preview loop, the save-length check and the -ss/-t arguments. Format and bitrate popups write
 * the shared fields extension, bitrate, m4aBitrate, isM4a and aacCopy, which startConvert reads to
 * choose the file extension and one of five argument layouts. Saving runs toolbar Save, startSave,
 * SaveDialog, onSaveRequested, startConvert, ConvertService.
 */
package app.convert.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.convert.dialog.SaveDialog;
import app.convert.listener.SaveListener;
import app.convert.util.Logger;
import app.convert.util.Prefs;
import app.convert.util.toast.ToastUtil;

import audiomixer.cutvideo.videotomp3.add_music.R;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.oblenex.ridat.model.VideoModel;
import mobi.oblenex.ridat.service.ConvertService;
import mobi.oblenex.ridat.video.VideoControllerView;
import mobi.oblenex.ridat.video.VideoTimelineView;
import mobi.oblenex.ridat.view.RangeSeekBar;

/**
 * Listens to its own play button and menu rows, and receives the SaveDialog callbacks through
 * SaveListener.
 */
public class VideoToMp3Fragment extends BaseFragment
    implements View.OnClickListener,
        VideoControllerView.VideoControllerListener,
        SaveListener
{
    private static final String MP4_EXTENSION = ".mp4";
    /**
     * Indices into the parallel extensions and formatLabels arrays; showFormatMenu passes index 3
     * (".aac", "AAC") as a literal.
     */
    private static final int FORMAT_MP3 = 0;
    private static final int FORMAT_WAV = 1;
    private static final int FORMAT_M4A = 2;
    private static final int FORMAT_AAC = 2;
    public static int sessionCount = 0;
    public static int DEFAULT_FORMAT = 2;
    private FFmpeg ffmpeg;
    private VideoModel videoModel;
    private TextView bitrateText;
    private TextView formatText;
    private VideoTimelineView timelineView;
    private ProgressDialog progressDialog;
    private String pendingName;
    private View unusedView;
    private SaveDialog saveDialog;
    private Handler uiHandler;
    private RangeSeekBar rangeSeekBar;

    ImageView playButton;
    private BetterVideoPlayer videoPlayer;
    private int durationSeconds;
    View bitrateView;
    View formatView;
    private boolean seeking;
    private String[] ffmpegArgs;
    private String outputPath;
    private String defaultBitrate = "128k";
    /**
     * Builds default output names such as "AC_" followed by a yyyyMMdd_HHmmss timestamp; Locale.US
     * keeps the digits ASCII whatever the device locale is.
     */
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private String defaultExtension = ".mp3";
    /**
     * Both stay null until a popup choice is made; startConvert then falls back to ".mp3" and
     * "128k".
     */
    private String extension = null;
    private String bitrate = null;
    private String unusedPath = null;
    /**
     * Parallel arrays: index i of a label array always names the value at index i of the matching
     * value array.
     */
    private String[] extensions = { ".mp3", ".wav", ".m4a", ".aac", ".ogv"};
    private String[] formatLabels = { "MP3", "WAV", "M4A", "AAC", "OGG"};
    private String[] bitrateLabels = { "128kbps", "160kbps", "192kbps", "256kbps", "320kbps"};
    private String[] bitrateValues = { "128k", "160k", "192k", "256k", "320k"};
    /**
     * Only three M4A rates exist, so the M4A menu's 128, 192 and 256 items map to indices 0, 1 and
     * 2.
     */
    private String[] m4aBitrateValues = { "128k", "192k", "256k" };
    private String[] m4aBitrateLabels = { "128kbps", "192kbps", "256kbps" };
    private String m4aBitrate = null;
    /**
     * Set by the player's completion callback and cleared when playback starts; onClick uses it to
     * force the play button back into view.
     */
    private boolean completed = false;
    /**
     * When true, startConvert copies the audio stream unchanged into ".aac" with no bitrate, and
     * showBitrateMenuForM4a refuses to open.
     */
    private boolean aacCopy = false;
    private boolean isM4a = false;
    private boolean durationWarned = false;
    /**
     * Tracks whether the play button is shown; the delayed hide runnable sets it to false and
     * showControls sets it back to true.
     */
    private boolean controlsVisible = true;

    /**
     * Read from the "extra_is_mp4_video" argument; chooses the initial AAC copy mode and which
     * format menu is offered.
     */
    private boolean isMp4Video = false;

    /**
     * The arguments must carry a "video_model" parcelable; loadArguments reads both keys from
     * them.
     */
    public static VideoToMp3Fragment newInstance(Bundle args) {
        VideoToMp3Fragment fragment = new VideoToMp3Fragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Keeps at most one pending hide: the first call creates the handler, and later calls drop any
     * queued runnable before posting a new one. After 2000 ms the button is marked hidden and
     * faded from full opacity to zero. The cancel and setAlpha(1f) restart the fade from a known
     * state even if a show animation is still running.
     */
    private void scheduleHideControls() {
      if (uiHandler == null) {
        uiHandler = new Handler();
      } else {
        uiHandler.removeCallbacksAndMessages(null);
      }
      uiHandler.postDelayed(() -> {
        controlsVisible = false;
        playButton.animate().cancel();
        playButton.setAlpha(1f);
        playButton.setVisibility(View.VISIBLE);
        playButton.animate()
            .alpha(0f)
            .setInterpolator(new DecelerateInterpolator())
            .setListener(new HideControlsListener(this))
            .start();
      }, 2000);
    }
    /**
     * In AAC copy mode there is no bitrate to choose, so the menu never opens. The current
     * extension picks the menu: ".m4a" gives the three-item M4A menu and sets isM4a, anything else
     * gives the five-item menu.
     */
    private void showBitrateMenuForM4a(boolean showOnly, boolean isM4A) {
        if (aacCopy) {
            return;
        }
        PopupMenu popup = new PopupMenu(getContext(), bitrateView);
        if (this.extension != null) {
            if (this.extension.equals(extensions[FORMAT_M4A])) {
                // M4A
                isM4a = true;
                popup.inflate(R.menu.menu_bitrate_m4a);
            } else {
                isM4a = false;
                popup.inflate(R.menu.menu_bitrate);
            }
        } else {
            isM4a = false;
            popup.inflate(R.menu.menu_bitrate);
        }
        // With showOnly the 128k standard rate is selected and the popup is opened. Otherwise
        // nothing is shown and the call only resets the bitrate to index 0. For example, picking
        // M4A in the format menu sets extension to ".m4a", then this call stores "128k" in
        // m4aBitrate and shows "128kbps".
        if (showOnly) {
            selectBitrate(0, popup);
            popup.show();
        } else {
            if (isM4A) {
                selectM4aBitrate(0, popup);
            } else {
                selectBitrate(0, popup);
            }
        }
        // The listener reads the isM4a field at click time. Standard items map 128, 160, 192, 256
        // and 320 to indices 0 to 4, while M4A items map 128, 192 and 256 to indices 0 to 2.
        // Returning false leaves the event unconsumed after the popup is dismissed.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (isM4a) {
                        selectM4aBitrate(0, popup);
                        break;
                    }
                    selectBitrate(0, popup);
                    break;
                case R.id.item_160:
                    selectBitrate(1, popup);
                    break;
                case R.id.item_192:
                    if (isM4a) {
                        selectM4aBitrate(1, popup);
                        break;
                    }
                    selectBitrate(2, popup);
                    break;
                case R.id.item_256:
                    if (isM4a) {
                        selectM4aBitrate(2, popup);
                        break;
                    }
                    selectBitrate(3, popup);
                    break;
                case R.id.item_320:
                    selectBitrate(4, popup);
                    break;
            }
            popup.dismiss();
            return false;
        });
    }
    /**
     * Both rows route to onClick, which opens the bitrate or format popup.
     */
    private void setupClickViews() {
        bitrateView = findViewById(R.id.view_bitrate);
        formatView = findViewById(R.id.view_format);

        bitrateView.setOnClickListener(this);
        formatView.setOnClickListener(this);
    }
    /**
     * The dialog can't be cancelled any other way, so Cancel is the only way out.
     */
    private void showSavingDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);
        // Cancel runs cancelSave, which stops FFmpeg and removes the partial output.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialogInterface, i) -> cancelSave());
        progressDialog.show();
    }
    /**
     * Stops any running FFmpeg process first, then deletes whatever exists at outputPath so no
     * half-written file is left. outputPath must already hold the full file path that startConvert
     * builds.
     */
    private void cancelSave() {
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
        if (new File(outputPath).exists()) {
            new File(outputPath).delete();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Autoplay is off and the player's own play control is hidden, because playButton and
     * togglePlayback handle play and pause. The activity window is handed to the player.
     */
    private void setupPlayer() {
        Uri uri = Uri.fromFile(new File(videoModel.getPath()));
        videoPlayer = findViewById(R.id.bvp);
        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);

        videoPlayer.setSource(uri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.setWindow(getActivity().getWindow());


        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onBuffering(int bufferPercent) {
                Logger.log("Buffering " + bufferPercent);
            }
            @Override
            public void onPaused(BetterVideoPlayer player) {
                Logger.log("betterVideoplayer Paused");
            }
            @Override
            public void onPrepared(BetterVideoPlayer player) {
                Logger.log("Prepared");
            }
            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                Logger.log("Errorxxx " + e.getMessage());
                ToastUtil.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtil.TYPE_ERROR, 3).show();
                getFragmentManager().popBackStack();
            }
            @Override
            public void onPreparing(BetterVideoPlayer player) {
                Logger.log("Preparing");
            }
            @Override
            public void onStopped(BetterVideoPlayer player) {
                Logger.log(" Stop video ");
            }
            @Override
            public void onCompletion(BetterVideoPlayer player) {
                Logger.log("xxxx complete create: 222222222");
                completed = true;
                playButton.setImageResource(R.drawable.ic_play_video);
                showControls();
            }
            @Override
            public void onPlayStateChanged(boolean isPlaying) {
                playButton.setImageResource(isPlaying ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (isPlaying) {
                    Logger.log("xxxffff updaeeeeee");
                    scheduleHideControls();
                } else {
                    showControls();
                    Logger.log("xxxffff updaeeeeee 11111111");
                }
            }
            @Override
            public void onPositionChanged(int position, BetterVideoPlayer player){}
            @Override
            public void onFullscreenChanged(BetterVideoPlayer player, boolean fullscreen){}
            @Override
            public void onStarted(BetterVideoPlayer player) {
                completed = false;
            }
        });
        videoPlayer.setProgressCallback((position, duration) -> {
            // Turns timeline fractions into milliseconds. With a length of 60000, left 0.25 and
            // right 0.5, start is 15000 and end is 30000. Once the reported position reaches 30000
            // while playing, the player pauses and seeks back to 15000. Exceptions thrown by the
            // player are printed and ignored.
            long start = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength());
            long end = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength());

            // stop at the end of the selected range and jump back to its start
            if (position >= end) {
                Logger.log("xxxx complete create: 111111");
                try {
                    if(videoPlayer.isPrepared()) {
                        if(videoPlayer.isPlaying()) {
                            videoPlayer.pause();
                            videoPlayer.seekTo((int) start);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Old thumbnails are cleared before the new path loads. Each range change pauses playback,
     * warns once when the range is under 1000 ms, and seeks the player to the new left edge so the
     * preview starts at the range start.
     */
    private void setupTimeline() {
        timelineView.clearFrames();
        timelineView.setVideoPath(videoModel.getPath());
        timelineView.setOnProgressChangeListener((changed, start, end) -> {
            seeking = true;
            if (videoPlayer == null) {
                return;
            }
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            Logger.log("xxx right: " + end + "___" + start);
            // durationWarned stops a toast on every drag step; it clears once the range is back at
            // 1 s or longer, so the next short range warns again.
            if (end - start < 1000 && !durationWarned) {
                durationWarned = true;
                ToastUtil.makeText(requireContext(), getString(R.string.time_video_failed), 0, 0)
                        .show();
            } else {
                durationWarned = false;
            }

            videoPlayer.seekTo(
                    Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength()));
            showControls();

        });
        // A zero or negative length means the timeline could not read the video, so the fragment
        // closes instead of offering an unusable range.
        if (timelineView.getVideoLength() <= 0) {
            ToastUtil.makeText(getContext(), getString(R.string.not_support_this_file),
                    ToastUtil.TYPE_ERROR,3).show();
            getFragmentManager().popBackStack();
        }
    }
    /**
     * Also binds the views, because initViews runs it first. formatText and bitrateText must exist
     * before updateBitrateColor and setText are called here, and the later setup steps read
     * videoModel, timelineView and playButton.
     */
    private void loadArguments() {
        if (getArguments() == null) {
            getFragmentManager().popBackStack();
        }
        this.ffmpeg = FFmpeg.getInstance(getContext());
        this.videoModel = getArguments().getParcelable("video_model");
        this.isMp4Video = getArguments().getBoolean("extra_is_mp4_video");
        formatText = findViewById(R.id.tv_show_format);
        bitrateText = findViewById(R.id.tv_show_bitrate);
        timelineView = findViewById(R.id.video_timeline);
        playButton = findViewById(R.id.iv_play);
        playButton.setOnClickListener(this);
        findViewById(R.id.view_control).setOnClickListener(this);
        if (isMp4Video) {
            // hien ACC (Fast) disable Bitrate menu
            Logger.log("xxx 111111111 : " + videoModel.getPath());
            updateBitrateColor(true);
            aacCopy = true;
            formatText.setText("AAC (" + getString(R.string.fast) + ")");
        } else { // mp3
            Logger.log("xxx 2222222 : " + videoModel.getPath());
            aacCopy = false;
            formatText.setText("MP3");
            updateBitrateColor(true);
            updateBitrateColor(false);
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.videotomp3;
    }
    /**
     * The menu is cleared before menu_save is inflated, so repeated setup does not add a second
     * Save item.
     */
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().getMenu().clear();
        getToolbar().setTitle(getString(R.string.video_to_mp3));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(menuItem -> {
            startSave();
            return true;
        });
    }
    /**
     * setupPlayer must run before setupTimeline, because the timeline listener seeks videoPlayer.
     */
    @Override
    public void initViews() {
        loadArguments();
        setupClickViews();
        setupPlayer();
        setupTimeline();
    }
    /**
     * Used by onPause and startSave so the preview stops when the fragment leaves the foreground
     * or the save dialog opens.
     */
    public void pausePlayback() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            showControls();
        }
    }
    private boolean isPlayerPlaying() {
        return (videoPlayer != null && videoPlayer.isPlaying());
    }
    private boolean areControlsVisible() {
        return controlsVisible;
    }
    /**
     * Playback needs a range of at least 1000 ms. For example, left 0.10 and right 0.11 of 60000
     * give 6000 and 6600, only 600 ms, so a toast is shown instead.
     */
    private void togglePlayback() {
        long totalTime = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength()) - Math
                .round(timelineView.getLeftProgress() * timelineView.getVideoLength());
        if (totalTime < 1000) {
            ToastUtil.makeText(requireContext(), getString(R.string.time_fail), 0,3).show();
        } else {
            if (videoPlayer != null) {
                videoPlayer.toggle();
            }
        }
    }
    /**
     * MP4 sources get an extra AAC (fast) item, which turns on aacCopy and greys the bitrate.
     * Every other item calls selectFormat, which clears aacCopy, then resets the bitrate to 128k
     * and restores the active color. Other sources use showBitrateMenu and leave the color alone,
     * since loadArguments already made it active.
     */
    private void showFormatMenu() {
        if (isMp4Video) {
            PopupMenu popup = new PopupMenu(getContext(), formatView);
            popup.inflate(R.menu.menu_video_convert);
            popup.getMenu().findItem(R.id.item_aac_copy)
                    .setTitle("AAC (" + getString(R.string.fast) + ")");
            popup.show();
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_aac_copy:
                        aacCopy = true;
                        isM4a = false;
                        formatText.setText("AAC (" + getString(R.string.fast) + ")");
                        updateBitrateColor(true);
                        break;
                    case R.id.item_aac:
                        selectFormat(3, popup);
                        showBitrateMenuForM4a(false, false);
                        updateBitrateColor(false);
                        break;
                    case R.id.item_m4a:
                        selectFormat(FORMAT_M4A, popup);
                        showBitrateMenuForM4a(false, true);
                        updateBitrateColor(false);
                        break;
                    case R.id.item_wav:
                        selectFormat(FORMAT_WAV, popup);
                        showBitrateMenuForM4a(false, false);
                        updateBitrateColor(false);
                        break;
                    case R.id.item_mp3:
                        selectFormat(FORMAT_MP3, popup);
                        showBitrateMenuForM4a(false, false);
                        updateBitrateColor(false);
                        break;
                }
                popup.dismiss();
                return false;
            });
        } else {
            PopupMenu popup = new PopupMenu(getContext(), formatView);
            popup.inflate(R.menu.menu_format);
            popup.show();
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_aac:
                        selectFormat(3, popup);
                        showBitrateMenu(false, false);
                        break;
                    case R.id.item_m4a:
                        selectFormat(FORMAT_M4A, popup);
                        showBitrateMenu(false, true);
                        break;
                    case R.id.item_wav:
                        selectFormat(FORMAT_WAV, popup);
                        showBitrateMenu(false, false);
                        break;
                    case R.id.item_mp3:
                        selectFormat(FORMAT_MP3, popup);
                        showBitrateMenu(false, false);
                        break;
                }
                popup.dismiss();
                return false;
            });
        }

    }
    /**
     * Removing queued runnables stops a pending hide from fading the button right after it
     * appears. setListener(null) drops the hide listener, because a view's property animator keeps
     * its listener across animations.
     */
    private void showControls() {
      if (uiHandler != null) {
        uiHandler.removeCallbacksAndMessages(null);
      }
      controlsVisible = true;
      playButton.animate().cancel();
      playButton.setAlpha(0f);
      playButton.setVisibility(View.VISIBLE);
      playButton.animate()
          .alpha(1f)
          .setListener(null)
          .setInterpolator(new DecelerateInterpolator())
          .start();
    }
    /**
     * The range is measured in whole seconds. With a length of 60000, left 0.1 and right 0.105
     * give round(6.0)=6 and round(6.3)=6, a duration of 0, so an error toast is shown and no
     * dialog opens. Otherwise a SaveDialog is shown with a timestamped default name. The method
     * returns true in both cases.
     */
    private boolean startSave() {
        pausePlayback();
        // The keyboard for the save dialog pans the window instead of resizing the player;
        // onDestroy switches back to resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        int start = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
        int end = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000);
        durationSeconds = end - start;
        if (durationSeconds < 1) {
            ToastUtil.makeText(getContext(), getString(R.string.time_fail), ToastUtil.TYPE_ERROR, 0).show();
            return true;
        }
        String fileName = "AC_" + this.fileNameFormat.format(System.currentTimeMillis());
        saveDialog = new SaveDialog(getContext(), this, fileName, getString(R.string.save));
        saveDialog.showDialog();
        return true;
    }
    @Override
    public void onCloseDialog() {
        if (saveDialog == null) {
            return;
        }
        saveDialog.closeDialog();
    }
    @Override
    public void onNameInvalid() {
        ToastUtil.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtil.TYPE_ERROR, 3).show();

    }
    @Override
    public void onSaveRequested(String fileName, String directory) {
        startConvert(fileName);
    }
    @Override
    public void onSaveStarted() {
        seeking = false;
    }
    @Override
    public void onSaveFinished() {
    }
    @Override
    public void onSaveDismissed() {
    }
    /**
     * The play button toggles playback. The video area behaves differently by state: while
     * playing, hidden controls or a completed clip bring the controls back and restart the hide
     * timer, and visible controls only restart the timer. When paused, hidden controls are shown
     * with no timer, so they stay.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.iv_play) {
            switch (id) {
                case R.id.view_bitrate:
                    showBitrateMenuForM4a(true, true);
                    break;
                case R.id.view_control:
                    if (isPlayerPlaying()) {
                        if (!areControlsVisible() || completed) {
                            Logger.log("xxx 22222");
                            showControls();
                            scheduleHideControls();
                        } else {
                            Logger.log("xxx 11111");
                            scheduleHideControls();
                        }
                    } else {
                        Logger.log("xxx 33333");
                        if (!this.areControlsVisible()) {
                            showControls();
                        }
                    }
                    break;
                case R.id.view_format:
                    showFormatMenu();
                    break;
            }
        } else {
            togglePlayback();
        }
    }
    @Override
    public void onDestroy() {
        // Restores SOFT_INPUT_ADJUST_RESIZE, undoing the pan mode that startSave sets.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }
    @Override
    public void onNameEmpty() {
        ToastUtil.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtil.TYPE_ERROR, 3).show();

    }
    /**
     * The value is kept in m4aBitrate; startConvert copies it into bitrate when isM4a is set.
     */
    private void selectM4aBitrate(int value, PopupMenu popup) {
        this.m4aBitrate = this.m4aBitrateValues[value];
        this.bitrateText.setText(this.m4aBitrateLabels[value]);
        popup.dismiss();
    }
    /**
     * Any format choice leaves AAC copy mode. Only index 2 (".m4a") turns isM4a on, which makes
     * startConvert force ".m4a" with the M4A bitrate.
     */
    private void selectFormat(int index, PopupMenu popup) {
        if (index == FORMAT_M4A) {
            this.isM4a = true;
        } else {
            this.isM4a = false;
        }
        this.extension = this.extensions[index];
        this.aacCopy = false;

        this.formatText.setText(this.formatLabels[index]);
        popup.dismiss();

    }
    /**
     * The folder comes from the "local_save_file" preference, or from external storage plus
     * "/BsVideoEditor/" when the preference is empty, and is created if missing. The file name is
     * appended with no separator added, so a stored folder must end in "/".
     */
    private void startConvert(String fileName) {
        this.outputPath = Prefs.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(this.outputPath)) {
            this.outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        if (!new File(this.outputPath).exists()) {
            new File(this.outputPath).mkdirs();
        }
        // isM4a is checked before aacCopy, so an M4A choice always forces ".m4a" at the M4A
        // bitrate. Missing bitrates default to 128k.
        if (this.isM4a) {
            this.extension = ".m4a";
            if (this.m4aBitrate == null) {
                this.m4aBitrate = "128k";
            }
            this.bitrate = this.m4aBitrate;
        } else if (this.aacCopy) {
            this.extension = ".aac";
        } else {
            if (this.extension == null) {
                this.extension = ".mp3";
            }
            if (this.bitrate == null) {
                this.bitrate = "128k";
            }
        }
        this.outputPath += fileName + this.extension;
        // The same whole-second rounding as startSave. With a length of 90000, left 0.2 and right
        // 0.5 give start 18 and duration 45 - 18 = 27, passed as "-ss 18 -t 27". A zero duration
        // returns without starting the service.
        int start = Math.round((timelineView.getLeftProgress() * timelineView.getVideoLength()) / 1000);
        int duration = Math.round((timelineView.getRightProgress() * timelineView.getVideoLength()) / 1000) - start;
        if (duration == 0) {
            return;
        }
        // Five argument layouts, chosen by substring checks on the source and output paths. AAC
        // copy keeps the audio stream unchanged with -acodec copy. A .flv source to .aac
        // re-encodes with -b:a only. An .avi or .flv source to .m4a adds 44100 Hz and -vn. Any
        // other source without .flv or .avi to a non-M4A output adds -vn and the rate flags.
        // Everything left, such as an .avi source to .mp3, maps only the audio with -map 0:a.
        if (this.aacCopy) {
            this.ffmpegArgs = new String[]{"-i", this.videoModel.getPath(), "-ss", "" + start, "-t", String.valueOf(duration),
                "-acodec", "copy", "-metadata", "title=" + fileName, "-metadata", "artist=<unknown>",
                "-metadata", "album=<unknown>", this.outputPath};

        } else if ((this.videoModel.getPath().contains(".mp4") && this.outputPath.contains(".mp4"))
                || (this.videoModel.getPath().contains(".flv") && this.outputPath.contains(".aac"))) {
            this.ffmpegArgs = new String[] {
                "-i", this.videoModel.getPath(), "-ss", "" + start, "-t", String.valueOf(duration), "-b:a",
                this.bitrate, "-metadata", "title=" + fileName, "-metadata", "artist=<unknown>",
                "-metadata", "album=<unknown>", this.outputPath};

        } else if ((this.videoModel.getPath().contains(".avi") && this.outputPath.contains(".m4a"))
                || (this.outputPath.contains(".m4a") && this.videoModel.getPath().contains(".flv"))) {
            this.ffmpegArgs = new String[] {
                "-i", this.videoModel.getPath(), "-ss", "" + start, "-t", String.valueOf(duration), "-ar",
                "44100", "-b:a", this.bitrate, "-metadata", "title=" + fileName, "-metadata",
                "artist=<unknown>", "-metadata", "album=<unknown>", "-vn", this.outputPath};

        } else if ((!this.videoModel.getPath().contains(".flv") && !this.outputPath.contains(".m4a"))
                && !this.videoModel.getPath().contains(".avi")) {
            this.ffmpegArgs = new String[] {
                "-i", this.videoModel.getPath(), "-ss", "" + start, "-t", String.valueOf(duration),"-vn",
                "-b:v", "2600k", "-minrate", "1M", "-maxrate", "1M", "-bufsize", "2600k",
                "-ar", "44100", "-b:a", this.bitrate, "-metadata", "title=" + fileName, "-metadata",
                "artist=<unknown>", "-metadata", "album=<unknown>", this.outputPath};

        } else {
            this.ffmpegArgs = new String[] {
                "-i", this.videoModel.getPath(), "-ss", "" + start, "-t", String.valueOf(duration), "-map",
                "0:a", "-ar", "44100", "-b:a", this.bitrate, "-metadata", "title=" + fileName,
                "-metadata", "artist=<unknown>", "-metadata", "album=<unknown>", this.outputPath};

        }
        // The service runs the arguments and writes the output. getDuration must be a numeric
        // string, or Long.parseLong throws NumberFormatException. The last extra is the clip
        // length in seconds, 27 in the example above.
        requireContext().startService(new Intent(getContext(), ConvertService.class)
            .setAction("action_convert")
            .putExtra("extra_command_execute", this.ffmpegArgs)
            .putExtra("extra_video_path", this.videoModel.getPath())
            .putExtra("extra_video_title", fileName)
            .putExtra("extra_new_video_path", this.outputPath)
            .putExtra("extra_duration", Long.parseLong(this.videoModel.getDuration()))
            .putExtra("extra_type_convert", 4)
            .putExtra("extra_duration_destination_file", duration));
    }
    /**
     * Grey shows that no bitrate can be chosen, as in AAC copy mode. Accent shows that the bitrate
     * row is active.
     */
    private void updateBitrateColor(boolean isInactive) {
        if (isInactive) {
            bitrateText.setTextColor(Color.GRAY);
            return;
        }
        bitrateText.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Clearing isM4a means startConvert uses the standard branch with this bitrate and does not
     * force ".m4a".
     */
    private void selectBitrate(int index, PopupMenu popup) {
        this.isM4a = false;
        this.bitrate = this.bitrateValues[index];
        this.bitrateText.setText(this.bitrateLabels[index]);
        popup.dismiss();
    }
    /**
     * Works like showBitrateMenuForM4a but has no AAC copy guard, and the showOnly path opens the
     * popup without preselecting a rate. The non-MP4 format menu uses it to reset the rate to
     * index 0 after a format change.
     */
    private void showBitrateMenu(boolean showOnly, boolean isM4A) {
        PopupMenu popup = new PopupMenu(getContext(), this.bitrateView);
        if (this.extension != null) {
            if (this.extension.equals(this.extensions[FORMAT_M4A])) {
                popup.inflate(R.menu.menu_bitrate_m4a);
                this.isM4a = true;
            } else {
                popup.inflate(R.menu.menu_bitrate);
                this.isM4a = false;
            }
        } else {
            popup.inflate(R.menu.menu_bitrate);
            this.isM4a = false;
        }
        if (showOnly) {
            popup.show();
        } else if (isM4A) {
            selectM4aBitrate(0, popup);
        } else {
            selectBitrate(0, popup);
        }
        // Item-to-index mapping matches the other bitrate menu. Dismissing again after the select
        // helpers is harmless, since they already dismissed the popup.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (isM4a) {
                        selectM4aBitrate(0, popup);
                    } else {
                        selectBitrate(0, popup);
                    }
                    break;
                case R.id.item_160:
                    selectBitrate(1, popup);
                    break;
                case R.id.item_192:
                    if (isM4a) {
                        selectM4aBitrate(1, popup);
                    } else {
                        selectBitrate(2, popup);
                    }
                    break;
                case R.id.item_256:
                    if (isM4a) {
                        selectM4aBitrate(2, popup);
                        break;
                    }
                    selectBitrate(3, popup);
                    break;
                case R.id.item_320:
                    selectBitrate(4, popup);
                    break;
            }
            popup.dismiss();
            return false;
        });

    }
}
