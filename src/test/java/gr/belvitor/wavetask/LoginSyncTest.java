package gr.belvitor.wavetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class LoginSyncTest extends AppHarness {

    @Test
    public void loginSyncsAndShowsTodaysAppointments() {
        login("1111");
        ListView list = main.findViewById(R.id.appointmentslst);
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals("DEMO", prefs().getString("CustomerPref", ""));
    }
}
