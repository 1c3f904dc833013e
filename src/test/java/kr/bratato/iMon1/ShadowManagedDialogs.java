package kr.bratato.iMon1;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Activity.showDialog as the system runs it: the dialog is created (onCreateDialog, then its own
 * onCreate) before each onPrepareDialog. Robolectric's own shadow prepares it before its onCreate,
 * and only the first time, so the login dialog's fields are not found. Set in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected void showDialog(int id) {
		reflector(ActivityReflector.class, activity).showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, activity).showDialog(id, args);
	}

	/** The same for ActivityGroup and TabActivity, whose own shadows would take their place. */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowManagedDialogs {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
