/*
 * Hosts a video editor screen with three tab modes: trim a time range, turn a range into a GIF, or
 * mix a chosen music track into the video. A BetterVideoPlayer plays the source while a
 * VideoTimelineView picks the range, and the tab listener sets mode and selectedTab, which the
 * player callbacks and the save path branch on. Saving builds an FFmpeg argument array from the
 * tab, the range, the resolution and the volume gains, and passes it to ConvertService through
 * startService. A "choose_music" broadcast instead runs its command on the local FFmpeg instance
 * and then loads the track into a MediaPlayer that is kept in step with the video through
 * mediaPlayer, loadedMediaplayer and isPlayMusic. initViews must run before any playback or save
 * call, because it reads the arguments, finds the views and registers the receiver that onDestroy
 * unregisters.
 */
package app.convert.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.convert.adapter.TrimPagerAdapter;
import app.convert.database.VideoDatabase;
import app.convert.dialog.SaveDialog;
import app.convert.helper.ResolutionHelper;
import app.convert.listener.SaveListener;
import app.convert.util.Logger;
import app.convert.util.MediaScanner;
import app.convert.util.MediaUtils;
import app.convert.util.Prefs;
import app.convert.util.toast.ToastUtil;

import audiomixer.cutvideo.videotomp3.add_music.R;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import dev.video.app.InterstitialAds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.oblenex.ridat.activity.MainActivity;
import mobi.oblenex.ridat.custom.CustomViewPager;
import mobi.oblenex.ridat.custom.adapter.SpinnerArrayAdapter;
import mobi.oblenex.ridat.custom.nicevideoplayer.NiceVideoPlayer;
import mobi.oblenex.ridat.custom.nicevideoplayer.PlayerEvents;
import mobi.oblenex.ridat.model.VideoModel;
import mobi.oblenex.ridat.service.ConvertService;
import mobi.oblenex.ridat.video.VideoControllerView;
import mobi.oblenex.ridat.video.VideoTimelineView;

/**
 * The one fragment object is the listener for the three seek bars, the clickable views, the music
 * MediaPlayer and SaveDialog, so onProgressChanged and onClick tell their sources apart by view
 * id.
 */
