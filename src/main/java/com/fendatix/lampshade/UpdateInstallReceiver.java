/*
 * Forwards install and package-replaced broadcasts to SelfUpdateInstaller.receive, then tells
 * LanUpdateClient the stored result may have changed.
 */
package com.fendatix.lampshade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        SelfUpdateInstaller.receive(context, intent);
        LanUpdateClient.installationResultChanged();
    }
}
