/*
 * Shows a deposit payment instruction dialog in one of two modes, chosen by which arguments it was
 * given. setupDefaultBundle turns positional values into a Bundle: either a DepositMessage,
 * flattened into a string list, a reference id and a reformatted timestamp, or a ProdukListEntity
 * stored as a Parcelable. onViewCreated reads that Bundle back, keeps the list in add_data or the
 * entity in va_data, reveals the matching view group and wires the click listeners. onClick then
 * relies on whichever field was set to pick the value it copies, and toggles the expandable
 * instruction sections with slideUp and slideDown.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.message.mp.DepositMessage;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.github.vipulasri.timelineview.TimelineView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Within one onViewCreated call, only one of the two data fields gets a value: add_data when the
 * Bundle carried ADD_DATA, va_data otherwise, and onClick branches on which one is set.
 */
public class TiketDepositFragment extends BaseDialogFragment {
    /**
     * Filled in onViewCreated from the ADD_DATA list and left null in VA mode. Entries are read by
     * fixed position: 0 picks the layout case, 3 and 12 are shown as dash-grouped numbers, 13 as
     * money and 14 as the account owner, so the default case needs at least 15 entries.
     */
    private ArrayList<String> add_data;
    /**
     * Set only when no ADD_DATA list was present and a VA_DATA parcelable was; onClick copies its
     * code when add_data is null.
     */
    private ProdukListEntity va_data;
    /**
     * Bundle keys written by setupDefaultBundle and read by onViewCreated and onClick, so both
     * sides must use the same strings; the title key is written as a literal instead.
     */
    private String ADD_DATA = "add:data",
            DATE_TIME = "date:time",
            REFF_ID = "reff:id",
            IMG_ICON = "img:icon",
            VA_DATA = "va:data";

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_deposit_tiket;
    }

    @Override
    public Bundle setupDefaultBundle(Object... data) {
        Bundle bundle = new Bundle();
        // Arguments are positional: index 0 is the title, 1 the icon resource, 2 the payload. Each
        // is stored only if present and of the expected type, so a short or mistyped array leaves
        // the key out and readers fall back to defaults such as ic_launcher or an empty string.
        if (data.length > 0 && data[0] instanceof String)
            bundle.putString("title:tag", data[0].toString());
        if (data.length > 1 && data[1] instanceof Integer)
            bundle.putInt(IMG_ICON, (Integer) data[1]);
        if (data.length > 2 && data[2] instanceof DepositMessage) {
            DepositMessage entity = (DepositMessage) data[2];
            // The additional data list goes under ADD_DATA; its fixed positions are what
            // onViewCreated and onClick index into.
            bundle.putStringArrayList(ADD_DATA, entity.getAdditional_datas());
            bundle.putString(REFF_ID, entity.getValueFromIncludes("reff_id"));
            // The transmission time arrives in the compact yyyyMMddHHmmss pattern and is stored as
            // yyyy-MM-dd HH:mm:ss, the pattern onViewCreated parses again before adding the
            // deadline hours.
            bundle.putString(DATE_TIME, DateTime.parse(Var.toString(entity.getItem("transmission_datetime"), ""), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        }
        // The cast requires ProdukListEntity to implement Parcelable; onViewCreated reads it back
        // under the same key.
        if (data.length > 2 && data[2] instanceof ProdukListEntity)
            bundle.putParcelable(VA_DATA, (Parcelable) data[2]);
        return bundle;
    }

    /**
     * Dispatches on the clicked view's id: the two copy buttons put a value on the clipboard
     * through Affinity.copy along with a message, btn_ok closes the dialog, the three instruction
     * headers toggle their sections, and any other id goes to the base class.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fdt_nominal_copy) {
            // The button label decides what is copied: onViewCreated sets it to deposit_copy_code
            // in the MANDIRIPC, FP and VA cases, so those copy a code, while the default transfer
            // case keeps the layout's label and copies the amount.
            if (((TextView) view).getText().toString().equals(getString(R.string.deposit_copy_code))) {
                // A null add_data means VA mode, so the VA code is copied. Otherwise FP copies the
                // reference id from the arguments and the other methods copy entry 3, the value
                // onViewCreated shows in fdt_nominal for MANDIRIPC.
                if (add_data != null)
                    Affinity.copy(getActivity(), add_data.get(0).equals("FP") ? getArguments().getString(REFF_ID, "") : add_data.get(3), "Kode pembayaran tersalin");
                else
                    Affinity.copy(getActivity(), va_data.getCode(), "Nomor rekening VA tersalin");
            } else
                Affinity.copy(getActivity(), String.valueOf((int) Var.toDouble(add_data.get(13), 0d)), "Nominal deposit telah tersalin");
        } else if (view.getId() == R.id.fdt_norek_copy) {
            // Mirrors the layout choices in onViewCreated: FP copies its reference id, and the
            // other methods copy entry 12, which the default case shows as the account number.
            if (add_data.get(0).equals("MANDIRIPC")) {
                Affinity.copy(getActivity(), add_data.get(12), "Kode pembayaran mandiri telah tersalin");
            } else if (add_data.get(0).equals("FP")){
                Affinity.copy(getActivity(), getArguments().getString(REFF_ID, ""), "ID Order deposit telah tersalin");
            } else {
                Affinity.copy(getActivity(), add_data.get(12), "Nomor rekening tujuan deposit telah tersalin");
            }
        } else if (view.getId() == R.id.btn_ok)
            dismiss();
        else if (view.getId() == R.id.container_instruction_atm_name) {
            // The header's parent holds the section body and chevron icon looked up below, so each
            // header only toggles its own section.
            View holder = (View) view.getParent();
            // isShown is true only while the body and every ancestor are visible, and slideUp sets
            // the body GONE when its animation ends, so successive clicks alternate between the
            // branches; the chevron points down when closed and up when open.
            if (holder.findViewById(R.id.instruction_va_atm).isShown()) {
                slideUp(holder.findViewById(R.id.instruction_va_atm));
                ((ImageView) holder.findViewById(R.id.instruction_va_atm_scroll)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_down));
            } else {
                // The header's height is passed so slideDown can place the body just below it.
                slideDown(holder.findViewById(R.id.instruction_va_atm), view.getHeight());
                ((ImageView) holder.findViewById(R.id.instruction_va_atm_scroll)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_up));
            }
        } else if (view.getId() == R.id.container_instruction_ib_name) {
            // Same toggle as the ATM section, applied to the ib body and chevron.
            View holder = (View) view.getParent();
            if (holder.findViewById(R.id.instruction_va_ib).isShown()) {
                slideUp(holder.findViewById(R.id.instruction_va_ib));
                ((ImageView) holder.findViewById(R.id.instruction_va_ib_scroll)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_down));
            } else {
                slideDown(holder.findViewById(R.id.instruction_va_ib), view.getHeight());
                ((ImageView) holder.findViewById(R.id.instruction_va_ib_scroll)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_up));
            }
        } else if (view.getId() == R.id.container_instruction_mb_name) {
            // Same toggle as the ATM section, applied to the mb body and chevron.
            View holder = (View) view.getParent();
            if (holder.findViewById(R.id.instruction_va_mb).isShown()) {
                slideUp(holder.findViewById(R.id.instruction_va_mb));
                ((ImageView) holder.findViewById(R.id.instruction_va_mb_scroll)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_down));
            } else {
                slideDown(holder.findViewById(R.id.instruction_va_mb), view.getHeight());
                ((ImageView) holder.findViewById(R.id.instruction_va_mb_scroll)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_up));
            }
        } else
            super.onClick(view);
    }

    /**
     * Moves the view up by its own height, then hides it and resets the translation to 0 when
     * done, so the next slideDown starts from the resting position.
     */
    private void slideUp(final View v) {
        v.animate().translationY(-v.getHeight()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                v.setTranslationY(0f);
            }
        });
    }

    /**
     * Reveals a hidden view below its header and slides it down into place from one height above.
     * The layout params cast requires the view's parent to be a FrameLayout.
     */
    private void slideDown(final View v, int offsetHeight) {
        // Starts one height above the resting place; getHeight reports the last laid-out height,
        // which is 0 for a view never laid out, and then there is no visible slide.
        v.setTranslationY(v.getTranslationY() - v.getHeight());
        v.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        // The top margin is the header height plus bb_padding, with the dimension divided by
        // density before it is added as pixels: a 120 px header and 16 px padding at density 2
        // give 120 + 8 = 128.
        params.setMargins(0, offsetHeight + (int) (getActivity().getResources().getDimension(R.dimen.bb_padding) / getActivity().getResources().getDisplayMetrics().density), 0, 0);
        v.setLayoutParams(params);
        v.animate().translationY(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds the dialog from its arguments. With an ADD_DATA list it shows one of three payment
     * layouts plus a deadline; failing that, with a VA_DATA parcelable it shows the VA code and
     * inflates three expandable instruction sections. The copy and OK listeners are attached after
     * either branch.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments there is nothing to show, so the dialog closes and the listeners at
        // the end are never attached.
        if (args == null) {
            dismiss();
            return;
        }

        // The assignment also stores the list in add_data for onClick. ADD_DATA takes priority:
        // VA_DATA is only read when this list is absent.
        if ((add_data = args.getStringArrayList(ADD_DATA)) != null) {
            ((ImageView) view.findViewById(R.id.fdt_icon)).setImageResource(args.getInt(IMG_ICON, R.mipmap.ic_launcher));
            TextView fdt_account_owner = ((TextView) view.findViewById(R.id.fdt_account_owner));
            TextView bank_name = ((TextView) view.findViewById(R.id.bank_name));
            TextView fdt_norek = ((TextView) view.findViewById(R.id.fdt_norek));
            TextView fdt_nominal = ((TextView) view.findViewById(R.id.fdt_nominal));
            TextView fdt_digit_hint = ((TextView) view.findViewById(R.id.fdt_digit_hint));
            TextView fdt_nominal_copy = ((TextView) view.findViewById(R.id.fdt_nominal_copy));

            // Entry 0 names the payment method; it is capitalized for the heading and then selects
            // which layout group to reveal.
            bank_name.setText(getString(R.string.deposit_transfer_tujuan, Locales.capitalize(add_data.get(0))));
            // Each case makes only its own group visible and leaves the others as the layout
            // defines them.
            switch (add_data.get(0)) {
                case "MANDIRIPC":
                    // Entry 3 is shown split into dash-joined groups, and the button is relabeled
                    // so onClick copies a code rather than an amount.
                    fdt_nominal.setText(Locales.formatCreditCard(add_data.get(3), "-"));
                    fdt_digit_hint.setText(Compat.Html_fromHtml(getString(R.string.deposit_response_digit_pc_hint)));
                    fdt_nominal_copy.setText(getString(R.string.deposit_copy_code));

                    ((TextView) view.findViewById(R.id.pc_inst_label_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_pc_1)));
                    ((TextView) view.findViewById(R.id.pc_inst_label_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_pc_2)));
                    ((TextView) view.findViewById(R.id.pc_inst_label_3)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_pc_3)));
                    ((TextView) view.findViewById(R.id.pc_inst_label_4)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_pc_4)));
                    ((TextView) view.findViewById(R.id.pc_inst_label_5)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_pc_5)));

                    view.findViewById(R.id.group_mandiripc).setVisibility(View.VISIBLE);
                    break;
                case "FP":
                    fdt_digit_hint.setText(Compat.Html_fromHtml(getString(R.string.deposit_response_via_fp)));
                    // FP shows the reference id from the arguments in place of an amount; a
                    // missing id falls back to an empty string.
                    fdt_nominal.setText(Locales.formatCreditCard(args.getString(REFF_ID, ""), "-"));
                    // Relabels the button for code copying; the next step gives the last timeline
                    // point a transparent end line so no connector shows after the final step.
                    fdt_nominal_copy.setText(getString(R.string.deposit_copy_code));

                    ((TimelineView) view.findViewById(R.id.tl_fp_inst_last)).setEndLine(ResourcesCompat.getColor(getActivity().getResources(), R.color.colorTransparent, null), 0);

                    view.findViewById(R.id.group_fp).setVisibility(View.VISIBLE);
                    break;
                // Plain transfer case: entry 13 is shown as money, 14 as the account owner and 12
                // as the dash-grouped account number. fdt_nominal_copy keeps its layout label, so
                // onClick copies the amount.
                default:
                    fdt_digit_hint.setText(Compat.Html_fromHtml(getString(R.string.deposit_response_digit_hint)));
                    fdt_nominal.setText(Locales.money(add_data.get(13)));
                    fdt_account_owner.setText(add_data.get(14));
                    fdt_norek.setText(Locales.formatCreditCard(add_data.get(12), "-"));
                    view.findViewById(R.id.group_transfer_bank).setVisibility(View.VISIBLE);
                    break;
            }

            // Payment deadline: two hours after the transmission time
            Calendar cal = Calendar.getInstance();
            // Adding to HOUR_OF_DAY carries into the date, so 22:30 becomes 00:30 on the next day,
            // which is then shown with the full month name.
            cal.setTime(DateTime.parse(args.getString(DATE_TIME, ""), "yyyy-MM-dd HH:mm:ss"));
            // The 2 here and the 2 passed to deposit_response_limit_hint below must change
            // together, or the hint text and the computed time disagree.
            cal.add(Calendar.HOUR_OF_DAY, 2);
            ((TextView) view.findViewById(R.id.fdt_hour_limit)).setText(Compat.Html_fromHtml(getString(R.string.deposit_response_limit_hint, 2, DateTime.format(cal.getTime(), "dd-MMMM-yyyy HH:mm"))));
        } else if (args.getParcelable(VA_DATA) != null) {
            // Kept in the field because onClick copies its code when add_data is null.
            va_data = (ProdukListEntity) args.getParcelable(VA_DATA);

            // Every occurrence of VA is removed from the name to get the issuer label, so a name
            // such as XYZ VA gives XYZ with a trailing space.
            String issuer = va_data.getName().replace("VA", "");
            // Transparent color reused to hide the end line after the last point of each of the
            // three timelines.
            final int color = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorTransparent, null);

            ((TextView) view.findViewById(R.id.fdt_title)).setText(Compat.Html_fromHtml(getString(R.string.deposit_response_digit_va_hint, va_data.getName())));
            // VA mode has no digit hint or deadline, so both views are hidden.
            view.findViewById(R.id.fdt_digit_hint).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.fdt_nominal)).setText(Locales.formatCreditCard(va_data.getCode(), "-"));
            ((TextView) view.findViewById(R.id.fdt_nominal_copy)).setText(getString(R.string.deposit_copy_code));
            view.findViewById(R.id.fdt_hour_limit).setVisibility(View.GONE);

            view.findViewById(R.id.group_va).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.instruction_va_title)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_va, va_data.getName())));

            // View.inflate with a root attaches the layout to va_instruction_container and returns
            // that container, not the inflated view. atm_instruction, ib_instruction and
            // mb_instruction are therefore the same container, and findViewById on any of them
            // searches all three sections, which is how the ib and mb texts below are reached
            // through atm_instruction.
            View atm_instruction = View.inflate(getActivity(), R.layout.component_instruction_va_atm, ((ViewGroup) view.findViewById(R.id.va_instruction_container)));
            ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_name)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_va_atm_title, issuer)));
            // Clicks on each header reach onClick, which toggles the section matching the header's
            // id.
            atm_instruction.findViewById(R.id.container_instruction_atm_name).setOnClickListener(this);
            ((TimelineView) atm_instruction.findViewById(R.id.instruction_va_atm_last_point)).setEndLine(color, 0);

            View ib_instruction = View.inflate(getActivity(), R.layout.component_instruction_va_ib, ((ViewGroup) view.findViewById(R.id.va_instruction_container)));
            ((TextView) ib_instruction.findViewById(R.id.instruction_va_ib_name)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_va_ib_title, issuer)));
            ib_instruction.findViewById(R.id.container_instruction_ib_name).setOnClickListener(this);
            ((TimelineView) ib_instruction.findViewById(R.id.instruction_va_ib_last_point)).setEndLine(color, 0);

            View mb_instruction = View.inflate(getActivity(), R.layout.component_instruction_va_mb, ((ViewGroup) view.findViewById(R.id.va_instruction_container)));
            ((TextView) mb_instruction.findViewById(R.id.instruction_va_mb_name)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_va_mb_title, issuer)));
            mb_instruction.findViewById(R.id.container_instruction_mb_name).setOnClickListener(this);
            ((TimelineView) mb_instruction.findViewById(R.id.instruction_va_mb_last_point)).setEndLine(color, 0);

            // Issuer labels containing the lowercase text checked here get the first set of
            // instruction strings and all others the second; in both sets the fourth step of each
            // section takes va_data's subname as its format argument.
            if (issuer.toLowerCase().contains("bni")) {
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bni_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bni_2)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_3)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bni_3)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_4)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bni_4, va_data.getSubname())));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_5)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bni_5)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_note_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bni_note_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_note_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bni_note_2)));

                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bni_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bni_2)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_3)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bni_3)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_4)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bni_4, va_data.getSubname())));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_5)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bni_5)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_note_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bni_note_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_note_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bni_note_2)));

                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bni_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bni_2)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_3)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bni_3)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_4)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bni_4, va_data.getSubname())));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_5)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bni_5)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_note_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bni_note_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_note_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bni_note_2)));
            } else {
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bri_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bri_2)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_3)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bri_3)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_4)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bri_4, va_data.getSubname())));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_5)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bri_5)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_note_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bri_note_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_atm_note_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_atm_va_bri_note_2)));

                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bri_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bri_2)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_3)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bri_3)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_4)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bri_4, va_data.getSubname())));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_5)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bri_5)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_note_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bri_note_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_ib_note_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_ib_va_bri_note_2)));

                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bri_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bri_2)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_3)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bri_3)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_4)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bri_4, va_data.getSubname())));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_5)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bri_5)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_note_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bri_note_1)));
                ((TextView) atm_instruction.findViewById(R.id.instruction_va_mb_note_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_mb_va_bri_note_2)));
            }
        }

        // Attached in both modes and also when neither ADD_DATA nor VA_DATA was present; only the
        // missing-arguments case returns before this.
        view.findViewById(R.id.fdt_nominal_copy).setOnClickListener(this);
        view.findViewById(R.id.fdt_norek_copy).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
    }
}
