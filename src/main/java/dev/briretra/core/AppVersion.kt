/*
 * Reads the app's versionName from the package manager on every access, giving "unknown" when it
 * is null or any exception is thrown.
 */
package dev.briretra.core

import android.content.pm.PackageManager

public object AppVersion {
    public val current: String
        get() = try {
            val context = AndroidBriretra.appContext
            context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName ?: "unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        } catch (e: Exception) {
            "unknown"
        }
}
