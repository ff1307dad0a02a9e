/*
 * Shows one mail thread as a chat and lets the user reply. Thread ids come from composeBundle
 * extras or saved state. fetchFromServer(true) loads the root message, fills the header and
 * decides whether the reply panel is wired, then chains fetchFromServer(false) to append the
 * replies. A reply is shown at once as a local bubble and handed to the BBMailSender service,
 * along with that bubble's position and the root id, subject and other party taken from the first
 * fetch. adapterResult opens attachments either from local storage or by download.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.AttachmentEntity;
import com.bm.sc.bebasbayar.adapter.entity.ChatEntity;
import com.bm.sc.bebasbayar.adapter.list.ChatAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MailHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.MailMessage;
import com.bm.sc.bebasbayar.service.BBMailSender;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class ChatActivity extends BaseActivity implements AdapterInvoker<ChatEntity> {
    /**
     * Keys shared by composeBundle, onCreate and onSaveInstanceState; renaming one breaks both
     * launch and restore.
     */
    private static final String TAG_IDS = "tag:ids";
    private static final String TAG_ID = "tag:id";
    private static final String TAG_ROOT_ID = "tag:root:id";
    private static final String TAG_TAB  = "tag:tab";
    private static final String TAG_DATASET_CHANGED = "tag:dataset:changed";

    private ChatAdapter chatAdapter;
    private RecyclerView recyclerView;
    /**
     * Message id of the opened mail; it serves as the thread root whenever thread_rootId is 0.
     */
    private int thread_id = 0;
    private int thread_ids = 0;
    /**
     * A value of 0 means thread_id is used as the root in both fetch filters.
     */
    private int thread_rootId = 0;
    /**
     * Mailbox tab the thread was opened from; the trash tab keeps the reply panel hidden.
     */
    private int tab_id = R.id.mail_inbox;
    /**
     * Set once a reply has been sent here. It is saved across recreation and turns into RESULT_OK
     * on back.
     */
    private boolean isDatasetChanged = false;

    /**
     * Defaults used until the root fetch succeeds. current_rootId and current_subject then come
     * from the root message, and current_client becomes the other party.
     */
    private String current_rootId = "0";
    private String current_client = "SC_CS";
    private String current_subject = "";

    private EditText input_content;
    private TextView label_attach;

    private static final int PICK_FROM_FILE = 21241;
    private Uri mUri = null;
    /**
     * Same 2000000-byte limit as the broadcast screen: exactly 2000000 bytes passes.
     */
    private static final long MAX_SIZE = 2000000L;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_chat;
    }

    @Override
    protected String getClassSimpleName() {
        return "chat";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the launch extras, so values changed after launch,
        // such as isDatasetChanged, survive rotation.
        if(savedInstanceState != null) {
            thread_ids = savedInstanceState.getInt(TAG_IDS, 0);
            thread_id = savedInstanceState.getInt(TAG_ID, 0);
            thread_rootId = savedInstanceState.getInt(TAG_ROOT_ID, 0);
            tab_id = savedInstanceState.getInt(TAG_TAB, R.id.mail_inbox);
            isDatasetChanged = savedInstanceState.getBoolean(TAG_DATASET_CHANGED, false);
        } else {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                thread_ids = extras.getInt(TAG_IDS, 0);
                thread_id = extras.getInt(TAG_ID, 0);
                thread_rootId = extras.getInt(TAG_ROOT_ID, 0);
                tab_id = extras.getInt(TAG_TAB, R.id.mail_inbox);
                isDatasetChanged = extras.getBoolean(TAG_DATASET_CHANGED, false);
            }
        }

        chatAdapter = new ChatAdapter(this);
        LinearLayoutManager llMngr = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest bubbles at the bottom, as in a chat view.
        llMngr.setStackFromEnd(true);
        recyclerView = (RecyclerView) findViewById(R.id.mail_recycler_container);
        recyclerView.setLayoutManager(llMngr);
        recyclerView.setAdapter(chatAdapter);

        input_content = (EditText) findViewById(R.id.input_content);
        label_attach = (TextView) findViewById(R.id.label_attach);

        // Called last, because the response callbacks use chatAdapter and recyclerView, which are
        // set up above.
        fetchFromServer(true);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK tells the opener that a reply was sent in this thread; otherwise it gets
        // RESULT_CANCELED.
        setResult(isDatasetChanged ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(TAG_IDS, thread_ids);
        savedInstanceState.putInt(TAG_ID, thread_id);
        savedInstanceState.putInt(TAG_ROOT_ID, thread_rootId);
        savedInstanceState.putInt(TAG_TAB, tab_id);
        savedInstanceState.putBoolean(TAG_DATASET_CHANGED, isDatasetChanged);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            // Any non-OK result hides the attachment label and clears mUri.
            label_attach.setVisibility(View.GONE);
            mUri = null;
            return;
        }

        if (requestCode == PICK_FROM_FILE) {
            Uri previous = mUri;
            mUri = data.getData();
            String fileitem = Imagery.getRealPathFromURI(ChatActivity.this, mUri);
            if(fileitem == null)
                fileitem = mUri.getPath();
            // File.length() returns 0 for a missing file, so an unresolvable path is refused as
            // well.
            File file = new File(fileitem);
            long size = file.length();
            if(size <= 0 || size > MAX_SIZE) {
                Affinity.info(this, false, "Maksimum ukuran file yang diperbolehkan adalah " + Locales.humanReadableByteCount(MAX_SIZE, true));
                // The earlier file, still named by the label, stays attached.
                mUri = previous;
                return;
            }

            // Shows only the last path segment, so "/sdcard/Download/a.pdf" gives "a.pdf".
            label_attach.setText(fileitem.substring(fileitem.lastIndexOf("/")+1, fileitem.length()));
            label_attach.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @CallSuper
    public void onClick(View v) {
        if(v.getId() == R.id.btn_send) {
            String sValText = input_content.getText().toString();
            // A body is required; an attachment alone is not sent.
            if(sValText.isEmpty())
                Affinity.toast(this, getString(R.string.error_required_field, "Isi pesan"));
            else {
                String fileitem = null;
                // The path is resolved at send time and mUri is cleared, so the next reply goes
                // out without a file unless a new one is picked.
                if(mUri != null) {
                    fileitem = Imagery.getRealPathFromURI(ChatActivity.this, mUri);
                    if(fileitem == null)
                        fileitem = mUri.getPath();
                    mUri = null;
                }

                // Replies always use the member mail type, whatever the type of the root message.
                int msg_type = getResources().getInteger(R.integer.mail_to_member);
                // prepare message to user
                ChatEntity mailEntity = new ChatEntity("SPEEDCASH", msg_type);
                // Full local time, as ChatAdapter reads it, for example "2018-08-17 14:05:00".
                mailEntity.setCreated(DateTime.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                mailEntity.setContent(sValText);
                mailEntity.setIs_sent(false);
                mailEntity.setFrom(appSession.retrieve("prop:app:merchantid"));
                mailEntity.setTo(current_client);
                if(fileitem != null) {
                    // This literal attachment id, together with local_location, marks a file
                    // attached on this device. adapterResult uses that pair to write the local
                    // file instead of downloading it.
                    AttachmentEntity attachmentEntity = new AttachmentEntity("SPEEDCASH");
                    attachmentEntity.setAttachment(1);
                    attachmentEntity.setLocal_location(fileitem);
                    attachmentEntity.setName_attachment(fileitem.substring(fileitem.lastIndexOf("/")+1, fileitem.length()));
                    mailEntity.setAttachmentEntity(attachmentEntity);
                }

                chatAdapter.appendData(mailEntity, true);
                // Position of the bubble just appended, for example 5 when the list already held 5
                // items. It scrolls the new bubble into view and is passed to the sender as its
                // last argument.
                int bubbleIndex = chatAdapter.getItemCount() - 1;
                recyclerView.scrollToPosition(bubbleIndex);

                // Clears the input and the attachment label so the next reply starts empty.
                input_content.setText("");
                label_attach.setText("");
                label_attach.setVisibility(View.GONE);
                isDatasetChanged = true;

                /** Send message process on background */
                Intent bundle_intent = new Intent(ChatActivity.this, BBMailSender.class);
                // Send is wired only in the root fetch's success path. So current_rootId and
                // current_subject here come from the root message, and the reply joins that
                // thread.
                bundle_intent.putExtras(BBMailSender.getSendBundle(
                        appSession.retrieve("prop:app:merchantid"), //from
                        current_client,//To
                        msg_type, //msg type
                        current_rootId,//rootID
                        current_subject,//Subject
                        sValText,
                        fileitem,  //Attachment
                        bubbleIndex));
                ChatActivity.this.startService(bundle_intent);
            }
        } else
            if(v.getId() == R.id.btn_attach) {
                Intent intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Pilih cara ambil file:"), PICK_FROM_FILE);
            } else
                super.onClick(v);
    }

    /**
     * Runs in two phases. With true it requests the root message, and the success callback calls
     * it again with false to request the replies. If the root request fails, the replies are never
     * fetched.
     */
    private void fetchFromServer(boolean isFirstTime) {
        final String currentUserId = appSession.retrieve("prop:app:merchantid");
        MailMessage requestMessage = new MailMessage(currentUserId);
        MessageComposer messageComposer = new MessageComposer(2, requestMessage.getPath());
        messageComposer.setRequest_method("GET");
        messageComposer.setData_type(2);
        messageComposer.setIs_credential(true);
        messageComposer.setIs_show_progress(false);

        if(isFirstTime) {
            // The root request sorts by created and filters on is_from=1,id=<root>. The root is
            // thread_rootId, or thread_id when that is 0: thread_id 57 with root 0 gives id=57.
            requestMessage.setSort("created", true);
            requestMessage.setFilter("is_from=1,id=" + (thread_rootId == 0 ? thread_id : thread_rootId));

            messageComposer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                    chatAdapter.setLoadingState(true);
                }
                @Override
                public void afterProcess(final BaseMessage response) {
                    MailMessage mailResponse = new MailMessage(response);
                    if(mailResponse.isOK()) {
                        // Only the first returned row is taken as the root message.
                        HashMap<String, Object> dataMap = mailResponse.getData().get(0);
                        ChatEntity paramEntity = new ChatEntity(dataMap);
                        // The panel and its send and attach listeners are set up only for member
                        // mail outside the trash tab. Otherwise the panel stays hidden and the
                        // buttons stay unwired.
                        if(paramEntity.getType() == getResources().getInteger(R.integer.mail_to_member)
                                && tab_id != R.id.mail_trash) {
                            findViewById(R.id.panel_input).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_send).setOnClickListener(ChatActivity.this);
                            findViewById(R.id.btn_attach).setOnClickListener(ChatActivity.this);
                        } else
                            findViewById(R.id.panel_input).setVisibility(View.GONE);
                        current_rootId = paramEntity.getId();
                        // Turns &amp;, &gt; and &lt; back into characters for display.
                        current_subject = paramEntity.getSubject().replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<");
                        // current_client is the other party: the recipient when the current user
                        // wrote the root, otherwise the sender. The default client id is shown as
                        // "CS " plus the app name.
                        if(paramEntity.getFrom().equals(currentUserId))
                            current_client = paramEntity.getTo();
                        else
                            current_client = paramEntity.getFrom();
                        ((TextView) findViewById(R.id.mail_client)).setText(current_client.equals("SC_CS") ? "CS " + getString(R.string.app_name) : current_client);
                        ((TextView) findViewById(R.id.mail_subject)).setText(current_subject);

                        chatAdapter.appendData(paramEntity, false);
                        fetchFromServer(false);
                    } else
                        chatAdapter.setLoadingState(false);
                }
                @Override
                public void backgroundProcess(long number, long total, boolean isUploading) {
                }
            });
        } else {
            // The reply request sorts by id with filter author=<current user>,rootId=<root>,
            // choosing the root as in the first phase.
            requestMessage.setSort("id", true);
            requestMessage.setFilter("author=" + currentUserId + ",rootId=" + (thread_rootId == 0 ? thread_id : thread_rootId));

            messageComposer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                    // Loading is normally still on from the root phase, so it is only switched on
                    // if it is not already set.
                    if(!chatAdapter.isLoading())
                        chatAdapter.setLoadingState(true);
                }
                @Override
                public void afterProcess(final BaseMessage response) {
                    MailMessage mailResponse = new MailMessage(response);
                    if(mailResponse.isOK()) {
                        boolean isAttachmentFound = false;
                        for (HashMap<String, Object> dataMap : mailResponse.getData()) {
                            ChatEntity paramEntity = new ChatEntity(dataMap);
                            if(paramEntity.getAttachmentEntity() != null && !isAttachmentFound)
                                isAttachmentFound = true;
                            chatAdapter.appendData(paramEntity, false);
                        }
                    }

                    // Loading is turned off and the list scrolled to its last item whether or not
                    // the reply request succeeded.
                    chatAdapter.setLoadingState(false);
                    recyclerView.scrollToPosition(chatAdapter.getItemCount()-1);
                }
                @Override
                public void backgroundProcess(long number, long total, boolean isUploading) {
                }
            });
        }

        // MessageSender carries out the request with the composer settings and the sort and filter
        // set above.
        MessageSender messageSender = new MessageSender(this, messageComposer);
        messageSender.setRequestMessage(requestMessage);
        messageSender.execute();
    }

    /**
     * Builds the launch extras that onCreate reads; isDatasetChanged is not included, so it starts
     * false.
     */
    public static Bundle composeBundle(int ids, int id, int root_id, int tab_id) {
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_IDS, ids);
        bundle.putInt(TAG_ID, id);
        bundle.putInt(TAG_ROOT_ID, root_id);
        bundle.putInt(TAG_TAB, tab_id);

        return bundle;
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    public void adapterResult(BaseAdapter source, ChatEntity e, int trigger) {
        // Only items with an attachment are acted on. A file attached on this device is written to
        // storage from its local path; any other attachment is downloaded by message id and
        // attachment id.
        if(e.getAttachmentEntity() != null) {
            AttachmentEntity attachEntity = e.getAttachmentEntity();
            if(attachEntity.getId_attachment().equals("SPEEDCASH") && attachEntity.getLocal_location() != null)
                MailHelper.writeFileToStorage(this, new File(attachEntity.getLocal_location()));
            else
                MailHelper.download_attachment(this, e.getId(), attachEntity.getId_attachment(), false);
        }
    }
}
