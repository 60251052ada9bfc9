package ma.music.NCS.mp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view before the subclass body runs, titles the action
 * bar, navigates Up to the first parent class, and hands the theme's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen's Up parent is a screen this app declares. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		public boolean isReachable(Activity activity, String themeFamily) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0
					|| parents[0].equals(activity.getClass().getName())) {
				return false;
			}
			Intent up = new Intent().setClassName(activity, parents[0]);
			return up.resolveActivityInfo(activity.getPackageManager(), 0) != null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 as the second colour lets the screen take it from its toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(titleRes);
		}
	}

	/** Called with the screen's colours once it is set up; -1 means no colour. */
	protected void onToolbarSwatchReady(int background, int active) {
	}

	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
