/*
 * Tests the permission helper: PermissionManager.request starts a PermissionActivity for the given
 * names, and that activity asks the system for whatever is not yet held, reports once to the
 * callback and finishes. The host is a bare Activity, so the only intent it starts comes from
 * request, and the helper builds the PermissionActivity from that intent as the system would.
 * outcomes records callback calls in order, so a test sees both which outcome came and that it
 * came only once.
 */
package com.github.telranix.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.draverel.facebookvideodownload.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	private static final int DENIED = PackageManager.PERMISSION_DENIED;

	private final List<String> outcomes = new ArrayList<>();
	private final CallbackAdapter callback = new CallbackAdapter() {
		@Override
		public void onGranted() {
			outcomes.add("granted");
		}

		@Override
		public void onDenied() {
			outcomes.add("denied");
		}
	};
	private Activity host;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private PermissionActivity request(String... names) {
		PermissionManager.request(host, callback, names);
		return Robolectric.buildActivity(PermissionActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	@Test
	public void mainActivityAsksForStorageAndClosesWhenDenied() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// MainActivity may start other activities at launch; the loop skips ahead to the
		// permission request.
		while (!PermissionActivity.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(main).getNextStartedActivity();
		}
		assertArrayEquals(new String[] { STORAGE }, intent.getStringArrayExtra(PermissionActivity.PERMISSION_NAMES));

		PermissionActivity prompt = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
		// A storage denial must show the toast and finish MainActivity, not only the prompt.
		prompt.onRequestPermissionsResult(1001, new String[] { STORAGE }, new int[] { DENIED });
		assertEquals("Don't have required permissions.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void asksTheSystemAndReportsAGrantOnceThenFinishes() {
		PermissionActivity activity = request(STORAGE);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, asked.requestedPermissions);
		assertTrue(outcomes.isEmpty());

		// A second, contradictory result is ignored: outcomes holds a single granted, so the
		// helper reports at most once.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { GRANTED });
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { DENIED });
		assertEquals(Arrays.asList("granted"), outcomes);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anyDenialOrAnInterruptedPromptReportsDenied() {
		PermissionActivity activity = request(STORAGE, Manifest.permission.CAMERA);
		// One denied name among several is enough to report denied.
		activity.onRequestPermissionsResult(1001, new String[] { STORAGE, Manifest.permission.CAMERA },
				new int[] { GRANTED, DENIED });
		assertEquals(Arrays.asList("denied"), outcomes);
		assertTrue(activity.isFinishing());

		// An interrupted prompt delivers empty arrays.
		request(STORAGE).onRequestPermissionsResult(1001, new String[0], new int[0]);
		assertEquals(Arrays.asList("denied", "denied"), outcomes);
	}

	@Test
	public void heldPermissionsReportGrantedWithoutAsking() {
		// With the permission already held, no system request is made and granted is reported at
		// once.
		shadowOf(host.getApplication()).grantPermissions(STORAGE);
		PermissionActivity activity = request(STORAGE);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals(Arrays.asList("granted"), outcomes);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNamesStartNothingAndAMissingListReportsDenied() {
		// An empty name list starts nothing. The later activity, started with no names extra,
		// still reports to callback, which only the empty request was given, so the helper holds
		// the callback outside the intent.
		PermissionManager.request(host, callback, new String[0]);
		assertNull(shadowOf(host).getNextStartedActivity());

		PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
				new Intent(host, PermissionActivity.class)).setup().get();
		assertEquals(Arrays.asList("denied"), outcomes);
		assertTrue(activity.isFinishing());
	}
}
