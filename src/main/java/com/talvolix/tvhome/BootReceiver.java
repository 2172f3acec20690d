package com.talvolix.tvhome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Started by the TV once it has booted. Opens the launcher only when the "开机自启动" setting
 * (MainActivity.setAutoStart) is on.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("autostart", false)) return;
        // A receiver has no task of its own, so the activity needs a new one.
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
