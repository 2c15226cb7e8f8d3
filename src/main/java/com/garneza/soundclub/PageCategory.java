/*
 * Home page showing a two-column grid of ten sound categories, each with a cover image read from
 * the app assets and a localized name. Tapping a cover opens that category's sound list.
 * onFinishInflate builds the grid around an empty list shared with the adapter, and refresh
 * rebuilds that list through loadCategories and redraws. The nested decoration puts a one-pixel
 * gap under every cell and to the left of cells outside the first column. destroy tears down an ad
 * view when one is present.
 */
package com.garneza.soundclub;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneza.soundclub.content.CategoryIndexObject;
import com.garneza.soundclub.player.Category;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageCategory extends AbstractHomeSubPage {

    private static final String TAG = PageCategory.class.getSimpleName();
    private TextView labelView;
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private List<CategoryIndexObject> categories;
    private AdView adView;
    private AdRequest adRequest;

    public PageCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        labelView = (TextView) findViewById(R.id.category_label);
        recyclerView = (RecyclerView) findViewById(R.id.category_rv);
        // Two spans make a two-column grid. setHasFixedSize tells RecyclerView that content
        // changes do not change the view's own size.
        int spanCount = 2;
        GridLayoutManager glm = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(glm);
        recyclerView.setHasFixedSize(true);
        // The adapter keeps this same list, so refresh changes its contents in place and notifies.
        categories = new ArrayList<>();
        adapter = new CategoryAdapter(categories);
        recyclerView.setAdapter(adapter);
        // Spacing of 1 pixel between cells.
        CategoryAdapter.SpacingDecoration spacing = new CategoryAdapter.SpacingDecoration(1, 1);
        recyclerView.addItemDecoration(spacing);
    }

    @Override
    public void refresh() {
        // Making the label focusable in touch mode and requesting focus moves focus onto the label
        // at the top of the page.
        labelView.setFocusable(true);
        labelView.setFocusableInTouchMode(true);
        labelView.requestFocus();
        // The list is replaced, so each refresh shows the ten entries once.
        categories.clear();
        categories.addAll(loadCategories());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageSelected(boolean selected) {
    }

    /**
     * Builds one entry per category id from 0 to 9, matching each id against the Category
     * constants to choose its cover asset. It then sets the title from SoundStore and decodes the
     * cover bitmap. An IOException while opening or reading is printed and the entry is still
     * added, with the title or cover left unset depending on where it failed.
     */
    private List<CategoryIndexObject> loadCategories() {
        List<CategoryIndexObject> result = new ArrayList<>();
        int coverCount = 10;
        for (int i = 0; i < coverCount; i++) {
            CategoryIndexObject categoryIndex = new CategoryIndexObject();
            categoryIndex.categoryId = i;
            BufferedInputStream buffIn = null;
            try {
                if (i == Category.CATEGORY_RAIN) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_rain.jpg"));

                } else if (i == Category.CATEGORY_WHITENOISE) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_whitenoise.jpg"));

                } else if (i == Category.CATEGORY_MEDITATION) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_meditation.jpg"));

                } else if (i == Category.CATEGORY_WATER) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_water.jpg"));

                } else if (i == Category.CATEGORY_ANIMAL) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_animal.jpg"));

                } else if (i == Category.CATEGORY_THUNDER) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_thunder.jpg"));

                } else if (i == Category.CATEGORY_CITY) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_city.jpg"));

                } else if (i == Category.CATEGORY_FIRE) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_fire.jpg"));

                } else if (i == Category.CATEGORY_WIND) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_wind.jpg"));

                } else if (i == Category.CATEGORY_BABYSLEEP) {

                    buffIn = new BufferedInputStream(getResources().getAssets().open("category_idx_babysleep.jpg"));

                }
                categoryIndex.title = SoundStore.getCategoryName(getResources(), categoryIndex.categoryId);
                // decodeStream returns null for data it cannot decode, which leaves the cover
                // empty.
                categoryIndex.cover = BitmapFactory.decodeStream(buffIn);
                // The stream is closed only after decoding finishes.
                buffIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            result.add(categoryIndex);
        }
        return result;
    }

    @Override
    public void destroy() {
        destroyAdView();
    }

    private void destroyAdView() {
        // Clears the request and listener, destroys the ad, detaches it from this layout and nulls
        // the field, so a second call does nothing.
        if (adView != null) {
            adRequest = null;
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroyDrawingCache();
            adView.destroy();
            removeView(adView);
            adView = null;
        }
    }

    /**
     * Raw-typed adapter, so onBindViewHolder casts every holder to CategoryViewHolder, which
     * createHolder always returns.
     */
    static class CategoryAdapter extends RecyclerView.Adapter {

        public List<CategoryIndexObject> categories = null;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((CategoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public CategoryAdapter(List<CategoryIndexObject> categories) {
            this.categories = categories;
        }

        public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category_index_cover, parent, false);
            return new CategoryViewHolder(v);
        }

        public void bindHolder(CategoryViewHolder holder, final int position) {
            // Each bind sets the title, the decoded cover and a fresh click listener on the cover.
            holder.title.setText(categories.get(position).title);
            holder.cover.setImageBitmap(categories.get(position).cover);
            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the category's sound list, passing its id under the category extra.
                    Intent intent = new Intent(v.getContext(), SoundsByCategoryActivity.class);
                    // position is captured when the row is bound; it stays correct because each
                    // refresh refills the list in the same order and the whole set is redrawn.
                    intent.putExtra("category", categories.get(position).categoryId);
                    v.getContext().startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list gives 0 rows.
            return categories == null ? 0 : categories.size();
        }

        /**
         * Looks up the cover and title views once per inflated row.
         */
        class CategoryViewHolder extends RecyclerView.ViewHolder {
            public ImageView cover;
            public TextView title;

            public CategoryViewHolder(View view) {
                super(view);
                cover = (ImageView) view.findViewById(R.id.category_cover);
                title = (TextView) view.findViewById(R.id.category_title);
            }
        }

        /**
         * Gives every cell a bottom gap, and a left gap to cells outside the first column.
         */
        static class SpacingDecoration extends RecyclerView.ItemDecoration {
            private int spacing;

            public SpacingDecoration(int spacing, int groupSize) {
                this.spacing = spacing;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = 0;
                outRect.bottom = spacing;
                // Relies on the grid layout manager set in onFinishInflate. With 2 spans and
                // spacing 1, position 0 gets left 0, position 1 gets left 1 and position 2 gets
                // left 0, each with bottom 1.
                GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
                int spanCount = layoutManager.getSpanCount();
                int itemPosition = parent.getChildAdapterPosition(view);
                // Only items after the first column get a left gap
                if (itemPosition % spanCount == 0) {
                    outRect.left = 0;
                    outRect.right = 0;
                } else {
                    outRect.left = spacing;
                    outRect.right = 0;
                }
            }
        }
    }
}
