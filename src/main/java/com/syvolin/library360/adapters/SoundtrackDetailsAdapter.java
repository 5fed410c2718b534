/*
 * Builds the song rows of one category. Each row shows title, duration and play, pause, download
 * and cancel controls whose visibility follows the song's status string. getView refreshes the
 * song's status, applies it through updateViewState, and wires fresh click handlers that capture
 * that row's song and holder. Playing a song notifies every PlayerControllerListener, marks the
 * song as the current soundtrack on the overlay, and redraws both this adapter and the owning
 * category adapter, so visible rows recolour against the new current song. The playing flag
 * belongs to each adapter.
 */
package com.syvolin.library360.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvolin.library360.R;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.songs.Song;

import java.util.List;

@SuppressLint("LongLogTag")
public class SoundtrackDetailsAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context = null;
    private Context itemContext = null;

    private static class DetailsViewHolder {
        public TextView titleView;
        public TextView durationView;
        public ImageView playButton;
        public ImageView pauseButton;
        public ImageView downloadButton;
        public ImageView cancelButton;
        public ProgressBar progressBar;
    }

    /**
     * Notified after a play, so its getView reruns populateGroup and rebinds these rows.
     */
    private SoundtrackCategoryAdapter categoryAdapter;

    private List<Song> items = null;
    private PlayerControllerView listener;
    /**
     * Set by play and pause clicks on any row of this adapter. updateViewState reads it only for
     * the row whose song is the current soundtrack.
     */
    private boolean playing = false;

    public SoundtrackDetailsAdapter(Context c, List<Song> items, Context itemContext,
                                    PlayerControllerView listener,
                                    SoundtrackCategoryAdapter categoryAdapter) {
        this.context = c;
        this.itemContext = itemContext;
        this.items = items;
        this.categoryAdapter = categoryAdapter;
        setListener(listener);
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        Log.i("FlySoundtrackDetailsAdapter", "getView");
        if (vi == null) {
            vi = inflater.inflate(R.layout.fly_player_soundtrack_details_list_row, null);
            DetailsViewHolder vh = new DetailsViewHolder();
            vh.titleView = (TextView) vi.findViewById(R.id.song_title);
            vh.durationView = (TextView) vi.findViewById(R.id.song_duration);
            vh.playButton = (ImageView) vi.findViewById(R.id.song_play_image);
            vh.pauseButton = (ImageView) vi.findViewById(R.id.song_pause_image);
            vh.downloadButton = (ImageView) vi.findViewById(R.id.song_download_image);
            vh.cancelButton = (ImageView) vi.findViewById(R.id.song_cancel_download_image);
            vh.progressBar = (ProgressBar) vi.findViewById(R.id.song_download_progressBar);

            vi.setTag(vh);
        }

        // Alternates row colours by position parity: even positions get the cell background colour
        // and odd positions get fly_color_black_90.
        if (position % 2 == 0) {
            vi.setBackgroundColor(context.getResources().getColor(R.color.fly_cell_background_color));
        } else {
            vi.setBackgroundColor(context.getResources().getColor(R.color.fly_color_black_90));
        }

        DetailsViewHolder holder = (DetailsViewHolder) vi.getTag();
        final View rowView = vi;
        final Song song = items.get(position);
        holder.titleView.setText(song.getName());
        holder.durationView.setText(song.getDuration());

        //updates song status
        song.refreshStatus(listener, itemContext);
        // Must come after refreshStatus, so the controls reflect the status just refreshed rather
        // than the status from this view's previous binding.
        updateViewState(holder, song, vi);

        // Built anew on each bind and set on both the play button and the whole row. This replaces
        // the handlers of a recycled view's previous song. It acts only for a downloaded song, and
        // for other statuses the row and play button are also disabled.
        View.OnClickListener playClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (song.getStatus().equals("STATUS_DOWLOADED")) {
                    //update listeners admin that we should play
                    for (PlayerControllerListener listener : getListener().getListeners()) {
                        listener.onSoundtrackPlay(song);
                    }
                    //update view states
                    holder.playButton.setVisibility(View.INVISIBLE);
                    holder.pauseButton.setVisibility(View.VISIBLE);

                    playing = true;

                    // Set before the notify calls below, because updateViewState compares each
                    // row's song UUID with this current soundtrack to choose green text and the
                    // pause button.
                    getListener().getPlayerControllerSoundtracksOverlayView().setCurrentSoundtrack(song);

                    notifyDataSetChanged();
                    // Redrawing the category adapter rebinds rows in every visible category. This
                    // clears the green highlight from a song played earlier in another category.
                    categoryAdapter.notifyDataSetChanged();
                }
            }
        };

        holder.playButton.setOnClickListener(playClick);
        vi.setOnClickListener(playClick);

        holder.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //update listeners admin that we should pause
                for (PlayerControllerListener listener : getListener().getListeners()) {
                    listener.onSoundtrackPause(song);
                }
                //update view states
                holder.playButton.setVisibility(View.VISIBLE);
                holder.pauseButton.setVisibility(View.INVISIBLE);

                // Unlike play, pause requests no redraw. Only this row's buttons change until the
                // next bind.
                playing = false;
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A download starts only from the not-downloaded state, so taps while a download
                // is running do nothing here.
                if (song.getStatus().equals("STATUS_NOT_DOWLOADED")) {
                    song.startDownloading(getListener());
                    // Redraws from whatever status the song reports after startDownloading.
                    updateViewState(holder, song, rowView);
                }
            }
        });


        holder.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelDownload(holder, song, rowView);
            }
        });


        holder.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the progress bar cancels the download the same way the cancel button
                // does.
                cancelDownload(holder, song, v);
            }
        });

        return vi;
    }

    /**
     * Cancels only a song that is downloading. The status is reset and the row redrawn before
     * song.cancelDownload runs, so the row already shows the download button whatever that call
     * does next.
     */
    public void cancelDownload(DetailsViewHolder holder, Song song,
                               View finalConvertView) {
        if (song.getStatus().equals("STATUS_DOWLOADING")) {
            song.setStatus("STATUS_NOT_DOWLOADED");
            updateViewState(holder, song, finalConvertView);
            song.cancelDownload();
        }
    }

    /**
     * Sets visibility, enabled state and text colour of the controls from the song's status
     * string. Each case sets these itself because recycled rows carry the previous song's state.
     * An unrecognised status leaves the row's controls as they were. The apply button is toggled
     * afterwards for every status.
     */
    public void updateViewState(DetailsViewHolder holder, Song song, View finalConvertView) {
        switch (song.getStatus()) {
            case "STATUS_NOT_DOWLOADED":
                holder.playButton.setVisibility(View.VISIBLE);
                // Play stays visible but dimmed to 30 percent opacity and disabled. The row itself
                // is also disabled, so tapping it does not reach the play handler.
                holder.playButton.setAlpha(0.3f);
                holder.playButton.setEnabled(false);
                holder.pauseButton.setVisibility(View.INVISIBLE);
                finalConvertView.setEnabled(false);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setEnabled(true);
                holder.cancelButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.titleView.setTextColor(context.getResources().getColor(R.color.fly_color_white));
                holder.durationView.setTextColor(context.getResources().getColor(R.color.fly_color_white));
                break;
            case "STATUS_DOWLOADED":
                // Visibility of the play button is left to the current-song check below.
                holder.playButton.setAlpha(1.00f);
                holder.playButton.setEnabled(true);
                finalConvertView.setEnabled(true);
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.cancelButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                // The null check comes first; with no current soundtrack, every downloaded row is
                // drawn white with the play button showing.
                if (getListener().getPlayerControllerSoundtracksOverlayView().getCurrentSoundtrack() != null
                        && getListener().getPlayerControllerSoundtracksOverlayView().getCurrentSoundtrack().getUuid().equals(song.getUuid())) {

                    holder.titleView.setTextColor(context.getResources().getColor(R.color.fly_color_green));
                    holder.durationView.setTextColor(context.getResources().getColor(R.color.fly_color_green));

                    // Only the current song's row can show pause, and only while this adapter's
                    // playing flag is set.
                    if (playing) {
                        holder.playButton.setVisibility(View.INVISIBLE);
                        holder.pauseButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.playButton.setVisibility(View.VISIBLE);
                        holder.pauseButton.setVisibility(View.INVISIBLE);
                    }

                } else {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.fly_color_white));
                    holder.durationView.setTextColor(context.getResources().getColor(R.color.fly_color_white));
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.pauseButton.setVisibility(View.INVISIBLE);
                }
                break;
            case "STATUS_DOWLOADING":
                holder.playButton.setVisibility(View.VISIBLE);
                holder.playButton.setAlpha(0.30f);
                holder.playButton.setEnabled(false);
                holder.pauseButton.setVisibility(View.INVISIBLE);
                finalConvertView.setEnabled(false);
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setEnabled(true);
                holder.titleView.setTextColor(context.getResources().getColor(R.color.fly_color_white));
                holder.durationView.setTextColor(context.getResources().getColor(R.color.fly_color_white));
                break;
        }

        // Depends only on whether the overlay has any current soundtrack, not on this row, and is
        // re-applied on every row bind.
        if (getListener().getPlayerControllerSoundtracksOverlayView().getCurrentSoundtrack() == null) {
            getListener().getPlayerControllerSoundtracksOverlayView().disableApplyButton();
        } else {
            getListener().getPlayerControllerSoundtracksOverlayView().enableApplyButton();
        }
    }

    public PlayerControllerView getListener() {
        return listener;
    }

    public void setListener(PlayerControllerView listener) {
        this.listener = listener;
    }

}
