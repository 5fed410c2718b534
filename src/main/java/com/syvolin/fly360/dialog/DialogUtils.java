/*
 * Builds and immediately shows themed alert dialogs for common prompts. Each static helper follows
 * the same steps: it wraps the caller's context in the custom font theme, builds with the app's
 * alert-dialog style, sets the text and buttons, and calls show(). The helpers keep no state and
 * return nothing, so a caller cannot dismiss a dialog later through these methods. They differ
 * only in the buttons they add, whether the dialog can be cancelled, and which activity a button
 * starts.
 */
package com.syvolin.fly360.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyFirstRunCameraSetUpActivity;

/**
 * Utility helper dialogs
 */
public class DialogUtils {

  /**
   * Shows a dialog whose single OK button cancels it. Back press, an outside tap and OK therefore
   * all go through the cancel listener below and end in the same dismiss call.
   */
  public static void showMessageDialog(final Context context, String title, String message) {
    // The themed wrapper lets views inflated by the builder pick up the custom font, and the
    // builder's second argument applies the alert styling on top of it.
    final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.CustomFontTheme);
    final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });
    builder.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    builder.show();
  }

  /**
   * The Cancel button and cancel events only dismiss the dialog. The caller's listener is attached
   * to the neutral OK button and receives the dialog and the button code; an AlertDialog closes
   * itself after any button click.
   */
  public static void showChoiceDialog(final Context context, final String title, final String message,
      final DialogInterface.OnClickListener clickListener) {
    final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.CustomFontTheme);
    final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });
    builder.setNeutralButton(context.getString(R.string.ok), clickListener);
    builder.show();
  }

  /**
   * Because setCancelable(false) blocks the back key and outside touches, the OK button is the
   * only way to close this dialog. If the listener is null, OK just closes it.
   */
  public static void showNonCancelableDialog(final Context context, String title, String message,
      final DialogInterface.OnClickListener onClickListener) {
    final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.CustomFontTheme);
    final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setNeutralButton(context.getString(R.string.ok), onClickListener);
    builder.show();
  }

  /**
   * Title and message are passed as resource ids. Cancel has a null listener, so it only closes
   * the dialog, while Setup opens the first-run camera setup screen.
   */
  public static void showSetupRequiredDialog(final Context context) {

    final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.CustomFontTheme);
    final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);
    builder.setTitle(R.string.setup_required_title);
    builder.setMessage(R.string.setup_required_message);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.setup, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The intent has no FLAG_ACTIVITY_NEW_TASK, so the context must be an Activity;
        // startActivity from a non-Activity context without that flag throws.
        final Intent setupIntent = new Intent(context, FlyFirstRunCameraSetUpActivity.class);
        context.startActivity(setupIntent);
      }
    });
    builder.show();
  }

  /**
   * Shows a non-cancellable prompt with no title. The positive button opens the system location
   * settings, and the "no" button hands control to the caller's listener.
   */
  public static void showLocationServiceDialog(final Context context,  final DialogInterface.OnClickListener dialogClickListener) {
    final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.CustomFontTheme);
    final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper, R.style.Theme_360fly_AlertDialogStyle);
    builder.setCancelable(false);
    final Resources resources = context.getResources();
    builder.setMessage(resources.getString(R.string.location_service_message));
    builder.setPositiveButton(resources.getString(R.string.location_service_enable_button), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets the settings screen start even when the given context is not an Activity.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(viewIntent);
      }
    });
    builder.setNegativeButton(resources.getString(R.string.no), dialogClickListener);
    builder.show();

  }
}
