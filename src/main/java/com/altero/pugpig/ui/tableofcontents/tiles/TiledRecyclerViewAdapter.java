/*
 * Supplies a RecyclerView with one row per section, binding each row to the article list stored
 * under that section's title. Callers fill the section list and the title map directly through the
 * accessors. Changing edit mode or the selected article redraws every row, and sections can be
 * reordered only while edit mode is on.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;
import java.util.Collections;

public class TiledRecyclerViewAdapter extends RecyclerView.Adapter<TiledRecyclerViewHolder> {
    protected final ArrayList<Section> _sections = new ArrayList<>();
    /**
     * Keyed by section title, so sections with identical titles share one list, and a title with
     * no entry binds null.
     */
    protected final SimpleArrayMap<String, ArrayList<Article>> _articles = new SimpleArrayMap<>();
    protected PPUniquePageToken selectedArticleToken;
    private boolean _editMode = false;
    protected final RecyclerViewDelegate _recyclerViewDelegate;


    public TiledRecyclerViewAdapter(RecyclerViewDelegate recyclerViewDelegate) {
        super();
        _recyclerViewDelegate = recyclerViewDelegate;
    }


    @Override
    public TiledRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the inflater applies no layout params from the root of
        // the XML.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tableofcontents_tiled_section_item, null);

        return new TiledRecyclerViewHolder(view, _recyclerViewDelegate);
    }


    @Override
    public void onBindViewHolder(TiledRecyclerViewHolder holder, int position) {
        Section section = sections().get(position);
        ArrayList<Article> articles = articles().get(section.title());
        holder.bindData(section, articles, _editMode, selectedArticleToken);
    }


    @Override
    public int getItemCount() {
        return sections().size();
    }


    public ArrayList<Section> sections() {
        return _sections;
    }


    public SimpleArrayMap<String, ArrayList<Article>> articles() {
        return _articles;
    }


    public void setEditMode(boolean editMode) {
        _editMode = editMode;
        notifyDataSetChanged();
    }


    /**
     * Moves one section by adjacent swaps and shifts the others by one; from 1 to 3 on [A,B,C,D]
     * gives [A,C,B,D] then [A,C,D,B]. Calls outside edit mode are ignored, and the article map is
     * untouched because it is keyed by title.
     */
    public void moveSection(int fromPosition, int toPosition) {
        if(!_editMode){
            return;
        }
        if (fromPosition > toPosition) {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(sections(), i, i - 1);
            }
        }
        else
        {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(sections(), i, i + 1);
            }
        }

        notifyDataSetChanged();
    }


    /**
     * A full refresh, since both the old and new selected tiles may sit in any row.
     */
    public void setSelectedArticle(PPUniquePageToken token) {
        selectedArticleToken = token;
        notifyDataSetChanged();
    }
}
