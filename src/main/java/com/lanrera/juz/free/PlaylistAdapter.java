/*
 * Binds each track of a Playlist to a row inflated from the given layout. Each row shows the
 * track's title, in bold for the current track, its parsed publication date and the label of its
 * cache status. Setting a new playlist or cache manager redraws every row. Taps and long presses
 * go to the screen's listeners with the row's adapter position at the time of the event, not the
 * position it was bound at.
 */
package com.lanrera.juz.free;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Date;

/**
 * The rows of a podcast's list screen: each shows its track's title, date and cache status. A tap
 * opens the track; a long press asks the screen for the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int index);
  }

  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int index);
  }

  /**
   * Looks up the row's three text views once per inflated row, so binding does not search the row
   * again.
   */
  static class RowHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView date;
    final TextView status;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      date = (TextView) row.findViewById(R.id.row_date);
      status = (TextView) row.findViewById(R.id.row_status);
    }
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;
  private CacheManager cacheManager;

  public PlaylistAdapter(Context context, ItemClickListener clickListener,
      ContextMenuListener menuListener, Playlist playlist, CacheManager cacheManager,
      int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.cacheManager = cacheManager;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The rows ask the cache for each track's status; null while it is not bound. */
  public void setCacheManager(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
    notifyDataSetChanged();
  }

  public Object getItem(int position) {
    // Null when there is no playlist or the position is outside it.
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // With no playlist the list has no rows, so onBindViewHolder is not asked to bind while
    // playlist is null.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(final RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.title.setTypeface(null,
        playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    // A missing or unreadable date leaves the date text empty instead of showing the raw feed
    // text.
    Date date = DateParser.parse(item.pubDate);
    holder.date.setText(date == null ? "" : DateUtils.formatDateTime(context, date.getTime(),
        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
    // While no cache manager is set, the status column stays blank.
    holder.status.setText(cacheManager == null ? ""
        : cacheManager.getStatus(item.uri).getLabel(context));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read when the click happens because rows can move after binding. It can
        // be RecyclerView.NO_POSITION (-1) while a change is pending.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        // Uses the same click-time position as the tap, so the menu is built for the track the row
        // shows now.
        menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
  }
}
