/*
 * Shows a screen whose print button opens PrintingActivity with a fixed promotional receipt text,
 * so receipt printing can be tried on its own.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.os.Bundle;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.PrintingActivity;

public class PrintingTestActivity extends BaseActivity
{

	private final String STRUK = "BebasBayar - Solusi Bayar Tagihan, Pesan Tiket, Beli Pulsa untuk Keluarga Anda";

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_printing_test;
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
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		findViewById( R.id.btn_print ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// PrintingActivity.getBundle builds the bundle around the STRUK text, and the
				// boolean under "tag:dis:filter" is added as false before the launch.
				Bundle b = PrintingActivity.getBundle( STRUK );
				b.putBoolean( "tag:dis:filter", false );
				Affinity.launch( PrintingTestActivity.this, PrintingActivity.class, b );
			}
		} );
	}

}
