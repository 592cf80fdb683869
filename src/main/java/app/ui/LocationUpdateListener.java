/*
 * Receives location fixes and turns each into the service's OSD location text, giving speed in
 * km/h or mph according to useMetricUnits. Once location OSD is turned off, the next fix makes it
 * unregister itself from the location manager. When a provider is enabled or disabled, the text
 * becomes a waiting or no-GPS message and lastLocation is cleared. Any status other than AVAILABLE
 * also shows the waiting message.
 */
package app.ui;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

// implement LocationListener for fetching GPS data
public final class LocationUpdateListener implements LocationListener {
    public Location lastLocation;
    public final USBCameraService service;

    public LocationUpdateListener(USBCameraService usbCameraService) {
        service = usbCameraService;
    }

    /**
     * 获取经纬度数据
     * @param location location
     */
    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before the enabled check, so even the update that unregisters the
        // listener is kept.
        lastLocation = location;
        if (!service.locationOsdEnabled) {
            service.locationManager.removeUpdates(this);
            return;
        }

        // getSpeed is in m/s. Multiplying by 3.6 gives km/h and by 2.2369363 gives mph, so 10 m/s
        // becomes 36 km/h or about 22.4 mph.
        if (service.useMetricUnits)
            // km/h
            service.locationText = service.getString(R.string.osd_location_kmh, location.getLatitude(), location.getLongitude(), location.getSpeed() * 3.6F);
        else
            // mph
            service.locationText = service.getString(R.string.osd_location_mph, location.getLatitude(), location.getLongitude(), location.getSpeed() * 2.2369363F);
    }

    @Override
    public void onProviderDisabled(String provider) {
        service.locationText = service.getString(R.string.osd_no_gps);
        lastLocation = null;
    }

    @Override
    public void onProviderEnabled(String provider) {
        service.locationText = service.getString(R.string.osd_gps_waiting);
        lastLocation = null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // AVAILABLE leaves the current text in place until the next fix replaces it.
        if (status != LocationProvider.AVAILABLE)
            service.locationText = service.getString(R.string.osd_gps_waiting);
    }
}
