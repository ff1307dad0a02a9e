/*
 * Shows the about screen with contact details read from configuration, and lets the user copy any
 * of them or download a contact card. Each contact view stores its raw value as a tag through
 * WidgetHelper and gets an HTML label with the value in bold; a click copies the stored value. The
 * export button sends an rpc_invoice request whose result is saved under a timestamped .vcf name.
 * Without a valid app session the screen runs in launch mode, which hides the drawer and uses the
 * default back handling.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.util.android.Compat;

import java.util.HashMap;

public class AboutActivity extends BaseActivity
{

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_about;
	}

	@Override
	protected String getClassSimpleName()
	{
		return "about";
	}

	@Override
	protected int getToolbarIconResource()
	{
		return R.mipmap.ic_launcher;
	}

	@Override
	protected String getWikiNameSpace()
	{
		return null;
	}

	@Override
	public boolean isEligibleForFavorit()
	{
		return false;
	}

	@SuppressWarnings( "deprecation" )
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		((TextView)findViewById( R.id.bebasbayar_brand )).setText( Compat.Html_fromHtml( getString( R.string.about_brand ) ) );

		// telephone
		String phone = configSession.retrieveMap( "prop:conf:contact:center", "telephone" );
		// Each contact value comes from the "prop:conf:contact:center" config map and is used
		// twice: stored on the view for copying, and embedded in the formatted label.
		View v = findViewById( R.id.bebasbayar_call_phone );
		v.setOnClickListener( this );
		WidgetHelper.setProductIdTag( v, phone, Compat.Html_fromHtml( "Telepon: <b>" + phone + "</b>" ) );

		// handphone
		phone = configSession.retrieveMap( "prop:conf:contact:center", "handphone" );
		v = findViewById( R.id.bebasbayar_call_mobile );
		v.setOnClickListener( this );
		WidgetHelper.setProductIdTag( v, phone, Compat.Html_fromHtml( "Handphone: <b>" + phone + "</b>" ) );

		// fax
		phone = configSession.retrieveMap( "prop:conf:contact:center", "fax" );
		v = findViewById( R.id.bebasbayar_call_fax );
		v.setOnClickListener( this );
		WidgetHelper.setProductIdTag( v, phone, Compat.Html_fromHtml( "Fax: <b>" + phone + "</b>" ) );

		// support email
		String email = configSession.retrieveMap( "prop:conf:contact:center", "support" );
		v = findViewById( R.id.bebasbayar_email_support );
		v.setOnClickListener( this );
		WidgetHelper.setProductIdTag( v, email, Compat.Html_fromHtml( "Email Support: <b>" + email + "</b>" ) );

		// marketing email
		email = configSession.retrieveMap( "prop:conf:contact:center", "marketing" );
		v = findViewById( R.id.bebasbayar_email_marketing );
		v.setOnClickListener( this );
		WidgetHelper.setProductIdTag( v, email, Compat.Html_fromHtml( "Email Marketing: <b>" + email + "</b>" ) );

		findViewById( R.id.btn_export ).setOnClickListener( this );

		// isLaunchMode is true whenever the app session is not valid.
		if ( isLaunchMode() )
			findViewById( R.id.bb_drawer_wrapper ).setVisibility( View.GONE );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		boolean ret = super.onCreateOptionsMenu( menu );
		// Hides the new-mail item and shows live chat on top of the base menu.
		getMenuItem( R.id.menu_item_new_mail ).setVisible( false );
		getMenuItem( R.id.menu_item_live_chat ).setVisible( true );
		return ret;
	}

	@Override
	public void onClick( View v )
	{
		// All five contact views share one branch, which copies the tag stored in onCreate rather
		// than the formatted label text.
		if ( v.getId() == R.id.bebasbayar_call_phone || v.getId() == R.id.bebasbayar_call_mobile ||  v.getId() == R.id.bebasbayar_call_fax ||  v.getId() == R.id.bebasbayar_email_support || v.getId() == R.id.bebasbayar_email_marketing )
			Affinity.copy( this, WidgetHelper.getProductIdTag( v ) );
		else if ( v.getId() == R.id.btn_export )
		{
			// export contacts as vcf
			HashMap data = new HashMap<>();
			// The contact_vcf request is sent with fixed parameter values.
			data.put( "app_id", "SPEEDCASH" );
			data.put( "buffer", "1" );
			data.put( "os", "android" );

			// The request id is the current time in milliseconds cast to int, which keeps only the
			// low 32 bits and can be negative.
			ServiceMessage msg = new ServiceMessage( "rpc_invoice", (int)System.currentTimeMillis() );
			msg.setData( data );
			msg.setRequestMethod( "get" );
			msg.setMethod( "contact_vcf" );
			// The file name takes a fresh timestamp, for example "<app name>-<millis>.vcf", so it
			// need not match the request id.
			Affinity.send_service( this, msg, getString( R.string.app_name ) + "-" + System.currentTimeMillis() + ".vcf" );
		}
		else super.onClick( v );
	}


	@Override
	public void onBackPressed()
	{
		// With a valid session, back goes to HomeActivitySC through Affinity.purge instead of to
		// the previous screen.
		if ( !isLaunchMode() ) Affinity.purge( this, HomeActivitySC.class );
		else super.onBackPressed();
	}

	private boolean isLaunchMode()
	{
		return ! appSession.isSessionValid();
	}
}
