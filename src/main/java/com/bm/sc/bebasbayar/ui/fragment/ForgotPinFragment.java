/*
 * Shows a forgot-PIN screen inside a BaseDialogFragment. The base frame gets the main layout, and
 * the forgot-PIN content is added with a fade-in, along with three call-center buttons and a
 * register link. onCreate replaces the three default numbers with ones from a JSON session entry
 * when that entry has a CENTER object. onViewCreated wires the buttons to onClick, which maps each
 * button to a call_center index and sends that number through sendSms. The base share menu item is
 * reused as a close button.
 */
package com.bm.sc.bebasbayar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.MainActivityRegister;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.format.Mapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPinFragment
  extends BaseDialogFragment
{
  /**
   * Indexes 0 to 2 serve buttons 1 to 3; onCreate may overwrite them.
   */
  String[] call_center = {"080000000001","080000000002","080000000003"};

  @Override
  protected int getLayoutResource()
  {
    return R.layout.activity_main_new;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    DataSession session =new DataSession(getActivity());
    try {
      // Malformed JSON throws JSONException, which is swallowed, so the default numbers stay.
      HashMap<String,Object>map= Mapper.jsonToMap(new JSONObject(session.retrieve("prop:temp:trx:txt")));
      if (map.containsKey("CENTER")){
        // Each key is copied as it is; a key missing from CENTER leaves null in that slot.
        HashMap<String,Object>mapHashMap=(HashMap<String,Object>) map.get("CENTER");
        call_center[0]=(String)mapHashMap.get("sms.center");
        call_center[1]=(String)mapHashMap.get("sms.center1");
        call_center[2]=(String)mapHashMap.get("sms.center2");
      }
    }
    catch (JSONException e) {}
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    final MenuItem shareButton = getShareButton();
    // The item is null if the base onCreateOptionsMenu has not run yet, and then nothing changes.
    if (shareButton != null) {
      shareButton.setVisible(true);
      shareButton.setIcon(R.drawable.ic_close_white_36dp);
      shareButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
      {
        @Override
        public boolean onMenuItemClick(final MenuItem item)
        {
          // Returning true marks the click as handled once the dialog is dismissed.
          dismiss();
          return true;
        }
      });
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    // The base onCreateView has already stored the toolbar, so it is non-null here.
    Toolbar toolbarLayout = (Toolbar) getToolbarLayout();
    toolbarLayout.setTitle("");
    Compat.setBackground(toolbarLayout, ContextCompat.getDrawable(getActivity(), R.drawable.login_gradient));
    // Hides the up arrow set by the base class, which leaves the menu item and the logo as the
    // ways to close.
    toolbarLayout.setNavigationIcon(null);

    // Get the control components
    TextView main_title = (TextView) view.findViewById(R.id.main_title);
    TextView main_footer_label = (TextView) view.findViewById(R.id.main_footer_label);
    TextView main_footer_action = (TextView) view.findViewById(R.id.main_footer_action);
    main_footer_action.setOnClickListener(this);
    // Set the main control component
    FrameLayout main_frame = (FrameLayout) view.findViewById(R.id.main_frame);
    // Inflated without a parent, so main_frame gives it default layout params when it is added.
    View fragmentview = View.inflate(getActivity(), R.layout.fragment_forgotpin, null);
    main_frame.addView(fragmentview);
    fragmentview.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_slow));

    main_title.setText(R.string.main_title_forgotpin);
    main_footer_label.setText("Belum Punya Akun?");
    main_footer_action.setText(R.string.main_title_register);

    fragmentview.findViewById(R.id.btn_call_center_1).setOnClickListener(this);
    fragmentview.findViewById(R.id.btn_call_center_2).setOnClickListener(this);
    fragmentview.findViewById(R.id.btn_call_center_3).setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.main_footer_action) {
      // Passes the activity, the register activity class and 7263 unchanged to Affinity.listen.
      Affinity.listen(getActivity(), MainActivityRegister.class, 7263);
    } else if (v.getId() == R.id.btn_call_center_1) {
      sendSms(call_center[0]);
    } else if (v.getId() == R.id.btn_call_center_2) {
      sendSms(call_center[1]);
    } else if (v.getId() == R.id.btn_call_center_3) {
      sendSms(call_center[2]);
    } else {
      // Other ids, such as frame_toolbar_logo, fall through to the base, which dismisses.
      super.onClick(v);
    }
  }

  private void sendSms(final String numex)
  {
    // For example, button 2 sends the fixed text RESET to call_center[1].
    Affinity.send_sms(getActivity(), numex, "RESET");
  }

  @Override
  public Bundle setupDefaultBundle(Object... objects)
  {
    // No argument bundle is built, so a caller using this gets null as the arguments and the title
    // falls back to the tag.
    return null;
  }
}
