/*
 * Lets the user pick a song from the device, preview part of it and hand that part back as a trim
 * job. LoadSongsTask fills allSongs and songs off the main thread; a submitted search replaces
 * songs with a filtered copy, and currentIndex and adapter positions refer to songs. playSong
 * drives one MediaPlayer through the idle, playing and paused values of playState, and needsSeek,
 * endReached and playError change what a play press does. A handler loop pauses playback near the
 * end of the range chosen on rangeSeekBar. The Done item turns that range into whole seconds,
 * builds an argument array in ffmpeg command-line form and broadcasts it as "choose_music" after
 * popping this fragment.
 */
package app.convert.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import audiomixer.cutvideo.videotomp3.add_music.R;

import app.convert.adapter.SongAdapter;
import app.convert.config.AppPaths;
import app.convert.util.Logger;
import app.convert.util.MediaUtils;
import app.convert.util.toast.ToastUtil;
import app.image.loader.ImageLoader;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.oblenex.ridat.model.MusicModel;
import mobi.oblenex.ridat.view.RangeSeekBar;

public class SongPickerFragment extends BaseFragment implements SongAdapter.SongSelectListener, View.OnClickListener {
    private RecyclerView songList;
    /**
     * List shown by songAdapter; it starts as the same object the adapter gets in initViews, and
     * filterSongs swaps it for a filtered list.
     */
    private List<MusicModel> songs = new ArrayList<>();
    private ProgressBar loadingBar;
    private SearchView searchView;
    private SongAdapter songAdapter;
    private TextView noMusicText;
    public static String savedFilter;
    private Toolbar toolbar;
    /**
     * The selected range in whole seconds, computed by onDoneSelected and trimAndExport.
     */
    int trimLength = 0;
    int trimStart = 0;
    int trimEnd = 0;

    private MediaPlayer player = null;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView playButton;
    private TextView addMusicText;
    private MusicModel song;
    private TextView songNameText;
    private RangeSeekBar rangeSeekBar;
    private View contentLayout;
    private String outputPath = null;
    /**
     * Path of the chosen song; it is null until onSongSelected runs, and onDoneSelected refuses to
     * export while it is null.
     */
    private String currentPath;
    private Handler handler;
    private ImageLoader imageLoader;
    private AdView adView;
    private boolean isPlayingFlag = false;
    private boolean isPrepared = false;
    /**
     * The full unfiltered list; filterSongs always filters this one, so a new query is not
     * narrowed by the previous one.
     */
    private List<MusicModel> allSongs = new ArrayList<>();

    private void loadSongs() {
        new LoadSongsTask().execute();
    }

    /**
     * Loads the music list through MediaUtils.getMusicList off the main thread; loadingBar is
     * shown before the load and hidden after it.
     */
    private class LoadSongsTask extends AsyncTask<Void, Void, List<MusicModel>> {
        @Override
        protected List<MusicModel> doInBackground(Void... voids) {
            return MediaUtils.getMusicList(requireContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<MusicModel> loaded) {
            // Runs on the main thread, so the lists the adapter reads and the views are updated
            // here and not in doInBackground. Both lists are refilled in place, so songs stays the
            // same list object that was handed to SongAdapter in initViews.
            super.onPostExecute(loaded);
            allSongs.clear();
            allSongs.addAll(loaded);

            songs.clear();
            songs.addAll(allSongs);
            if (loadingBar != null) loadingBar.setVisibility(View.GONE);
            songAdapter.refresh();
            // Runs after refresh so the empty-list text matches the list just loaded.
            updateEmptyView();
        }
    }


