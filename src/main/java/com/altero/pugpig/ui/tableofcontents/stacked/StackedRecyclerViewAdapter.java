/*
 * Feeds a staggered-grid RecyclerView from one mixed list of Section and Article objects that the
 * fragment fills through items(). getItemViewType classifies each position by looking at its left
 * neighbour. onBindViewHolder sets the column span and then binds the holder for that type. The
 * selected token and the column count are adapter state that article holders read while binding;
 * both setters rebind everything. Card clicks and image loads go through the RecyclerViewDelegate.
 */
package com.altero.pugpig.ui.tableofcontents.stacked;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;

/**
 * Staggered-grid adapter over one flat list of Section headers and Article cards. Headers span all
 * columns; with showHero, the first article of each section (or of the list) is a full-width card.
 */
public class StackedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_ARTICLE = 1;
    private static final int VIEW_TYPE_HERO = 2;

    /**
     * Returned to callers without copying; whoever changes it must notify the adapter. Each
     * element must be a Section or an Article, or the casts in onBindViewHolder throw.
     */
    private final ArrayList<Object> _items = new ArrayList<>();
    private final RecyclerViewDelegate _recyclerViewDelegate;
    private final boolean _showHero;
    /**
     * Null means no card is highlighted.
     */
    private PPUniquePageToken _selectedArticleToken;
    /**
     * 0 until the fragment first sets it, so its first layout always installs a layout manager.
     */
    private int _numberOfColumns = 0;

    public StackedRecyclerViewAdapter(RecyclerViewDelegate recyclerViewDelegate, boolean showHero) {
        super();
        _recyclerViewDelegate = recyclerViewDelegate;
        _showHero = showHero;
    }

    public ArrayList<Object> items() {
        return _items;
    }

    public void setSelectedArticle(PPUniquePageToken token) {
        _selectedArticleToken = token;
        // Everything is rebound, because any visible card might have held the old selection.
        notifyDataSetChanged();
    }

    public int numberOfColumns() {
        return _numberOfColumns;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        _numberOfColumns = numberOfColumns;
        // A rebind is needed because hero image sizes are computed from the column count during
        // bind.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (_items.get(position) instanceof Section)
            return VIEW_TYPE_SECTION;
        // A hero is an article at position 0 or right after a section. For example, [Section A,
        // Art 1, Art 2, Section B, Art 3] makes positions 1 and 4 heroes and position 2 an
        // ordinary article.
        if (_showHero && (position == 0 || _items.get(position - 1) instanceof Section))
            return VIEW_TYPE_HERO;
        return VIEW_TYPE_ARTICLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SECTION)
            return new SectionViewHolder(parent.getContext());
        return new ArticleViewHolder(parent.getContext(), viewType == VIEW_TYPE_HERO);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputed from the current list, so it matches the holder's type only while the list is
        // unchanged since the holder was created.
        int viewType = getItemViewType(position);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams)
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(viewType != VIEW_TYPE_ARTICLE);

        if (holder instanceof SectionViewHolder)
            ((SectionViewHolder) holder).bind((Section) _items.get(position));
        else
            ((ArticleViewHolder) holder).bind((Article) _items.get(position));
    }

    private static ViewGroup.LayoutParams itemLayoutParams() {
        // Staggered-grid params are used so the span step in onBindViewHolder finds them. They
        // also extend MarginLayoutParams, which the article holder relies on when it casts them to
        // set margins.
        return new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static void applyFont(TextView textView, Font font) {
        if (font != null) {
            textView.setTypeface(font.typeface);
            // The font size is already in pixels, so COMPLEX_UNIT_PX stops Android from scaling it
            // again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView _title;
        private final int _backgroundColor;

        SectionViewHolder(Context context) {
            super(new TextView(context));
            PPTheme theme = PPTheme.currentTheme();
            _title = (TextView) itemView;
            _title.setLayoutParams(itemLayoutParams());
            int padding = (int) theme.scaleToDisplayDensity(8.0f);
            // The top padding is doubled, for example 16 dp against 8 dp on the other sides, to
            // separate a header from the cards above it.
            _title.setPadding(padding, padding * 2, padding, padding);
            _backgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
            applyFont(_title, theme.fontForKey("TableOfContents.Section.Font", 22.0f / theme.displayScale()));
        }

        void bind(Section section) {
            // 0x00010101 marks a colour the feed did not define
            int backgroundColor = section.backgroundColor() != Article.NO_COLOR ? section.backgroundColor() : _backgroundColor;
            PPTheme.setMaterialBackgroundColor(_title, backgroundColor);
            _title.setTextColor(section.color() != Article.NO_COLOR ? section.color()
                    : PPTheme.colorForBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.Section.TextColor"), backgroundColor));
            _title.setText(section.title());
        }
    }

    /**
     * Not static, because binding reads the adapter's selected token, column count and delegate.
     */
    private class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final boolean _hero;
        private final CardView _cardView;
        private final ImageView _image;
        private final TextView _sectionTag;
        private final TextView _title;
        private final TextView _summary;
        private final TextView _timestamp;
        private final int _articleBackgroundColor;
        private final int _selectionBackgroundColor;
        private final int _selectionTextColor;
        private final int _articleTextColor;
        /**
         * Holds the last bound article for onClick; it is null before the first bind.
         */
        private Article _article;

        ArticleViewHolder(Context context, boolean hero) {
            super(new CardView(context));
            _hero = hero;
            PPTheme theme = PPTheme.currentTheme();

            _cardView = (CardView) itemView;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemLayoutParams();
            int margin = (int) theme.scaleToDisplayDensity(4.0f);
            lp.setMargins(margin, margin, margin, margin);
            _cardView.setLayoutParams(lp);
            // Compat padding is turned off so the card's visible size follows only the margins set
            // above.
            _cardView.setUseCompatPadding(false);
            _cardView.setOnClickListener(this);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            _cardView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            _image = new ImageView(context);
            _image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            _image.setAdjustViewBounds(true);
            content.addView(_image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            int padding = (int) theme.scaleToDisplayDensity(8.0f);
            _sectionTag = addText(content, padding);
            _title = addText(content, padding);
            _summary = addText(content, padding);
            _timestamp = addText(content, padding);
            // addText gives each line top and side padding only; this bottom padding closes the
            // card under the last visible line.
            content.setPadding(0, 0, 0, padding);

            // The fallback size is larger for heroes (20 against 14) before the display-scale
            // division.
            Font articleFont = theme.fontForKey("TableOfContents.Article.Font", (hero ? 20.0f : 14.0f) / theme.displayScale());
            applyFont(_title, articleFont);
            if (articleFont != null) {
                // The title is set again as the bold variant of the same typeface that applyFont
                // just set.
                _title.setTypeface(articleFont.typeface, android.graphics.Typeface.BOLD);
                // Secondary lines use 80% of the title size; for example, a 14 px title gives 11.2
                // px.
                float small = articleFont.size * 0.8f;
                _sectionTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
                _summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
                _timestamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
            }
            _summary.setMaxLines(hero ? 4 : 3);
            _summary.setEllipsize(TextUtils.TruncateAt.END);

            _articleBackgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
            _selectionBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
            // The theme colours are resolved once per holder, so a theme change takes effect only
            // in newly created holders.
            _selectionTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.SelectionTextColor"), _selectionBackgroundColor);
            _articleTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Article.TextColor"), _articleBackgroundColor);
        }

        private TextView addText(LinearLayout content, int padding) {
            TextView textView = new TextView(content.getContext());
            textView.setPadding(padding, padding / 2, padding, 0);
            content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return textView;
        }

        private void setText(TextView textView, String text) {
            textView.setText(text);
            // A null or empty value hides the line entirely, so its padding leaves no blank gap.
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        void bind(Article article) {
            _article = article;

            setText(_sectionTag, article.sectionTag());
            setText(_title, article.title());
            setText(_summary, article.summary());
            setText(_timestamp, article.timestamp());

            // An article with a null token is never shown as selected.
            boolean selected = article.token() != null && article.token().equals(_selectedArticleToken);
            // Selection overrides the feed colours. Otherwise a feed colour wins over the theme
            // colour, and background and text are chosen separately.
            int backgroundColor = selected ? _selectionBackgroundColor
                    : (article.backgroundColor() != Article.NO_COLOR ? article.backgroundColor() : _articleBackgroundColor);
            int textColor = selected ? _selectionTextColor
                    : (article.color() != Article.NO_COLOR ? article.color() : _articleTextColor);
            _cardView.setCardBackgroundColor(backgroundColor);
            _sectionTag.setTextColor(textColor);
            _title.setTextColor(textColor);
            _summary.setTextColor(textColor);
            _timestamp.setTextColor(textColor);

            if (article.imageUrl() != null && _recyclerViewDelegate != null) {
                _image.setVisibility(View.VISIBLE);
                // Images are requested at 16:9. A hero multiplies the width by the column count:
                // for example, 300 px with 3 columns requests 900 x 506.25. Math.max keeps the
                // width when the column count is still 0.
                float width = PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_stacked_item_width);
                if (_hero)
                    width *= Math.max(1, _numberOfColumns);
                _recyclerViewDelegate.loadImageViewForPageNumber(_image, article.pageNumber(), new Size(width, width * 9.0f / 16.0f));
            } else {
                // Clearing the bitmap stops a recycled holder from showing the previous article's
                // image.
                _image.setImageBitmap(null);
                _image.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Guards against a click that arrives before any bind, or when no delegate is set.
            if (_article != null && _recyclerViewDelegate != null)
                _recyclerViewDelegate.contentsItemClicked(_article.token());
        }
    }
}
