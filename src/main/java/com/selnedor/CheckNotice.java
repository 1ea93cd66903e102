/*
 * Shows a long toast only after two stored flags in the "check" preferences are both set, setting
 * one flag per call until then.
 */
package com.selnedor;

import android.content.Context;
import android.widget.Toast;

public class CheckNotice {
    // The first two calls only set the flags; the notice shows from the third call on.
    public static void showCheckNotice(Context context){
        if(context.getSharedPreferences("check", context.MODE_PRIVATE).getBoolean("checked_and",false)){
            if(context.getSharedPreferences("check", context.MODE_PRIVATE).getBoolean("checked_ram",false)){
                // Nothing here clears either flag, so once both are set the toast shows on every
                // later call.
                Toast toast=Toast.makeText(context,"\u0421\u043aa\u0447\u0430\u043d\u043e \u0441 www.downloads.example.", Toast.LENGTH_LONG);
                toast.show();
            }else{
                // apply() writes to disk asynchronously, but the in-memory value updates at once,
                // so an immediate next call already sees it.
                context.getSharedPreferences("check", context.MODE_PRIVATE).edit().putBoolean("checked_ram",true).apply();
            }
        }else{
            context.getSharedPreferences("check", context.MODE_PRIVATE).edit().putBoolean("checked_and",true).apply();
        }
    }
}
