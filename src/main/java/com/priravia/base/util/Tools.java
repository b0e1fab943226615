package com.priravia.base.util;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.priravia.base.BaseApplication;
import com.priravia.weighttrackerfree.R;
import com.priravia.weighttrackerfree.ui.I7WeightTrackerActivity;
import com.priravia.weighttrackerfree.ui.InfoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers. Those that need a context and take none use the application's.
 */
public class Tools {

  /**
   * Exponential smoothing over a period of 10 days, one step per entry.
   */
  public static final double SMOOTHING_PERIOD = 10.0;
  public static final double SMOOTHING_INTERVALL = 1.0;

  private static boolean mBlDBReRead = false;
  private static boolean mBlDBReCalc = false;

  public static void setDBReRead(boolean blReRead) {
    mBlDBReRead = blReRead;
  }

  public static boolean doADBReRead() {
    return mBlDBReRead;
  }

  public static void setDBReCalc(boolean blReCalc) {
    mBlDBReCalc = blReCalc;
  }

  /**
   * Parses "<date text> <time text>" as the screens write them with the default date and time
   * formats into epoch milliseconds.
   */
  public static Long createUNIXTime(String strDateTime) {
    String strPattern = ((SimpleDateFormat) DateFormat.getDateInstance()).toPattern() + " "
        + ((SimpleDateFormat) DateFormat.getTimeInstance()).toPattern();
    return parse(strDateTime, new SimpleDateFormat(strPattern)).getTime();
  }

  /**
   * Parses a text of the default date format into epoch milliseconds.
   */
  public static Long createUNIXDate(String strDate) {
    return parse(strDate, DateFormat.getDateInstance()).getTime();
  }

  public static Calendar parseCalendar(CharSequence csText, DateFormat format) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(parse(csText.toString(), format));
    return calendar;
  }

  /**
   * A text the format cannot read gives the current time.
   */
  private static Date parse(String strText, DateFormat format) {
    try {
      return format.parse(strText);
    } catch (ParseException e) {
      return new Date();
    }
  }

  /**
   * Short date of the default locale; no date gives an empty text.
   */
  public static String formatDateValueShort(Long lngDate) {
    return lngDate == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(lngDate));
  }

  public static String getLocaleDecimalPoint() {
    return String.valueOf(new DecimalFormatSymbols().getDecimalSeparator());
  }

  public static boolean isExternalStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * True when an app other than this one takes the action for the type (this app itself takes
   * text/* shares for the Libra import).
   */
  public static boolean isIntentAvailable(String strAction, String strMimeType) {
    Context context = BaseApplication.getContext();
    for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
        new Intent(strAction).setType(strMimeType), PackageManager.MATCH_DEFAULT_ONLY)) {
      if (!info.activityInfo.packageName.equals(context.getPackageName())) {
        return true;
      }
    }
    return false;
  }

  public static void showAlertDialog(Context context, int intResIdMessage) {
    new AlertDialog.Builder(context).setMessage(intResIdMessage)
        .setPositiveButton(R.string.OK, null).show();
  }

  public static Intent startInfoActivity(int intTopic) {
    return startInfoActivity(intTopic, 0);
  }

  /**
   * The Intent for InfoActivity: Topic is the string resource naming the page, SubTopic its
   * number from 1 (0 for none).
   */
  public static Intent startInfoActivity(int intTopic, int intSubTopic) {
    return new Intent(BaseApplication.getContext(), InfoActivity.class)
        .putExtra("Topic", intTopic).putExtra("SubTopic", intSubTopic);
  }

  /**
   * Hex MD5 of the file's bytes, or "" when it cannot be read.
   */
  public static String MD5(String strFullPath) {
    try (InputStream in = new FileInputStream(strFullPath)) {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        md.update(buffer, 0, n);
      }
      return String.format("%032x", new BigInteger(1, md.digest()));
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Draws the chart into <tag>.jpg in the app's working folder on external storage
   * (I7WeightTrackerActivity.WORKING_DIRECTORY) and offers it to share. False when there is no
   * chart or the file cannot be written.
   */
  public static boolean shareChartAsJPG(Context context, String strTag, View view) {
    if (view == null) {
      return false;
    }
    File file = new File(I7WeightTrackerActivity.WORKING_DIRECTORY, strTag + ".jpg");
    try {
      Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      context.startActivity(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
          .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Asks this package's home-screen widgets to refresh.
   */
  public static void updateWidget2x1() {
    Context context = BaseApplication.getContext();
    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setPackage(context.getPackageName()));
  }
}
