/*
 * Observation wraps a whole byte array as a structured bit string and adds the timing views, list
 * text and FITS export used by the science GUI. PanelInterface gives an observation list panel its
 * data and uses the ObservationCollector's completion event as the panel's refresh trigger.
 * TimeTcp and ObservationTime are fixed-width views over bit ranges of an outer bit string.
 * summary and toString read them when they are set. Saving runs from the popup menu item through
 * actionPerformed into writeFits, which builds the HDU chain with makeFits and adds DATE-OBS from
 * timeLatestTcp.
 */
package asim.science.data;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Utc;
import asim.envsim.dhpu.tmutils.ObservationCollector;
import asim.science.gui.ObservationListPanel;

import common.Event;
import common.bitstring.BitString;
import common.bitstring.RealBitString;
import common.bitstring.ReferredBitString;
import common.bitstring.StructuredBitString;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

/**
 * Ground system description of the data collected on an Observation.
 *
 */
abstract public class Observation extends StructuredBitString{

    /**
     * Panel interface collecting observations for the observation list.
     */
    public static class PanelInterface implements ObservationListPanel.Interface{
        /**
         * Built in the constructor with this panel's own logger; its completedEvent is what
         * getRefreshEvent hands to the panel.
         */
        protected final ObservationCollector   collector;
        /**
         * Starts empty and is returned as the live list, not a copy, so callers see any later
         * changes to it.
         */
        protected final List<Observation>      observations;
        public final Logger                    logger;

        public PanelInterface(
                DHPUUserInterface     dhpu,
                PacketToolIf          pt,
                String []             initialScienceTmTypes,
                Logger                parentLogger){
            // Appending to the parent's name makes this a child logger, so a parent named "asim"
            // gives "asim.Panel Interface".
            this.logger = Logger.getLogger(
                    parentLogger.getName()+".Panel Interface");
            this.collector = new ObservationCollector(
                    dhpu, pt, initialScienceTmTypes, this.logger
            );
            this.observations = new ArrayList<>();
        }

        @Override
        public Collection<? extends Observation> getObservations() {
            // Logs the current size at INFO on every call, so each panel refresh leaves a log
            // line.
            logger.log(Level.INFO, "getObservations: {0} ",
                    observations.size()
            );
            return observations;
        }

        /**
         * The panel reloads its list whenever the collector signals that a collection completed.
         */
        @Override
        public Event getRefreshEvent() { return collector.completedEvent; }
    }

    /**
     * An 8-byte time stamp holding a 16-bit year at bit 0, 16-bit milliseconds at bit 16 and
     * 32-bit seconds at bit 32.
     */
    public static class TimeTcp extends StructuredBitString{
        final public ReferredBitString utcYear;
        final public ReferredBitString utcMsec;
        final public ReferredBitString utcSeconds;

        public TimeTcp (BitString outer, int offset, String title) throws ReferenceError{
            // Reserves 64 bits and three field slots; the child offsets below count from the start
            // of this view, not from the outer string.
            super(outer, offset, 8*8, title, 3);
            fields[0] = utcYear = new StructuredBitString(this, 0, 16, "Year");
            fields[1] = utcMsec = new StructuredBitString(this, 16, 16, "Milliseconds");
            fields[2] = utcSeconds = new StructuredBitString(this, 32, 32, "Seconds");
        }

        public Utc toUtc(){
            // The Utc argument order is year, seconds, milliseconds, which differs from the bit
            // layout order; year and milliseconds are narrowed to short.
            return new Utc(
                    (short)utcYear.getInt(), utcSeconds.getInt(), (short)utcMsec.getInt());
        }

        @Override
        public String toString() {
            return toUtc().toString();
        }

        /**
         * Builds a FITS date string "YYYY-MM-DDThh:mm:ss.sss". The %06.3f pads seconds to six
         * characters, so 5.25 seconds becomes "05.250".
         */
        public  String toFitsDate(){
            Utc utc = toUtc();
            short year = utc.getYear();
            int month = utc.getMonth();
            int day = utc.getDay();
            int hour = utc.getHour();
            int minute = utc.getMinute();
            double second = utc.getSecondsWitinMinute();
            return String.format("%04d-%02d-%02dT%02d:%02d:%06.3f",
                    year, month, day, hour, minute, second
            );
        }
    }

    /**
     * A 12-byte block of three 32-bit counters at bit offsets 0, 32 and 64.
     */
    public static class ObservationTime extends StructuredBitString{
        final public ReferredBitString tcpCountFromDhpu;
        final public ReferredBitString tcpCountFromInternalDpu;
        final public ReferredBitString dpuCounter;

