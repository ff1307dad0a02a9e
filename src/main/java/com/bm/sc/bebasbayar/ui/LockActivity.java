/*
 * Shows a PIN lock screen whose keypad buttons type into a masked field, and unlocks when the
 * typed PIN matches the stored merchant PIN. Opening the screen sets the "prop:app:lock" session
 * flag, and a correct unlock clears it before leaving. Where it goes next depends on whether the
 * launching intent carries a "key:page" extra and whether this activity is the task root.
 */
package com.bm.sc.bebasbayar.ui;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

public class LockActivity extends SuperActivity{

    private AppSession session;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session=new AppSession(this);
        // The flag is set on every creation, so the session records a lock as pending until
        // al_unlock removes it.
        session.store("prop:app:lock","1");
        passwordText=findViewById(R.id.lock_pass);

        passwordText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    }

    @Override
    protected int getContentResource() {
        return R.layout.activity_lock;
    }

    /**
     * Keypad handler: a Button's label is appended to the PIN field, and other views are ignored.
     */
    public void al_type(View view){
        if(view instanceof Button){
            Button bt=(Button) view;
            Object t_=bt.getText();
            CharSequence pass_=passwordText.getText();
            // Text is appended only while the field holds fewer than six characters, so with five
            // typed a press of "7" gives six and later presses do nothing.
            if(pass_.length()<6){
                passwordText.setText(""+pass_+t_);
            }
        }
    }

    public void al_clear(View view){
        passwordText.setText("");
    }

    /**
     * Logout runs only after the user confirms, and a negative answer leaves the lock screen as it
     * is.
     */
    public void al_logout(View view){
        Affinity.confirm(this, getString(R.string.title_quit), getString(R.string.confirm_quit), new BBCallback<Boolean>() {
            @Override
            public void do_callback(int result_code, Boolean result_data) {
                if(result_data){
                    Affinity.logout(LockActivity.this,true);
                }
            }
        });
    }

    public void al_unlock(View view){
        String pin=session.retrieve("prop:app:merchantpin");
        // An empty stored PIN accepts any input, including an empty field.
        if(pin.isEmpty() || pin.equals(passwordText.getText().toString())){
            // pin benar
            session.remove("prop:app:lock");
            // A non-empty "key:page" extra means the caller expects a result page, so this screen
            // just closes.
            if(getIntent()!=null && getIntent().getStringExtra("key:page")!=null && !getIntent().getStringExtra("key:page").isEmpty()){
                finish();
            }else {
                // As task root there is nothing beneath to return to, so control passes to
                // Affinity.purge with HomeActivitySC instead of finishing.
                if (isTaskRoot()) {
                    Affinity.purge(this, HomeActivitySC.class);
                } else {
                    finish();
                }
            }
        }else{
            // A wrong PIN empties the field before the message is shown, so the next attempt
            // starts from nothing.
            al_clear(view);

            Affinity.info(this,false,"PIN tidak sesuai !");
        }
    }

    private class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        /**
         * Reports the source's length, so cursor and selection positions line up, but every
         * character reads as an asterisk for display.
         */
        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;
            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }
            public char charAt(int index) {
                return '*'; // This is the important part
            }
            public int length() {
                return mSource.length(); // Return default
            }
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }

    @Override
    protected int getToolbarIconResource() {
        return R.mipmap.ic_launcher;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.awal;
    }
}
