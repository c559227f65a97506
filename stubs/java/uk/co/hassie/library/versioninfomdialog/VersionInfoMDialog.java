/*
 * Small replacement for the VersionInfoMDialog library (not served): a dialog with the version
 * prefix followed by the app's version name, and the copyright text.
 */
package uk.co.hassie.library.versioninfomdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class VersionInfoMDialog {

    public static class Builder {
        private final Context context;
        private int copyrightText;
        private int versionPrefix;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCopyrightText(int resId) {
            copyrightText = resId;
            return this;
        }

        public Builder setVersionPrefix(int resId) {
            versionPrefix = resId;
            return this;
        }

        public AlertDialog show() {
            String version;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "";
            }
            return new AlertDialog.Builder(context)
                    .setTitle(context.getString(versionPrefix) + version)
                    .setMessage(copyrightText)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
