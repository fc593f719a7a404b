/*
 * Switches the login screen between modes on each radio change: register mode is on only while
 * rb_register is checked, then the mode UI is refreshed.
 */
package com.bratedex.app;

import android.widget.RadioGroup;

public final class RegisterModeListener implements RadioGroup.OnCheckedChangeListener {
   public final LoginActivity loginActivity;

   public RegisterModeListener(final LoginActivity loginActivity) {
      this.loginActivity = loginActivity;
   }

   @Override
   public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
      LoginActivity loginActivity = this.loginActivity;
      loginActivity.isRegisterMode = checkedId == R.id.rb_register;
      loginActivity.updateModeUi();
   }
}
