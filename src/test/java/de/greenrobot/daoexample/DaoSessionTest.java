/*
 * Round-trips one Meds row and one MyReminder row through a greenDAO session on the app's
 * phillbox.db and reads them back.
 */
package de.greenrobot.daoexample;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoSessionTest {

    @Test
    public void medsAndMyReminderRoundTrip() {
        DaoSession session = new DaoMaster(new DaoMaster.DevOpenHelper(
                RuntimeEnvironment.getApplication(), "phillbox.db", null).getWritableDatabase()).newSession();

        // Passing null as the id lets the database assign it; insert returns that row id for the
        // load below.
        long medsId = session.getMedsDao().insert(new Meds(null, "7", "阿司匹林", "aspl", "asipilin", "Aspirin", "70"));
        MyReminder r = new MyReminder(null, "Aspirin", "08:00 20:00", "after meals", "p1", 0, 127, 7, 0, 1.5f);
        session.getMyReminderDao().insert(r);
        // Clearing the session empties its identity scope, so the load and the query below read
        // from the database instead of returning the inserted objects.
        session.clear();

        Meds m = session.getMedsDao().load(medsId);
        assertEquals("Aspirin", m.getMeds_english());
        assertEquals("70", m.getMeds_server_id());
        List<MyReminder> list = session.getMyReminderDao().queryBuilder()
                .where(MyReminderDao.Properties.Pill.eq("Aspirin")).list();
        assertEquals(1, list.size());
        assertEquals("08:00 20:00", list.get(0).getTimes());
        // A zero delta is enough because 1.5 is exact in a float.
        assertEquals(1.5f, list.get(0).getDosage(), 0f);
    }
}
