/*
 * Gives RecyclerView items their outer padding and inner gaps, picking the rule from the layout
 * manager's type, its orientation and, for grids, the span count. Items on an outer edge get the
 * matching padding field. Gaps between neighbours are made from halves of spacing plus
 * verticalSpacing, or halves of it in horizontal staggered grids. With no layout manager or an
 * unknown one, the rect stays at the zero offsets the superclass sets.
 */
package ui.common;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Each side of a gap gets spacing / 2, so odd values lose a pixel: 15 gives 7 + 7 = 14.
     */
    public final int spacing;
    public final int verticalSpacing;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    /**
     * Read only by the horizontal linear rule.
     */
    public final boolean equalSpacing;
    /**
     * Not final and set by no constructor, so it is false unless assigned later; when true, both
     * grid rules give every item all four paddings.
     */
    public boolean uniformPadding;

    public SpacingItemDecoration(int spacingValue, int verticalSpacingValue) {
        this(spacingValue, verticalSpacingValue,
                0, 0, 0, 0, false);
    }

    public SpacingItemDecoration(int spacingValue, int verticalSpacingValue, boolean isEqualSpacing) {
        this(spacingValue, verticalSpacingValue,
                0, 0, 0, 0, isEqualSpacing);
    }


    /**
     * The int parameter fills the four padding fields only; it does not touch the boolean
     * uniformPadding field.
     */
    public SpacingItemDecoration(int spacingValue, int verticalSpacingValue, int uniformPadding, boolean isEqualSpacing) {
        this(spacingValue, verticalSpacingValue,
                uniformPadding, uniformPadding, uniformPadding, uniformPadding, isEqualSpacing);
    }

    public SpacingItemDecoration(int spacingValue,
                                 int verticalSpacingValue,
                                 int leftPadding,
                                 int topPadding,
                                 int rightPadding,
                                 int bottomPadding,
                                 boolean isEqualSpacing) {
        this.spacing = spacingValue;
        this.verticalSpacing = verticalSpacingValue;
        this.paddingLeft = leftPadding;
        this.paddingTop = topPadding;
        this.paddingRight = rightPadding;
        this.paddingBottom = bottomPadding;
        this.equalSpacing = isEqualSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Can be -1 (RecyclerView.NO_POSITION) for an item that is being removed; the rules below
        // treat it as an ordinary index.
        int itemPosition = parent.getChildAdapterPosition(view);
        int itemCount = 0;
        // Without an adapter itemCount is 0, so the "last item" tests compare against -1 and match
        // no real position.
        if (parent.getAdapter() != null) {
            itemCount = parent.getAdapter().getItemCount();
        }

        // GridLayoutManager is tested before LinearLayoutManager because it extends it and would
        // otherwise take the linear branch.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            final int columns = layoutManager.getSpanCount();
            if (GridLayoutManager.VERTICAL == layoutManager.getOrientation()) {
                // One span lays items out as a plain list, so the linear rules apply.
                if (columns == 1) {
                    applyVerticalLinearOffsets(outRect, itemPosition, itemCount);
                } else {
                    applyVerticalGridOffsets(outRect, itemPosition, itemCount, columns);
                }
            } else if (layoutManager.getOrientation() == GridLayoutManager.HORIZONTAL) {
                if (columns == 1) {
                    applyHorizontalLinearOffsets(outRect, itemPosition, itemCount);
                } else {
                    applyHorizontalGridOffsets(outRect, itemPosition, itemCount, columns);
                }
            }
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            if (LinearLayoutManager.VERTICAL == layoutManager.getOrientation()) {
                applyVerticalLinearOffsets(outRect, itemPosition, itemCount);
            } else if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                applyHorizontalLinearOffsets(outRect, itemPosition, itemCount);
            }
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) parent.getLayoutManager();
            final int columns = layoutManager.getSpanCount();
            if (StaggeredGridLayoutManager.VERTICAL == layoutManager.getOrientation()) {
                // Items fill the shortest span, so the column comes from the span the item was
                // placed in rather than from its adapter position.
                int spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
                if (spanIndex >= 0) {
                    // With 3 spans, position 7 placed in span 0 becomes 7 - 1 + 0 = 6, which the
                    // rule reads as first column. A negative span index, meaning none was assigned
                    // yet, keeps the adapter position.
                    itemPosition = itemPosition - itemPosition % columns + spanIndex;
                }
                applyVerticalStaggeredOffsets(outRect, itemPosition, itemCount, columns);
            } else {
                // The horizontal staggered rule gets the adapter position with no span correction.
                applyHorizontalStaggeredOffsets(outRect, itemPosition, itemCount, columns);
            }
        }
    }

    /**
     * Left and right are always the paddings. Only the first item gets paddingTop, and the gap
     * above each later item is verticalSpacing. With a single item, position 0 takes the first
     * branch, so paddingBottom is not applied.
     */
    public final void applyVerticalLinearOffsets(Rect outRect, int itemPosition, int itemCount) {
        if (itemPosition == 0) {
            outRect.set(paddingLeft, paddingTop, paddingRight, 0);
        } else if (itemPosition == itemCount - 1) {
            outRect.set(paddingLeft, verticalSpacing, paddingRight, paddingBottom);
        } else {
            outRect.set(paddingLeft, verticalSpacing, paddingRight, 0);
        }
    }

    public final void applyVerticalGridOffsets(Rect outRect, int itemPosition, int itemCount, int columns) {
        // Uniform padding gives every cell the same four paddings, so neighbouring cells are
        // separated by the sum of two paddings.
        if (uniformPadding) {
            outRect.set(paddingLeft, paddingTop, paddingRight, paddingBottom);
            return;
        }
        // 设置默认 0 ，注意其实值是基于传递进来的值在逻辑上再判断而已
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;

        // The row count is rounded up: 7 items in 3 columns give 2 + 1 = 3 rows, so items 6 and up
        // sit in the last row and get paddingBottom.
        int lines = (itemCount / columns) + (itemCount % columns == 0 ? 0 : 1);
        final int line = itemPosition / columns;
        // With 3 columns, position 3 gives 4 % 3 = 1 (first column) and position 5 gives 6 % 3 = 0
        // (last column). With 2 columns the middle branch is never reached.
        final int lineStart = ((itemPosition + 1) % columns);
        if (lineStart == 1) { // 行首
            left = paddingLeft;
            top = line == 0 ? paddingTop : verticalSpacing;
            right = spacing / 2;
            bottom = (line == lines - 1) ? paddingBottom : 0;
        } else if (lineStart == 0) { // 行尾
            left = spacing / 2;
            top = line == 0 ? paddingTop : verticalSpacing;
            right = paddingRight;
            bottom = (line == lines - 1 ? paddingBottom: 0);
        } else { // [2,columns-1]
            left = spacing / 2;
            top = line == 0 ? paddingTop : verticalSpacing;
            right = spacing / 2;
            bottom = line == lines - 1 ? paddingBottom: 0;
        }
        outRect.set(left, top, right, bottom);
    }

    /**
     * Every item gets paddingBottom, because bottom is set before the branches. The top row is
     * found by itemPosition < columns rather than by a row count.
     */
    public final void applyVerticalStaggeredOffsets(Rect outRect, int itemPosition, int itemCount, int columns) {
        int top = 0;
        int bottom = paddingBottom;
        int left = 0;
        int right = 0;

        // 第1行为 [0, columns-1]
        final int position = (itemPosition + 1) % columns;
        if (position == 1) { // 行首
            left = paddingLeft;
            top = (itemPosition < columns) ? paddingTop: verticalSpacing;
            right = spacing / 2;
        } else if (position == 0) { // 行尾
            left = spacing / 2;
            top = (itemPosition < columns) ? paddingTop : verticalSpacing;
            right = paddingRight;
        } else { // [2,columns-1]
            left = spacing / 2;
            top = (itemPosition < columns) ? paddingTop : verticalSpacing;
            right = spacing / 2;
        }
        outRect.set(left, top, right, bottom);

    }

    public final void applyHorizontalLinearOffsets(Rect outRect, int itemPosition, int itemCount) {
        // Every item, the two ends included, gets spacing / 2 on both sides in place of the end
        // paddings.
        if (equalSpacing) {
            outRect.set(spacing / 2, paddingTop, spacing / 2, paddingBottom);
            return;
        }

        // A lone item takes this branch, so its right side gets spacing / 2 rather than
        // paddingRight.
        if (itemPosition == 0) {
            outRect.set(paddingLeft, paddingTop, spacing / 2, paddingBottom);
        } else if (itemPosition == itemCount - 1) {
            outRect.set(spacing / 2, paddingTop, paddingRight, paddingBottom);
        } else {
            outRect.set(spacing / 2, paddingTop, spacing / 2, paddingBottom);
        }
    }

    /**
     * Horizontal grids fill each on-screen column top to bottom. Here line is the column index and
     * lineStart picks the row: the top row gets paddingTop, the bottom row paddingBottom, and
     * lower rows get verticalSpacing above. The first column gets paddingLeft and the last gets
     * paddingRight.
     */
    public final void applyHorizontalGridOffsets(Rect outRect, int itemPosition, int itemCount, int columns) {
        if (uniformPadding) {
            outRect.set(paddingLeft, paddingTop, paddingRight, paddingBottom);
            return;
        }
        // 设置默认 0 ，注意其实值是基于传递进来的值在逻辑上再判断而已
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;

        // 5 items across 2 spans give 3 on-screen columns; items 4 and up are in the last one.
        int lines = (itemCount / columns) + (itemCount % columns == 0 ? 0 : 1);
        final int line = itemPosition / columns;
        final int lineStart = ((itemPosition + 1) % columns);
        if (lineStart == 1) { // 行首
            left = line == 0 ? paddingLeft : spacing / 2;
            top = paddingTop;
            right = (line == lines - 1) ? paddingRight : spacing / 2;
            bottom = 0;
        } else if (lineStart == 0) { // 行尾
            left = line == 0 ? paddingLeft : spacing / 2;
            top = verticalSpacing;
            right = line == lines - 1 ? paddingRight : spacing / 2;
            bottom = paddingBottom;
        } else { // [2,columns-1]
            left = line == 0 ? paddingLeft : spacing / 2;
            top = verticalSpacing;
            right = line == lines - 1 ? paddingRight : spacing / 2;
            bottom = 0;
        }
        outRect.set(left, top, right, bottom);
    }

    /**
     * Right is always paddingRight. Left is paddingLeft only for the first columns positions. Rows
     * meet with verticalSpacing / 2 on each side, so a verticalSpacing of 10 gives a 5 + 5 gap,
     * while the first and last spans get the outer paddings.
     */
    public final void applyHorizontalStaggeredOffsets(Rect outRect, int itemPosition, int itemCount, int columns) {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = paddingRight;

        // 第1行为 [0, columns-1]
        final int position = (itemPosition + 1) % columns;
        if (position == 1) { // 行首
            left = (itemPosition < columns) ? paddingLeft : spacing / 2;
            top = paddingTop;
            bottom = verticalSpacing / 2;
        } else if (position == 0) { // 行尾
            left = (itemPosition < columns) ? paddingLeft : spacing / 2;
            top = verticalSpacing / 2;
            bottom = paddingBottom;
        } else { // [2,columns-1]
            left = (itemPosition < columns) ? paddingLeft : spacing / 2;
            top = verticalSpacing / 2;
            bottom = verticalSpacing / 2;
        }
        outRect.set(left, top, right, bottom);
    }

}
