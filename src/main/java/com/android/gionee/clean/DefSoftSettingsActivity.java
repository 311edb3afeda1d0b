/*
 * Lets the user pick which app handles one kind of task, chosen by the "position" extra, and saves
 * that choice. Position 0 lists the enabled input methods directly and saves by writing the secure
 * default input method setting. Any other position loads candidate handlers with a
 * DefSoftMrgLoader, using the position as the loader id. On OK it clears the old preferred
 * activity and registers the picked one through setDefault. mDefPosition holds the row that was
 * default on entry, the adapter's default position holds the user's current pick, and OK compares
 * the two.
 */
package com.android.gionee.clean;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.android.gionee.clean.loader.DefSoftMrgLoader;
import com.android.gionee.clean.model.DefMrgSoftIntent;
import com.android.gionee.clean.model.ResolveItemInfo;
import com.android.gionee.clean.view.DefSoftSettingsAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DefSoftSettingsActivity extends BaseActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<List<ResolveItemInfo>> {
    private static final String TAG = "DefSoftSettingsActivity-->";
    private ListView mListView;
    private Button mOk;
    private Button mCancel;
    private DefSoftSettingsAdapter mAdapter;
    /**
     * Row that was default on entry, or -1 if none was found; set by getInputMethodAdapter or
     * onLoadFinished.
     */
    private int mDefPosition = -1;
    private List<ResolveItemInfo> mData = new ArrayList<ResolveItemInfo>();
    private int mPosition;
    private InputMethodManager mImm;
    private List<InputMethodInfo> mImis;
    /**
     * Current preferred handler reported by the loader; its package's preferred activities are
     * cleared before a new choice is saved.
     */
    private ResolveInfo mBestResolve;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_def_soft_settings);
        // Also used as the title-array index and, when non-zero, as the loader id, so it must be a
        // valid index into ui_def_soft_title.
        mPosition = getIntent().getIntExtra("position", -1);
        getActionBar().setTitle(
                getResources().getStringArray(R.array.ui_def_soft_title)[mPosition]);
        mListView = (ListView) findViewById(R.id.listview);
        mOk = (Button) findViewById(R.id.ok);
        mCancel = (Button) findViewById(R.id.cancel);
        mOk.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        if (mPosition == 0) {
            mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mImis = mImm.getEnabledInputMethodList();
            // getInputMethodAdapter fills mDefPosition as a side effect, so it has to run before
            // setDefPosition reads it.
            mAdapter = getInputMethodAdapter();
            mAdapter.setDefPosition(mDefPosition);
        } else {
            mAdapter = new DefSoftSettingsAdapter(this, mData);
            getLoaderManager().initLoader(mPosition, null, this);
        }
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Toggles the row's radio. Checking it makes this row the adapter's pick, while unchecking
        // leaves the adapter's pick as it was.
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio);
        Log.d("GN_OneClean", TAG + "radioButton: " + radioButton.isChecked());
        radioButton.setChecked(!radioButton.isChecked());
        if (radioButton.isChecked()) {
            mAdapter.setDefPosition(position);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getTitleId() {
        return R.string.app_name;
    }

    @Override
    protected boolean getHasBackOption() {
        return true;
    }

    private DefSoftSettingsAdapter getInputMethodAdapter() {
        List<ResolveItemInfo> data = new ArrayList<ResolveItemInfo>();
        // Id of the current default input method. The loop records the index of the enabled method
        // whose id equals it and leaves mDefPosition at -1 if none do.
        String id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        for (int i = 0; i < mImis.size(); i++) {
            ResolveItemInfo itemInfo = new ResolveItemInfo();
            InputMethodInfo ime = mImis.get(i);
            Log.d("GN_OneClean", TAG + "InputMethodInfo: " + ime.getId());
            if (id.equals(ime.getId())) {
                mDefPosition = i;
            }
            // Rows are built in mImis order, so a row index is also the index into mImis used when
            // saving.
            itemInfo.setTitle(ime.loadLabel(getPackageManager()).toString());
            itemInfo.setDrawable(ime.loadIcon(getPackageManager()));
            data.add(itemInfo);
        }
        return new DefSoftSettingsAdapter(this, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            Log.d("GN_OneClean", TAG + "OK Button Click");
            if (mPosition == 0) {
                // Writing Settings.Secure needs the WRITE_SECURE_SETTINGS permission. With no row
                // checked (the current input method is not enabled), nothing is written.
                if (mAdapter.getDefPosition() >= 0) {
                    Settings.Secure.putString(getContentResolver(),
                            Settings.Secure.DEFAULT_INPUT_METHOD,
                            mImis.get(mAdapter.getDefPosition()).getId());
                }
                onBackPressed();
            } else {
                // The pick is unchanged, so nothing is written.
                if (mDefPosition == mAdapter.getDefPosition()) {
                	Log.d("GN_OneClean", TAG + "mDefPosition == mAdapter.getDefPosition");
                    onBackPressed();
                } else {
                    // Row 0 is not a handler, and setDefault skips it when building the candidate
                    // set. Picking it only clears the current preferred activity, leaving no
                    // default.
                    if (mAdapter.getDefPosition() == 0) {
                    	Log.d("GN_OneClean", TAG + " mAdapter.getDefPosition() == 0");
                        if (mBestResolve != null && mBestResolve.activityInfo != null) {
                            getPackageManager().clearPackagePreferredActivities(
                                    mBestResolve.activityInfo.packageName);
                        }
                        onBackPressed();
                    } else {
                        if (mBestResolve != null && mBestResolve.activityInfo != null) {
                            getPackageManager().clearPackagePreferredActivities(
                                    mBestResolve.activityInfo.packageName);
                        }
                        ResolveItemInfo itemInfo = (ResolveItemInfo) mAdapter
                                .getItem(mAdapter.getDefPosition());
                        // For position 7 the chosen handler is registered once per type in
                        // DefMrgSoftIntent.MUSIC_DATA_TYPES, each time with a file URI and that
                        // type, so it becomes preferred for every listed type. Other positions use
                        // the single intent from getDefIntent.
                        if (mPosition == 7) {
                            for (String type : DefMrgSoftIntent.MUSIC_DATA_TYPES) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(
                                        Uri.parse("file:///android_asset/gionee"),
                                        type);
                                setDefault(intent, itemInfo.mResolveInfo);
                            }
                        } else {
                            Intent intent = DefMrgSoftIntent
                                    .getDefIntent(mPosition);
                            setDefault(intent, itemInfo.mResolveInfo);
                        }
                        onBackPressed();
                    }
                }
            }
        } else if (v.getId() == R.id.cancel) {
            Log.d("GN_OneClean", TAG + "Cancel Button Click");
            onBackPressed();
        }
    }

    /**
     * Turns the intent into an IntentFilter with the same action and categories plus
     * CATEGORY_DEFAULT. Depending on how the chosen ResolveInfo matched, it also adds the MIME
     * type or the scheme, authority and path. It then registers the chosen component as preferred
     * among all listed handlers for that filter.
     */
    private void setDefault(Intent intent, ResolveInfo resolveInfo) {
        IntentFilter filter = null;
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        // Pointing the intent at the chosen component gives addPreferredActivity its target at the
        // end.
        intent.setComponent(new ComponentName(
                activityInfo.applicationInfo.packageName, activityInfo.name));
        filter = new IntentFilter();
        String action = intent.getAction();
        if (action != null) {
            filter.addAction(action);
        }
        Set<String> categories = intent.getCategories();
        if (categories != null) {
            Iterator<String> it = categories.iterator();
            while (it.hasNext()) {
                filter.addCategory(it.next());
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Keeps only the match-category bits of the resolve's match value, which tell whether it
        // matched on type or on data.
        int cat = resolveInfo.match & IntentFilter.MATCH_CATEGORY_MASK;
        Uri data = intent.getData();
        // A type match adds the MIME type resolved from the intent. A malformed type sets filter
        // to null, and then nothing is registered.
        if (cat == IntentFilter.MATCH_CATEGORY_TYPE) {
            String mimeType = intent.resolveType(this);
            if (mimeType != null) {
                try {
                    filter.addDataType(mimeType);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    Log.w("ResolverActivity", e);
                    filter = null;
                }
            }
        }
        // Only the first authority and the first path from the chosen handler's own filter that
        // match the data are copied, so the preference is no broader than that handler's declared
        // match.
        if (data != null && data.getScheme() != null) {
            // The data specification is needed if there is no type,
            // or if the scheme is neither "file:" nor "content:".
            if (cat != IntentFilter.MATCH_CATEGORY_TYPE
                    || (!"file".equals(data.getScheme()) && !"content".equals(data.getScheme()))) {
                filter.addDataScheme(data.getScheme());
                Iterator<IntentFilter.AuthorityEntry> aIt = resolveInfo.filter.authoritiesIterator();
                if (aIt != null) {
                    while (aIt.hasNext()) {
                        IntentFilter.AuthorityEntry a = aIt.next();
                        if (a.match(data) >= 0) {
                            int port = a.getPort();
                            filter.addDataAuthority(a.getHost(), port >= 0 ? Integer.toString(port)
                                    : null);
                            break;
                        }
                    }
                }
                Iterator<PatternMatcher> pIt = resolveInfo.filter.pathsIterator();
                if (pIt != null) {
                    String path = data.getPath();
                    while (path != null && pIt.hasNext()) {
                        PatternMatcher p = pIt.next();
                        if (p.match(path)) {
                            filter.addDataPath(p.getPath(), p.getType());
                            break;
                        }
                    }
                }
            }
        }
        // Register the chosen activity as the preferred one.
        if (filter != null) {
            // Candidates are rows 1 to count-1, row 0 being the default item. With 4 rows, N is 3
            // and rows 1, 2 and 3 fill set[0], set[1] and set[2].
            int N = mAdapter.getCount() - 1;// 减去default的item一共N个
            ComponentName[] set = new ComponentName[N];
            int bestMatch = 0;
            for (int i = 0; i < N; i++) {
                ResolveItemInfo itemInfo = ((ResolveItemInfo) mAdapter
                        .getItem(i + 1));
                ResolveInfo r = itemInfo.mResolveInfo;
                set[i] = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
                // bestMatch ends as the highest match value among the candidates: matches of 2, 5
                // and 3 give 5.
                if (r.match > bestMatch)
                    bestMatch = r.match;
            }
            getPackageManager().addPreferredActivity(filter, bestMatch, set, intent.getComponent());
        }
    }

    @Override
    public Loader<List<ResolveItemInfo>> onCreateLoader(int id, Bundle args) {
        return new DefSoftMrgLoader(this, id);
    }

    @Override
    public void onLoadFinished(Loader<List<ResolveItemInfo>> loader,
            List<ResolveItemInfo> data) {
        // Records the loader's default row as the state on entry. It overrides the adapter's pick
        // only while that pick is still -1, so a user's pick survives a later reload.
        mDefPosition = ((DefSoftMrgLoader) loader).mDefPosition;
        if (mAdapter.getDefPosition() == -1) {
            mAdapter.setDefPosition(((DefSoftMrgLoader) loader).mDefPosition);
        }
        mBestResolve = ((DefSoftMrgLoader) loader).mBestResolve;
        // The adapter receives the loaded list, and onClick and setDefault treat its row 0 as the
        // default item.
        mAdapter.updateData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ResolveItemInfo>> loader) {
    }

}
