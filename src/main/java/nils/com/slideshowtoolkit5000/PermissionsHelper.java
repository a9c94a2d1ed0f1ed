package nils.com.slideshowtoolkit5000;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permissions from API 23 on; below that every permission is granted at install.
 */
public class PermissionsHelper
{
	@TargetApi(23)
	public static int checkSelfPermission(Activity activity, String permission)
	{
		if (Build.VERSION.SDK_INT < 23)
			return PackageManager.PERMISSION_GRANTED;
		return activity.checkSelfPermission(permission);
	}

	@TargetApi(23)
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		if (Build.VERSION.SDK_INT >= 23)
			activity.requestPermissions(permissions, requestCode);
	}
}
