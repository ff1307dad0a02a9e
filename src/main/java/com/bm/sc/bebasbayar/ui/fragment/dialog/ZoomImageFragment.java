/*
 * Shows a list of product images as a full-page carousel. The image list, token and start page
 * come from saved state if there is any, otherwise from the arguments, otherwise from empty
 * defaults. onSaveInstanceState writes the same three keys so recreation returns to the same page.
 * Each page's URL is the entry's own url_image, or, when that is blank, a configured base URL plus
 * the token and the entry's offset. Glide loads it as a GIF or a bitmap depending on the
 * extension. The buy button reports "buy" to the closing listener and then dismisses the dialog.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.SSNProductEntity;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;

public class ZoomImageFragment extends BaseDialogFragment {
    private static final String DEF_URL = "https://static.shop.example/landing/logo-shop.jpg";

    /**
     * These keys are shared by setupDefaultBundle, onViewCreated and onSaveInstanceState, so the
     * arguments and the saved state use the same layout.
     */
    public static final String KEY_IMG_LIST = "bb:key:img:ssn";
    public static final String KEY_IMG_POS = "bb:key:img:pos";
    public static final String KEY_SSN_TOKEN = "bb:key:ssn:token";
    private CarouselView carousel;
    /**
     * This is a raw list. Each element is cast to SSNProductEntity.ProductData when its page is
     * drawn, so an element of any other type throws ClassCastException at that moment.
     */
    private ArrayList img_list;
    private String token;

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState ) {
        // The cast assumes getToolbarLayout returns a Toolbar, so the close icon can be set as the
        // navigation icon.
        Compat.setBackground( getToolbarLayout(), null );
        ( ( Toolbar ) getToolbarLayout() ).setNavigationIcon( R.drawable.ic_close_black_24dp );
        final RequestManager requestManager = Glide.with( getActivity() );

        carousel = ( CarouselView ) view.findViewById( R.id.zoom_image );

        // Stays 1 only when neither saved state nor arguments exist. A bundle that lacks
        // KEY_IMG_POS makes getInt return 0 instead.
        int pos = 1;
        // Saved state is checked before the arguments so that the page the user had reached wins
        // over the page first requested.
        if ( savedInstanceState != null ) {
            img_list  = ( ArrayList ) savedInstanceState.getSerializable( KEY_IMG_LIST );
            token = savedInstanceState.getString( KEY_SSN_TOKEN );
            pos = savedInstanceState.getInt( KEY_IMG_POS );
        } else if ( getArguments() != null ) {
            img_list = ( ArrayList ) getArguments().getSerializable( KEY_IMG_LIST );
            token = getArguments().getString( KEY_SSN_TOKEN );
            pos = getArguments().getInt( KEY_IMG_POS );
        } else {
            img_list = new ArrayList();
            token = "";
        }

        // Built once and captured by the listener. For example, with token "abc" and an entry
        // offset of 7, the fallback URL is the configured "ssn" value followed by "I/abc/7". An
        // empty token yields "I//7".
        final String URL_SSN = new ConfigSession(getActivity()).retrieveMap( "prop:conf:url", "ssn" ) + "I/" + token + "/";
        // The listener reads this captured reference, so it keeps using the list that existed when
        // the listener was set up.
        final ArrayList finalImgList = img_list;
        carousel.setIndicatorMarginVertical( 2 );
        carousel.setImageListener(new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                imageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
                SSNProductEntity.ProductData data = ( SSNProductEntity.ProductData ) finalImgList.get( position );
                String url_image;
                // Null, an empty string and the literal text "null" all count as having no image
                // URL.
                if ( data.getUrl_image() == null || data.getUrl_image().equals( "" ) || data.getUrl_image().equals( "null" ) ) {
                    url_image = URL_SSN + data.getOffset();
                } else {
                    url_image = data.getUrl_image();
                }
                RequestBuilder<?> builder;
                // An extension of "gif", in any letter case, is loaded as an animated GIF. A URL
                // with no extension gives an empty string and is loaded as a bitmap.
                if(MimeTypeMap.getFileExtensionFromUrl( url_image ).equalsIgnoreCase( "gif" )){
                    builder = requestManager.asGif();
                } else {
                    builder = requestManager.asBitmap();
                }
                // Requests an image at the view's current width and height. DiskCacheStrategy.ALL
                // keeps both the downloaded source and the resized result on disk.
                builder.load( url_image ).apply( new RequestOptions()
                    .placeholder( R.drawable.bb_info_loading_image )
                    .diskCacheStrategy( DiskCacheStrategy.ALL )
                    .error( R.drawable.bb_info_error_image )
                    .override( imageView.getWidth(), imageView.getHeight() ) )
                    .into( imageView );
            }
        } );
        // The page count comes from the list size. setCurrentItem runs afterwards so the requested
        // position refers to pages that exist.
        carousel.setPageCount( img_list.size() );
        carousel.setCurrentItem( pos );

        view.findViewById( R.id.btn_buy ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The listener is optional. The dialog is dismissed whether or not anyone is told
                // about the purchase.
                if ( onDialogClosingListener != null )
                    onDialogClosingListener.onDialogClosing( ZoomImageFragment.this, "buy" );
                dismiss();
            }
        } );
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Stores the page now showing, not the one originally requested, so recreation resumes
        // where the user left off.
        outState.putInt( KEY_IMG_POS, carousel.getCurrentItem() );
        outState.putSerializable( KEY_IMG_LIST, img_list );
        outState.putString( KEY_SSN_TOKEN, token );
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_zoom_image;
    }

    @Override
    public Bundle setupDefaultBundle( Object... params ) {
        // Expects four params in this order: title, position (defaulting to 1 via Var.toInt), an
        // ArrayList of image entries, and the token. params[0] and params[3] are converted with
        // toString, so a null in either throws NullPointerException.
        Bundle bundle = new Bundle();
        bundle.putString( "title:tag", params[ 0 ].toString() );
        bundle.putInt( KEY_IMG_POS, Var.toInt( params[ 1 ], 1 ) );
        bundle.putSerializable( KEY_IMG_LIST, ( ArrayList ) params[ 2 ] );
        bundle.putString( KEY_SSN_TOKEN, params[ 3 ].toString() );
        return bundle;
    }
}
