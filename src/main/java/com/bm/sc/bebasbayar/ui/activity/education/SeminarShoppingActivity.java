/*
 * Runs the shared shopping flow for seminars with its own title and selling tag, and keeps it out
 * of favourites.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import com.bm.sc.bebasbayar.R;

public class SeminarShoppingActivity extends ShoppingActivity
{
	@Override
	public boolean isEligibleForFavorit()
	{
		return false;
	}

	@Override
	protected int getTypeTitle()
	{
		return R.string.app_edu_seminar;
	}

	@Override
	protected int getSellingTag()
	{
		return R.string.shopping_tag_seminar;
	}
}
