/*
 * Builds a full-screen dialog shell that places a subclass's layout inside a shared popup frame
 * whose toolbar becomes the host activity's support action bar. onCreateDialog makes a styled
 * Dialog and routes its back press through onDialogBackPressed. onCreateView inflates the frame,
 * takes the title from the arguments or the tag, installs the toolbar and inflates
 * getLayoutResource() into the content wrapper. The options menu comes from the dialog menu, and
 * its share item is kept for subclasses. show and onDismiss toggle a shown flag, and onDismiss
 * tells the closing listener before the superclass runs.
 */
package com.bm.sc.bebasbayar.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;

public abstract class BaseDialogFragment
    extends DialogFragment
    implements View.OnClickListener
{
  /**
   * Argument key for the title; when the key is absent the fragment tag is used instead.
   */
  protected static final String TITLE_TAG = "title:tag";
  private View rootView;
  private Toolbar toolbar;
  private MenuItem share_button;

  protected OnDialogClosingListener onDialogClosingListener;

  /**
   * Only show() sets this true and only onDismiss sets it false.
   */
  private boolean is_dialog_shown;

  @Override
  @NonNull
  public Dialog onCreateDialog(final Bundle savedInstanceState)
  {
    // Without this, onCreateOptionsMenu is not called and share_button stays null.
    setHasOptionsMenu(true);
    // Placeholder content; DialogFragment later sets the view returned by onCreateView into this
    // dialog.
    RelativeLayout relativeLayout = new RelativeLayout(getActivity());
    relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT)
    );

    Dialog dialog = new Dialog(getActivity(), R.style.bb_dialog)
    {
      @Override
      public void onBackPressed()
      {
        // A subclass returning false swallows the back press and keeps the dialog open; the
        // default returns true.
        if (onDialogBackPressed()) {
          super.onBackPressed();
        }
      }
    };
    dialog.setContentView(relativeLayout);
    if (dialog.getWindow() != null) {
      // Both -1 values are MATCH_PARENT, so the dialog fills the window.
      dialog.getWindow().setLayout(-1, -1);
    }
    return dialog;
  }

  @Override
  @CallSuper
  @NonNull
  public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container
      , final Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.layout_popup, container, false);
    // With no arguments, only the toolbar gets this tag as its title and frame_title keeps its
    // layout text.
    String title = getTag();

    TextView frame_title = (TextView) rootView.findViewById(R.id.frame_title);

    if (getArguments() != null) {
      title = getArguments().getString(TITLE_TAG, getTag());
      frame_title.setText(title);
    }

    toolbar = (Toolbar) rootView.findViewById(R.id.frame_toolbar2);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    toolbar.setTitle(title);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });

    // init action bar
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
    }

    FrameLayout framecontent = (FrameLayout) rootView.findViewById(R.id.frame_content_wrapper);
    // attachToRoot is true, so the subclass layout is added directly into the wrapper.
    inflater.inflate(getLayoutResource(), framecontent, true);
    // A logo tap reaches onClick, which dismisses the dialog.
    rootView.findViewById(R.id.frame_toolbar_logo).setOnClickListener(this);

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
  {
    // Because the toolbar now acts as the activity's action bar, the menu may already hold the
    // activity's items; clearing it leaves only the dialog menu.
    if (menu.size() > 0) {
      menu.clear();
    }
    inflater.inflate(R.menu.dialog, menu);

    // Stays null until the menu is first created, so callers of getShareButton must check for
    // null.
    share_button = menu.findItem(R.id.menu_share);
  }


  @Override
  public void show(final FragmentManager manager, final String tag)
  {
    super.show(manager, tag);
    is_dialog_shown = true;
  }

  protected abstract int getLayoutResource();

  @Override
  public void onDismiss(final DialogInterface dialog)
  {
    // The flag is cleared and the listener called before super.onDismiss runs.
    is_dialog_shown = false;
    if (onDialogClosingListener != null) {
      onDialogClosingListener.onDialogClosed(this);
    }
    super.onDismiss(dialog);
  }

  public boolean isDialogShown()
  {
    return is_dialog_shown;
  }

  @Override
  public void onClick(final View v)
  {
    // Subclasses that override onClick must pass unhandled views here so the logo still closes the
    // dialog.
    if (v.getId() == R.id.frame_toolbar_logo) {
      dismiss();
    }
  }

  public void setOnDialogClosingListener(final OnDialogClosingListener onDialogClosingListener)
  {
    this.onDialogClosingListener = onDialogClosingListener;
  }

  public abstract Bundle setupDefaultBundle(Object...objects);

  public boolean onDialogBackPressed() { return true; }

  public View getRootView() { return rootView; }

  public MenuItem getShareButton() { return share_button; }

  public View getToolbarLayout() { return toolbar; }

  public interface OnDialogClosingListener
  {
    void onDialogClosing(BaseDialogFragment dialog, Object object);

    void onDialogClosed(BaseDialogFragment dialog);
  }

}
