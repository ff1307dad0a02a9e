/*
 * Runs the shared shopping flow for products with its own title and selling tag, and allows it as
 * a favourite.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import com.bm.sc.bebasbayar.R;

public class ProductShoppingActivity extends ShoppingActivity
{
	@Override
	public boolean isEligibleForFavorit()
	{
		return true;
	}

	@Override
	protected int getTypeTitle()
	{
		return R.string.app_edu_shopping;
	}

	@Override
	protected int getSellingTag()
	{
		return R.string.shopping_tag_product;
	}
}
