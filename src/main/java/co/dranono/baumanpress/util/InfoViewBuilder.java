package co.dranono.baumanpress.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import co.dranono.baumanpress.BuildConfig;
import co.dranono.baumanpress.R;

/**
 * Builds the view of the my-books info dialog: the app's name and version.
 */
public class InfoViewBuilder {
    private Context ctx;

    public InfoViewBuilder(Context ctx) {
        this.ctx = ctx;
    }

    public View buildView() {
        TextView text = new TextView(ctx);
        text.setText(ctx.getString(R.string.app_name) + "\nВерсия " + BuildConfig.VERSION_NAME);
        return text;
    }
}
