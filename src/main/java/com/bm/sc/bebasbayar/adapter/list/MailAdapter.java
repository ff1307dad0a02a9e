/*
 * Binds mailbox rows for a RecyclerView, where each entry is either a date header (state 99 with
 * id 0) or a message row. Message rows show the sender or recipient, depending on the current
 * mode, plus an unescaped subject and a shortened preview. Outside the header value, the entity's
 * state field also serves as a selection flag: 1 is checked, -1 is unchecked, and any other value
 * shows a round letter avatar. A long press puts every non-header entry into unchecked selection
 * mode and notifies the invoker with a null entity, and getChecked later gathers the checked
 * entries with their positions. A tap on a message row sends that entity and its position to the
 * invoker.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.MailEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.mail.MailboxActivity;
import com.bm.sc.bebasbayar.ui.widget.TextDrawable;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.format.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MailAdapter extends BaseAdapter<MailEntity, MailAdapter.MailHolder> implements View.OnLongClickListener {
	public static final String MAIL_DELETE = "Hapus Pesan";
	public static final String MAIL_MARK = "Tandai sebagai Terbaca";
	public static final String MAIL_READ = "Baca Pesan";

	/**
	 * Chooses whether a row shows the recipient (sent mode) or the sender, and whether rows whose
	 * read field is empty are bolded (inbox mode only). setMode does not refresh the list, so a
	 * change shows only on the next bind.
	 */
	private int mode = R.id.mail_inbox;
	/**
	 * Resolved once here and used as the text colour of every avatar drawable.
	 */
	private int colorHeadingInverse;

	public MailAdapter(AdapterInvoker<MailEntity> adapter) {
		super(adapter);
		// Reads resources through the invoker's activity, so that activity must already be
		// available when the adapter is built.
		colorHeadingInverse = ResourcesCompat.getColor(adapter.getInvokerActivity().getResources(), R.color.colorHeadingInverse, null);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	//================================================================================
	// REGION : BINDING VIEW AND DATA
	// RELATED WITH "public class MailHolder extends RecyclerView.ViewHolder"
	//================================================================================
	@Override protected void bindLayoutInflated(MailHolder holder, final int position) {
		final MailEntity ent = collection.get(position);
		final String created = ent.getCreated();

		// state 99 with no id marks a date header row
		if (ent.getState() == 99 && ent.getIds() == 0) {
			holder.mail_header_only.setVisibility(View.VISIBLE);
			Date date = DateTime.parse(created, "yyyy-MM-dd HH:mm:ss");

			if (DateTime.isToday(date)) {
				holder.mail_header_only.setText(R.string.mail_today);
			} else {
				long diff = DateTime.diffDate(date, Calendar.getInstance().getTime());

				// A difference of 1 gets the yesterday label; any other value shows the full
				// date.
				if (diff == 1)
					holder.mail_header_only.setText(R.string.mail_yesterday);
				else
					holder.mail_header_only.setText(DateTime.format(date, "dd MMMM yyyy"));
			}
			// Holders are recycled, so a header row hides the message content and drops its
			// listeners; otherwise a holder last bound as a message would still respond to taps
			// and long presses.
			holder.mail_main_content.setVisibility(View.GONE);
			holder.mail_main_content.setOnLongClickListener(null);
			holder.mail_main_content.setOnClickListener(null);
		} else {

			String to = mode == R.id.mail_sent ? ent.getTo() : ent.getFrom();
			// "&amp;" is decoded first, so a double-escaped "&amp;lt;" becomes "&lt;" and then
			// "<". The bold tags added below therefore reach Html_fromHtml as real markup.
			String subject = ent.getSubject().replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<");
			String content = ent.getContent().replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<");
			TextDrawable bmp = null;

			// Only text longer than 100 characters is cut, and it keeps its first 99 characters. A
			// 101-character preview becomes 99 characters, while one of exactly 100 stays whole.
			if (content.length() > 100) content = content.substring(0, 99);

			if (ent.getRead().isEmpty() && mode == R.id.mail_inbox) {
				subject = "<b>" + subject + "</b>";
				content = "<b>" + content + "</b>";
				to = "<b>" + to + "</b>";
			}

			// The header view and the main content are set every time because the same holder may
			// have been bound as a header before.
			holder.mail_header_only.setVisibility(View.GONE);
			holder.mail_main_content.setVisibility(View.VISIBLE);
			holder.mail_main_content.setOnLongClickListener(this);
			holder.mail_main_content.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// The position is captured at bind time and sent along with the entity.
					invoker.adapterResult(MailAdapter.this, ent, position);
				}
			});

			// In selection mode the label shows a checked (state 1) or empty (state -1) box, both
			// tinted with the info colour.
			if (ent.getState() == 1) {
				holder.mail_cell_label.setImageResource(R.drawable.ic_check_box_black_24dp);
				holder.mail_cell_label.setColorFilter(ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorButtonInfo, null));
			} else if (ent.getState() == -1) {
				holder.mail_cell_label.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
				holder.mail_cell_label.setColorFilter(ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorButtonInfo, null));
			} else {
				// Removes any tint left over from selection mode, so the avatar keeps its own
				// colours.
				holder.mail_cell_label.clearColorFilter();
				// The avatar background depends on the type string. It is the success colour when
				// the type equals the mail_to_member integer resource, the warning colour when it
				// equals mail_notification, and the danger colour otherwise.
				int b = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(),
						ent.getType().equals(String.valueOf(invoker.getInvokerActivity().getResources().getInteger(R.integer.mail_to_member))) ?
								R.color.colorButtonSuccess :
								ent.getType().equals(String.valueOf(invoker.getInvokerActivity().getResources().getInteger(R.integer.mail_notification))) ?
										R.color.colorButtonWarning :
										R.color.colorButtonDanger, null);
				String to2Chr = mode == R.id.mail_sent ? ent.getTo() : ent.getFrom();
				// A non-numeric name is shortened to two characters ("Admin" becomes "Ad"), while
				// an all-digit name stays whole. The font size is then 21 minus the length clamped
				// to 1..10: two letters give 19, a five-digit number gives 16, ten or more digits
				// give 11, and an empty name gives 20.
				if (!to2Chr.matches("[0-9]+") && to2Chr.length() > 2) to2Chr = to2Chr.substring(0, 2);
				bmp = TextDrawable.builder()
						.beginConfig()
						.fontSize(21 - Math.max(1, Math.min(to2Chr.length(), 10)))
						.toUpperCase()
						.bold()
						.textColor(colorHeadingInverse)
						.endConfig()
						.buildRound(to2Chr, b);

				holder.mail_cell_label.setImageDrawable(bmp);
			}

			holder.mail_cell_subject.setText(Compat.Html_fromHtml(subject));
			holder.mail_cell_preview.setText(Compat.Html_fromHtml(content));
			holder.mail_cell_name.setText(Compat.Html_fromHtml(to));
			// The attachment icon shows only when the attachment count is above zero.
			holder.mail_cell_attachment.setVisibility(ent.getAttachment() > 0 ? View.VISIBLE : View.GONE);
			// Shows both swipe icons again, undoing any setSwipeDir call made on this recycled
			// holder.
			holder.mail_delete_icon.setVisibility(View.VISIBLE);
			holder.mail_mark_read_icon.setVisibility(View.VISIBLE);
		}
	}

	@Override protected MailHolder getViewHolder(View view, int viewType) {
		return new MailHolder(view);
	}

	@Override protected boolean isInvokerAccepted(AdapterInvoker<MailEntity> invoker) {
		// Only invokers whose activity is a MailboxActivity are accepted.
		return invoker.getInvokerActivity() instanceof MailboxActivity;
	}
	//================================================================================
	// endregion
	//================================================================================

	//--------------------------------------------------------------------------------

	//================================================================================
	// REGION : CLICK LISTENER
	// related with "implements View.OnLongClickListener"
	//================================================================================
	@Override public boolean onLongClick(View view) {
		// Every non-header entry is set to unchecked, then the invoker is notified with a null
		// entity and position 0. This is how a long press differs from a tap, which always carries
		// an entity. Returning true consumes the event, so a click does not also fire.
		toggleMarking((byte) -1);
		invoker.adapterResult(this, null, 0);
		return true;
	}

	/**
	 * Writes the value into every entry except headers (state 99), so headers stay recognisable. A
	 * value other than 1 or -1 takes rows back to avatar display. notifyDataSetChanged then
	 * rebinds every row.
	 */
	public void toggleMarking(byte value) {
		for (MailEntity entity : collection) {
			if (entity.getState() == 99) continue;
			entity.setState(value);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the entries with state 1, in list order, each paired with its collection index; the
	 * list is empty when none are checked.
	 */
	public ArrayList<MailEntityIndexed> getChecked() {
		ArrayList<MailEntityIndexed> whereVal = new ArrayList<>();
		for (int i=0; i<collection.size(); i++) {
			MailEntity entity = collection.get(i);
			if (entity.getState() == 1) whereVal.add(new MailEntityIndexed(i, entity));
		}

		return whereVal;
	}

	/**
	 * Pairs an entity with its position in the collection at the time getChecked ran.
	 */
	public class MailEntityIndexed {

		private final int index;
		private final MailEntity mailEntity;

		public MailEntityIndexed(int index, MailEntity mailEntity) {
			this.index = index;
			this.mailEntity = mailEntity;
		}

		public MailEntity getMailEntity() {
			return mailEntity;
		}

		public int getIndex() {
			return index;
		}
	}
	//================================================================================
	// endregion
	//================================================================================

	//--------------------------------------------------------------------------------

	//================================================================================
	// REGION : LISTS
	// RELATED WITH "public class MailHolder extends RecyclerView.ViewHolder"
	//================================================================================
	public class MailHolder extends RecyclerView.ViewHolder {

		ImageView mail_cell_label;
		ImageView mail_cell_attachment;
		TextView mail_header_only;
		TextView mail_cell_subject;
		TextView mail_cell_preview;
		TextView mail_cell_name;
		/**
		 * The view that getSwipableView hands out.
		 */
		View mail_removable_view;
		View mail_delete_icon;
		View mail_mark_read_icon;
		View mail_main_content;

		MailHolder(View v) {
			super(v);

			mail_removable_view = v.findViewById(R.id.mail_removable_view);
			mail_delete_icon = v.findViewById(R.id.mail_delete_icon);
			mail_mark_read_icon = v.findViewById(R.id.mail_mark_read_icon);
			mail_main_content = v.findViewById(R.id.mail_main_content);

			mail_cell_label = (ImageView)v.findViewById(R.id.mail_cell_label);
			mail_cell_attachment = (ImageView)v.findViewById(R.id.mail_cell_attachment);
			mail_header_only = (TextView)v.findViewById(R.id.mail_header_only);
			mail_cell_subject = (TextView)v.findViewById(R.id.mail_cell_subject);
			mail_cell_preview = (TextView)v.findViewById(R.id.mail_cell_preview);
			mail_cell_name = (TextView)v.findViewById(R.id.mail_cell_name);
		}

		public View getSwipableView() {
			return mail_removable_view;
		}

		/**
		 * A leftward swipe shows the mark-read icon and hides delete; any other direction does the
		 * reverse.
		 */
		public void setSwipeDir(boolean leftwardDirection) {
			mail_delete_icon.setVisibility(leftwardDirection? View.GONE : View.VISIBLE);
			mail_mark_read_icon.setVisibility(leftwardDirection? View.VISIBLE : View.GONE);
		}
	}
	//================================================================================
	// endregion
	//================================================================================

	@Override
	protected int getLayoutInflated() {
		// Layout used for every row, both headers and messages.
		return R.layout.component_mail;
	}

	@Override
	protected int getLayoutEmpty() {
		return R.layout.component_mail_empty_list;
	}
}
