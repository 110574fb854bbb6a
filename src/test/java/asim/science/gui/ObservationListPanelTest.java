/*
 * Checks that the observation list panel fills its model from the observations of the interface it
 * is given, and empties the model when the interface is set to null.
 */
package asim.science.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import asim.science.data.Observation;

import common.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class ObservationListPanelTest {

    @Test
    public void listsTheObservationsUntilDetached() throws Exception {
        final List<Observation> observations = new ArrayList<Observation>();
        // An anonymous subclass with an empty body gives an Observation to list.
        observations.add(new Observation(new byte[8], "A", 0, false, Logger.getLogger("test")) {
        });
        final Event refresh = new Event("Refresh", null);
        ObservationListPanel panel = new ObservationListPanel();
        panel.setExternalInterface(new ObservationListPanel.Interface() {
            @Override
            public Event getRefreshEvent() {
                return refresh;
            }

            @Override
            public Collection<? extends Observation> getObservations() {
                return observations;
            }
        });
        // Setting the interface alone fills the model; the refresh event is never raised.
        assertEquals(1, panel.model.size());
        panel.setExternalInterface(null);
        assertEquals(0, panel.model.size());
    }
}
