/*
 * Backs a list of saved places: setItems copies the full list, setQuery trims a filter text, and
 * both rebuild the shown subset through applyFilter, which calls SavedPlace.matchesQuery for each
 * place and then notifies the view. getCount, getItem and getItemId read only the shown subset, so
 * positions index the filtered list, while totalCount and countFavorites read the full list. At
 * most one row is selected at a time, and it is held by its id, so the selection survives
 * refiltering. getView paints that row with the selected colour and shows its action bar, whose
 * buttons call the listener.
 */
package app.geo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.map.pocket.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.history.SavedPlace;

/**
 * 历史地点列表：按关键字过滤，收藏显示星标，选中的行高亮并露出操作条
 * （重命名 / 收藏 / 复制 / 删除）。点一行选中它（选择模式下）并回调 onItemClick，长按切换选中。
 */
public class FavoriteAdapter extends BaseAdapter {

    public interface Listener {
        void onItemClick(SavedPlace item);

        void onFavorite(SavedPlace item);

        void onDelete(SavedPlace item);

        /** 复制坐标 */
        void onCopy(SavedPlace item);

        void onRename(SavedPlace item);
    }

    private final Context context;
    private final int layoutRes;
    private final int starColor;
    private final int selectedColor;
    private final Listener listener;
    /**
     * Full list as last given to setItems; shownItems is rebuilt from it on every item or filter
     * change and keeps its order.
     */
    private final List<SavedPlace> allItems = new ArrayList<>();
    private final List<SavedPlace> shownItems = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private String query = "";
    /**
     * Id of the selected place, or -1 for none. Comparing ids rather than positions keeps the
     * highlight on the same place when the filter changes.
     */
    private int selectedId = -1;
    /**
     * Affects only plain row clicks through onItemClick; a long press toggles selection whatever
     * this flag says.
     */
    private boolean selectionMode;

    public FavoriteAdapter(Context context, int layoutRes, int starColor, int selectedColor, Listener listener) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.starColor = starColor;
        this.selectedColor = selectedColor;
        this.listener = listener;
    }

    public void setItems(List<SavedPlace> items) {
        allItems.clear();
        // A null list leaves the adapter empty rather than failing.
        if (items != null) allItems.addAll(items);
        applyFilter();
    }

    /** 空白查询等于不过滤 */
    public void setQuery(String text) {
        query = text == null ? "" : text.trim();
        applyFilter();
    }

    public void setSelectionMode(boolean enabled) {
        // Does not refresh the view or clear an existing selection; it only changes what the next
        // row click does.
        selectionMode = enabled;
    }

    public void clearSelection() {
        selectedId = -1;
        notifyDataSetChanged();
    }

    public int totalCount() {
        return allItems.size();
    }

    public int countFavorites() {
        int count = 0;
        for (SavedPlace place : allItems) {
            if (place.favorite) count++;
        }
        return count;
    }

    /** 点行：选择模式下切换选中，然后交给 listener */
    public void onItemClick(int position) {
        SavedPlace item = getItem(position);
        // The selection changes before the listener sees the click.
        if (selectionMode) toggleSelection(item);
        if (listener != null) listener.onItemClick(item);
    }

    private void toggleSelection(SavedPlace item) {
        // Selecting the already selected id clears it: with selectedId 7, item 7 gives -1 and item
        // 9 gives 9. Any earlier selection is dropped, so only one row shows actions.
        selectedId = selectedId == item.id ? -1 : item.id;
        notifyDataSetChanged();
    }

    private void applyFilter() {
        shownItems.clear();
        for (SavedPlace place : allItems) {
            if (place.matchesQuery(query)) shownItems.add(place);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public SavedPlace getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the place id widened to long, not the position, so ids stay stable across
        // filtering.
        return shownItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is passed. Every view property below is set in both
        // cases, so nothing from the row's previous place carries over.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutRes, parent, false);
        final SavedPlace item = getItem(position);
        boolean selected = item.id == selectedId;
        // 文字用选中色的不透明版：浅色页上是深字，深色面板上是浅字
        int textColor = selectedColor | 0xFF000000;

        TextView name = view.findViewById(R.id.favorite_name);
        name.setText(item.label);
        name.setTextColor(textColor);
        TextView info = view.findViewById(R.id.favorite_info);
        // createdAt is multiplied by 1000, so it is taken as seconds since the epoch; the pattern
        // and default locale are fixed when the adapter is built.
        info.setText(item.getCompactCoordinates() + " · " + timeFormat.format(new Date(item.createdAt * 1000L)));
        // Keeps the RGB of the text colour and replaces the alpha with 0x99, about 60 percent
        // opacity; for example, 0xFF202020 becomes 0x99202020.
        info.setTextColor((textColor & 0x00FFFFFF) | 0x99000000);
        TextView star = view.findViewById(R.id.favorite_star);
        star.setTextColor(starColor);
        star.setVisibility(item.favorite ? View.VISIBLE : View.GONE);

        view.setBackgroundColor(selected ? selectedColor : Color.TRANSPARENT);
        view.findViewById(R.id.favorite_actions).setVisibility(selected ? View.VISIBLE : View.GONE);
        TextView favorite = view.findViewById(R.id.favorite_toggle);
        favorite.setText(item.favorite ? "取消收藏" : "收藏");
        // Handlers are rebound on every getView, so a recycled row always acts on the place it now
        // shows.
        favorite.setOnClickListener(v -> listener.onFavorite(item));
        view.findViewById(R.id.favorite_rename).setOnClickListener(v -> listener.onRename(item));
        view.findViewById(R.id.favorite_copy).setOnClickListener(v -> listener.onCopy(item));
        view.findViewById(R.id.favorite_delete).setOnClickListener(v -> listener.onDelete(item));

        // A row click goes through onItemClick with this position, which reads the item again from
        // the shown list.
        view.setOnClickListener(v -> onItemClick(position));
        view.setOnLongClickListener(v -> {
            // Long press toggles selection even outside selection mode and does not call the
            // listener. Returning true consumes the press, so no click follows.
            toggleSelection(item);
            return true;
        });
        return view;
    }
}
