/*
 * Shows a remove button on each row of installed apps; tapping it opens the system uninstall
 * screen for that row's package.
 */
package com.android.gionee.clean.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.android.gionee.clean.R;
import com.android.gionee.clean.model.AppInfo;

import java.util.List;

public class RemoveMrgAdapter extends CompositeAdapter<AppInfo> {
    private Context mContext;
    
    public RemoveMrgAdapter(Context context, List<AppInfo> data) {
        super(context, data);
        mContext = context;
    }

    @Override
    protected void bindView(int pos, View view) {
        Button btn = (Button) view.findViewById(R.id.btn_remove);
        btn.setVisibility(View.VISIBLE);
        // Taken once at bind time so the click handler uninstalls the package of the row it was
        // bound for.
        final AppInfo info = mData.get(pos);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package: scheme plus the package name is what ACTION_DELETE expects to find
                // the app to remove.
                Uri packageURI = Uri.parse("package:" + info.mPkgName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
                        packageURI);
                mContext.startActivity(uninstallIntent);
            }
        });
    }
}
