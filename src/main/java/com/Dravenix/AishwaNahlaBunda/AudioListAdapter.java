/*
 * Binds a Playlist to RecyclerView rows. Each row shows the title (or the uri when untitled), a
 * mark when the row is the current index, and a status text from the map that AudioCacheService
 * registered for audio_cache.dat. Click and long-press listeners are attached once per holder and
 * read the position when the event happens. The cache commands depend on the entry's cached flag,
 * its status and its stored progress, and the screen handles the chosen items.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title, current-track mark and cache state. A tap selects the
 * track; a long press opens the context menu that the screen fills, followed by the cache commands
 * (groups 11-19, item id = position) for a downloadable track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface PlaylistSelectionListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistContextListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Must equal AudioService's file name, because both read the same registered map.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final PlaylistSelectionListener selectionListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, PlaylistSelectionListener selectionListener,
                            PlaylistContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Rows read the current index and the cache status only when bound, so a change there also
     * needs a notify call before it shows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at creation, so it stays
                // correct after rows move.
                selectionListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                final int position = holder.getAdapterPosition();
                // The screen's own items come first, and addCacheCommands appends the cache
                // commands below them.
                contextListener.populateContextMenu(menu, position);
                addCacheCommands(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        // getItem gives null when there is no playlist; the row then keeps whatever it showed when
        // last bound.
        if (item == null) {
            return;
        }
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        holder.status.setText(statusText(item.uri));
    }

    private String statusText(String uri) {
        // Read on every bind; until the map is registered, every row shows no status.
        final AudioCacheMap map = AudioCacheService.lookupMap(CACHE_FILE);
        if (map == null) {
            return "";
        }
        final CacheItem.Status status = map.getStatus(uri);
        // The order of checks sets the priority: QUEUED and DOWNLOADING beat the cached flag, and
        // a cached file or DOWNLOADED beats ERROR.
        if (status == CacheItem.Status.QUEUED) {
            return context.getString(R.string.track_status_queued);
        } else if (status == CacheItem.Status.DOWNLOADING) {
            return context.getString(R.string.track_status_downloading);
        } else if (map.hasFile(uri) || status == CacheItem.Status.DOWNLOADED) {
            return context.getString(R.string.track_status_downloaded);
        } else if (status == CacheItem.Status.ERROR) {
            return context.getString(R.string.track_status_error);
        }
        return "";
    }

    /** The cache commands a downloadable, non-stream track offers in its cache state. */
    private void addCacheCommands(ContextMenu menu, int position) {
        final AudioItem item = getItem(position);
        // Only FILE tracks get cache commands; other tracks still show the screen's items.
        if (item == null || !item.isDownloadable() || item.type.isStream()) {
            return;
        }
        final AudioCacheMap map = AudioCacheService.lookupMap(CACHE_FILE);
        // Without a registered map the entry is blank, which offers the two download commands.
        final CacheItem entry = (map != null) ? map.getItem(item.uri) : CacheItem.empty();
        // QUEUED and DOWNLOADING both count as in progress, so a queued track can be cancelled but
        // not queued again.
        final boolean downloading = entry.status == CacheItem.Status.QUEUED
                || entry.status == CacheItem.Status.DOWNLOADING;
        // Example: an entry that is QUEUED and not cached offers only cancel (13). A cached entry
        // with progress 45000 on the current row offers play (14), pause (16), stop (17), reset
        // (18) and delete (19).
        if (!entry.cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (entry.cached) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Pause and stop appear on the current row whatever the player's state.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset appears only once a position above zero has been stored.
        if (entry.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (entry.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Holds the three views so binding needs no lookups; the layout given as rowLayoutRes must
     * contain row_title, row_current and row_status.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View current;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            current = row.findViewById(R.id.row_current);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }
}
