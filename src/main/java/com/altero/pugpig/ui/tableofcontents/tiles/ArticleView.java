/*
 * Builds a square card tile for one article: it resolves colours and font from the current theme,
 * lets the article's own colours override them, inflates the card layout, sets the title and asks
 * the delegate to load the image. The article's page token is stored as the view tag, and
 * updateCard later compares it with the selected token to switch between selection and normal
 * colours.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;

public class ArticleView extends LinearLayout
{
    private CardView _cardView;
    private TextView _title;
    /**
     * These colours and the font are resolved once in the article constructor; updateCard only
     * chooses between them.
     */
    private int _articleBackgroundColor;
    private int _selectionBackgroundColor;
    private int _selectionTextColor;
    private int _articleTextColor;
    private Font _articleFont;

    /**
     * The plain constructors leave the card and title unset, so updateCard works only on views
     * built with the article constructor.
     */
    public ArticleView(Context context)
    {
        super(context);
    }

    public ArticleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ArticleView(Context context, Article article, RecyclerViewDelegate recyclerViewDelegate)
    {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        PPTheme theme = PPTheme.currentTheme();
        _articleBackgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        _selectionBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
        // Each text colour is resolved against the background colour it will be drawn on.
        _selectionTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.SelectionTextColor"), _selectionBackgroundColor);
        _articleTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Article.TextColor"), _articleBackgroundColor);
        // The default font size is 14 divided by the display scale.
        _articleFont = theme.fontForKey("TableOfContents.Article.Font", (14.0f/theme.displayScale()));

        setTag(article.token());

        // Article.NO_COLOR is the "no override" value for article colours; any other value, even fully
        // transparent, replaces the theme colour.
        if (article.color() != Article.NO_COLOR)
        {
            _articleTextColor = article.color();
        }
        if (article.backgroundColor() != Article.NO_COLOR)
        {
            _articleBackgroundColor = article.backgroundColor();
        }

        // The same item height dimension sets both width and height, giving a square tile with
        // fixed 10 px margins.
        int size = (int) getResources().getDimension(R.dimen.article_item_height);
        LayoutParams itemParams = new LinearLayout.LayoutParams(size, size);
        itemParams.setMargins(10,10,10,10);
        setLayoutParams(itemParams);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tableofcontents_tiled_article_item, this, true);

        _cardView = (CardView) findViewById(R.id.card_view);

        // The layout is expected to give the card a RelativeLayout as first child, whose own first
        // child is the image view loaded below.
        RelativeLayout cardViewGroup = (RelativeLayout) _cardView.getChildAt(0);

        _title = getTitleTextView(cardViewGroup);
        _title.setText(article.title());

        //ImageView
        if (recyclerViewDelegate != null) {
            // The image is requested at 100 by 50, scaled to display density; with no delegate the
            // image view is left as inflated.
            recyclerViewDelegate.loadImageViewForPageNumber((ImageView) cardViewGroup.getChildAt(0), article.pageNumber(), new Size(theme.scaleToDisplayDensity(100.0f), theme.scaleToDisplayDensity(50.0f)));
        }
    }

    /**
     * Looks up article_title, then section_title, then scans children from index 1, skipping index
     * 0 where the image sits. With only one child it returns null; if no scanned child is a
     * TextView, the last child is cast and the cast throws.
     */
    public static TextView getTitleTextView(RelativeLayout cardViewGroup) {
        View textView = cardViewGroup.findViewById(R.id.article_title);
        if (textView == null){
            textView = cardViewGroup.findViewById(R.id.section_title);
        }
        if (textView == null){
            //This is really a backup just in case the id hasn't been set correctly.
            for (int i=1; i<cardViewGroup.getChildCount(); i++){
                textView = cardViewGroup.getChildAt(i);
                if (textView instanceof TextView) {
                    break;
                }
            }
        }

        return (TextView)textView;
    }

    public void updateCard(PPUniquePageToken selectedToken)
    {
        PPUniquePageToken token = (PPUniquePageToken)getTag();

        // An untagged view never shows as selected.
        if (token != null && token.equals(selectedToken))
        {
            _cardView.setCardBackgroundColor(_selectionBackgroundColor);
            _title.setTextColor(_selectionTextColor);
        }
        else
        {
            _cardView.setCardBackgroundColor(_articleBackgroundColor);

            _title.setTextColor(_articleTextColor);
        }

        // The font is applied on every update, whichever colour pair was chosen.
        _title.setTypeface(_articleFont.typeface);
        _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, _articleFont.size);
    }
}
