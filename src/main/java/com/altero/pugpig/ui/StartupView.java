/*
 * Bare View whose package-private progress setter ignores its value.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;

public class StartupView extends View {

  public StartupView(Context context) {
    super(context);
  }

  void setProgress(float progress) {
  }
}
