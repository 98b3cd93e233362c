/*
 * Shows a full-screen ad: one of four images picked at random, where tapping the ad opens the
 * matching store page. The close button, back or a tap on the ad all finish the activity. onCreate
 * checks whether any activity handles the market scheme, which decides between market links and
 * https links. Closing detaches the view tree before finishing.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Random;

public class DisplayAd extends Activity {

  private ImageButton closeButton;
  private RelativeLayout adLayout;
  /**
   * Index order must match the link choice in pickAd. Indexes 0, 1 and 3 each have their own link,
   * and 2 falls to the last branch.
   */
  private int[] adImages = { R.drawable.circular_logo_worlds_first,
                             R.drawable.full_screen_pro_stars,
                             R.drawable.bored_button_full,
                             R.drawable.pillow_full
                           };
  private boolean marketAvailable;
  private Intent adIntent;
  private PackageManager packageManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    marketAvailable = false;
    System.gc();
    setContentView(R.layout.ads);
    adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
    closeButton = (ImageButton) findViewById(R.id.closeButton);
    adIntent = new Intent(Intent.ACTION_VIEW);
    packageManager = this.getPackageManager();
    adIntent.setData(Uri.parse("market://details?id=us.welretia.spytoolkit"));
    // If any activity answers a market link, pickAd uses market links; otherwise it builds https
    // store links.
    List<ResolveInfo> list =  packageManager.queryIntentActivities(adIntent, PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() > 0) {
      marketAvailable = true;
    }
    pickAd();
  }

  private void pickAd() {
    // Picks only once: the close button becomes visible after the first pick, so later calls keep
    // the same ad.
    if (closeButton.getVisibility() != View.VISIBLE) {
      Random r = new Random();
      int adIndex = r.nextInt(adImages.length);
      if (marketAvailable) {
        // The image index chooses the link that matches the image shown.
        if (adIndex == 1) {
          adIntent.setData(Uri.parse("market://details?id=us.welretia.spytoolkit"));
        }
        else if (adIndex == 0) {
          adIntent.setData(Uri.parse("market://details?id=us.welretia.roids"));
        }
        else if (adIndex == 3) {
          adIntent.setData(Uri.parse("market://details?id=us.welretia.pilow"));
        }
        else {
          adIntent.setData(Uri.parse("market://details?id=us.welretia.boredbutton"));
        }
      }
      else {
        if (adIndex == 1) {
          adIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=us.welretia.spytoolkit"));
        }
        else if (adIndex == 0) {
          adIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=us.welretia.roids"));
        }
        else if (adIndex == 3) {
          adIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=us.welretia.pilow"));
        }
        else {
          adIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=us.welretia.boredbutton"));
        }
      }

      adLayout.setBackgroundResource(adImages[adIndex]);
      closeButton.setVisibility(View.VISIBLE);
    }
  }

  public void clickClose(View button) {
    closeAd();
  }

  /**
   * Opens the chosen store page, then closes the ad.
   */
  public void clickAd(View button) {
    if (adIntent != null) {
      startActivity(adIntent);
    }
    closeAd();
  }

  @Override
  public void onBackPressed() {
    closeAd();
  }

  /**
   * Detaches the views and finishes, shared by close, back and ad taps.
   */
  private void closeAd() {
    if (adLayout != null) {
      recycleViews(adLayout);
    }
    finish();
  }

  @Override
  public void onDestroy() {
    if (adLayout != null) {
      recycleViews(adLayout);
    }
    super.onDestroy();
  }

  private void recycleViews(View view) {
    if (view.getBackground() != null) {
      view.getBackground().setCallback(null);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        recycleViews(((ViewGroup)view).getChildAt(i));
      }
      ((ViewGroup)view).removeAllViews();
      ((ViewGroup)view).removeCallbacks(null);
    }
    // After the walk, adLayout and the image table are cleared, so onDestroy skips a second walk
    // after closeAd.
    if (adLayout != null) {
      adLayout = null;
    }
    if (adImages != null) {
      adImages = null;
    }
  }

}