    public static SongPickerFragment newInstance() {
        Bundle args = new Bundle();
        SongPickerFragment fragment = new SongPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Pauses a playing preview, then refuses to export if the last load or playback of this song
     * failed; otherwise it exports under the fixed base name "temp", so each export replaces the
     * previous temp1 file.
     */
    private void confirmTrim() {
        if (player != null && player.isPlaying()) {
            player.pause();
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
        if (playError) {
            Toast.makeText(requireContext(), getString(R.string.msg_file_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        trimAndExport("temp");

    }

    /**
     * Marks the state paused even when the player was not playing, so the next play press resumes
     * this player instead of loading the song again.
     */
    private void pausePlayback() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
        }
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        playState = statePaused;
    }

    /**
     * Set by the end-of-range check; resumePlayback then seeks back to the range start before
     * playing on.
     */
    private boolean endReached = false;

    /**
     * The rangeSeekBar values are milliseconds and the length check uses whole seconds: a range of
     * 0 to 900 gives length 0, which shows a toast and creates no player.
     */
    private void startPreview() {
        playState = statePlaying;
        // The selected value is turned into text and parsed back to an int; dividing by 1000
        // truncates, so 12800 becomes 12.
        int i = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "") / 1000;
        int k = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "") / 1000;
        int length = k - i;
        if (length > 0) {

            try {
                player = new MediaPlayer();
                player.setDataSource(song.getPath());
                // prepare runs synchronously; an unreadable file throws IOException here and the
                // catch below handles it.
                player.prepare();
                player.setOnPreparedListener(mp -> {
                    playError = false;
                    Logger.log("xxx onPrepare: " + 111);
                    mp.start();
                    mp.seekTo(rangeSeekBar.getSelectedMinValue());
                });
                // Completion returns the state to idle, so the next play press reloads the song
                // instead of resuming it.
                player.setOnCompletionListener(mp -> {
                    Logger.log(" onComplelteeeeeeeeee");
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playState = stateIdle;
                });
                // Returning false tells MediaPlayer the error was not handled, so it then calls
                // the completion listener, which also resets the button and the state.
                player.setOnErrorListener((mp, what, extra) -> {
                    Logger.log("xxx onError: " + 111);
                    playError = true;
                    Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
                    return false;
                });
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } catch (IOException e) {
                Logger.log("xxx onIOExeption");
                playError = true;
                // The player that failed to open is dropped and the state goes back to idle, so the
                // next play press loads the song again instead of resuming an unprepared player.
                player.release();
                player = null;
                playState = stateIdle;
                Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastUtil.makeText(getContext(), getString(R.string.time_fail), ToastUtil.ERROR, 0).show();
        }
        if (handler == null) {
            handler = new Handler();
        }
        // Checks every second whether playback has passed the end of the selected range
        handler.postDelayed(new Runnable() {
            // The tick runs once a second and posts itself again, so it keeps going until
            // onDestroy clears the handler's callbacks, even while no player exists.
            @Override
            public void run() {
                if (player != null) {
                    try {
                        // Pauses one second short of the selected end, at one-second granularity:
                        // with a max of 45300, the pause happens at the first tick after the
                        // position reaches 44300.
                        if (player.getCurrentPosition() >= rangeSeekBar.getSelectedMaxValue() - 1000) {
                            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            endReached = true;
                            player.pause();

                            playState = statePaused;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);


    }

    private void resumePlayback() {
        if (player == null) return;
        // needsSeek means the range was dragged while paused, so playback restarts from the new
        // start and not from where it stopped; a range under one second is refused and the state
        // stays paused.
        if (needsSeek) {
            int i = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "") / 1000;
            int k = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "") / 1000;
            int length = k - i;
            if (length < 1) {
                ToastUtil.makeText(getContext(), getString(R.string.time_fail), ToastUtil.ERROR, 0).show();
                return;
            }
            player.start();
            player.seekTo(rangeSeekBar.getSelectedMinValue());
            needsSeek = false;
        } else {
            player.start();
        }
        // After the tick stopped playback at the range end, resuming jumps back to the range start
        // instead of playing past the end.
        if (endReached) {
            endReached = false;
            player.seekTo(rangeSeekBar.getSelectedMinValue());
        }
        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        playState = statePlaying;
    }

    private void stopPlayback() {
        // The state and the button are reset first, so they change even when there is no player to
        // free.
        playState = stateIdle;
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        if (player == null) return;
        try {
            player.stop();
            player.reset();
            player.release();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
            // stop throws in a state it can't be called from; the player is still freed.
            player.release();
            player = null;
        }
    }

    boolean showResumeToast = false;

    /**
     * Handles the Done menu click and always returns true, so the click counts as handled. With no
     * songs on the device it only goes back; with songs but none picked it shows an error.
     */
    private boolean onDoneSelected() {
        if (searchView != null) searchView.clearFocus();
        if (allSongs == null || allSongs.size() == 0) {
            getFragmentManager().popBackStack();
            return true;
        }
        if (currentPath == null) {
            ToastUtil.makeText(getContext(), getString(R.string.you_not_add_music), ToastUtil.ERROR, 0).show();
        } else {
            // For example, a range of 12800 to 45300 ms gives start 12, end 45 and a length of 33
            // seconds.
            trimStart = Integer.parseInt("" + rangeSeekBar.getSelectedMinValue());
            trimEnd = Integer.parseInt("" + rangeSeekBar.getSelectedMaxValue());

            trimStart = (trimStart / 1000);
            trimEnd = (trimEnd / 1000);

            trimLength = (trimEnd - trimStart);

            // A range of 12100 to 12900 truncates to 12 and 12, so its length is 0 and the error
            // toast is shown.
            if (trimLength > 0) confirmTrim();
            else {
                ToastUtil.makeText(getContext(), getString(R.string.time_fail), ToastUtil.ERROR, 0).show();
            }
        }
        return true;
    }


    /**
     * Shows the no-music text only when songs is empty; a null list leaves the view unchanged.
     */
    private void updateEmptyView() {
        if (songs == null) return;
        if (songs.size() > 0) {
            noMusicText.setVisibility(View.GONE);
        } else {
            noMusicText.setVisibility(View.VISIBLE);
        }
    }


    private boolean hasSongs() {
        return songs != null && songs.size() > 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Play toggles through playSong: it pauses, resumes, or loads the song at
            // currentIndex, depending on playState.
            case R.id.iv_play:
                playSong(currentIndex);
                break;
            case R.id.iv_next:
                if (songs.size() > 0) {
                    // currentIndex is first matched again to the position of currentPath in songs,
                    // because a filter may have shrunk the list; with duplicate paths the last
                    // match wins.
                    for (int i = 0; i < songs.size(); i++) {
                        if (currentPath.equals(songs.get(i).getPath())) {
                            currentIndex = i;
                        }
                    }
                    // Setting idle makes playSong load the new song instead of toggling the
                    // current one.
                    playState = stateIdle;
                    // Next wraps around: from the last item, for example index 4 of 5, it goes to
                    // 0.
                    if (currentIndex < songs.size() - 1) {
                        currentIndex += 1;
                    } else {
                        currentIndex = 0;
                    }
                    currentPath = songs.get(currentIndex).getPath();
                    playSong(currentIndex);
                }
                break;
            case R.id.iv_previous:
                if (songs.size() > 0) {
                    for (int i = 0; i < songs.size(); i++) {
                        if (currentPath.equals(songs.get(i).getPath())) {
                            currentIndex = i;
                        }
                    }
                    playState = stateIdle;

                    // Previous does not wrap and stays at 0. An index beyond the list, left over
                    // when currentPath is no longer in songs, is reset to 0.
                    if (currentIndex > songs.size() - 1) {
                        currentIndex = 0;
                    } else if (currentIndex > 0) {
                        currentIndex -= 1;
                    }
                    currentPath = songs.get(currentIndex).getPath();
                    Logger.log("xxx path: " + currentPath);
                    playSong(currentIndex);
                }
                break;

        }

    }

    @Override
    public void onDestroy() {
        Logger.log("dessssssssssssssss troy");

        try {
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing all callbacks also stops the once-a-second tick from startPreview, which would
        // otherwise keep posting itself.
        if (handler != null) handler.removeCallbacksAndMessages(null);


        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview pauses whenever the fragment leaves the foreground and resumes only on a
        // play press.
        pausePlayback();

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("xxx", " onResume  ");
        if (showResumeToast)
            Toast.makeText(getContext(), getString(R.string.add_music), Toast.LENGTH_SHORT).show();
    }

    // Playback states of the preview player
    private int stateIdle = 0;
    /**
     * playState holds one of these three values, and playSong branches on it.
     */
    private int statePlaying = 1;
    private int statePaused = 2;
    private int playState = stateIdle;
    /**
     * Set when the range is dragged, so the next resume seeks to the new start.
     */
    private boolean needsSeek = false;


    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // Removes any items already on the toolbar before inflating the search menu.
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_search_song);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().getMenu().findItem(R.id.item_done).setOnMenuItemClickListener(item -> onDoneSelected());
        setupSearch(getToolbar());

    }

    @Override
    public void initViews() {
        // With adjust-resize, the window shrinks when the keyboard opens for search instead of
        // being covered by it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        imageLoader = ImageLoader.getInstance(getContext());
        // The adapter gets the songs list object itself, which LoadSongsTask later fills in place
        // before calling refresh.
        songAdapter = new SongAdapter(getContext(), songs, this);


        songList = findView(R.id.rvMusicList);
        songList.setHasFixedSize(true);
        songList.setLayoutManager(new LinearLayoutManager(getContext()));
        songList.setAdapter(songAdapter);

        this.noMusicText = findView(R.id.tv_no_audio);
        this.nextButton = findView(R.id.iv_next);
        this.previousButton = findView(R.id.iv_previous);
        this.playButton = findView(R.id.iv_play);
        this.addMusicText = findView(R.id.tv_add_music);
        this.songNameText = findView(R.id.tv_name_song);
        this.rangeSeekBar = findView(R.id.rangeSeekbar);
        contentLayout = findView(R.id.lnView);

        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        // Called last, after every view that LoadSongsTask and updateEmptyView touch has been
        // found.
        loadSongs();


    }

    private void filterSongs(String query) {
        // songs now points to a new list, so it is handed to the adapter through setSongs, and
        // positions from then on index the filtered list. Filtering runs only on submit, because
        // onQueryTextChange does nothing.
        songs = MediaUtils.filterMusic(allSongs, query);
        songAdapter.setSongs(songs);

    }

    private void trimAndExport(String path) {
        // path plus "1" names the file: "temp" gives temp1 followed by the song's lowercased
        // extension, in OUTPUT_DIR.
        outputPath = createOutputFile(path + "1", MediaUtils.getExtension(currentPath).toLowerCase());
        String[] cmd;
        int i = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "");
        int k = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "");
        i = (i / 1000);
        k = (k / 1000);
        trimLength = (k - i);
        if (trimLength > 0) {
            // FLAC input is re-encoded; other formats copy the audio stream
            if (currentPath.contains(".flac")) {
                // Start and length are whole seconds placed after -i, for example -ss 12 -t 33.
                // The .flac test is a case-sensitive substring match on the path.
                cmd = new String[]{"-i", currentPath, "-ss", i + "", "-t", String.valueOf(trimLength), outputPath};
            }else {
                // -map 0:a keeps only the input's audio streams, and -c copy copies them without
                // re-encoding.
                cmd = new String[]{"-i", currentPath, "-ss", i + "", "-t", String.valueOf(trimLength),"-map","0:a", "-c", "copy",outputPath};
            }
            // This fragment is popped before the broadcast, which carries the arguments under
            // "command" and the output path under "path_music".
            getFragmentManager().popBackStack();
            Intent intent = new Intent("choose_music").putExtra("command", cmd).putExtra("path_music", outputPath);
            getContext().sendBroadcast(intent);

        } else {
            Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private int currentIndex = 0;
    private boolean playError = false;

    /**
     * Acts as both the play-button logic and the song loader: playing pauses, paused resumes, and
     * idle loads the song at index from songs. Callers that want a new song set playState to idle
     * first.
     */
    public void playSong(int index) {

        if (playState == statePlaying) {
            pausePlayback();
        } else if (playState == statePaused) {
            resumePlayback();
        } else if (hasSongs()) {
            currentIndex = index;
            // An index past the end is clamped to the last item of the current (possibly filtered)
            // list; with a filter that left no songs there is nothing to load.
            if (currentIndex >= songs.size() - 1) {
                currentIndex = songs.size() - 1;
            }

            song = songs.get(currentIndex);
            songNameText.setText(song.getName());
            // The seek bar spans the whole song in milliseconds and starts with all of it
            // selected.
            rangeSeekBar.setRangeValues(0, Integer.parseInt(song.getDuration() + ""));
            rangeSeekBar.setSelectedMinValue(0);
            rangeSeekBar.setSelectedMaxValue(Integer.parseInt(song.getDuration() + ""));
            // Dragging either thumb pauses playback and sets needsSeek; after a load error the
            // listener does nothing.
            rangeSeekBar.setOnRangeSeekBarChangeListener(((bar, minValue, maxValue) -> {
                if (playError) return;
                needsSeek = true;
                pausePlayback();
                int i = Integer.parseInt(rangeSeekBar.getSelectedMinValue() + "") / 1000;
                int k = Integer.parseInt(rangeSeekBar.getSelectedMaxValue() + "") / 1000;
                int length = k - i;
                // Only an exact zero length warns; for example, 5100 to 5900 gives 5 and 5.
                if (length == 0) {
                    ToastUtil.makeText(getContext(), getString(R.string.time_fail), ToastUtil.ERROR, 0).show();
                }
            }));
            // Any old player is freed before startPreview creates the one for this song.
            stopPlayback();
            startPreview();
        }


    }

    private void setupSearch(Toolbar toolbar) {
        // The SearchView is the action view of item_search, so setupToolbar must inflate
        // menu_search_song before calling this.
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.item_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterSongs(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });
        // Returning true overrides SearchView's default close handling, so the field is not
        // cleared and the last filter stays on songs.
        searchView.setOnCloseListener(() -> {
            Logger.log("xxxxxxxxxxxxxxxxxxxxxxx " + songs.size());
            return true;
        });

    }


    @Override
    public void onSongSelected(int position) {
        // position indexes songs, which may be filtered; setting idle makes playSong load this
        // song even while another one is playing.
        currentIndex = position;
        currentPath = songs.get(position).getPath();
        playState = stateIdle;
        playSong(position);
        // The player panel stays hidden until the first song is picked.
        if (contentLayout.getVisibility() == View.GONE) contentLayout.setVisibility(View.VISIBLE);
    }

    private String createOutputFile(CharSequence name, String suffix) {
        // mkdirs creates OUTPUT_DIR if it is missing, and a file already at that name is deleted
        // so the export is written fresh.
        AppPaths.OUTPUT_DIR.mkdirs();
        File destFile = new File(AppPaths.OUTPUT_DIR, name + suffix);
        if (destFile.exists()) AppPaths.deleteFile(destFile);
        return destFile.getAbsolutePath();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_choose_music;
    }
}
