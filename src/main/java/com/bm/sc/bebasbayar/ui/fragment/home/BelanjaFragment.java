/*
 * Loads shopping tags from "booksale/tag" and then makes one data request per tag, showing the
 * results as sections in a BelanjaTagAdapter. onViewCreated builds the adapter and calls
 * getShoppingTag, which clears it and starts the tag request. For each returned tag,
 * getDataPerType fetches that tag's data. Answers are collected in a TreeMap keyed by request
 * index, so sections keep the server's order whatever order the replies arrive in. After the last
 * answer, a background createAdapters task builds the inner adapters and layout managers, and its
 * callback installs them together with the entity list. A tag whose view type is unknown, whose
 * request fails, or whose request returns no data is left out.
 */
package com.bm.sc.bebasbayar.ui.fragment.home;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SellingTagEntity;
import com.bm.sc.bebasbayar.adapter.list.BelanjaTagAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.SellingTagViewType;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class BelanjaFragment extends Fragment {

    /**
     * Created in onViewCreated. getShoppingTag and all of its callbacks rely on it being set
     * first.
     */
    private BelanjaTagAdapter tagAdapter;
    // Held here: the adapters' build task keeps its callback only weakly.
    private BBCallback<ArrayList> adaptersBuilt;
    /**
     * The text of the shopping_tag_product string resource. It is sent as the "tag" request
     * parameter and handed to the adapter.
     */
    private String tag;
    /**
     * Reset to 0 on each load. Each tag takes the current value as its index into tmp_data.
     */
    private int tag_iter;
    private int tag_size;

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_belanja, container, false );
    }

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        tag = getString( R.string.shopping_tag_product );

        RecyclerView tag_view = ( RecyclerView ) view.findViewById( R.id.tag_view );
        tag_view.setLayoutManager( new LinearLayoutManager( getActivity() ) );
        tag_view.setNestedScrollingEnabled( false );
        // The adapter's results are ignored. The invoker only supplies the activity.
        tagAdapter = new BelanjaTagAdapter( new AdapterInvoker<Object>() {
            @Override
            public Activity getInvokerActivity() {
                return getActivity();
            }

            @Override
            public void adapterResult( BaseAdapter adapter, Object result, int action ) {

            }
        }, tag );
        tag_view.setAdapter( tagAdapter );

        getShoppingTag();
    }

    private void getShoppingTag() {
        // Clearing first means a reload replaces the old sections instead of adding to them.
        tagAdapter.clear();
        APIMessageWrapper apiMessage = new APIMessageWrapper();
        apiMessage.setItem( "tag", tag );
        MessageComposer composer = new MessageComposer( 2, "booksale/tag" );
        composer.setRequest_method( "GET" );
        composer.setData_type( 2 );
        // Credentials are sent, the payload is not encrypted, and the progress dialog is
        // suppressed. The adapter's loading state stands in for it through preProcess.
        composer.setIs_credential( true );
        composer.setIs_encrypted( false );
        composer.setIs_show_progress( false );
        composer.setMessageProcess( new MessageProcess() {
            @Override
            public void preProcess() {
                tagAdapter.setLoadingState( true );
            }

            @Override
            public void backgroundProcess( long progress, long total, boolean isUpload ) {

            }

            @Override
            public void afterProcess( BaseMessage result ) {
                final APIMessageWrapper apiMessage = new APIMessageWrapper( result );
                if ( apiMessage.isOK() ) {
                    // For example, if tags A, B and C get indices 0, 1 and 2 and C answers first,
                    // values() still yields A, B, C. If B returns null, the result is A, C.
                    final TreeMap<Integer, SellingTagEntity> tmp_data = new TreeMap<>();
                    final ArrayList entities = new ArrayList();
                    ArrayList<HashMap<String, Object>> tmp_tag = apiMessage.getData();
                    // remaining counts this load's outstanding per-tag answers. It is set before the loop
                    // because getDataPerType can answer synchronously for an unknown view type. If
                    // the server returns no tags, the loop never runs and no adapters are built.
                    tag_size = tmp_tag.size();
                    final int[] remaining = { tag_size };
                    tag_iter = 0;
                    // In the success branch, the loading state is turned off here only, because
                    // with no tags no per-tag answer will ever arrive.
                    if ( tag_size == 0 )
                        tagAdapter.setLoadingState( false );

                    for ( HashMap<String, Object> map : tmp_tag ) {
                        // Missing fields become empty strings. Each pass creates its own final
                        // entity so that every callback fills in the tag it belongs to. This local
                        // shadows the field of the same name.
                        final SellingTagEntity tag = new SellingTagEntity( Var.toString( map.get( "id" ), "" ), Var.toString( map.get( "view_type" ), "" ) );
                        tag.setNama( Var.toString( map.get( "nama" ), "" ) );
                        tag.setKeterangan( Var.toString( map.get( "keterangan" ), "" ) );
                        tag.setSelling_tag( R.string.shopping_tag_product );

                        // The post-increment passes the current index and then advances it. For
                        // example, the third tag receives 2.
                        getDataPerType( tag, tag_iter++, new BBCallback<ArrayList>() {
                            @Override
                            public void do_callback( final int index, ArrayList object ) {
                                // A null answer leaves the tag out but still counts toward
                                // remaining, so the build step still runs.
                                if ( object != null ) {
                                    tag.setData( object );
                                    tmp_data.put( index, tag );
                                }
                                // Builds the section adapters once every tag request has answered
                                remaining[0]--;
                                if ( remaining[0] == 0 ) {
                                    entities.addAll( tmp_data.values() );
                                    // The thread-pool executor lets the task run alongside other
                                    // AsyncTasks instead of waiting in the default serial queue.
                                    // entities is passed to the task and is also the list shown
                                    // afterwards.
                                    new BelanjaTagAdapter.createAdapters( tagAdapter, adaptersBuilt = new BBCallback<ArrayList>() {
                                        @Override
                                        public void do_callback( int index, ArrayList object ) {
                                            // The result list holds the adapter array at position
                                            // 0 and the layout-manager array at position 1. Both
                                            // are installed before updateList, so the list is
                                            // shown with them already in place.
                                            tagAdapter.setAdapters( ( BaseAdapter[] ) object.get( 0 ) );
                                            tagAdapter.setLayoutManagers( ( RecyclerView.LayoutManager[] ) object.get( 1 ) );
                                            tagAdapter.updateList( entities );
                                        }
                                    } ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, entities );
                                }
                            }
                        } );
                    }
                } else {
                    // A failed tag request turns off loading and leaves the adapter empty, because
                    // it was cleared at the start of the load.
                    tagAdapter.setLoadingState( false );
                }
            }
        } );
        MessageSender sender = new MessageSender( getActivity(), composer );
        sender.setRequestMessage( apiMessage );
        sender.execute();
    }

    /**
     * Resolves the entity's view type. An unknown type makes the callback run at once, inside the
     * caller's loop, with null. Otherwise it sends a GET to that type's API path with a message
     * built from the product tag. The callback receives the processed data only on success with a
     * positive total, and null otherwise. A null callback is allowed, in which case the request is
     * made but nothing is reported.
     */
    public void getDataPerType( final SellingTagEntity entity, final int iter, final BBCallback<ArrayList> callback ) {
        final SellingTagViewType sellingTagViewType = SellingTagViewType.getTagViewType( entity.getView_type() );
        if ( sellingTagViewType == null ) {
            if ( callback != null )
                callback.do_callback( iter, null );
            return;
        }
        MessageComposer composer = new MessageComposer( 2, sellingTagViewType.getApi_path() );
        composer.setRequest_method( "GET" );
        composer.setData_type( 2 );
        composer.setIs_credential( true );
        composer.setIs_encrypted( false );
        composer.setIs_show_progress( false );
        composer.setMessageProcess( new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void backgroundProcess( long progress, long total, boolean isUpload ) {

            }

            @Override
            public void afterProcess( BaseMessage result ) {
                APIMessageWrapper apiMessage = new APIMessageWrapper( result );
                if ( callback != null ) {
                    // An OK reply with zero total is treated the same as a failure, so empty
                    // sections never reach the caller.
                    if ( apiMessage.isOK() && apiMessage.getTotal() > 0 )
                        callback.do_callback( iter, sellingTagViewType.processData( apiMessage.getData(), entity.getProduct_tag() ) );
                    else
                        callback.do_callback( iter, null );
                }
            }
        } );
        MessageSender sender = new MessageSender( getActivity(), composer );
        sender.setRequestMessage( sellingTagViewType.getApi_message( entity.getProduct_tag() ) );
        sender.execute();
    }
}
