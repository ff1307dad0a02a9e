package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.os.Bundle;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** T1–T3: the search form from the menu, the schedules, the availability of a chosen class. */
@RunWith(RobolectricTestRunner.class)
public class KeretaSearchTest {

    @Test
    public void searchFromTheMenuOpensTheSchedules() {
        KeretaActivity form = TrainHost.openTrain(false);
        // the preset route of the config, named from the server's station list
        assertEquals("Gambir", ((TextView) form.findViewById(R.id.input_origin)).getText().toString());

        KeretaScheduleActivity schedules = TrainHost.search(form, "Yogyakarta (YK)", 2, 1);

        Bundle extras = schedules.getIntent().getExtras();
        assertEquals("GMR", extras.getString("10"));
        assertEquals("YK", extras.getString("11"));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), extras.getString("12"));
        assertEquals(2, extras.getInt("18"));
        assertEquals(1, extras.getInt("20"));
        assertEquals(3, extras.getInt("85"));
        assertEquals("Gambir - Yogyakarta", schedules.getTitle().toString());
        TrainHost.chooseTrain(schedules, "FAJAR NUSANTARA", "Ekonomi");
        assertTrue(AppHost.server().seen().contains("mp#NKAISCH:TKAI"));
    }
}
