package phone;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gionee.clean.ManagerApplication;
import com.android.gionee.clean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on the stand-in phone: seeds the phone, launches the launcher activity and
 * prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPhone {
    @Test
    public void start() {
        StandInPhone.seed();
        ManagerApplication activity = Robolectric.buildActivity(ManagerApplication.class).setup().get();
        System.out.println("[" + activity.getActionBar().getTitle() + "]");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.summary)).getText());
        }
        System.out.println("RAM used: " + ((TextView) activity.findViewById(R.id.text_ram_usage)).getText());
    }
}
