/*
 * Loads the device's contacts on a background task, shows those with phone numbers in a searchable
 * list and sends the numbers the user ticks in one POST request that invites them. onViewCreated
 * sets up the toolbar and list, then starts the task, whose callback fills both the adapter and
 * allContacts. Typing in the search box filters the adapter, and tapping a row flips that
 * contact's selected flag while the selected counter and label are kept in step. The share button
 * reads the flags from allContacts, and a successful reply clears every flag and resets the
 * counter.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ContactEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.wang.avi.AVLoadingIndicatorView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentContact extends BaseDialogFragment implements TextWatcher, View.OnClickListener, FlexibleAdapter.OnItemClickListener {

    /**
     * Starts empty; it is filled only when the contact task's callback runs.
     */
    private FlexibleAdapter<ContactEntity> adapter;

    private AVLoadingIndicatorView rv_loading;
    // Held here: the task keeps only a weak reference, which alone would let the list's callback be collected.
    private BBCallback<ArrayList<ContactEntity>> contactsLoaded;
    private EditText fren_search;

    /**
     * Number of contacts currently ticked. It goes up or down on each row tap, is reset to zero
     * after a successful invite, and stops the share button from sending while it is below one.
     */
    private int selected = 0;
    // Every loaded contact, including those hidden by the search filter.
    private ArrayList<ContactEntity> allContacts = new ArrayList<>();
    private TextView selected_label;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public FragmentContact(){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The base dialog's own toolbar area is hidden because this layout brings its own Toolbar,
        // which is installed as the action bar below.
        getToolbarLayout().setVisibility(View.GONE);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_gradient_detail_product);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            toolbar.setTitle("Pilih Teman dari Kontak");
            // The navigation listener is attached only when an action bar exists, and tapping the
            // back arrow closes the dialog.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        final View head_layout = view.findViewById(R.id.head_layout);
        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The offset is 0 when the bar is fully expanded and minus the total scroll range
                // when it is fully collapsed. With a range of 200, an offset of -200 gives 200 -
                // 200 = 0, so the header is hidden under the collapsed bar.
                if (Math.abs(i) - appBarLayout.getTotalScrollRange() == 0) {
                    head_layout.setVisibility(View.INVISIBLE);
                } else {
                    head_layout.setVisibility(View.VISIBLE);
                }
            }
        });

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.bb_toolbar_product_title);
        collapsingToolbarLayout.setContentScrimColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        collapsingToolbarLayout.setTitle("Pilih Teman dari Kontak");

        view.findViewById(R.id.btn_share).setOnClickListener(this);
        selected_label = (TextView) view.findViewById(R.id.selected_label);
        fren_search = (EditText) view.findViewById(R.id.fren_search);
        fren_search.addTextChangedListener(this);
        rv_loading = (AVLoadingIndicatorView) view.findViewById(R.id.rv_loading);
        final RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_links);
        rv.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        rv.setNestedScrollingEnabled(false);
        // Passing this fragment as the listener is what routes row taps to onItemClick.
        adapter = new FlexibleAdapter<>(new ArrayList<ContactEntity>(), this);
        rv.setAdapter(adapter);

        // Runs on the main thread from onPostExecute: it swaps the loading indicator for the list
        // and hands the result to both the adapter and allContacts.
        getListContact task = new getListContact(contactsLoaded = new BBCallback<ArrayList<ContactEntity>>() {
            @Override
            public void do_callback(int code, ArrayList<ContactEntity> result) {
                rv.setVisibility(View.VISIBLE);
                rv_loading.setVisibility(View.GONE);

                // The result is null when the task found no activity, and it then becomes an empty
                // list. The copy is a separate list, but it holds the same entity objects the
                // adapter shows, which lets the share button see flags set by row taps.
                allContacts = result != null ? new ArrayList<>(result) : new ArrayList<ContactEntity>();
                adapter.updateDataSet(result);
            }
        });
        // The activity has to be set before execute, or doInBackground returns null and the list
        // stays empty.
        task.setActivity(getActivity());
        task.execute();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_contact;
    }

    @Override
    public Bundle setupDefaultBundle(Object... params) {
        // No arguments are needed, so no bundle is built.
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit sets the current text as the adapter's filter and filters again. An empty
        // search box shows the whole list.
        adapter.setFilter(editable.toString());
        adapter.filterItems();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_share) {
            // Without at least one ticked contact, a message is shown and no request is sent.
            if (selected < 1) {
                Affinity.info(getActivity(), false, "Pilih kontak yang akan diundang terlebih dahulu");
                return;
            }
            APIMessageWrapper wrapper = new APIMessageWrapper();
            wrapper.setItem("id_outlet", new AppSession(getActivity()).retrieve("prop:app:merchantid"));
            ArrayList<String> data = new ArrayList<>();
            // allContacts is scanned rather than the adapter's visible rows, so ticked contacts
            // hidden by the current search are still invited.
            for (ContactEntity item : allContacts) {
                if (item.selected)
                    data.add(item.phone);
            }
            wrapper.setItem("no_hp", data);

            // The ticked numbers go to the invite_bulk endpoint as one unencrypted POST, with a
            // progress indicator shown while it runs.
            MessageComposer composer = new MessageComposer(2, "friend/invite_bulk");
            composer.setRequest_method("POST");
            composer.setData_type(1);
            composer.setIs_encrypted(false);
            composer.setIs_show_progress(true);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {

                }

                @Override
                public void backgroundProcess(long l, long l1, boolean b) {

                }

                @Override
                public void afterProcess(BaseMessage baseMessage) {
                    // The raw reply is wrapped so that isOK can decide between the success and
                    // failure messages. Nothing is cleared on failure, so the user can try again
                    // with the same selection.
                    APIMessageWrapper response = new APIMessageWrapper(baseMessage);
                    if (response.isOK()) {
                        Affinity.info(getActivity(), true, "Sukses mengirimkan undangan ke teman terpilih");

                        // Each ticked contact is unticked and its row refreshed. The counter and
                        // label are then reset so they match the cleared flags.
                        for (ContactEntity item : allContacts) {
                            if (item.selected) {
                                item.selected = false;
                                adapter.updateItem(item, null);
                            }
                        }
                        selected = 0;
                        selected_label.setText(getString(R.string.label_empty));
                    } else {
                        Affinity.info(getActivity(), false, "Gagal mengirimkan undangan, mohon ulangi beberapa saat lagi");
                    }
                }
            });
            MessageSender sender = new MessageSender(getActivity(), composer);
            sender.setRequestMessage(wrapper);
            sender.execute();
        } else
            super.onClick(view);
    }

    @Override
    public boolean onItemClick(View view, int i) {
        // The position refers to the adapter's filtered list, so the item is fetched from the
        // adapter and not from allContacts.
        if (adapter.getItem(i) != null) {
            ContactEntity contactEntity = adapter.getItem(i);
            // The flag and the counter change together. Ticking two rows gives 2 and the label "2
            // Teman terpilih"; unticking both brings it back to 0 and the empty label.
            contactEntity.selected = !contactEntity.selected;
            if (contactEntity.selected)
                selected++;
            else
                selected--;

            adapter.updateItem(i, contactEntity, null);
            if (selected > 0)
                selected_label.setText(selected + " Teman terpilih");
            else
                selected_label.setText(getString(R.string.label_empty));
        }
        return false;
    }

    /**
     * A static nested task, so it holds no reference to the fragment. The activity and the
     * callback are held only weakly and may be gone by the time it runs.
     */
    private static class getListContact extends AsyncTask<Void, Void, ArrayList<ContactEntity>>{
        private WeakReference<Activity> activityRef;
        private WeakReference<BBCallback<ArrayList<ContactEntity>>> callbackRef;
        /**
         * Uses plain String order on the display name, which is case-sensitive, so names starting
         * with capitals sort before lowercase ones.
         */
        private Comparator<ContactEntity> contactSort = new Comparator<ContactEntity>() {
            @Override
            public int compare(ContactEntity a, ContactEntity b) {
                return a.name.compareTo(b.name);
            }
        };

        getListContact(BBCallback<ArrayList<ContactEntity>> callback) {
            callbackRef = new WeakReference<>(callback);
        }

        public void setActivity(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<ContactEntity> doInBackground(Void... voids) {
            // With no live activity there is no content resolver, and null is handed on to the
            // callback.
            if (activityRef != null && activityRef.get() != null)
                return list_contact(activityRef.get());
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<ContactEntity> result) {
            super.onPostExecute(result);
            // If the callback has been collected, the result is dropped. The callback always
            // receives code 1.
            if (callbackRef.get() != null) {
                callbackRef.get().do_callback(1, result);
            }
        }

        ArrayList<ContactEntity> list_contact(Activity activity) {
            ArrayList<ContactEntity> contacts = new ArrayList<>();
            ContentResolver cr = activity.getContentResolver();
            // Queries every contact with all columns; phone numbers come from a second query for
            // each contact.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur != null && cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // The phone table is queried only for contacts flagged as having a number,
                    // filtered by that contact's id.
                    if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        // One entity is made for each phone number, so a contact with two
                        // different numbers appears twice under the same name.
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String finalPhone = normalisasiNoHp(phoneNo);
                            // Numbers with no digits at all come back empty and are skipped.
                            if (finalPhone == null || finalPhone.isEmpty())
                                continue;

                            ContactEntity entity = new ContactEntity(id, name, finalPhone);
                            // Duplicates are detected with ContactEntity's equals, which keeps the
                            // same number listed twice for one contact from showing up twice.
                            if (!contacts.contains(entity))
                                contacts.add(entity);
                        }
                        pCur.close();
                    }
                }
            }
            if(cur != null)
                cur.close();

            // Sorting happens once, after all contacts are collected.
            Collections.sort(contacts, contactSort);
            return contacts;
        }

        // Keeps digits only and turns a leading "62" country code into "0"
        private String normalisasiNoHp(String value) {
            // "+62 812-3456" becomes "628123456" and then "08123456". A number that already starts
            // with "0" only loses its non-digits.
            String data = value.replaceAll("\\D","");
            if (data.startsWith("62")) {
                String neww = data.substring(2);
                data = "0" + neww;
            }
            return data;
        }
    }
}
