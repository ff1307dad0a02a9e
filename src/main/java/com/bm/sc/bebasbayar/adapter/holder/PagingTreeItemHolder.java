/*
 * Renders one TreeNode as a pager: a row of first, previous, numbered, next and last buttons, plus
 * a status line with the current page, page count and total. createNodeView stores the node's
 * PagingData and views, then refreshPaging builds the buttons. A tap on an enabled button turns
 * its label into a page number. That page goes, with the parent node and user id, to the hosting
 * Context when it implements OnPageChange. onClick does not redraw the pager itself.
 */
package com.bm.sc.bebasbayar.adapter.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.ViewTagger;
import com.bm.sc.util.common.Var;
import com.unnamed.b.atv.model.TreeNode;

public class PagingTreeItemHolder extends TreeNode.BaseNodeViewHolder<PagingTreeItemHolder.PagingData> implements View.OnClickListener {

    /**
     * Labels of the navigation buttons; onClick tells them apart from page numbers by comparing
     * the tag text with these.
     */
    private final String firstBtn = "<<";
    private final String lastBtn = ">>";
    private final String nextBtn = ">";
    private final String prevBtn = "<";

    private final int disabledColor;
    private final int smallPadding;
    private final int textColor;

    private PagingData pagingData;
    private LinearLayout pagingHolder;
    private TextView pagingStatus;

    public PagingTreeItemHolder(Context context) {
        super(context);

        textColor = ResourcesCompat.getColor(context.getResources(), R.color.colorHeading2, null);
        disabledColor = ResourcesCompat.getColor(context.getResources(), R.color.colorDisable, null);

        // Used both as padding inside each button and as the button's side margins.
        smallPadding = (int) context.getResources().getDimension(R.dimen.bb_small_padding);
    }

    @Override
    public View createNodeView(TreeNode node, PagingData value) {
        final View view = View.inflate(context, R.layout.component_tree_item_paging, null);

        this.pagingData = value;
        this.pagingHolder = view.findViewById(R.id.ctip_page_holder);
        this.pagingStatus = view.findViewById(R.id.ctip_page_status);

        // pagingData must be set before this call, because refreshPaging returns at once when it
        // is null.
        refreshPaging(value.currentPage);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each button's tag holds its label. A number label gives that page, and the checks below
        // map the arrow labels to their pages.
        String tag = Var.toString(ViewTagger.getTag(view, R.id.bb_adapter_position), "-1");
        int page = Var.toInt(tag, -1);

        if(tag.equals(firstBtn)) {
            page = 1;
        } else if(tag.equals(lastBtn)) {
            // The last page is the page count: 45 items at 10 per page gives ceil(4.5) = 5.
            page = (int) Math.ceil(pagingData.totalData / (double) pagingData.limitPerpage);
        } else if(tag.equals(prevBtn)) {
            page = pagingData.currentPage - 1;
        } else if(tag.equals(nextBtn)) {
            page = pagingData.currentPage + 1;
        }

        // Negative pages are dropped. Nothing is sent unless the Context implements OnPageChange
        // and pagingData is set.
        if(page >= 0 && context instanceof OnPageChange) {
            if(pagingData != null)
                ((OnPageChange) context).onPageChange(pagingData.parentNode, pagingData.user, page);
        }
    }

    private void refreshPaging(int currentPage) {
        if(pagingData == null) {
            return;
        }

        pagingData.currentPage = currentPage;

        // Worked example with 45 items, 10 per page and itemShown 4: pageCount is 5.
        int pageCount = (int) Math.ceil(pagingData.totalData / (double) pagingData.limitPerpage);

        int startPage = 1;
        int endPage = pageCount;

        // The window of numbered buttons is limited only when there are more pages than itemShown.
        // In the example, currentPage 5 gives startPage 5 - 4 + 1 = 2; since 2 + 4 exceeds 5,
        // endPage is the current page and pages 2 to 5 appear. With currentPage 2, startPage stays
        // 1 and endPage is 1 + 4 = 5.
        if(pageCount > pagingData.itemShown) {
            if(currentPage > pagingData.itemShown) {
                if(currentPage + 1 > pagingData.itemShown) {
                    startPage = currentPage - pagingData.itemShown + 1;
                } else {
                    startPage = currentPage - pagingData.itemShown;
                }
            }

            if(startPage + pagingData.itemShown > pageCount) {
                endPage = currentPage;
            } else {
                endPage = startPage + pagingData.itemShown;
            }
        }

        // Old buttons are cleared on every refresh. No buttons are added when all the data fits on
        // one page, though the status line is still set.
        pagingHolder.removeAllViews();
        if(pagingData.totalData > pagingData.limitPerpage) {
            // First and previous are disabled on page 1, next and last on the final page, and the
            // current page number is shown disabled.
            pagingHolder.addView(createPagingElement(firstBtn, currentPage > 1));
            pagingHolder.addView(createPagingElement(prevBtn, currentPage > 1));

            for (int page = startPage; page <= endPage; page++) {
                pagingHolder.addView(createPagingElement(String.valueOf(page), page != currentPage));
            }

            pagingHolder.addView(createPagingElement(nextBtn, currentPage < pageCount));
            pagingHolder.addView(createPagingElement(lastBtn, currentPage < pageCount));
        }

        // The status text is HTML rendered through Compat.Html_fromHtml, with the current page,
        // page count and total in bold.
        pagingStatus.setText(Compat.Html_fromHtml("<i>" +
                "Tampil <b>" + currentPage +
                "</b> dari <b>" + pageCount +
                "</b> bagian (total <b>" + pagingData.totalData + "</b> data)" +
                "</i>"));
    }

    /**
     * Each button is a TextView wrapped in a FrameLayout that carries the rounded background and
     * side margins. The label is stored as the R.id.bb_adapter_position tag that onClick reads.
     */
    private View createPagingElement(String value, boolean isValueConsumable) {
        final TextView pageElement = new TextView(context);
        pageElement.setText(value);
        pageElement.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        // Enabled buttons get bold text, textColor and this holder as click listener; disabled
        // ones only get disabledColor and stay unclickable.
        if (isValueConsumable) {
            pageElement.setTextColor(textColor);
            pageElement.setTypeface(null, Typeface.BOLD);
            pageElement.setOnClickListener(this);
        } else {
            pageElement.setTextColor(disabledColor);
        }
        ViewTagger.setTag(pageElement, R.id.bb_adapter_position, value);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.setMargins(smallPadding, 0, smallPadding, 0);

        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundResource(R.drawable.panel_white_rounded_cyan);
        frameLayout.setLayoutParams(param);
        frameLayout.addView(pageElement);

        return frameLayout;
    }

    /**
     * Implemented by the Context passed to the constructor, to receive page requests.
     */
    public interface OnPageChange {
        void onPageChange(TreeNode parentNode, String userId, int page);
    }

    /**
     * Holds one pager's state; refreshPaging overwrites currentPage each time it runs.
     */
    public static class PagingData {
        int totalData;
        /**
         * Limits the numbered window once pages exceed it, though the window can hold itemShown +
         * 1 buttons, as in the 1 to 5 example.
         */
        int itemShown = 4;
        int currentPage;
        int limitPerpage;
        String user;
        TreeNode parentNode;

        public PagingData(TreeNode parentNode, String userId, int totalData, int currentPage, int limitPerpage) {
            this.parentNode = parentNode;
            this.user = userId;
            this.totalData = totalData;
            this.currentPage = currentPage;
            this.limitPerpage = limitPerpage;
        }

        public void setItemShown(int itemShown) {
            this.itemShown = itemShown;
        }
    }


}
