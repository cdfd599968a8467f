/*
 * Alert dialog whose content is a layout inflated from a resource in the constructor, so callers
 * can reach its views through getView before the dialog is shown; onCreate installs that view as
 * the content.
 */
package com.misalor.vibes.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class ViBeDialog
    extends AlertDialog {

  private View view;

  
  public ViBeDialog(Context context, int viewResource) {
    super(context);
    final LayoutInflater inflator = getLayoutInflater();
    view = inflator.inflate(viewResource, null);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(view);
  }
  
  public View getView() {
    return view;
  }
}