        public ObservationTime(BitString outer, int offset) throws ReferenceError{
            super(outer, offset, 12*8, "Observation Time", 3);
            fields[0]=tcpCountFromDhpu = new StructuredBitString(this, 0, 8*4, "TCP count from DHPU");
            fields[1]=tcpCountFromInternalDpu = new StructuredBitString(this, 8*4, 8*4, "TCP count from internal DPU");
            fields[2]=dpuCounter = new StructuredBitString(this, 8*8, 8*4, "DPU counter");
        }
    }

    /**
     * One logger per observation, named as a child of the caller's logger with ".Observation"
     * appended.
     */
    public  Logger logger;
    public boolean failed;

    /**
     * Stays null until set; summary skips it, but writeFits dereferences it and throws
     * NullPointerException when it is null.
     */
    public TimeTcp timeLatestTcp;
    public ObservationTime observationTime;

    public Observation(
            byte[]  data,
            String  id,
            int     numberOfFields,
            boolean isFailure,
            Logger  parentLogger
    ) throws Error{
        // Covers the full array: 100 bytes give an 800-bit view at offset 0, with numberOfFields
        // slots left for subclasses to fill.
        super(new RealBitString(data), 0, data.length*8, id, numberOfFields);
        this.logger = Logger.getLogger(parentLogger.getName()+".Observation");
        this.failed = isFailure;
    }

    /**
     * Observation identifier, to present to the user in the observations list.
     * @return observation summary used identify the observation.
     */
    public String summary(){
        // Uses the internal DPU TCP count, so id "X" with count 42 gives "X: TCP#42 @" followed by
        // the UTC text.
        StringBuilder b = new StringBuilder(id);

        if (observationTime!=null)
            b.append(": TCP#").append(observationTime.tcpCountFromInternalDpu.getInt());

        if (timeLatestTcp!=null)
            b.append(" @").append(timeLatestTcp);

        return b.toString();
    }

    @Override
    public String toString(){
         // Shorter list form: the same example gives "X TCP42", followed by the failure marker
         // when failed is set.
         StringBuilder b = new StringBuilder(id);

        if (observationTime!=null)
            b.append(" TCP").append(observationTime.tcpCountFromInternalDpu.getInt());

        if (failed)
            b.append(" (collection faled!)");

        return b.toString();
    }

    /**
     * Writes the data in a FITS output stream.
     * @param output
     * @throws FitsException
     * @throws IOException
     * @throws BitString.ReferenceError
     */
    public void writeFits(DataOutput output) throws FitsException, IOException, ReferenceError {
        // makeFits is overridable, so this writes whatever HDU chain a subclass builds. DATE-OBS
        // goes on the first HDU, with the readable UTC as its comment.
        Fits f = makeFits();
        BasicHDU mainHdu = f.getHDU(0);
        mainHdu.addValue("DATE-OBS", timeLatestTcp.toFitsDate(), timeLatestTcp.toString());
        f.write(output);
    }

    /**
     * This is the bare bone call; sub-classes should call it and then
     * add the rest of the chain of HDUs.
     *
     * @throws FitsException
     * @throws ReferenceError
     * @throws IOException
     */
    public   Fits makeFits() throws FitsException, ReferenceError, IOException{
        // The primary HDU is made from a single empty row of doubles; subclasses add their HDUs
        // after it.
        Fits f = new Fits();
        double [][] data = {
            {}
        };
        BasicHDU mainHdu = Fits.makeHDU(data); //TODO: This is a dummy
        f.addHDU(mainHdu);
        return f;
    }

    /**
     * Created once and kept, because actionPerformed recognises its events by object identity.
     */
    private JMenuItem saveFitsMenuItem = null;
    @Override
    public JPopupMenu getPopup() {
        JPopupMenu result = super.getPopup();
        if (saveFitsMenuItem == null) {
            saveFitsMenuItem = new JMenuItem("Save FITS", KeyEvent.VK_F);
            saveFitsMenuItem.addActionListener(this);
            result.add(saveFitsMenuItem);
        }
        return result;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // Other popup actions are handled by the superclass call above; only this item triggers a
        // save.
        if(e.getSource()==saveFitsMenuItem) {
            //Create a file chooser
            final JFileChooser fc = new JFileChooser(suggestedLocation);
            // The inherited suggested name gets ".fits" appended. suggestedLocation is updated
            // after a save so the next dialog opens in the same folder.
            if (suggestedFileName!=null) fc.setSelectedFile(
                    new File(suggestedFileName+ ".fits")
                );
            int returnVal = fc.showSaveDialog(saveFitsMenuItem );
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                suggestedLocation = f.getParentFile();
                // try-with-resources closes the file on success or failure; errors are logged and
                // shown in a dialog, not rethrown.
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
                    this.writeFits(out);
                } catch (FitsException | IOException | ReferenceError ex) {
                    logger.log(Level.WARNING, "Error when writing FITS", ex);
                    JOptionPane.showMessageDialog(
                            null, ex.getMessage(), "Error when writing FITS", JOptionPane.WARNING_MESSAGE
                    );

                }
            }
        }
    }

}
