/*
 * Checks and requests Android runtime permissions for the app's features. Each feature has a check
 * method, which returns true only when every permission it tests is granted, and a request method,
 * which asks for a permission list through ActivityCompat. The request methods take a requestCode
 * that comes back in the activity's permission-result callback, so the caller can tell the
 * requests apart. Several features test the same permission, so granting one grants the others
 * too.
 */
package helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {
    public static boolean isLocationAllowed(Context context) {
        // Either location grant is enough here, while areSecurityPermissionsAllowed needs fine
        // location specifically.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isStorageAllowed(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        // Only the storage write permission is asked for; the result arrives asynchronously in the
        // activity, not as a return value.
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        // Both location levels are requested so the user's choice can satisfy isLocationAllowed
        // either way.
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean areSecurityPermissionsAllowed(Context context) {
        // Both grants are needed: fine location and SMS sending.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestSecurityPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                requestCode);
    }

    public static boolean areFindPhonePermissionsAllowed(Context context) {
        // Find-phone, play-music and start-app all test only external storage reading, so one
        // grant covers all three.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestFindPhonePermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                requestCode);
    }

    public static boolean arePlayMusicPermissionsAllowed(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPlayMusicPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                requestCode);
    }

    public static boolean areTakePhotoPermissionsAllowed(Context context) {
        // Needs both camera and storage writing; either alone returns false.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
               ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestTakePhotoPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                requestCode);
    }

    /**
     * Read phone state, and from API 28 on answer phone calls (TelecomManager.endCall), decide
     * this check.
     */
    public static boolean areRejectCallPermissionsAllowed(Context context) {
        // Below API 28 the right side is true after the version test, so only the phone-state
        // grant counts there.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
               (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestRejectCallPermissions(Activity activity, int requestCode) {
        // The answer-calls permission is requested on every API level, even though the check above
        // ignores it below API 28.
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ANSWER_PHONE_CALLS
                },
                requestCode);
    }

    public static boolean areStartAppPermissionsAllowed(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStartAppPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                requestCode);
    }

    public static boolean areStartMeasurePermissionsAllowed(Context context) {
        // Same single test as areCallPermissionsAllowed: the phone-call permission.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStartMeasurePermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.CALL_PHONE
                },
                requestCode);
    }

    public static boolean areCallPermissionsAllowed(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCallPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.CALL_PHONE
                },
                requestCode);
    }
}
