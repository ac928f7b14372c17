// The host's part of Android in runs and tests under Robolectric: before the app starts, it
// creates LocationService as the system would and hands its binder to the app's bindService.
package run;

import android.Manifest;
import android.content.ComponentName;

import com.dorvovik.Re4ctorApplication;
import com.evbevia.reactor.locationservicelib.LocationService;
import com.evbevia.tnsls.TNSLSApplication;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

public class HostApplication extends TNSLSApplication {

	@Override
	public void onCreate() {
		ShadowApplication host = Shadows.shadowOf(this);
		host.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Re4ctorApplication.currentApp = this;
		LocationService locationService = Robolectric.buildService(LocationService.class).create().get();
		host.setComponentNameAndServiceForBindService(new ComponentName(this, LocationService.class), locationService.onBind(null));
		super.onCreate();
	}
}
