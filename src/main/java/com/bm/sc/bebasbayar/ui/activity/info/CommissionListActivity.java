/*
 * Lets the user browse commissions on three levels built from a grouped map cached in the data
 * session: top-level groups, their subgroups, then the commission rows of one subgroup. One
 * RecyclerView switches between a product-list adapter for the first two levels and a commission
 * adapter, affiliate or transaction according to the intent's mode, for the third. A tap on a row
 * steps down through adapterResult, back steps up, and search filters whichever adapter is
 * attached. The print button asks the rpc_invoice service for a commission PDF.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.info.AffiliateCommissionAdapter;
import com.bm.sc.bebasbayar.adapter.info.TrxCommissionAdapter;
import com.bm.sc.bebasbayar.adapter.list.CommissionAdapter;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CommissionListActivity extends BaseActivity implements AdapterInvoker
{
	/**
	 * Nested map parsed from "prop:temp:comm:group:map": group key to subgroup map, and subgroup
	 * key to a list of commission items.
	 */
	private HashMap<String, Object> grouped_product;
	private ProductCommissionAdapter produkListAdapter;
	private RecyclerView mainRecycler;

	/**
	 * Values for the COMMISSION_MODE_TAG byte extra; any value other than TRX_COMMISSION gets the
	 * affiliate adapter.
	 */
	public static final byte AFFILIATE_COMMISSION = 1;
	public static final byte TRX_COMMISSION = 2;
	public static final String COMMISSION_MODE_TAG = "commission:mode:tag";
	private CommissionAdapter commissionAdapter;

	@Override
	protected String getClassSimpleName()
	{
		return "commisionlist";
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_commission_list;
	}

	@Override
	public boolean isEligibleForFavorit()
	{
		return false;
	}

	@Override
	protected String getWikiNameSpace()
	{
		return null;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Bundle b = getIntent().getExtras();
		// Missing extras or a missing mode key fall back to AFFILIATE_COMMISSION.
		byte jenis = ( b != null )? b.getByte( COMMISSION_MODE_TAG, AFFILIATE_COMMISSION ) : AFFILIATE_COMMISSION;
		try
		{
			// On a JSONException the map stays empty, so level 1 lists no groups.
			grouped_product = Mapper.jsonToMap( new JSONObject( dataSession.retrieve( "prop:temp:comm:group:map" ) ) );
		}
		catch( JSONException e )
		{
			grouped_product = new HashMap<>();
		}

		LinearLayoutManager LLM = new LinearLayoutManager( this, LinearLayoutManager.VERTICAL, false );
		mainRecycler = (RecyclerView)findViewById( R.id.commission_recycler_container );
		mainRecycler.setLayoutManager( LLM );
		if ( jenis != TRX_COMMISSION )
			commissionAdapter = new AffiliateCommissionAdapter( CommissionListActivity.this );
		else
			commissionAdapter = new TrxCommissionAdapter( CommissionListActivity.this );
		// Both adapters animate the same RecyclerView, though only one is attached at a time.
		commissionAdapter.setViewAnimator( ViewAnimator.createAnimator( mainRecycler ) );

		produkListAdapter = new ProductCommissionAdapter( CommissionListActivity.this );
		produkListAdapter.setViewAnimator( ViewAnimator.createAnimator( mainRecycler ) );

		// The product-list adapter is attached first; isCommissionShown checks the attached
		// adapter's type to tell which level is on screen.
		mainRecycler.setAdapter( produkListAdapter );

		findViewById( R.id.btn_print ).setOnClickListener( this );

		showLevel1();

		getToolbar().setNavigationOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				onBackPressed();
			}
		} );
	}

	@Override
	public void onClick( View v )
	{
		if ( v.getId() == R.id.btn_print )
		{
			HashMap data = new HashMap<>();
			data.put( "userid", appSession.retrieve( "prop:app:merchantid" ) );
			// is_cashback is "1" or empty, and the same flag puts "Cashback" or "Afiliasi" into
			// the saved PDF name, for example "<app name>-InfoCashback.pdf".
			data.put( "is_cashback", commissionAdapter.isCashback()? "1" : "" );

			ServiceMessage msg = new ServiceMessage( "rpc_invoice", (int)System.currentTimeMillis() );
			msg.setRequestMethod( "put" );
			msg.setMethod( "info_komisi_invoice" );
			msg.setData( data );

			Affinity.send_service( this, msg, getString( R.string.app_name ) + "-Info" + ( commissionAdapter.isCashback()? "Cashback" : "Afiliasi" ) + ".pdf" );
		}
		else super.onClick( v );
	}

	@Override
	public void onBackPressed()
	{
		if ( mainRecycler != null )
		{
			// Back climbs one level: commission rows return to the subgroups of the remembered
			// parent, subgroups return to the groups, and at the groups the base handler runs.
			// Example: groups, then "A", then "A1" rows; back shows A's subgroups, and back again
			// shows the groups.
			if ( isCommissionShown() )
				showLevel2( commissionAdapter.getIdentifier() );
			else if( ! produkListAdapter.isParentGroup() )
				showLevel1();
			else super.onBackPressed();
		}
		else super.onBackPressed();
	}

	@Override
	protected boolean isSearchVisible()
	{
		return true;
	}

	@Override
	public Activity getInvokerActivity()
	{
		return this;
	}

	@Override
	public void adapterResult( BaseAdapter adapterView, Object obj, int result_code )
	{
		if ( adapterView instanceof ProductCommissionAdapter )
		{
			// Row codes are the map keys themselves, because showLevel1 and showLevel2 use each
			// key as both the code and the name.
			ProdukListEntity sel = (ProdukListEntity)obj;
			String identifier = sel.getCode();

			// An empty identifier marks the group level, so a tap there opens subgroups; otherwise
			// the identifier is the parent group and the tap opens that subgroup's commission
			// rows.
			if ( ( (ProductCommissionAdapter)adapterView ).isParentGroup() )
				showLevel2( identifier );
			else
				showLevel3( produkListAdapter.getIdentifier(), identifier );
		}
	}

	@Override
	public boolean onQueryTextChange( String newText )
	{
		// An empty query changes nothing; onClose restores the full list.
		if ( ! newText.isEmpty() )
		{
			if ( isCommissionShown() )
				commissionAdapter.onFilter( newText );
			else
				produkListAdapter.onFilter( newText );
		}
		return false;
	}

	@Override
	public boolean onClose()
	{
		if ( isCommissionShown() )
			commissionAdapter.resetSearch();
		else
			produkListAdapter.resetSearch();

		return false;
	}

	private void showLevel1()
	{
		ArrayList<ProdukListEntity> productList = new ArrayList<ProdukListEntity>();
		// Groups appear in the map's keySet order, which is not sorted.
		Set set = grouped_product.keySet();
		for ( Object o : set )
		{
			String key = (String)o;
			ProdukListEntity temp = new ProdukListEntity( key, key );
			productList.add( temp );
		}

		// isParentGroup reads this empty identifier as the top level.
		produkListAdapter.setIdentifier( "" );
		produkListAdapter.setList( productList );
		// Adapters are swapped only when coming back from the commission rows; otherwise setList
		// has already refreshed the attached adapter.
		if ( isCommissionShown() ) mainRecycler.setAdapter( produkListAdapter );

		// The search text is cleared on every level change.
		setSearchText( "" );
	}

	private void showLevel2( String identifier )
	{
		ArrayList<ProdukListEntity> productList = new ArrayList<ProdukListEntity>();
		// Only a HashMap value counts as a group with subgroups; any other value, or a missing
		// key, gives an empty list.
		Object obj = grouped_product.get( identifier );
		HashMap<String, Object> sub_produk_grouped_map;
		try
		{
			if ( obj instanceof HashMap )
			{
				sub_produk_grouped_map = (HashMap)obj;

				Set set = sub_produk_grouped_map.keySet();
				for ( Object sub : set )
				{
					String sub_key = (String)sub;
					productList.add( new ProdukListEntity( sub_key, sub_key ) );
				}
			}
		}
		catch( Exception e )
		{}

		// The group is remembered as the parent, so a tap here can build level 3 and back from
		// level 3 can rebuild this list.
		produkListAdapter.setIdentifier( identifier );
		produkListAdapter.setList( productList );
		if ( isCommissionShown() ) mainRecycler.setAdapter( produkListAdapter );

		setSearchText( "" );
	}

	private void showLevel3( String parent, String identifier )
	{
		ArrayList komisi_group = new ArrayList();
		// Items are copied only when the parent is a HashMap and the subgroup value is an
		// ArrayList; otherwise the commission list is empty.
		Object obj = grouped_product.get( parent );
		HashMap<String, Object> sub_produk_grouped_map;
		try
		{
			if ( obj instanceof HashMap )
			{
				sub_produk_grouped_map = (HashMap)obj;
				Object sub = sub_produk_grouped_map.get( identifier );
				if ( sub instanceof ArrayList )
				{
					komisi_group.addAll( (ArrayList)sub );
				}
			}
		}
		catch( Exception e )
		{}

		// The commission adapter keeps the parent group, which onBackPressed passes to showLevel2.
		commissionAdapter.setIdentifier( parent );
		commissionAdapter.setList( komisi_group );
		if ( ! isCommissionShown() ) mainRecycler.setAdapter( commissionAdapter );

		setSearchText( "" );
	}

	private boolean isCommissionShown()
	{
		return ( mainRecycler.getAdapter() instanceof CommissionAdapter );
	}

	/**
	 * Product-list adapter that keeps the unfiltered rows in master_collection and the current
	 * parent group in identifier; filtering and resetting rebuild the displayed list from that
	 * copy.
	 */
	private class ProductCommissionAdapter extends ProdukListAdapter
	{
		private String identifier = "";
		private ArrayList<ProdukListEntity> master_collection = new ArrayList<>();

		public ProductCommissionAdapter( AdapterInvoker<ProdukListEntity> listener )
		{
			super( listener );
		}

		public boolean isParentGroup()
		{
			return getIdentifier().isEmpty();
		}

		public void setList( ArrayList<ProdukListEntity> collection )
		{
			// Copies the rows into master_collection and shows them unfiltered.
			master_collection.clear();
			master_collection.addAll( collection );
			resetSearch();
		}

		public void resetSearch()
		{
			updateList( master_collection );
		}

		public String getIdentifier()
		{
			return identifier;
		}

		public void setIdentifier( @NonNull String _id )
		{
			identifier = _id;
		}

		public void onFilter( String query )
		{
			ArrayList<ProdukListEntity> result = new ArrayList<>();

			query = query.toLowerCase( Locale.getDefault() );
			// Reads master_collection through the outer produkListAdapter field; the activity
			// creates only this one instance, so it is this adapter's own list.
			for ( ProdukListEntity obj : produkListAdapter.master_collection )
			{
				// Case-insensitive substring match on the code, the name, or a non-null subname;
				// for example, "pul" matches a code "PULSA".
				if ( obj.getCode().toLowerCase( Locale.getDefault() ).contains( query ) ||
						obj.getName().toLowerCase( Locale.getDefault() ).contains( query ) ||
						( obj.getSubname() != null && obj.getSubname().toLowerCase( Locale.getDefault() ).contains( query ) ) )
					result.add( obj );
			}

			updateList( result );
		}
	}
}
