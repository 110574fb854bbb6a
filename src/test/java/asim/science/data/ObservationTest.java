/*
 * Checks that writeFits puts the observation time, taken from the latest TCP time fields, into the
 * FITS header as DATE-OBS.
 */
package asim.science.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.logging.Logger;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.Test;

public class ObservationTest {

    private static class TimedObservation extends Observation {

        TimedObservation() throws Error {
            super(new byte[8], "Timed", 1, false, Logger.getAnonymousLogger());
            fields[0] = timeLatestTcp = new Observation.TimeTcp(this, 0, "Time of latest TCP");
            timeLatestTcp.utcYear.setInt(2015);
            // Seconds count from the start of the year: 5 days plus 9:05:05 gives 6 January
            // 09:05:05, and the 250 ms become the .250 of the expected DATE-OBS.
            timeLatestTcp.utcSeconds.setInt(5 * 86400 + 9 * 3600 + 5 * 60 + 5);
            timeLatestTcp.utcMsec.setInt(250);
        }
    }

    @Test
    public void writeFitsGivesTheObservationTime() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new TimedObservation().writeFits(new DataOutputStream(bytes));
        Fits fits = new Fits(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("2015-01-06T09:05:05.250", fits.getHDU(0).getHeader().getStringValue("DATE-OBS"));
    }
}
