/*
 * Reuses ShoppingActivity, allowing it to be favourited and supplying the book title and book
 * selling tag strings.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import com.bm.sc.bebasbayar.R;

public class BookShoppingActivity extends ShoppingActivity {

    @Override
    public boolean isEligibleForFavorit() {
        return true;
    }

    @Override
    protected int getTypeTitle() {
        return R.string.app_edu_book;
    }

    @Override
    protected int getSellingTag() {
        return R.string.shopping_tag_book;
    }
}
