/*
 * Drives a purchase wizard inside one container: a tag list first, then suppliers, supplier
 * products, product detail and purchase, each shown as a fragment that reports back through the
 * callback interfaces this activity implements. Each callback builds the next fragment's
 * arguments, registers this activity as its callback, swaps it in with attachFragment and records
 * the step in current_step. A back press lowers current_step while popping the fragment back
 * stack, and the step is saved across recreation. Subclasses supply the selling tag that seeds the
 * first list and a type title.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.SSNProductEntity;
import com.bm.sc.bebasbayar.adapter.entity.SellingTagEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.SellingTagViewType;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.selling.ProductDetailFragment;
import com.bm.sc.bebasbayar.ui.fragment.selling.PurchaseFragment;
import com.bm.sc.bebasbayar.ui.fragment.selling.SupplierFragment;
import com.bm.sc.bebasbayar.ui.fragment.selling.SupplierProductFragment;
import com.bm.sc.bebasbayar.ui.fragment.selling.TagFragment;

public abstract class ShoppingActivity extends BaseActivity implements SupplierFragment.FragmentCallback, SupplierProductFragment.FragmentCallback, ProductDetailFragment.FragmentCallback, PurchaseFragment.FragmentCallback, TagFragment.FragmentCallback
{
	/**
	 * Bundle key under which current_step is kept across activity recreation.
	 */
	private static final String STEP_TAG = "step:tag";
	private static final int STEP_SUPPLIER = 0;
	private static final int STEP_PRODUCT = 1;
	private static final int STEP_DETAIL = 2;
	private static final int STEP_PURCHASE = 3;
	private static final int STEP_FINISH = 4;
	/**
	 * Negative, so onBackPressed treats the tag list like the first screen and hands the press to
	 * the default handling.
	 */
	private static final int STEP_TAGGING = -1;

	/**
	 * Screen on display; onBackPressed relies on the numeric order of the STEP_ constants and
	 * lowers this by one per press.
	 */
	private int current_step = STEP_SUPPLIER;

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_selling;
	}

	@Override
	protected String getWikiNameSpace()
	{
		return null;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// On recreation only the step counter is read back, falling back to the field's initial
		// STEP_SUPPLIER.
		if ( savedInstanceState != null )
		{
			current_step = savedInstanceState.getInt( STEP_TAG, current_step );
		}
		else
		{
			// Fresh start: the tag list for the subclass's selling tag is marked isNew and
			// attached as the first screen, off the back stack.
			current_step = STEP_TAGGING;
			TagFragment frag = new TagFragment();
			Bundle b = TagFragment.getBundle( getSellingTag() );
			b.putBoolean( "isNew", true );
			frag.setArguments( b );
			frag.setFragmentCallback( this );
			attachFragment( frag, true, current_step );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putInt( STEP_TAG, current_step );
	}

	@Override
	public void onBackPressed()
	{
		// After a finished purchase, back reloads the activity through Affinity.reload instead of
		// stepping through the old screens.
		if ( current_step == STEP_FINISH )
			Affinity.reload( this );
		else if ( current_step > 0 )
		{
			// Example: at STEP_DETAIL (2), back pops the detail fragment and leaves current_step
			// at 1, the product list. The check skips the pop when nothing is on the stack, but
			// the counter still drops.
			if ( getSupportFragmentManager().getBackStackEntryCount() > 0 )
				getSupportFragmentManager().popBackStack();
			current_step--;
		}
		else super.onBackPressed();
	}

	@Override
	public void hideKeyboard()
	{
		super.hideKeyboard();
	}

	/**
	 * onTagLookup callback from TagFragment
	 *
	 * @param title      title string resource
	 * @param tag_select SellingTagEntity selected from TagFragment list
	 */
	@Override
	public void onTagLookup( @StringRes int title, SellingTagEntity tag_select )
	{
		// The view type is compared ignoring case, and any view type other than the two matched
		// below leaves the tag list on screen.
		String product_tag = tag_select.getProduct_tag();

		// jika view_type = TagSupplier maka gunakan SupplierFragment
		if ( tag_select.getView_type().equalsIgnoreCase( SellingTagViewType.TagSupplier.getView_type_name() ) )
		{
			SupplierFragment frag = new SupplierFragment();
			frag.setArguments( SupplierFragment.getBundle( title, product_tag ) );
			frag.setFragmentCallback( this );
			attachFragment( frag, false, STEP_SUPPLIER );
			// The supplier list is added to the back stack on top of the tag list.
			current_step = STEP_SUPPLIER;
		}

		// jika view_type = TagProduct maka gunakan SupplierProductFragment
		else if ( tag_select.getView_type().equalsIgnoreCase( SellingTagViewType.TagProduct.getView_type_name() ) )
			sendSupplierToActivity( title, product_tag, SupplierEntity.getEmptySuppier() );
	}

	/**
	 * Menampilkan SupplierProductFragment dari SupplierFragment
	 *
	 * @param title    string resource title
	 * @param supplier SupplierEntity selected
	 */
	@Override
	public void onSupplierLookup( @StringRes int title, String product_tag, SupplierEntity supplier )
	{
		// Same route as a TagProduct tag, but it carries the chosen supplier instead of the empty
		// one.
		sendSupplierToActivity( title, product_tag, supplier );
	}

	/**
	 * Shows ProductDetailFragment for the given product with an empty supplier
	 *
	 * @param item passed SupplierProductEntity item
	 */
	@Override
	public void onProductDetail( @StringRes int title, String product_tag, SupplierProductEntity item )
	{
		// Reaches the detail step straight from a product, so current_step becomes STEP_DETAIL
		// even when the supplier list was never shown.
		sendProductToActivity( title, product_tag, SupplierEntity.getEmptySuppier(), item );
	}

	/**
	 * Navigate to SupplierProductFragment
	 *
	 * @param title    action bar title
	 * @param supplier selected supplier entity
	 */
	@Override
	public void sendSupplierToActivity( @StringRes int title, String product_tag, SupplierEntity supplier )
	{
		SupplierProductFragment frag = new SupplierProductFragment();
		Bundle b = SupplierProductFragment.getBundle( title, product_tag, supplier );
		// isNew is set here and on the root tag list; the detail and purchase bundles are built
		// without it.
		b.putBoolean( "isNew", true );
		frag.setArguments( b );
		frag.setFragmentCallback( this );
		attachFragment( frag, false, STEP_PRODUCT );
		// The step is updated right after commit is requested; the commit itself runs
		// asynchronously, so the counter changes before the fragment appears.
		current_step = STEP_PRODUCT;
	}

	/**
	 * Navigate to ProductDetailFragment
	 *
	 * @param title    action bar title
	 * @param supplier SupplierEntity
	 * @param product  selected SupplierProductEntity
	 */
	@Override
	public void sendProductToActivity( @StringRes int title, String product_tag, SupplierEntity supplier, SupplierProductEntity product )
	{
		ProductDetailFragment frag = new ProductDetailFragment();
		Bundle b = ProductDetailFragment.getBundle( title, product_tag, supplier, product );
		frag.setArguments( b );
		frag.setFragmentCallback( this );
		attachFragment( frag, false, STEP_DETAIL );
		current_step = STEP_DETAIL;
	}

	/**
	 * @param title            action bar title
	 * @param product_tag      specific product tag
	 * @param supplier         SupplierEntity
	 * @param supplier_product SupplierProductEntity from ProductDetailFragment
	 * @param ssn_product      SSNProductEntity from ProductDetailFragment
	 */
	@Override
	public void notifyProductOrderToActivity( @StringRes int title, String product_tag, SupplierEntity supplier, SupplierProductEntity supplier_product, SSNProductEntity ssn_product )
	{
		// Forwards both the supplier product and the SSN product picked on the detail screen, with
		// the title and tag, to the purchase screen.
		PurchaseFragment frag = new PurchaseFragment();
		Bundle b = PurchaseFragment.getBundle( title, product_tag, supplier, supplier_product, ssn_product );
		frag.setArguments( b );
		frag.setFragmentCallback( this );
		attachFragment( frag, false, STEP_PURCHASE );
		current_step = STEP_PURCHASE;
	}

	@Override
	public void onProductPurchaseDone( @StringRes int title, String product_tag, String notify )
	{
		// STEP_FINISH makes onBackPressed reload the activity; it is set before the dialog, so
		// back behaves that way whether or not the dialog is answered.
		current_step = STEP_FINISH;
		Affinity.confirm( this, getString( R.string.shopping_purchase_finished ), getString( R.string.shopping_check_history ), new BBCallback<Boolean>() {
			@Override
			public void do_callback( int ID, Boolean next_action )
			{
				// A positive answer opens BookHistoryActivity through Affinity.purge; a negative
				// one leaves the finished purchase screen in place.
				if ( next_action )
					Affinity.purge( ShoppingActivity.this, BookHistoryActivity.class );
			}
		} );
	}

	@Override
	public void onProductFailed( @StringRes int title, String product_tag, String notify )
	{
		// A failed purchase only shows the message; current_step stays STEP_PURCHASE, so back
		// still leads to the detail screen.
		Affinity.info( this, false, notify );
	}

	private void attachFragment( Fragment frag, boolean first, int step_tag )
	{
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		// The step number becomes the fragment tag, for example "2" for the detail screen, and
		// replace keeps one fragment in the container at a time.
		tr.replace( R.id.selling_container, frag, String.valueOf( step_tag ) );
		// The first screen stays off the back stack, so back from the tag list leaves.
		if ( !first )
			tr.addToBackStack( null );
		tr.commit();
	}

	/**
	 * Title string resource for this shopping type, supplied per subclass.
	 */
	@StringRes
	protected abstract int getTypeTitle();

	/**
	 * String resource naming the selling tag whose list TagFragment shows first.
	 */
	@StringRes
	protected abstract int getSellingTag();
}
