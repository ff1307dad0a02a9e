/*
 * Shows one mailbox type as a paged list fetched from the server, with tabs, pull-to-refresh,
 * swipe actions and a bulk selection mode. A tab change, a pull, a start-up or a returning compose
 * or chat screen calls refreshMail. refreshMail builds a filter and an offset and sends a GET
 * through MessageSender. Its afterProcess callback turns the returned rows into MailEntity objects
 * with date separator rows between days, feeds them to the adapter and re-attaches a fresh swipe
 * helper. Taps come back through adapterResult, and read or delete changes are shown locally
 * before BBMailSender is started to apply them on the server. Subclasses supply the compose
 * activity and the mail type.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.IntegerRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.MailEntity;
import com.bm.sc.bebasbayar.adapter.list.MailAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.MailMessage;
import com.bm.sc.bebasbayar.service.BBMailSender;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class MailboxActivity extends BaseActivity implements AdapterInvoker<MailEntity>, RadioGroup.OnCheckedChangeListener {
    /**
     * Request codes let onActivityResult tell a finished compose screen from a closed chat screen;
     * a RESULT_OK from either reloads the first page.
     */
    protected static final int MAIL_ADD_REQUEST_CODE = 40001;
    protected static final int CHAT_LISTENER_REQUEST_CODE = 47771;

    /**
     * Zero-based index of the last requested page, at 20 rows per page. refreshMail sets it before
     * sending, and the response callbacks read it to choose between appending and replacing.
     */
    protected int current_page = 0;
    /**
     * True while bulk selection mode is shown. In that mode back closes the mode instead of the
     * screen, and rows loaded during the mode start with state -1.
     */
    private boolean isStateMarking = false;
    private FloatingActionButton mail_fab;
    protected TextView mail_sticky_date;
    private RecyclerView recyclerView;
    protected RadioGroup mail_group;
    protected MailAdapter mail_adapter;
    protected SwipyRefreshLayout mail_swipe;
    /**
     * Swipe helper for the current list. It is rebuilt after each successful load and kept here so
     * the previous one can be detached.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mail_sticky_date = (TextView) findViewById(R.id.mail_sticky_date);
        mail_fab = (FloatingActionButton) findViewById(R.id.mail_compose_fab);
        mail_fab.setOnClickListener(this);

        mail_group = (RadioGroup) findViewById(R.id.mail_group);
        mail_group.setOnCheckedChangeListener(this);

        mail_adapter = new MailAdapter(this);

        mail_swipe = (SwipyRefreshLayout) findViewById(R.id.mail_recycler_holder);
        mail_swipe.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Pulls are ignored while the adapter reports a load in progress. A pull from the
                // top reloads page 0, and a pull from the bottom asks for the next page, which
                // afterProcess appends.
                if (!mail_adapter.isLoading()) {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        refreshMail(0);
                    } else {
                        refreshMail(current_page + 1);
                    }
                }
            }
        });

        final LinearLayoutManager mgr = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mgr.setStackFromEnd(false);
        recyclerView = (RecyclerView) findViewById(R.id.mail_recycler_container);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setAdapter(mail_adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The sticky header follows the first visible row. The bound check skips -1, when
                // nothing is visible, and any position at or past the organic item count.
                int firstVisiblePosition = mgr.findFirstVisibleItemPosition();
                if (firstVisiblePosition >= 0 && firstVisiblePosition < mail_adapter.getOrganicItemCount()) {
                    // State 99 is the value afterProcess gives the date rows it inserts.
                    if (mail_adapter.getItem(firstVisiblePosition).getState() != 99) { // skip date separator rows
                        Date evaluate = DateTime.parse(mail_adapter.getItem(firstVisiblePosition).getCreated(), "yyyy-MM-dd HH:mm:ss");
                        if (DateTime.isToday(evaluate)) {
                            mail_sticky_date.setText(R.string.mail_today);
                        } else {
                            // A day difference of 1 to now is shown as yesterday; anything
                            // older shows the full date.
                            if (DateTime.diffDate(evaluate, Calendar.getInstance().getTime()) == 1) {
                                mail_sticky_date.setText(R.string.mail_yesterday);
                            } else {
                                mail_sticky_date.setText(DateTime.format(evaluate, "dd MMMM yyyy"));
                            }
                        }
                    }
                }
            }
        });

        findViewById(R.id.mail_bulk_close).setOnClickListener(this);
        findViewById(R.id.mail_bulk_read).setOnClickListener(this);
        findViewById(R.id.mail_bulk_delete).setOnClickListener(this);
        findViewById(R.id.mail_bulk_select_all).setOnClickListener(this);
        findViewById(R.id.mail_bulk_select_none).setOnClickListener(this);

        // Loads the first page at start, filtered by whichever tab is checked at this point.
        refreshMail(0);
    }

    @Override
    public void onBackPressed() {
        // In bulk mode, back leaves the mode by reusing the close button's click branch.
        if (isStateMarking) {
            findViewById(R.id.mail_bulk_close).performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mail_compose_fab) {
            // Compose opens only when the subclass supplies an activity; its result comes back
            // under MAIL_ADD_REQUEST_CODE.
            Class<? extends BaseActivity> addMailActivity = getAddMailActivity();
            if (addMailActivity != null) {
                Affinity.listen(this, addMailActivity, MAIL_ADD_REQUEST_CODE);
            }
        } else if (v.getId() == R.id.mail_bulk_close) {
            // Leaving bulk mode restores the FAB and tabs and passes 0 to toggleMarking; select
            // all and select none pass 1 and -1.
            isStateMarking = false;
            setFabVisibility(View.VISIBLE);
            mail_adapter.toggleMarking((byte) 0);
            mail_group.setVisibility(View.VISIBLE);
            findViewById(R.id.mail_bulk).setVisibility(View.GONE);
        } else if (v.getId() == R.id.mail_bulk_select_all || v.getId() == R.id.mail_bulk_select_none) {
            mail_adapter.toggleMarking(v.getId() == R.id.mail_bulk_select_all ? (byte) 1 : (byte) -1);
        } else if (v.getId() == R.id.mail_bulk_read || v.getId() == R.id.mail_bulk_delete) {
            // The checked rows are read before the dialog opens, so the callback acts on the
            // selection at the moment of the click.
            final ArrayList<MailAdapter.MailEntityIndexed> checks = mail_adapter.getChecked();
            final boolean isDelete = v.getId() == R.id.mail_bulk_delete;
            if (checks.size() > 0) {
                Affinity.confirm(this, getString(R.string.title_confirm), getString(isDelete ? R.string.mail_bulk_delete_confirm : R.string.mail_bulk_read_confirm), new BBCallback<Boolean>() {
                    @Override
                    public void do_callback(int requestCode, Boolean val) {
                        if (val) {
                            // On confirmation the list is changed locally and redrawn once, then
                            // all ids go to BBMailSender in one request. Deleted rows are removed
                            // by entity, and read rows are updated through their recorded index.
                            ArrayList<Integer> idList = new ArrayList<Integer>();
                            for (MailAdapter.MailEntityIndexed check : checks) {
                                idList.add(check.getMailEntity().getIds());
                                if (isDelete) {
                                    mail_adapter.getCollection().remove(check.getMailEntity());
                                } else {
                                    mail_adapter.getCollection().get(check.getIndex()).setRead(DateTime.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                            mail_adapter.notifyDataSetChanged();
                            Intent intent = new Intent(MailboxActivity.this, BBMailSender.class);
                            if (isDelete) {
                                // In the trash tab a bulk delete sends the delete-all bundle; in
                                // any other tab it sends the purge-all bundle.
                                if (mail_group.getCheckedRadioButtonId() == R.id.mail_trash) {
                                    intent.putExtras(BBMailSender.getDeleteAllBundle(idList));
                                } else {
                                    intent.putExtras(BBMailSender.getPurgeAllBundle(idList));
                                }
                            } else {
                                intent.putExtras(BBMailSender.getReadAllBundle(idList));
                            }
                            startService(intent);
                        }
                    }
                });
            } else {
                // With nothing checked, only an info message is shown and no request is sent.
                Affinity.info(this, false, "Silakan centang pesan yang akan Anda hapus/tandai!");
            }
        } else {
            // Any other view falls through to BaseActivity's click handling.
            super.onClick(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MAIL_ADD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Checking a different tab fires onCheckedChanged, which reloads through the listener,
            // and refreshMail(0) below then runs again.
            if (mail_group.getCheckedRadioButtonId() != R.id.mail_sent) {
                mail_group.check(R.id.mail_sent);
            }
            refreshMail(0);
        } else if (requestCode == CHAT_LISTENER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A chat closed with RESULT_OK reloads the first page.
            refreshMail(0);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    /**
     * Callback from MailAdapter. A null entity enters bulk mode, and states 1 and -1 flip into
     * each other to toggle a row's mark. Any other state marks the mail read and opens
     * ChatActivity with its ids, id, root id and the current tab.
     */
    @Override
    public void adapterResult(BaseAdapter adapter, MailEntity entity, int index) {
        if (entity != null) {
            if (entity.getState() == 1) {
                entity.setState((byte) -1);
                adapter.notifyItemChanged(index);
            } else if (entity.getState() == -1) {
                entity.setState((byte) 1);
                adapter.notifyItemChanged(index);
            } else {
                markReadMail(entity, index);
                Affinity.listen(this, ChatActivity.class, CHAT_LISTENER_REQUEST_CODE, ChatActivity.composeBundle(entity.getIds(), entity.getId(), entity.getRootId(), mail_group.getCheckedRadioButtonId()));
            }
        } else {
            isStateMarking = true;
            setFabVisibility(View.GONE);
            mail_group.setVisibility(View.GONE);
            findViewById(R.id.mail_bulk).setVisibility(View.VISIBLE);
            // The bulk read button is shown only in the inbox tab; INVISIBLE keeps its space in
            // the bar.
            findViewById(R.id.mail_bulk_read).setVisibility(mail_group.getCheckedRadioButtonId() == R.id.mail_inbox ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every tab change reloads from page 0 with the new tab's filter.
        refreshMail(0);
    }

    /**
     * When there is no compose activity the FAB is always hidden, whatever visibility is asked
     * for.
     */
    private void setFabVisibility(int visibility) {
        if (getAddMailActivity() != null) {
            mail_fab.setVisibility(visibility);
        } else {
            mail_fab.setVisibility(View.GONE);
        }
    }

    private void markReadMail(MailEntity entity, int index) {
        // This is computed before setRead overwrites the value: only an inbox mail with a null or
        // empty read stamp counts as newly read.
        boolean wasUnread = mail_group.getCheckedRadioButtonId() == R.id.mail_inbox && (entity.getRead() == null || entity.getRead().isEmpty());
        mail_adapter.getCollection().get(index).setRead(DateTime.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        mail_adapter.notifyItemChanged(index);

        if (wasUnread) {
            // Decrements the stored new-mail count without going below zero: a stored 3 is passed
            // on as "2", and 0 stays "0".
            int newMail = Var.toInt(appSession.retrieve("prop:app:newmail"), 0);
            updateNewMailCount(String.valueOf(newMail > 0 ? newMail - 1 : 0));
        }

        // The server update is started only after the row already shows as read.
        Intent intent = new Intent(this, BBMailSender.class);
        intent.putExtras(BBMailSender.getReadBundle(entity.getIds()));
        startService(intent);
    }

    private void deleteMail(int index) {
        // Removes the row by position and animates its removal, then asks BBMailSender to delete
        // the mail on the server by its ids.
        MailEntity entity = mail_adapter.getCollection().remove(index);
        mail_adapter.notifyItemRemoved(index);
        Intent intent = new Intent(this, BBMailSender.class);
        intent.putExtras(BBMailSender.getDeleteBundle(entity.getIds()));
        startService(intent);
    }

    /**
     * Loads one page for the checked tab and mail type. Page 0 replaces the list and shows a
     * progress dialog. Higher pages append to the list and use the bottom swipe spinner instead.
     */
    private void refreshMail(final int pageIndex) {
        setFabVisibility(View.VISIBLE);

        // This must be set before sending, because the callbacks read current_page and not
        // pageIndex.
        current_page = pageIndex;
        String merchant_id = appSession.retrieve("prop:app:merchantid");
        final MailMessage mailMessage = new MailMessage(merchant_id);

        // Inbox matches the recipient and sent matches the sender; any other tab asks for deleted
        // mail trashed by this merchant.
        String filter;
        if (mail_group.getCheckedRadioButtonId() == R.id.mail_inbox) {
            filter = "to=" + merchant_id;
        } else if (mail_group.getCheckedRadioButtonId() == R.id.mail_sent) {
            filter = "from=" + merchant_id;
        } else {
            filter = "deleted=notnull,trash=" + merchant_id;
        }

        // The comparison is on the resource id itself. The non-complaint id selects every type
        // except the complaint value, and any other id filters on that resource's integer, so a
        // non-complaint inbox sends "to=<merchant>,type!=<complaint value>".
        if (getMailTypeId() == R.integer.mail_non_complaint) {
            filter += ",type!=" + getResources().getInteger(R.integer.mail_complaint);
        } else {
            filter += ",type=" + getResources().getInteger(getMailTypeId());
        }
        mailMessage.setFilter(filter);
        // Page 0 starts at offset 0, and page 3 starts at offset 60.
        mailMessage.setOffset(current_page * 20);

        MessageComposer msgComposer = new MessageComposer(2, mailMessage.getPath());
        msgComposer.setRequest_method("GET");
        msgComposer.setData_type(2);
        msgComposer.setIs_credential(true);
        msgComposer.setIs_encrypted(false);
        msgComposer.setIs_show_progress(pageIndex < 1);
        msgComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Later pages show the swipe spinner. The first page clears any pull spinner and
                // puts the adapter into its loading state. In both cases the list stays hidden
                // until the response arrives.
                if (current_page > 0) {
                    mail_swipe.setRefreshing(true);
                } else {
                    mail_swipe.setRefreshing(false); // in case refresh is previously hit
                    mail_adapter.setLoadingState(true);
                }
                recyclerView.setVisibility(View.GONE);
            }

            @Override
            public void backgroundProcess(long streamLength, long completeSize, boolean isCompleted) {
            }

            @Override
            public void afterProcess(BaseMessage result) {
                MailMessage mailMessage = new MailMessage(result);
                recyclerView.setVisibility(View.VISIBLE);

                if (mailMessage.isOK()) {
                    ArrayList<MailEntity> mails = new ArrayList<MailEntity>();
                    ArrayList<HashMap<String, Object>> temp = mailMessage.getData();

                    // The first item never gets a separator. Each later item that isBeforeDay
                    // finds earlier than the previous item's midnight gets a state-99 row before
                    // it, carrying its own created time. Items from 10:00 and 08:00 on one day,
                    // then one from the day before, give item, item, separator, item.
                    boolean isReverse = true;
                    Date lastMidnight = DateTime.getLastMidnight();
                    for (HashMap<String, Object> item : temp) {
                        String created = Var.toString(item.get("created"), "");
                        Date evaluate = DateTime.parse(created, "yyyy-MM-dd HH:mm:ss");
                        if (!isReverse) {
                            if (DateTime.isBeforeDay(evaluate, lastMidnight)) {
                                MailEntity mailSticky = new MailEntity(0);
                                mailSticky.setState((byte) 99);
                                mailSticky.setCreated(created);
                                mails.add(mailSticky);
                            }
                        }
                        lastMidnight = DateTime.clearTime(evaluate);
                        isReverse = false;

                        int ids = Var.toInt(item.get("ids"), 0);

                        // A sender or recipient of SC_CS, matched without regard to case, is shown
                        // as CS followed by the app name.
                        String tempFrom = Var.toString(item.get("from"), "");
                        String from;
                        if (tempFrom.equalsIgnoreCase("SC_CS")) {
                            from = "CS " + getString(R.string.app_name);
                        } else {
                            from = tempFrom;
                        }

                        String tempTo = Var.toString(item.get("to"), "");
                        String to;
                        if (tempTo.equalsIgnoreCase("SC_CS")) {
                            to = "CS " + getString(R.string.app_name);
                        } else {
                            to = tempTo;
                        }

                        MailEntity mailEntity = new MailEntity(ids);
                        mailEntity.setId(Var.toInt(item.get("id"), 0));
                        mailEntity.setAttachment(Var.toInt(item.get("attachment"), 0));
                        mailEntity.setContent(Var.toString(item.get("content"), ""));
                        mailEntity.setCreated(created);
                        mailEntity.setFrom(from);
                        mailEntity.setRead(Var.toString(item.get("read"), ""));
                        mailEntity.setRootId(Var.toInt(item.get("rootId"), 0));
                        mailEntity.setSubject(Var.toString(item.get("subject"), ""));
                        mailEntity.setTo(to);
                        mailEntity.setType(Var.toString(item.get("type"), ""));

                        // Rows arriving during bulk mode start in the marked-toggle state -1.
                        if (isStateMarking) {
                            mailEntity.setState((byte) -1);
                        }

                        mails.add(mailEntity);
                    }

                    // For the toast count with 45 mails in total, page 0 reports 20 of 45. Page 2
                    // reports 45 of 45, because 60 exceeds the total.
                    int pagingNumber = (current_page + 1) * 20;
                    mail_adapter.setMode(mail_group.getCheckedRadioButtonId());
                    Affinity.toast(MailboxActivity.this, "<b>" + (pagingNumber > mailMessage.getTotal() ? mailMessage.getTotal() : pagingNumber) + "</b> dari <b>" + mailMessage.getTotal() + "</b> pesan", 0);

                    // Later pages go through appendUniqueList, and the list then scrolls to its
                    // last row; page 0 replaces the whole list.
                    if (current_page > 0) {
                        mail_adapter.appendUniqueList(mails);
                        recyclerView.getLayoutManager().scrollToPosition(recyclerView.getLayoutManager().getItemCount() - 1);
                    } else {
                        mail_adapter.updateList(mails);
                    }

                    // detach the previous helper so swipes are not handled twice
                    if (itemTouchHelper != null) {
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                    itemTouchHelper = itemTouchHelper();
                    itemTouchHelper.attachToRecyclerView(recyclerView);
                } else {
                    // A failed first page empties the list for the current tab, while a failed
                    // later page keeps the rows already shown. Either way the swipe helper is
                    // detached.
                    if (current_page == 0) {
                        mail_adapter.setMode(mail_group.getCheckedRadioButtonId());
                        mail_adapter.updateList(new ArrayList<MailEntity>());
                        if (itemTouchHelper != null) {
                            itemTouchHelper.attachToRecyclerView(null);
                        }
                    } else {
                        if (itemTouchHelper != null) {
                            itemTouchHelper.attachToRecyclerView(null);
                        }
                    }
                }
                // Stops the spinner in every outcome.
                mail_swipe.setRefreshing(false);
            }
        });

        MessageSender msgSender = new MessageSender(this, msgComposer);
        msgSender.setRequestMessage(mailMessage);
        msgSender.execute();
    }

    /**
     * Builds a swipe-only callback. A START swipe marks a row read, an END swipe asks to confirm
     * deletion, and the trash tab disables both.
     */
    private ItemTouchHelper itemTouchHelper() {
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (mail_group.getCheckedRadioButtonId() == R.id.mail_trash) {
                    return 0; // swipe not supported
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag is never enabled in the flags, so every move is refused.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                MailAdapter.MailHolder holder = (MailAdapter.MailHolder) viewHolder;
                // The position is captured before the dialog so the confirmation acts on the
                // swiped row.
                final int position = holder.getAdapterPosition();
                holder.setSwipeDir(direction == ItemTouchHelper.START);
                if (direction == ItemTouchHelper.END) {
                    Affinity.confirm(MailboxActivity.this, getString(R.string.title_confirm), getString(R.string.mail_confirm_deletion), new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int requestCode, Boolean val) {
                            if (val) {
                                deleteMail(position);
                            } else {
                                // On cancel the row is redrawn, which brings it back from its
                                // swiped-out position.
                                mail_adapter.notifyItemChanged(position);
                            }
                        }
                    });
                } else {
                    // A START swipe marks the mail read without opening the chat.
                    markReadMail(mail_adapter.getCollection().get(position), position);
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only mail rows can be swiped; other holder types get no movement flags.
                if (viewHolder instanceof MailAdapter.MailHolder) {
                    return makeMovementFlags(0, getSwipeDirs(recyclerView, viewHolder));
                } else {
                    return 0;
                }
            }

            // clearView, onSelectedChanged and both draw hooks route the default swipe animation
            // to the holder's swipable view, so only that inner view moves.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                getDefaultUIUtil().clearView(((MailAdapter.MailHolder) viewHolder).getSwipableView());
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder != null) {
                    getDefaultUIUtil().onSelected(((MailAdapter.MailHolder) viewHolder).getSwipableView());
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                getDefaultUIUtil().onDraw(c, recyclerView, ((MailAdapter.MailHolder) viewHolder).getSwipableView(), dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                getDefaultUIUtil().onDrawOver(c, recyclerView, ((MailAdapter.MailHolder) viewHolder).getSwipableView(), dX, dY, actionState, isCurrentlyActive);
            }
        };
        return new ItemTouchHelper(simpleCallback);
    }

    /**
     * Activity opened by the compose FAB; returning null hides the FAB.
     */
    protected abstract Class<? extends BaseActivity> getAddMailActivity();
    /**
     * Integer resource id of the mail type to list. mail_non_complaint stands for every type
     * except complaints.
     */
    @IntegerRes public abstract int getMailTypeId();

    @Override
    public boolean isEligibleForFavorit() {
        return true;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mailbox;
    }

    @Override
    protected String getClassSimpleName() {
        // NotificationActivity overrides this with its own name.
        return "mailbox";
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }
}