public class TrimVideoFragment extends BaseFragment implements VideoControllerView.Listener, SaveListener,
        PlayerEvents.Listener, NiceVideoPlayer.PlayerListener, SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * These values are tab indices. onModeChanged receives tab.getPosition() directly, and
     * selectedTab (also a tab index) is checked against them, so tab 0 must be trim, 1 GIF and 2
     * add music.
     */
    private static final int MODE_TRIM = 0;
    private static final int MODE_GIF = 1;
    private static final int MODE_VIDEO_AUDIO = 2;
    /**
     * Serves as the max of both volume bars, so progress / 100f yields a gain from 0.0 to 1.0, and
     * as the full scale of the save progress dialog.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * Compared against the int read from the "actrion" argument; ACTION_TRIM picks the initial
     * label text and turns on the zero-length check in setupTimeline.
     */
    private static final int ACTION_TRIM = 0;
    private static final int ACTION_GIF = 1;
    private static final int ACTION_ADD_MUSIC = 2;
    /**
     * Supplies the source file path and its duration string; the duration is passed to
     * Long.parseLong and Float.parseFloat, so it must hold digits only or those calls throw
     * NumberFormatException.
     */
    private VideoModel videoModel;
    /**
     * Start out as the parsed source size, get overwritten by a spinner choice in the save dialog,
     * and are set back by parseResolution each time that dialog opens.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Expected as "WIDTHxHEIGHT" with two integers; "1920x1080" splits into 1920 and 1080, and any
     * other shape makes split or parseInt throw.
     */
    private String videoResolution;
    private String videoScope = null;
    private ImageView resolutionDropdownIcon;
    /**
     * True makes a trim copy its streams with "-c copy"; false re-encodes through a scale filter.
     * It also decides which resolution string is stored for a finished trim.
     */
    private boolean isFastConvert = true;
    /**
     * When set, the add-music command maps the music as the only audio; otherwise both audio
     * tracks are mixed with amix.
     */
    private boolean isSilent = false;
    private boolean is3gpVideo = false;
    /**
     * Runs FFmpeg in-process for the "choose_music" command and for runConvertCommand; the library
     * reports FFmpegCommandAlreadyRunningException while a command is still running.
     */
    private FFmpeg converter;
    /**
     * Indeterminate spinner used only while the "choose_music" command runs; runCommand's handler
     * shows and dismisses it.
     */
    private ProgressDialog progressDialog;
    private boolean isAddedMusic = false;
    /**
     * Gains from 0.0 to 1.0, taken from the volume bars, applied live to both players and written
     * into the add-music filter strings at save time.
     */
    private float videoVolume = 1.0f;
    private float musicVolume = 1.0f;
    ImageView playButton;
    /**
     * Acts as the screen's action button: a tap runs onTrimClicked, and the tab listener switches
     * its text between trim and GIF and hides it in add-music mode.
     */
    private TextView trimText;

    /**
     * Horizontal dialog scaled 0 to MAX_PROGRESS; its negative button calls cancelSave and
     * runConvertCommand updates and closes it.
     */
    private ProgressDialog saveProgressDialog;
    /**
     * Cleared at the start of each saveFile and set by cancelSave; runConvertCommand reads it to
     * kill FFmpeg during progress and to skip the success steps.
     */
    private boolean cancelled = false;
    private TextView previewResolutionText;
    /**
     * Produces the timestamp part of default file names such as "VC_", "GIF_" and "VA_" plus
     * yyyyMMdd_HHmmss; the fixed Locale.US keeps names the same whatever the device locale is.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private ImageView fastRadio;
    private ImageView slowRadio;
    private AlertDialog saveDialog;
    private AlertDialog.Builder dialogBuilder;
    private EditText fileNameEdit;
    /**
     * Current tab mode, written only by onModeChanged; the player, progress and seek-bar callbacks
     * branch on it, while saving branches on selectedTab.
     */
    private int mode = MODE_TRIM;
    private View previewView;
    private View trimView;
    private TextView unusedText;
    private View addMusicView;
    private TextView fastOptionText;
    /**
     * Playback position bar for add-music mode, in the units the video player reports; its max
     * starts at the duration argument and is reset from the player on each position update.
     */
    private SeekBar seekBar;
    private Spinner resolutionSpinner;
    private SpinnerArrayAdapter resolutionAdapter;
    private TextView startTimeText;
    private TextView endTimeText;
    private View controlView;
    private BetterVideoPlayer videoPlayer;
    private Uri path;
    private Handler handler;
    /**
     * Taken from the "extra_duration" argument and used for the initial seek bar max and end-time
     * label; the cast to int in readArgumentsAndViews needs it to fit in an int.
     */
    private long duration = 0;
    /**
     * Its left and right progress are fractions of the video length, so each range bound is a
     * fraction multiplied by getVideoLength().
     */
    private VideoTimelineView timelineView;
    /**
     * Holds the output folder first and then, once saveFile appends name and extension, the full
     * output file path that cancelSave deletes.
     */
    private String outputPath = null;
    /**
     * Null until a "choose_music" broadcast arrives; the add-music save menu refuses to save while
     * it is null.
     */
    private String musicPath = null;
    private TextView videoPercentText;
    private TextView musicPercentText;
    private View unusedView;
    private SeekBar videoVolumeBar;
    private SeekBar musicSeekBar;
    /**
     * Tracks whether the play button is showing: showPlayButton sets it and the delayed fade
     * clears it; isPlayVideo returns it.
     */
    private boolean isPlay = true;
    /**
     * Set when the music chooser opens and when the video completes, and cleared when the video
     * starts; the view_control tap logic reads it.
     */
    private boolean isPlayMusic = false;
    /**
     * Created lazily by fadePlayButtonLater; holding at most one pending fade lets showPlayButton
     * cancel that fade by clearing the handler.
     */
    private Handler hideHandler;
    /**
     * Set while the timeline handles are dragged and cleared by onSeekFinished.
     */
    private boolean seekingFlag = false;

    /**
     * The bundle must carry every key readArgumentsAndViews reads, above all "video_resolution" in
     * WxH form and "video_model".
     */
    public static TrimVideoFragment newInstance(Bundle bundle) {
        TrimVideoFragment fragment = new TrimVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Registered in registerActionReceiver and unregistered in onDestroy, so it only reacts while
     * the fragment exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The check is needed because a Java switch on a null String throws
            // NullPointerException.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "action_pause_video":
                        pausePlayback();
                        break;
                    case "choose_music":
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        // The dialog is only built here. runCommand shows it from its onStart()
                        // callback and dismisses it from onFailure() or onSuccess().
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle(R.string.progress_dialog_saving);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        // Both extras come from the broadcast; the command runs on the local
                        // converter, and on success prepareMusicPlayer loads the track named by
                        // musicPath.
                        String[] command = intent.getStringArrayExtra("command");
                        musicPath = intent.getStringExtra("path_music");
                        runCommand(command);
                        break;
                }
            }
        }
    };
    /**
     * Raw values from the timeline listener; the range checks and commands use the timeline
     * fractions instead.
     */
    private long startMs = 0;
    private long endMs = 0;
    /**
     * Whole seconds of the selected range, set by saveFile for trim and GIF and used as the "-t"
     * length and the progress denominator; in add-music mode it keeps its last value.
     */
    int duration_seconds = 0;
    /**
     * Set in onPrepared once the music is started, cleared by prepareMusicPlayer and by the first
     * onStarted after it, so that onStarted does not start the music a second time; the progress
     * callback only pauses music while it is set.
     */
    private boolean loadedMediaplayer = false;
    /**
     * Read from the argument key "actrion"; a missing key gives 0, which equals ACTION_TRIM.
     */
    private int action = ACTION_TRIM;
    /**
     * Tab index that onTrimClicked and saveFile branch on; it starts at 0, the trim tab, and is
     * updated on every tab selection.
     */
    private int selectedTab = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_trim_video;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
    }

    @Override
    public void initViews() {
        readArgumentsAndViews();
        setupVideoPlayer();
        setupTimeline();
        registerActionReceiver();
        setupTabs();
    }

    /**
     * The view pager is hidden and its paging disabled, so setupWithViewPager only creates one tab
     * per adapter page and the tabs act as a mode switch.
     */
    public void setupTabs() {
        TrimPagerAdapter adapter = new TrimPagerAdapter(getChildFragmentManager());
        final CustomViewPager viewPager = findView(R.id.viewPager);
        viewPager.setVisibility(View.GONE);
        viewPager.setAdapter(adapter);
        viewPager.setPagingEnabled(false);
        TabLayout tabLayout = findView(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt returns null for a missing index, so the adapter has to provide at least three
        // pages.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_cut);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_gift);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_msic);
        // A limit of 2 keeps all three pages alive next to the current one.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // onModeChanged runs first, so mode is updated before the visibility and menu
                // changes below.
                onModeChanged(tab.getPosition());
                // Add-music mode shows the preview and playback controls, hides the timeline and
                // trim button, and puts a save item in the toolbar.
                if (tab.getPosition() == MODE_VIDEO_AUDIO) {
                    selectedTab = tab.getPosition();
                    viewPager.setVisibility(View.INVISIBLE);
                    timelineView.setVisibility(View.GONE);
                    previewView.setVisibility(View.VISIBLE);
                    controlView.setVisibility(View.VISIBLE);
                    trimText.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.add_music));
                    getToolbar().inflateMenu(R.menu.menu_save);
                    // Saving needs both a player and a chosen track; without a track the item
                    // shows a toast and consumes the click by returning true.
                    getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
                        if (videoPlayer != null && musicPath != null) {
                            videoPlayer.pause();
                            saveWithAudio();
                            return false;
                        }
                        ToastUtil.create(getContext(), getString(R.string.you_not_add_music), ToastUtil.DURATION, 0).show();
                        return true;
                    });
                } else {
                    // Trim and GIF share one layout: timeline visible, controls hidden, toolbar
                    // menu cleared, and both players paused.
                    if (tab.getPosition() == MODE_TRIM) {
                        selectedTab = tab.getPosition();
                        trimText.setText(getString(R.string.trim_video));
                    } else {
                        Logger.log("xxx index GIF" + tab.getPosition());
                        selectedTab = tab.getPosition();
                        trimText.setText(getString(R.string.convert_to_gif));
                    }
                    trimText.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                    timelineView.setVisibility(View.VISIBLE);
                    previewView.setVisibility(View.GONE);
                    controlView.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.video_editor));
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                    // MediaPlayer.isPlaying and seekTo throw IllegalStateException in an invalid
                    // state, so the music player calls are wrapped.
                    try {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.seekTo(0);
                                mediaPlayer.pause();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The source is a file Uri built from videoModel's path; with autoplay off, playback only
     * starts from the play button or onPrepared.
     */
    private void setupVideoPlayer() {
        path = Uri.fromFile(new File(videoModel.getPath()));
        videoPlayer = findView(R.id.bvp);
        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);
        videoPlayer.setSource(path);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.setWindow(getActivity().getWindow());
        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                Logger.log("Errorxxx " + e.getMessage());
                ToastUtil.create(getContext(), getString(R.string.not_support_this_file), ToastUtil.DURATION, ToastUtil.ERROR).show();
                getFragmentManager().popBackStack();
            }

            @Override
            public void onPlayStateChanged(boolean isPlaying) {
                playButton.setImageResource(isPlaying ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (isPlaying) {
                    Logger.log("xxxffff updaeeeeee");
                    fadePlayButtonLater();
                } else {
                    showPlayButton();
                    Logger.log("xxxffff updaeeeeee 11111111");
                }
            }

            @Override
            public void onPrepared(BetterVideoPlayer betterVideoPlayer) {
                // On Video prepared
                Logger.log("Prepared");
            }

            @Override
            public void onPreparing(BetterVideoPlayer betterVideoPlayer) {
                Logger.log("Preparing");
            }

            @Override
            public void onPaused(BetterVideoPlayer betterVideoPlayer) {
                // On Video paused
                Logger.log("betterVideoplayer Paused");
                // The music is paused together with the video only in add-music mode, since the
                // music is only started there.
                if (mode == MODE_VIDEO_AUDIO) {
                    if (mediaPlayer == null) {
                        return;
                    }
                    try {
                        if (mediaPlayer.isPlaying()){
                            mediaPlayer.pause();
                        }
                    }catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStopped(BetterVideoPlayer betterVideoPlayer) {
                // On Video stopped
                Logger.log(" Stop video ");
                // Runs in every mode, and a stop error from the music player is only logged.
                if (mediaPlayer == null) {
                    return;
                }
                try {
                    mediaPlayer.stop();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBuffering(int percent) {
                Logger.log("Buffering " + percent);
            }

            @Override
            public void onPositionChanged(int position, BetterVideoPlayer betterVideoPlayer) {
                // Mirrors the video position onto seekBar and the time labels, re-reading the max
                // from the player on each update.
                if (mode == MODE_VIDEO_AUDIO) {
                    seekBar.setMax(videoPlayer.getDuration());
                    seekBar.setProgress(videoPlayer.getCurrentPosition());
                    endTimeText.setText(MediaUtils.formatTime(videoPlayer.getDuration()));
                    startTimeText.setText(MediaUtils.formatTime(position));
                    seekBar.setProgress(position);
                }
            }

            @Override
            public void onFullscreenChanged(BetterVideoPlayer betterVideoPlayer, boolean fullscreen) {
            }

            @Override
            public void onCompletion(BetterVideoPlayer betterVideoPlayer) {
                // On Video completed
                isPlayMusic = true;
                Log.e("xxx complete", "compadfafasdf 11111111111");
                // Add-music completion rewinds the music to 0 and pauses it 100 ms later through a
                // Handler bound to the calling thread's Looper.
                if (mode == MODE_VIDEO_AUDIO) {
                    isPlayMusic = true;
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showPlayButton();
                    if (mediaPlayer == null) {
                        return;
                    }
                    try {
                        mediaPlayer.seekTo(0);
                        new Handler().postDelayed(() -> mediaPlayer.pause(), 100);
                    }catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                } else {
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showPlayButton();
                }

            }

            @Override
            public void onStarted(BetterVideoPlayer betterVideoPlayer) {
                // On Video play
                isPlayMusic = false;
                // In add-music mode the stored video gain is applied once the player is prepared;
                // the other modes set full volume 1.0 so the mixing gain doesn't carry over.
                if (mode == MODE_VIDEO_AUDIO) {
                    if (betterVideoPlayer.isPrepared()) {
                        betterVideoPlayer.setVolume(videoVolume, videoVolume);
                    }
                    Logger.log("Started");
                    if (mediaPlayer == null) {
                        return;
                    }
                    Logger.log("Started 1111111111");
                    // After onPrepared has started the music and then the video, this start is the
                    // echo of that call, so the flag is cleared and the music is left as it is.
                    if (loadedMediaplayer) {
                        loadedMediaplayer = false;
                        return;
                    }
                    Logger.log("Started 2222222222");
                    try {
                        if (isPlayMusic) {
                            Logger.log("Started 3333333333");
                            mediaPlayer.seekTo(0);
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        } else {
                            Logger.log("Started 44444444");
                            if (!mediaPlayer.isPlaying()) {
                                Logger.log("Started 55555555");
                                mediaPlayer.start();
                            }
                        }
                    }catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                } else {
                    betterVideoPlayer.setVolume(1, 1);
                }
            }
        });
        // In add-music mode the music is paused once the video passes the music's length; in trim
        // and GIF modes playback is held inside the selected range.
        videoPlayer.setProgressCallback((currentPosition, duration) -> {
            Logger.log("posssssssss    " + currentPosition);
            if (mode == MODE_VIDEO_AUDIO) {
                if (mediaPlayer == null){
                    return;
                }
                if (loadedMediaplayer) {
                    if (currentPosition >= mediaPlayer.getDuration()) {
                        Logger.log("video longer than media");
                        if (mediaPlayer.isPlaying()) {
                            Logger.log("video longer than media 11111111");
                            mediaPlayer.pause();
                        }
                    }
                }

            } else {
                // stop at the right trim edge and go back to the left edge
                long starts = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength());

                // With a length of 60000 and a range from 0.25 to 0.5, playback pauses at position
                // 30000 or later and jumps back to 15000.
                if (currentPosition >= Math.round(timelineView.getRightProgress() * timelineView.getVideoLength()) && videoPlayer.isPrepared()) {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        videoPlayer.seekTo((int) starts);
                    }
                }
            }
        });
    }

    /**
     * Frames are cleared before the new path is set; each handle drag pauses playback, seeks the
     * player to the new left edge and shows the play button.
     */
    private void setupTimeline() {
        timelineView.clearFrames();
        timelineView.setVideoPath(videoModel.getPath());
        timelineView.setOnProgressChangeListener((isLeftChanged, leftProgress, rightProgress) -> {
            seekingFlag = true;
            startMs = leftProgress;
            endMs = rightProgress;
            if (videoPlayer == null) {
                return;
            }
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            Logger.log("xxx right: " + rightProgress + "___" + leftProgress);
            // A range under 1000 gives a toast; rangeWarned is set when the toast shows and
            // cleared by the next event that doesn't show it.
            if (rightProgress - leftProgress < 1000 && !rangeWarned) {
                rangeWarned = true;
                Toast.makeText(requireContext(), getString(R.string.time_video_failed), Toast.LENGTH_SHORT).show();
            } else {
                rangeWarned = false;
            }
            long starts = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength());
            videoPlayer.seekTo((int) starts);
            showPlayButton();
        });
        // A non-positive length from the timeline means the file couldn't be read, so trim mode
        // shows a toast and broadcasts "action_back_video_editor".
        if (action == ACTION_TRIM) {
            if (timelineView.getVideoLength() <= 0) {
                Logger.log("xxxxxxxxxxxxxxxaaaaaaaaaa");
                ToastUtil.create(getContext(), getString(R.string.not_support_this_file), ToastUtil.DURATION, 0).show();
                getContext().sendBroadcast(new Intent("action_back_video_editor"));
            }
        }
    }

    /**
     * Replaces any earlier music player with a new one prepared on musicPath; on failure
     * mediaPlayer ends up null, just as when no track was chosen.
     */
    private void prepareMusicPlayer() {
        loadedMediaplayer = false;
        // stop, reset and release free the native resources of the old player before its reference
        // is dropped.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(musicPath);
            // prepare() is the synchronous MediaPlayer call and returns once the source is ready.
            // On a failure the new instance is released and dropped, as if no track were loaded.
            mediaPlayer.prepare();
            // The error listener returns false, so MediaPlayer's own error handling goes on as
            // well.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.log(" onError mediaplayer");
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Reads every argument, then finds and wires the views; the resolution string is parsed before
     * the null check on videoModel, so a bad resolution throws even then.
     */
    private void readArgumentsAndViews() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        videoDatabase = VideoDatabase.getInstance(getContext());
        action = getArguments().getInt("actrion");
        videoModel = getArguments().getParcelable("video_model");
        videoResolution = getArguments().getString("video_resolution");
        videoScope = getArguments().getString("video_scope");
        isSilent = getArguments().getBoolean("extra_is_silent_video");
        duration = getArguments().getLong("extra_duration");
        is3gpVideo = getArguments().getBoolean("extra_is_3gp_video");
        // For example "1280x720" splits into ["1280","720"], giving width 1280 and height 720.
        String[] info = videoResolution.split("x");
        videoWidth = Integer.parseInt(info[0]);
        videoHeight = Integer.parseInt(info[1]);
        Logger.log("xxx " + videoResolution + "___" + videoScope);
        if (videoModel == null) {
            getFragmentManager().popBackStack();
            return;
        }
        converter = FFmpeg.getInstance(getContext());
        trimText = findView(R.id.tv_trim);
        trimText.setOnClickListener(view -> onTrimClicked());
        timelineView = findView(R.id.video_timeline);
        playButton = findView(R.id.iv_play);
        playButton.setOnClickListener(this);
        startTimeText = findView(R.id.tv_start_time);
        endTimeText = findView(R.id.tv_end_time);
        controlView = findView(R.id.view_control_playing);
        controlView.setVisibility(View.GONE);
        seekBar = findView(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // The cast keeps the low 32 bits of duration, so the max is only right for durations that
        // fit in an int.
        seekBar.setMax((int) duration);
        seekBar.getProgressDrawable().setColorFilter(requireContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(requireContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        endTimeText.setText(MediaUtils.formatTime(duration));
        // Any action other than ACTION_TRIM gets the GIF label.
        if (action == ACTION_TRIM) {
            trimText.setText(getString(R.string.trim_video));
        } else {
            trimText.setText(getString(R.string.convert_to_gif));
        }
        previewView = findView(R.id.view);
        addMusicView = findView(R.id.view_add_music1);
        trimView = findView(R.id.view_trim1);
        musicPercentText = findView(R.id.tv_music_pecent);
        videoPercentText = findView(R.id.tv_video_pecent);
        videoVolumeBar = findView(R.id.seekbar_volume);
        musicSeekBar = findView(R.id.seekbar_music);
        // Both volume bars range from 0 to 100 and start at 100, which matches the initial gains
        // of 1.0.
        musicSeekBar.setMax(MAX_PROGRESS);
        videoVolumeBar.setMax(MAX_PROGRESS);
        videoVolumeBar.setProgress(MAX_PROGRESS);
        musicSeekBar.setProgress(MAX_PROGRESS);
        videoVolumeBar.setOnSeekBarChangeListener(this);
        musicSeekBar.setOnSeekBarChangeListener(this);
        // onClick has no case for view2, view3 or view_seekbar, so a click on them is taken by
        // this listener without any further effect.
        findView(R.id.view2).setOnClickListener(this);
        findView(R.id.view3).setOnClickListener(this);
        findView(R.id.view_choose_music).setOnClickListener(this);
        findView(R.id.view_control).setOnClickListener(this);
        findView(R.id.view_seekbar).setOnClickListener(this);
    }

    private boolean isVideoPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    /**
     * RECEIVER_NOT_EXPORTED registers the receiver so that other apps' broadcasts aren't delivered
     * to it.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_pause_video");
        filter.addAction("choose_music");
        ContextCompat.registerReceiver(getContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onSeekFinished() {
        seekingFlag = false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.log("onStop mediaplayer");
    }

    /**
     * Returns whether the play button is showing, not whether video is playing.
     */
    private boolean isPlayVideo() {
        return isPlay;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // hence the catch.
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each player is stopped, reset and released and its field nulled, and super.onDestroy
        // runs last.
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Fast mode disables the spinner, moves it back to the first entry and shows the current
     * videoWidth x videoHeight greyed out.
     */
    private void selectFastConvert() {
        previewResolutionText.setTextColor(getResources().getColor(R.color.white_80pc));
        resolutionDropdownIcon.setImageResource(R.drawable.iv_drop_not_select);
        resolutionSpinner.setSelection(0, false);
        previewResolutionText.setText(videoWidth + "x" + videoHeight);
        fastRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        slowRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        isFastConvert = true;
        resolutionSpinner.setEnabled(false);
    }

    /**
     * Slow mode enables the spinner so onItemSelected can set scaleSize and the output size.
     */
    private void selectSlowConvert() {
        isFastConvert = false;
        resolutionSpinner.setEnabled(true);
        slowRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        fastRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        previewResolutionText.setTextColor(getResources().getColor(R.color.white));
        resolutionDropdownIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
    }

    /**
     * The PlayerEvents and NiceVideoPlayer callbacks below do nothing; playback events arrive
     * through the BetterVideoCallback set in setupVideoPlayer.
     */
    @Override
    public void onSeekTo(long position) {

    }

    @Override
    public void onPositionChanged(long position) {

    }

    @Override
    public void onPlayerStarted() {

    }

    @Override
    public void onPlayerPaused() {

    }

    @Override
    public void onPlayerStopped() {

    }

    @Override
    public void onPlayerCompleted() {

    }

    @Override
    public void onPlayerReleased() {

    }

    @Override
    public void onPlayerError() {

    }

    /**
     * Trim and GIF modes refuse to play a range shorter than 1000; add-music mode only toggles
     * playback.
     */
    private void onPlayClicked() {
        if (mode == MODE_TRIM || mode == MODE_GIF) {
            // These locals shadow the startMs and endMs fields. With length 10000 and handles at
            // 0.40 and 0.48 they are 4000 and 4800, a span of 800, so the toast shows.
            long startMs = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength());
            long endMs = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength());
            if (endMs - startMs < 1000) {
                Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (videoPlayer != null) {
            videoPlayer.toggle();
        }
    }

    /**
     * Sets the size back to the source resolution, undoing an earlier spinner choice.
     */
    private void parseResolution() {
        String[] info = videoResolution.split("x");
        videoWidth = Integer.parseInt(info[0]);
        videoHeight = Integer.parseInt(info[1]);
    }

    /**
     * Cancels a pending fade and fades the button in from alpha 0; setListener(null) clears the
     * hide listener the fade leaves on the view's animator.
     */
    private void showPlayButton() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        isPlay = true;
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
     * The range is checked in rounded seconds: trim needs at least 1, GIF between 1 and 20. With
     * length 90000 and handles at 0.1 and 0.35, start is 9 and end rounds 31.5 up to 32, giving 23
     * seconds, so a GIF is refused.
     */
    private boolean onTrimClicked() {
        if (selectedTab == MODE_GIF || selectedTab == MODE_TRIM) {
            int start = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000.0F);
            int length = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000.0F) - start;
            if (selectedTab == MODE_TRIM) {
                if (length < 1) {
                    ToastUtil.create(getContext(), getString(R.string.time_fail), ToastUtil.DURATION, 2).show();
                    return true;
                }
            } else if (length < 1 || length > 20) {
                // GIF export is limited to between 1 and 20 seconds
                ToastUtil.create(getContext(), getString(R.string.not_convert_to_gif), ToastUtil.DURATION, 2).show();
                return true;
            }
        }
        // Trim opens the full dialog with a resolution choice; GIF and add-music open a SaveDialog
        // whose result comes back through onSaveRequested.
        if (selectedTab == MODE_TRIM) {
            showSaveDialog();
        } else if (selectedTab == MODE_GIF) {
            String name = "GIF_" + dateFormat.format(System.currentTimeMillis());
            saveTask = new SaveDialog(getContext(), this, name, getString(R.string.save));
            saveTask.show();
        } else if (selectedTab == MODE_VIDEO_AUDIO) {
            String name = "VA_" + dateFormat.format(System.currentTimeMillis());
            saveTask = new SaveDialog(getContext(), this, name, getString(R.string.save));
            saveTask.show();
        }
        // Playback is paused after the dialog opens, whichever tab is selected.
        pausePlayback();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Ids with no case here are ignored.
        int id = view.getId();
        switch (id) {
            case R.id.iv_play:
                onPlayClicked();
                break;
            case R.id.view_choose_music:
                openMusicChooser();
                break;
            // A tap on the video area while playing either just restarts the fade timer or shows
            // the button first; while paused it only shows the button if it is hidden.
            case R.id.view_control:
                if (isVideoPlaying()) {
                    if (isPlayVideo() && !isPlayMusic) {
                        Logger.log("xxx 11111");
                        fadePlayButtonLater();
                    } else {
                        Logger.log("xxx 22222");
                        showPlayButton();
                        fadePlayButtonLater();
                    }
                } else {
                    Logger.log("xxx 33333");
                    if (isPlayVideo()) {
                        return;
                    }
                    showPlayButton();
                }
                break;
        }
    }

    /**
     * Playback pauses before SongPickerFragment is added; the cast to MainActivity means the host
     * activity must be a MainActivity.
     */
    private void openMusicChooser() {
        isPlayMusic = true;
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
        }
        addFragment(new SongPickerFragment(), adsDisabled);
        ((MainActivity) requireActivity()).setBottomBarVisible(false);
    }

    /**
     * Stops the conversion when converter.isFFmpegCommandRunning() is true and removes the partial
     * output file named by outputPath.
     */
    private void cancelSave() {
        // cancelled is set first, so progress and success callbacks already in flight see the
        // cancel.
        cancelled = true;
        if (converter.isFFmpegCommandRunning()) {
            converter.killRunningProcesses();
        }
        // outputPath holds the full file name only after saveFile has appended it; before that the
        // delete is aimed at the folder path.
        if (outputPath != null) {
            new File(outputPath).delete();
        }
        if (saveProgressDialog != null) {
            saveProgressDialog.dismiss();
        }
    }

    /**
     * Each call builds a new dialog and resets isFastConvert, scaleSize and the parsed size, so
     * choices from an earlier opening are not carried over.
     */
    private void showSaveDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_save, null);
        dialogView.findViewById(R.id.view_choose_resolution);
        dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(dialogView);
        saveDialog = dialogBuilder.create();
        isFastConvert = true;
        scaleSize = null;
        fileNameEdit = dialogView.findViewById(R.id.edt_file_name);
        fastRadio = dialogView.findViewById(R.id.iv_fast);
        slowRadio = dialogView.findViewById(R.id.iv_slow);
        resolutionSpinner = dialogView.findViewById(R.id.spinner);
        fastOptionText = dialogView.findViewById(R.id.tv_fast);
        fastOptionText.setText(getContext().getString(R.string.fast) + "(" + getContext().getString(R.string.recommend) + ")");
        previewResolutionText = dialogView.findViewById(R.id.tv_preview_resolution);
        resolutionDropdownIcon = dialogView.findViewById(R.id.iv_dropdown);
        parseResolution();
        previewResolutionText.setText(videoWidth + "x" + videoHeight);
        previewResolutionText.setTextColor(getResources().getColor(R.color.white_80pc));
        // The helper's string is split on spaces into one "WxH" entry per spinner row.
        String resolution = ResolutionHelper.getSupportedResolutions(videoHeight, videoWidth, is3gpVideo);
        String[] resolutions = resolution.split(" ");
        resolutionAdapter = new SpinnerArrayAdapter<>(getContext(), R.layout.item_spinner, resolutions);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setEnabled(false);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.log("xxxxxxxxxxxxxx");
                String[] resolution = resolutions[position].split("x");
                videoWidth = Integer.parseInt(resolution[0]);
                videoHeight = Integer.parseInt(resolution[1]);
                scaleSize = resolution[0] + ":" + resolution[1];
                previewResolutionText.setText(resolution[0] + "x" + resolution[1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        TextView convertDescription = dialogView.findViewById(R.id.tv_show1);
        convertDescription.setText(getString(R.string.stronger_video) + " " + getString(R.string.slower_convert));
        dialogView.findViewById(R.id.view_fast_convert).setOnClickListener(v -> selectFastConvert());
        dialogView.findViewById(R.id.view_slow_convert).setOnClickListener(v -> selectSlowConvert());
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            MediaUtils.hideKeyboard(getActivity());
            saveDialog.dismiss();
        });
        // Empty names and names flagged by hasInvalidCharacter get a toast and keep the dialog
        // open; a valid name is saved and the dialog closes.
        dialogView.findViewById(R.id.tv_ok).setOnClickListener(v -> {
            String name = fileNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtil.create(getContext(), getString(R.string.name_file_can_not_empty), ToastUtil.DURATION, ToastUtil.ERROR).show();
            } else if (MediaUtils.hasInvalidCharacter(name)) {
                ToastUtil.create(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtil.DURATION, ToastUtil.ERROR).show();
            } else {
                saveFile(name);
                saveDialog.dismiss();
            }
        });
        fileNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The whole default name is selected, so typing replaces it.
        fileNameEdit.setText("VC_" + dateFormat.format(System.currentTimeMillis()));
        fileNameEdit.setTextColor(Color.WHITE);
        fileNameEdit.setSelection(fileNameEdit.getText().length());
        fileNameEdit.selectAll();
        // Asks for the keyboard to show when the dialog opens.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        saveDialog.show();
    }

    /**
     * The dialog ignores back presses, so its cancel button, which runs cancelSave, is the only
     * way to close it.
     */
    private void showSaveProgress() {
        saveProgressDialog = new ProgressDialog(getContext());
        saveProgressDialog.setCancelable(false);
        saveProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        saveProgressDialog.setTitle(getString(R.string.progress_dialog_saving));
        saveProgressDialog.setProgress(0);
        saveProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialogInterface, i) -> cancelSave());
        saveProgressDialog.show();
    }

    @Override
    public void onSaveRequested(String name, String path) {
        saveFile(name);
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    /**
     * Pauses playback and offers a SaveDialog named with "VA_" and a timestamp; choosing save
     * leads to saveFile through onSaveRequested.
     */
    public void saveWithAudio() {
        pausePlayback();
        String name = "VA_" + dateFormat.format(System.currentTimeMillis());
        saveTask = new SaveDialog(getContext(), this, name, getString(R.string.save));
        saveTask.show();
    }

    @Override
    public void onCloseDialog() {
        if (saveTask == null) {
            return;
        }
        saveTask.dismiss();
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onNameInvalid() {
        ToastUtil.create(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtil.DURATION, ToastUtil.ERROR).show();
    }

    @Override
    public void onNameEmpty() {
        ToastUtil.create(getContext(), getString(R.string.name_file_can_not_empty), ToastUtil.DURATION, ToastUtil.ERROR).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Only one fade is pending at a time: an earlier one is cancelled before the new one is posted
     * 2000 ms later.
     */
    private void fadePlayButtonLater() {
        // Remove pending callbacks
        if (hideHandler == null) {
            hideHandler = new Handler();
        } else {
            hideHandler.removeCallbacksAndMessages(null);
        }

        // isPlay is cleared when the fade starts, before the button is fully hidden.
        hideHandler.postDelayed(() -> {
            isPlay = false;
            playButton.animate().cancel();
            playButton.setAlpha(1f);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate()
                    .alpha(0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new PlayButtonHideListener(this))
                    .start();
        }, 2000);
    }

    public boolean isFastMode() {
        return isFastConvert;
    }

    /**
     * Shows the play button only when it actually paused something.
     */
    public void pausePlayback() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            showPlayButton();
        }
    }

    /**
     * Null until a track is prepared and again after release, which is why the music calls check
     * it first.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Stores the new mode, moves the video to 0 for add-music or to the left trim edge otherwise,
     * and resets the time label, seek bar and play button.
     */
    private void onModeChanged(int mode) {
        this.mode = mode;
        if (videoPlayer != null) {
            // With a length of 50000 and a left handle at 0.2, trim and GIF seek to 10000.
            if (this.mode == MODE_VIDEO_AUDIO) {
                videoPlayer.seekTo(0);
            } else {
                long cuurentTime = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength());
                videoPlayer.seekTo((int) cuurentTime);
            }
            // 100 ms later the video is paused if it started playing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                }
            }, 100);
        }
        startTimeText.setText(MediaUtils.formatTime(0));
        seekBar.setProgress(0);
        showPlayButton();
    }

    private boolean rangeWarned = false;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekbar_music:
                // Progress 40 gives a music gain of 0.4, stored even when no track is loaded so
                // the next save uses it.
                musicVolume = musicSeekBar.getProgress() / 100f;
                musicPercentText.setText(musicSeekBar.getProgress() + "%");
                if (mediaPlayer == null){
                    return;
                }
                mediaPlayer.setVolume(musicVolume, musicVolume);
                break;

            case R.id.seekbar_volume:
                videoVolume = videoVolumeBar.getProgress() / 100f;
                videoPercentText.setText(videoVolumeBar.getProgress() + "%");
                if (videoPlayer == null) {
                    return;
                }
                // An IllegalStateException from setVolume is caught and printed.
                try {
                    videoPlayer.setVolume(videoVolume, videoVolume);
                }catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.seekBar:
                // Only user drags move the video; updates from onPositionChanged set progress
                // without fromUser and don't seek.
                if (fromUser) {
                    if (videoPlayer != null)
                        videoPlayer.seekTo(progress);
                }
                if (mode == MODE_VIDEO_AUDIO && fromUser) {
                    if (mediaPlayer == null)
                        return;
                    Logger.log("xxx position " + progress);
                    try {
                        // The music follows a drag unless it lands in its last second: with 30000
                        // of music, 12000 seeks it and 29500 pauses it.
                        if (progress < mediaPlayer.getDuration() - 1000) {
                            Logger.log("xxx seek " + progress);
                            mediaPlayer.seekTo(progress);
                            if (videoPlayer.isPlaying() && !mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        } else {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Starts the music with the current gain and sets loadedMediaplayer so the onStarted that
     * follows the video start skips restarting it; the two start calls have separate try blocks so
     * one failing doesn't stop the other.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.log(" prepare  media  ");
        try {
            loadedMediaplayer = true;
            mediaPlayer.start();
            mediaPlayer.setVolume(musicVolume, musicVolume);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The video start comes after the music start, so both begin together.
        try {
            videoPlayer.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the output path and FFmpeg arguments for selectedTab and hands them to
     * ConvertService; it returns without starting anything if the range is under a second or the
     * file already exists.
     */
    private void saveFile(String name) {
        cancelled = false;
        Prefs prefs = Prefs.getInstance();
        outputPath = prefs.get("local_save_file", String.class, "");
        // An empty setting falls back to a folder under external storage; the name is appended
        // directly, so a stored folder path must end with "/".
        if (TextUtils.isEmpty(outputPath)) {
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        File fileDir = new File(outputPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        int start = 0;
        if (selectedTab == MODE_TRIM || selectedTab == MODE_GIF) {
            // With length 60000 and handles at 0.25 and 0.5, start is 15 and end is 30, so
            // duration_seconds is 15.
            start = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
            int end = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000);
            duration_seconds = end - start;
            if (duration_seconds < 1) {
                ToastUtil.create(getContext(), getString(R.string.time_video_failed), ToastUtil.DURATION, 0).show();
                return;
            }
        }
        // Trim and add-music keep the source file's extension; GIF output always gets ".gif".
        if (selectedTab == MODE_TRIM || selectedTab == MODE_VIDEO_AUDIO) {
            outputPath += name + MediaUtils.getExtension(videoModel.getPath());
        } else {
            outputPath += name + ".gif";
        }
        File videoFile = new File(outputPath);
        // An existing file is never overwritten; the user is asked to pick another name.
        if (videoFile.exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] command = {};
        if (selectedTab == MODE_TRIM) {
            // "-ss" before "-i" seeks the input, "-t" sets the length in seconds and "-c copy"
            // copies the streams without re-encoding.
            if (isFastConvert) {
                command = new String[]{"-ss", "" + start, "-i", videoModel.getPath(), "-t", String.valueOf(duration_seconds), "-async", "-1", "-c", "copy", outputPath};
            } else {
                // Without a spinner choice the re-encode scales to the current size, for example
                // "scale=1280:720", with the ultrafast preset.
                if (scaleSize == null) {
                    scaleSize = videoWidth + ":" + videoHeight;
                }
                Logger.log("xxx size: " + videoWidth + "___" + videoHeight);
                command = new String[]{"-ss", "" + start, "-i", videoModel.getPath(), "-t", String.valueOf(duration_seconds), "-async", "-1", "-vf", "scale=" + scaleSize, "-preset", "ultrafast", outputPath};
            }
        } else if (selectedTab == MODE_GIF) {
            // "scale=480:-1" sets the width to 480 and keeps the aspect ratio, so 1920x1080
            // becomes 480x270, at 10 frames per second; "-y" lets FFmpeg overwrite.
            command = new String[]{"-ss", "" + start, "-t", "" + duration_seconds, "-y", "-i", videoModel.getPath(),
                    "-vf", "scale=480:-1", "-r", "10", outputPath};
        } else {
            // Any path containing ".avi" gets mp3 audio; all other paths get aac.
            String audioCodec = "";
            if (videoModel.getPath().contains(".avi")) {
                audioCodec = "mp3";
            } else {
                audioCodec = "aac";
            }
            if (isSilent) {
                // When the music outlasts the video, "-shortest" ends the output with the video;
                // both durations must be in the same unit for the comparison to hold.
                if (MediaUtils.getDuration(musicPath) > Long.parseLong(videoModel.getDuration())) {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + musicVolume, "-c:v", "copy", "-c:a", audioCodec, "-shortest", outputPath};

                } else {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + musicVolume, "-c:v", "copy", "-c:a", audioCodec, "-strict", "experimental", outputPath};
                }
            } else {
                Logger.log("xxx 22222222 333333");
                // With source audio, both tracks get their own gain and are mixed by amix, which
                // ends with the video's own audio. Video comes from the first input and is copied,
                // e.g. gains 0.5 and 1.0 give "[0:a]volume=0.5[a0];[1:a]volume=1.0[a1]".
                command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter_complex",
                        "[0:a]volume=" + videoVolume + "[a0];[1:a]volume=" + musicVolume + "[a1];[a0][a1]amix=inputs=2:duration=first[a]", "-map",
                        "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", audioCodec, outputPath};
            }
        }
        // 0, 1 and 2 match the trim, GIF and add-music tabs.
        int typeConvert = 0;
        if (selectedTab == MODE_TRIM) {
            typeConvert = 0;
        } else if (selectedTab == MODE_GIF) {
            typeConvert = 1;
        } else {
            typeConvert = 2;
        }
        // The conversion runs in ConvertService, not here; the extras carry the command, the
        // source and output paths, the title, the source duration parsed from its string, the
        // type, the music path and the range length in seconds.
        requireContext().startService(new Intent(getContext(), ConvertService.class)
                .setAction("action_convert")
                .putExtra("extra_command_execute", command)
                .putExtra("extra_video_path", videoModel.getPath())
                .putExtra("extra_video_title", name)
                .putExtra("extra_new_video_path", outputPath)
                .putExtra("extra_duration", Long.parseLong(videoModel.getDuration()))
                .putExtra("extra_type_convert", typeConvert)
                .putExtra("extra_music_path", musicPath)
                .putExtra("extra_duration_destination_file", duration_seconds)
                );
    }

    /**
     * Runs the "choose_music" command on the local converter; if another command is running, the
     * exception is only printed, so the dialog never shows and no music is loaded.
     */
    private void runCommand(String[] command) {
        try {
            converter.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(String message) {
                    // On failure the spinner closes and musicPath keeps the new value, although no
                    // player is prepared.
                    Logger.log("Failed   " + message);
                    try {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String message) {
                    Logger.log("Successs  ad\u0111     " + message);
                    try {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // On success the video rewinds to 0 and the music player is rebuilt from
                    // musicPath.
                    if (videoPlayer != null)
                        videoPlayer.seekTo(0);
                    prepareMusicPlayer();
                }

                @Override
                public void onProgress(String message) {

                }

                @Override
                public void onStart() {
                    // The spinner appears when FFmpeg reports that it has started.
                    progressDialog.show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a conversion on the local converter: with isConvertMusic set, success only logs the
     * output; otherwise it indexes the file, records it in VideoDatabase and opens
     * ConvertResultFragment.
     */
    private void runConvertCommand(final String[] command, final String filePath, String title, boolean isConvertMusic) {
        try {
            converter.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onFinish() {
                    Logger.log("aaaaaaaaaa");
                }

                @Override
                public void onFailure(String message) {
                    Logger.log("Failed     " + message);
                    try {
                        if (saveProgressDialog != null) {
                            saveProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToastUtil.create(getContext(), getString(R.string.can_not_create_file), ToastUtil.DURATION, ToastUtil.ERROR).show();
                }

                @Override
                public void onSuccess(final String message) {
                    // The music path skips cancel checks, database writes and navigation.
                    if (isConvertMusic) {
                        Logger.log("naaaaaaaaaaa  " + message);
                        MediaUtils.logMessage(message);
                    } else {
                        // After a cancel the result is not indexed or recorded.
                        if (cancelled) {
                            return;
                        }
                        // Video output goes through scanVideo and GIF output through scanGif.
                        if (selectedTab == MODE_TRIM || selectedTab == MODE_VIDEO_AUDIO) {
                            MediaScanner.scanVideo(getContext(), filePath, title);
                        } else {
                            MediaScanner.scanGif(getContext(), filePath, title);
                        }
                        // Fast trims and add-music output record the source resolution, while
                        // re-encoded trims record the chosen videoWidth x videoHeight.
                        if (selectedTab == MODE_TRIM || selectedTab == MODE_VIDEO_AUDIO) {
                            String resolution = videoWidth + "x" + videoHeight;
                            if (selectedTab == MODE_TRIM) {
                                if (isFastConvert) {
                                    resolution = videoResolution;
                                }
                            } else {
                                resolution = videoResolution;
                            }
                            videoDatabase.addVideo(title, filePath,
                                    MediaUtils.getDuration(filePath), String.valueOf(new File(filePath).length()),
                                    VideoDatabase.TYPE_VIDEO, resolution, "");
                        } else {
                            // GIF entries are stored with duration 0 and an empty resolution.
                            videoDatabase.addVideo(title, filePath,
                                    0L, String.valueOf(new File(filePath).length()),
                                    VideoDatabase.TYPE_GIF, "", "");
                        }
                        ToastUtil.create(getContext(), getString(R.string.save_video_success), ToastUtil.DURATION, 1).show();
                        try {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The bar is filled before the dialog is dismissed; either call can fail
                        // if the dialog is gone, so both are wrapped.
                        try {
                            saveProgressDialog.setProgress(MAX_PROGRESS);
                            saveProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bundle bundle = new Bundle();

                        // The result screen gets "open_fragment" 0 for video output and 2 for GIF
                        // output.
                        if (selectedTab == MODE_TRIM || selectedTab == MODE_VIDEO_AUDIO) {
                            bundle.putInt("open_fragment", 0);
                        } else {
                            bundle.putInt("open_fragment", 2);
                        }
                        ConvertResultFragment convertResultFragment = new ConvertResultFragment();
                        convertResultFragment.setArguments(bundle);
                        replaceFragment(convertResultFragment, adsDisabled);
                        // InterstitialAds.show() runs only while adsDisabled is false.
                        if (!adsDisabled) {
                            InterstitialAds.show();
                        }
                    }

                }

                @Override
                public void onProgress(String s) {
                    // While a cancel is pending, each progress line calls
                    // converter.killRunningProcesses() as long as
                    // converter.isFFmpegCommandRunning() returns true.
                    if (!isConvertMusic) {
                        if (cancelled) {
                            if (converter.isFFmpegCommandRunning()) {
                                converter.killRunningProcesses();
                            }
                        }
                        Logger.log("xxx" + s);
                        // If parsing throws, val stays 0, value is 0 and the dialog keeps its last
                        // progress.
                        float val = 0;
                        try {
                            // If parseProgress returns 30 and the duration string is "60000", val
                            // becomes 30 / 60 = 0.5 and the dialog shows 50.
                            if (selectedTab == MODE_VIDEO_AUDIO) {
                                long duration = Long.parseLong(videoModel.getDuration());
                                long currentDuration = MediaUtils.parseProgress(s, duration);
                                val = (int) currentDuration;
                                val = val / (Float.parseFloat(videoModel.getDuration()) / 1000.f);

                            } else {
                                // With duration_seconds 15 and a parsed value of 6, val is 0.4 and
                                // the dialog shows 40.
                                int currentDuration = (int) MediaUtils.parseProgress(s, duration_seconds);
                                val = currentDuration;
                                val = val / duration_seconds;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int value = (int) (MAX_PROGRESS * val);
                        Logger.log("xxx     " + value);
                        try {
                            // Only positive values are written, so lines that parse to 0 don't
                            // move the bar back.
                            if (saveProgressDialog != null && value > 0) {
                                saveProgressDialog.setProgress(value);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onStart() {
                    Logger.log("xxx starttttttttttttt");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null means no spinner choice, in which case slow trims scale to the current size;
     * showSaveDialog clears it each time.
     */
    private String scaleSize;
    /**
     * The last SaveDialog opened; onCloseDialog dismisses it.
     */
    private SaveDialog saveTask;
    /**
     * Set in readArgumentsAndViews; finished conversions are recorded through it.
     */
    private VideoDatabase videoDatabase;
}
