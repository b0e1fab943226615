package com.priravia.weighttrackerfree.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric as the app's phone. Robolectric stands in for TabHost, its TabSpec, ActivityGroup and
 * TabActivity with fakes that never start a tab's activity, and its Activity.getParent() knows no
 * tab's parent; the shadows below put the framework's own code back, and switch off the SDK-sandbox
 * check that ActivityThread (through LocalActivityManager) cannot answer here, so the tabs start
 * their activities as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RealParent.class, AppHost.RealTabHost.class, AppHost.RealTabSpec.class,
		AppHost.RealActivityGroup.class, AppHost.RealTabActivity.class, AppHost.NoSdkSandbox.class })
public abstract class AppHost {

	private final Locale mLocale = Locale.getDefault();
	private final TimeZone mZone = TimeZone.getDefault();

	/** Tests may change the default locale and time zone; each gets them back as they were. */
	@After
	public void restoreLocaleAndZone() {
		Locale.setDefault(mLocale);
		TimeZone.setDefault(mZone);
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity {
		@RealObject
		private Activity mActivity;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(mActivity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParent {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(value = com.android.sdksandbox.flags.Flags.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean sandboxActivitySdkBasedContext() {
			return false;
		}
	}

	/** Runs what is posted to the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the app as the launcher does: the MAIN/LAUNCHER activity of this package from the
	 * manifest, then each activity it starts, until one shows the tab screen, which is returned.
	 * Background tasks run when started; what they post runs when the main looper idles.
	 */
	public static Activity startFromLauncher() throws ClassNotFoundException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(launcher.packageName, launcher.name);
		while (true) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
			idle();
			if (activity.findViewById(android.R.id.tabhost) != null) {
				return activity;
			}
			intent = shadowOf(activity).getNextStartedActivity();
			assertNotNull(activity + " started nothing before the tab screen showed", intent);
		}
	}

	/**
	 * Gives the result of a finished screen to the tab activity that started it for a result, as the
	 * phone does: to the tab screen, addressed to the tab by its id there. (Robolectric records no
	 * tab with the request, so its receiveResult would give the result to the tab screen itself.)
	 * Then idles the main looper.
	 */
	public static void returnResult(Activity tab, Intent request, Activity finished) {
		Object sent = ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
				"getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, request));
		ReflectionHelpers.callInstanceMethod(Activity.class, tab.getParent(), "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")),
				ClassParameter.from(int.class, ReflectionHelpers.getField(sent, "requestCode")),
				ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		idle();
	}

	/** Lays the activity's window out on the phone's screen and saves its picture as target/name.png. */
	public static File savePicture(Activity activity, String name) throws IOException {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap picture = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target", name + ".png").getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
