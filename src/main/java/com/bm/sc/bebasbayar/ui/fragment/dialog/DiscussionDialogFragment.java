/*
 * Shows a dialog whose body is HTML text from its arguments, rendered through
 * Compat.Html_fromHtml, with links that respond to taps. Callers build the arguments with
 * setupDefaultBundle before showing the dialog, and onCreateView reads them back after the base
 * class has inflated the layout.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.Compat;

public class DiscussionDialogFragment extends BaseDialogFragment
{
    private static final String DIALOG_TEXT	= "dialog:text";

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView info_container = view.findViewById(R.id.discussion_text);
        // If nothing was stored under DIALOG_TEXT, a fixed notice is shown instead. getArguments()
        // is read without a null check, so the dialog must be given arguments before it is shown.
        info_container.setText(Compat.Html_fromHtml(getArguments().getString(DIALOG_TEXT, "Konten tidak tersedia!")));
        // Without a LinkMovementMethod, links in the HTML would be drawn but would not react to
        // taps.
        info_container.setMovementMethod(new LinkMovementMethod());

        return view;
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_dialog_discussion;
    }

    @Override
    public Bundle setupDefaultBundle(Object... objects)
    {
        Bundle b = new Bundle();

        // Values are positional: index 0 is the title and index 1 is the HTML body. A slot that is
        // missing or is not a String is skipped, and the body then falls back to the default
        // notice.
        if (objects.length > 0 && objects[0] instanceof String) {
            b.putString("title:tag", objects[0].toString());
        }

        if (objects.length > 1 && objects[1] instanceof String) {
            b.putString(DIALOG_TEXT, objects[1].toString());
        }

        return b;
    }
}
