/* Stand-in for the push channel: builds its command intents. */
package org.android.agoo.intent;

import android.content.Context;
import android.content.Intent;

public final class IntentUtil {

    public static final String COMMAND = "org.agoo.android.intent.action.COMMAND";

    private IntentUtil() {
    }

    public static Intent createThirdpushComandIntent(Context context, String command) {
        Intent intent = new Intent(COMMAND);
        intent.setPackage(context.getPackageName());
        intent.putExtra("command", command);
        return intent;
    }
}
