/*
 * Binds one table-of-contents section to a RecyclerView row: a themed title bar with an expand
 * icon and a drag handle, above a horizontal strip of article tiles. bindData sets colours,
 * rebuilds tiles when the holder gets a different Section, and records the requested edit mode as
 * a pending Enabling or Disabling state. The visible work waits until the strip is attached to a
 * window. Then updateSectionState runs the expand or collapse animation, and finishedExpanding
 * settles the pending state and swaps the icons. isExpanding blocks taps and defers updates while
 * an animation runs, and isClick decides whether an animation plays at full length or snaps.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;

public class TiledRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Enabling and Disabling are pending states; finishedExpanding turns them into Enabled and
     * Disabled when the section animation ends, and only then swaps the drag handle and expand
     * icon.
     */
    private enum EditModeState {
        Disabled,
        Enabled,
        Enabling,
        Disabling
    }

    /**
     * Global switch read in bindData: when true the article strip takes the section's background
     * instead of the theme's article-row colour.
     */
    public static boolean articleRowHasSameBgColorAsSection = false;

    private final TextView sectionTitle;
    private final ImageView expandImage;
    private final ImageView dragImage;
    private final HorizontalScrollView horizontalScrollView;
    private final LinearLayout linearLayout;
    private final RecyclerViewDelegate recyclerViewDelegate;
    /**
     * Theme section background, used whenever the bound Section has no colour of its own.
     */
    private int sectionBackgroundColor;

    /**
     * isAttached gates updateSectionState; isExpanding is true from the start of a section
     * animation until finishedExpanding; isClick marks a tap-driven animation so it plays at full
     * length, and finishedExpanding clears it.
     */
    private boolean isAttached = false;
    private boolean isExpanding = false;
    private boolean isClick = false;
    private EditModeState editModeState = EditModeState.Disabled;
    private PPUniquePageToken selectedArticleToken = null;
    private Section section = null;

    public TiledRecyclerViewHolder(View itemView, RecyclerViewDelegate recyclerViewDelegate) {
        super(itemView);

        sectionTitle = (TextView) itemView.findViewById(R.id.sectionTitle);
        expandImage = (ImageView) itemView.findViewById(R.id.expand_group);
        dragImage = (ImageView) itemView.findViewById(R.id.drag_section);
        horizontalScrollView = (HorizontalScrollView) itemView.findViewById(R.id.horizontal_list);
        linearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout);

        itemView.setOnClickListener(this);

        this.recyclerViewDelegate = recyclerViewDelegate;

        // Section state and tile selection are applied only on attach, so a row prepared by
        // bindData off screen animates and scrolls to its selected tile once shown.
        horizontalScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                isAttached = true;
                updateSectionState();
                updateArticleViews(null);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                isAttached = false;
            }
        });

        PPTheme theme = PPTheme.currentTheme();

        sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        PPTheme.setMaterialBackgroundColor(itemView, sectionBackgroundColor);

        // The theme text colour and the section background go through
        // PPTheme.colorForBackgroundColor, and the result also tints both icons.
        int textColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Section.TextColor"), sectionBackgroundColor);
        sectionTitle.setTextColor(textColor);
        // 22.0f is the fallback for the theme key; the size is then applied in pixels, not scaled
        // units.
        Font font = theme.fontForKey("TableOfContents.Section.Font", 22.0f);
        sectionTitle.setTypeface(font.typeface);
        sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, textColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, textColor));

        PPTheme.setMaterialBackgroundColor(horizontalScrollView, theme.colorForKey("TableOfContents.ArticleRow.BackgroundColor"));
    }

    /**
     * Prepares the row without animating; the animation and scroll run on the next attach of the
     * strip. articlesData is only read when the row has no tiles.
     */
    public void bindData(Section sectionData, ArrayList<Article> articlesData, boolean editMode, PPUniquePageToken selectedArticle) {
        selectedArticleToken = selectedArticle;

        // Article.NO_COLOR marks a colour the feed did not define
        int backgroundColor = sectionData.backgroundColor() != Article.NO_COLOR ? sectionData.backgroundColor() : sectionBackgroundColor;
        PPTheme.setMaterialBackgroundColor(itemView, backgroundColor);

        if (articleRowHasSameBgColorAsSection) {
            PPTheme.setMaterialBackgroundColor(horizontalScrollView, backgroundColor);
        }

        int textColor = sectionData.color() != Article.NO_COLOR ? sectionData.color() : PPTheme.colorForBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.Section.TextColor"), backgroundColor);
        sectionTitle.setTextColor(textColor);
        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, textColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, textColor));

        // Reference comparison: a recycled holder given another Section drops its tiles and sets a
        // pending state whatever the old one was. For the same section the state only changes when
        // it differs from the request, e.g. editMode true while Enabled stays Enabled.
        if (section != sectionData) {
            section = sectionData;
            linearLayout.removeAllViews();
            sectionTitle.setText(section.title());
            editModeState = editMode ? EditModeState.Enabling : EditModeState.Disabling;
        } else if (editMode && editModeState != EditModeState.Enabled) {
            editModeState = EditModeState.Enabling;
        } else if (!editMode && editModeState != EditModeState.Disabled) {
            editModeState = EditModeState.Disabling;
        }

        // Tiles are built only for an empty row, that is, on the first bind or after a section
        // change; rebinding the same section keeps the existing tiles even if articlesData
        // differs.
        if (linearLayout.getChildCount() == 0) {
            for (Article articleData : articlesData) {
                ArticleView view = new ArticleView(linearLayout.getContext(), articleData, recyclerViewDelegate);
                view.setOnClickListener(articleClicked);
                view.updateCard(selectedArticle);
                linearLayout.addView(view);
            }
        }
    }

    /**
     * While Enabling, the strip is animated as collapsed whatever the section's own flag says. If
     * an animation is still running, the update retries every 500 ms until isExpanding is false.
     */
    private void updateSectionState() {
        if (isAttached) {
            if (editModeState == EditModeState.Disabling) {
                showDragIcon(false);
            }

            if (!isExpanding) {
                boolean expanded = section.expanded() && editModeState != EditModeState.Enabling;
                animateIcon(expanded);
                animateSection(expanded);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateSectionState();
                    }
                }, 500);
            }
        }
    }

    /**
     * Rotates the expand icon only when it is visible, outside edit mode or while leaving it.
     * Without a tap the duration is 0, so a rebound row jumps straight to the right rotation.
     */
    private void animateIcon(boolean expanded) {
        if (editModeState == EditModeState.Disabled || editModeState == EditModeState.Disabling) {
            Animation animation;
            if (expanded) {
                animation = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_expand);
                if (!isClick) {
                    animation.setDuration(0);
                }
                expandImage.startAnimation(animation);
            } else {
                animation = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_collapse);
                if (!isClick) {
                    animation.setDuration(0);
                }
                expandImage.startAnimation(animation);
            }
        }
    }

    /**
     * Does nothing once Enabled, since the strip is already collapsed. Otherwise isExpanding stays
     * true until the animation end calls finishedExpanding.
     */
    private void animateSection(boolean expanded) {
        if (editModeState != EditModeState.Enabled) {
            isExpanding = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (expanded) {
                    // Circular reveal from the top-left corner, with the radius growing from 0 to
                    // the larger side; a 1080×400 strip grows to radius 1080.
                    int maxRadius = Math.max(horizontalScrollView.getWidth(), horizontalScrollView.getHeight());
                    Animator animation = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, 0, maxRadius);
                    if (!isClick) {
                        animation.setDuration(0);
                    }
                    animation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            finishedExpanding();
                        }
                    });

                    horizontalScrollView.setVisibility(View.VISIBLE);
                    animation.start();
                } else {
                    // Shrinks from the strip's width to 0 and sets it GONE only at the end, so the
                    // row height changes after the animation.
                    int initialRadius = horizontalScrollView.getWidth();
                    Animator animation = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, initialRadius, 0);
                    if (!isClick) {
                        animation.setDuration(0);
                    }
                    animation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            horizontalScrollView.setVisibility(View.GONE);
                            finishedExpanding();
                        }
                    });
                    animation.start();
                }
            } else {
                // Before Lollipop a scale animation is used, and its end is marked by posting
                // finishedExpanding after the animation's duration, which is 0 for non-tap
                // updates.
                Animation animation;
                if (expanded) {
                    animation = AnimationUtils.loadAnimation(horizontalScrollView.getContext(), R.anim.scale_expand);
                    if (!isClick) {
                        animation.setDuration(0);
                    }
                    horizontalScrollView.setVisibility(View.VISIBLE);
                    horizontalScrollView.startAnimation(animation);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishedExpanding();
                        }
                    }, animation.getDuration());
                } else {
                    animation = AnimationUtils.loadAnimation(horizontalScrollView.getContext(), R.anim.scale_collapse);
                    if (!isClick) {
                        animation.setDuration(0);
                    }
                    horizontalScrollView.startAnimation(animation);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            horizontalScrollView.setVisibility(View.GONE);
                            finishedExpanding();
                        }
                    }, animation.getDuration());
                }
            }
        }
    }

    /**
     * Clears both busy flags, then turns Enabling into Enabled with the drag handle shown, or
     * Disabling into Disabled with the expand icon shown.
     */
    private void finishedExpanding() {
        isExpanding = false;
        isClick = false;

        if (editModeState == EditModeState.Enabling) {
            editModeState = EditModeState.Enabled;
            showDragIcon(true);
        } else if (editModeState == EditModeState.Disabling) {
            editModeState = EditModeState.Disabled;
            showDragIcon(false);
        }
    }

    /**
     * A header tap toggles the section only when no animation runs and edit mode is fully
     * Disabled. The delegate hears of it before the animation starts.
     */
    @Override
    public void onClick(View view) {
        if (!isExpanding && editModeState == EditModeState.Disabled) {
            isClick = true;
            section.setExpanded(!section.expanded());

            recyclerViewDelegate.sectionExpand(section.title(), section.expanded());
            updateSectionState();
        }
    }

    /**
     * Selects and scrolls to the tapped tile, then hands its tag, cast to PPUniquePageToken, to
     * the delegate.
     */
    private final View.OnClickListener articleClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            updateArticleViews((ArticleView) view);

            if (recyclerViewDelegate != null) {
                recyclerViewDelegate.contentsItemClicked((PPUniquePageToken) view.getTag());
            }
        }
    };

    /**
     * With a tile, selection moves to that tile; with null, the current selection flags stay and
     * only the scroll and card refresh run.
     */
    private void updateArticleViews(final ArticleView articleSelected) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            final ArticleView articleView = (ArticleView) linearLayout.getChildAt(i);
            if (articleSelected != null) {
                articleView.setSelected(articleView.equals(articleSelected));
            }
            if (articleView.isSelected()) {
                if (articleView.getWidth() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Not laid out yet: scroll once it has been drawn
                    final ViewTreeObserver.OnDrawListener onDrawListener = new ViewTreeObserver.OnDrawListener() {
                        @Override
                        public void onDraw() {
                            final ViewTreeObserver.OnDrawListener listener = this;
                            // Removal and scroll are posted so they run after the draw pass rather
                            // than inside onDraw. Removing the listener makes the scroll happen
                            // once.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    articleView.getViewTreeObserver().removeOnDrawListener(listener);
                                    scrollTo(articleView);
                                }
                            });
                        }
                    };
                    articleView.getViewTreeObserver().addOnDrawListener(onDrawListener);
                } else {
                    scrollTo(articleView);
                }
            }

            articleView.updateCard(selectedArticleToken);
        }
    }

    /**
     * Places the tile's left edge half a tile width in from the strip's left: left 600 and width
     * 300 scroll to 450. A lone tile scrolls to its left edge.
     */
    private void scrollTo(ArticleView articleView) {
        float percentage = linearLayout.getChildCount() > 1 ? 0.5f : 0;
        horizontalScrollView.scrollTo(articleView.getLeft() - (int) (percentage * articleView.getWidth()), 0);
    }

    private void showDragIcon(boolean show) {
        expandImage.setVisibility(show ? View.GONE : View.VISIBLE);
        dragImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
